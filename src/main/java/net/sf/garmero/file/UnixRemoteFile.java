/*
 * Parses one line of a Unix-style FTP LIST reply into a file record holding mode, owner, group,
 * size, modification time and name. parse checks the line's shape with a regex, then walks it left
 * to right with nextWord, which advances the shared cursor entryPos, and takes whatever follows
 * the date as the name with nextRest. The month, day, year, hour and minute helpers turn the date
 * words into numbers and return -1 to reject the line. The getters, equals, hashCode and toString
 * read the fields a successful parse filled in.
 */
package net.sf.garmero.file;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/*
 * 
-rwxr-xr-x   1 owner    group           5383 Jun 23 14:16 .cvsignore
drwxr-xr-x   1 owner    group              0 Jun 25 11:37 CVS
-rw-r--r--   1 owner    group             33 Jun 23 14:09 todo.txt

 * 
*/



public class UnixRemoteFile implements RemoteFile, Serializable {

	/**
	 * Matches a clock time such as "14:16" or "9:05", with optional seconds, found in the third
	 * date word.
	 */
	private static final String REGEX_TIME_24H = "^(20|21|22|23|[01]\\d|\\d)(([:][0-5]\\d){1,2})$";
	/**
	 * Kept in calendar order so that a name's index is the 0-based month number Calendar expects:
	 * "jun" is at index 5.
	 */
	private static final List<String> months;

	static {
		months = new ArrayList<String>();
		months.add("jan");
		months.add("feb");
		months.add("mar");
		months.add("apr");
		months.add("may");
		months.add("jun");
		months.add("jul");
		months.add("aug");
		months.add("sep");
		months.add("oct");
		months.add("nov");
		months.add("dec");
	}
	
	
	private String name;
	private long length;
	private Calendar lastModified;
	private String ownerName;
	private String groupName;
	private int permissions;
	private UnixFilePermissions ownerPermissions;
	private UnixFilePermissions groupPermissions;
	private UnixFilePermissions otherPermissions;
	private boolean directory;
	private boolean symbolicLink;
	
	/**
	 * Cursor for nextWord and nextRest; it starts at 10, just past the ten-character mode column,
	 * and is not serialized.
	 */
	private transient int entryPos = 10;
	
	
	public boolean parse(String entry) {
		/* always white spaces to separate columns */
		if (!entry.matches("^(d|l|-){1}((r|-)(w|-)(x|s|S|t|T|-)){3} .*")) {
			return false;
		}
		String[] parts = new String[7];
		
		parts[0] = entry.substring(0, 10);
		// parts[1] is the link count; it is read only to move the cursor past it.
		parts[1] = nextWord(entry);
		parts[2] = nextWord(entry);
		parts[3] = nextWord(entry);
		parts[4] = nextWord(entry);
		// The date takes three words: month name, day, and either a time or a four-digit year.
		parts[5] = nextWord(entry) + " " + nextWord(entry) + " " + nextWord(entry);
		// Everything after the date is the name, so names containing spaces stay whole; trim drops
		// the separating blanks.
		parts[6] = nextRest(entry).trim();
		
		name = parts[6];
		if (name.trim().length() == 0) {
			return false;
		}
		try {
			length = Long.parseLong(parts[4]);	
		} catch (NumberFormatException nfe) {
			return false;
		}
		if (length < 0) {
			return false;
		}
		
		ownerName = parts[2];
		groupName = parts[3];
		
		if ((ownerName.trim().length() == 0) 
		|| (groupName.trim().length() == 0)) {
			return false;
		}
		
		directory = parts[0].substring(0, 1).equals("d");
		symbolicLink = parts[0].substring(0, 1).equals("l");
		if (symbolicLink && name.indexOf(" -> ") > 0) {
			// a link is listed as "name -> target"
			name = name.substring(0, name.indexOf(" -> "));
		}
		// Mode characters 1 to 3, 4 to 6 and 7 to 9 are the owner, group and other triplets.
		ownerPermissions = new UnixFilePermissions(parts[0].substring(1, 4));
		groupPermissions = new UnixFilePermissions(parts[0].substring(4, 7));
		otherPermissions = new UnixFilePermissions(parts[0].substring(7));
		// as in the mode: rwxr-xr-x gives 0755
		permissions = 0;
		for (UnixFilePermissions p : new UnixFilePermissions[] {ownerPermissions, groupPermissions, otherPermissions}) {
			// Each pass shifts the earlier triplets up three bits: owner rwx gives 7, group r-x
			// gives 7*8+5 = 61, other r-x gives 61*8+5 = 493.
			permissions = (permissions << 3) + (p.canRead() ? 4 : 0) + (p.canWrite() ? 2 : 0) + (p.canExecute() ? 1 : 0);
		}
		
		String[] tstamp = parts[5].split(" ");
		if (tstamp.length != 3) {
			return false;
		}
		// Month comes back 0-based from monthValue; a third word of 14:16 gives hour 14, minute 16
		// and the current year, while a four-digit year gives hour and minute 0.
		int month = monthValue(tstamp[0]);
		int day = dayValue(tstamp[1]);
		int year = yearValue(tstamp[2]);
		int hour = hourValue(tstamp[2]);
		int minute = minuteValue(tstamp[2]);
		
		// Any helper result of -1 rejects the line, but name, length, owner, group and permissions
		// assigned above keep their new values.
		if (month < 0) {
			return false;
		}
		if (day < 0) {
			return false;
		}
		if (year < 0) {
			return false;
		}
		if (hour < 0) {
			return false;
		}
		if (minute < 0) {
			return false;
		}

		lastModified = new GregorianCalendar(year, month, day, hour, minute);
		// a time in place of the year means the last twelve months: a date
		// more than a day ahead (time zones aside) is of the year before
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		if (tstamp[2].matches(REGEX_TIME_24H) && lastModified.after(tomorrow)) {
			lastModified.add(Calendar.YEAR, -1);
		}
		
		return true;
	}

	public String getName() {
		return name;
	}
	
	public long getLength() {
		return length;
	}
	
	public Calendar getLastModified() {
		return lastModified;
	}
	
	public String getOwnerName() {
		return ownerName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public int getPermissions() {
		return permissions;
	}
	
	public FilePermissions getOwnerPermissions() {
		return ownerPermissions;
	}
	
	public FilePermissions getGroupPermissions() {
		return groupPermissions;
	}
	
	public FilePermissions getOtherPermissions() {
		return otherPermissions;
	}
	
	public boolean isDirectory() {
		return directory;
	}
	
	public boolean isSymbolicLink() {
		return symbolicLink;
	}
	
	@Override
	public int hashCode() {
		int hash = 73;
		
		// Called only after a successful parse, since name and the other object fields are null
		// before one.
		hash += name.hashCode();
		// The compound assignment narrows the long sum back to int, so large lengths wrap around.
		hash += length;
		hash += lastModified.hashCode();
		hash += ownerName.hashCode();
		hash += groupName.hashCode();
		hash += permissions;
		hash += ownerPermissions.hashCode();
		hash += groupPermissions.hashCode();
		hash += otherPermissions.hashCode();
		hash += (directory ? 1 : 0);
		hash += (symbolicLink ? 3 : 2);
		
		return hash;
	}
	
	@Override
	public boolean equals(Object other) {	
		if (other == null) {	
			throw new NullPointerException();
		}
		if (!(other instanceof UnixRemoteFile)) {
			return false;
		}
		
		UnixRemoteFile that = (UnixRemoteFile)other;
		
		
		// Compares each field that hashCode sums, so records that are equal also hash alike.
		if (!this.name.equals(that.getName())) {
			return false;
		}
		if (this.length != that.getLength()) {
			return false;
		}
		if (!this.lastModified.equals(that.getLastModified())) {
			return false;
		}
		if (!this.ownerName.equals(that.getOwnerName())) {
			return false;
		}
		if (!this.groupName.equals(that.getGroupName())) {
			return false;
		}
		if (this.permissions != that.getPermissions()) {
			return false;
		}
		if (!this.ownerPermissions.equals(that.getOwnerPermissions())) {
			return false;
		}
		if (!this.groupPermissions.equals(that.getGroupPermissions())) {
			return false;
		}
		if (!this.otherPermissions.equals(that.getOtherPermissions())) {
			return false;
		}
		if (this.directory != that.isDirectory()) {
			return false;
		}
		if (this.symbolicLink != that.isSymbolicLink()) {
			return false;
		}

		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("[").append(this.getClass().getName()).append("] ")
			.append("name=").append(name)
			.append(", length=").append(length)
			.append(", lastModified=").append(lastModified)
			.append(", ownerName=").append(ownerName)
			.append(", groupName=").append(groupName)
			.append(", permissions=").append(permissions)
			.append(", ownerPermissions=").append(ownerPermissions)
			.append(", groupPermissions=").append(groupPermissions)
			.append(", otherPermissions=").append(otherPermissions)
			.append(", directory=").append(directory)
			.append(", symbolicLink=").append(symbolicLink)
			.append(";");
		return str.toString();
	}	
	
	
	/**
	 * Skips spaces before a word, collects characters up to the next space and leaves entryPos on
	 * that space; from position 10 of "-rw-r--r--   1 owner" the first call returns "1".
	 */
	private String nextWord(String str) {
		char c;
		StringBuilder word = new StringBuilder();
		for (int pos = entryPos; pos < str.length(); pos++) {
			c = str.charAt(pos);
			if (c == ' ') {
				if (word.length() > 0) {
					// resume from this space on the next call
					entryPos = pos;
					break;
				}
			} else {
				word.append(c);
			}
		}
		return word.toString();
	}
	
	private String nextRest(String str) {
		// Returns the line from the space that ended the last word read, including that space.
		return str.substring(entryPos);
	}
	
	
	private int monthValue(String str) {
		// The lookup ignores case, and an unknown month name gives -1.
		return months.indexOf(str.toLowerCase());
	}
	
	private int dayValue(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	private int yearValue(String str) {
		if (str.matches(REGEX_TIME_24H)){
			// A time here means no year is listed, so the current year is taken; parse may then
			// move the date back a year.
			return new GregorianCalendar().get(GregorianCalendar.YEAR);
		} else if (str.matches("^[0-9]{4}")){					
			try {
				return Integer.parseInt(str);
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		return -1;
	}
	
	
	private int hourValue(String str) {
		if (str.matches(REGEX_TIME_24H)){
			try {				
				// The first two characters are the hour and everything from index 3 on is the
				// minute, so "14:16" gives 14 and 16.
				return Integer.parseInt(str.substring(0, 2));
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		// A third word holding a year rather than a time gives midnight.
		return 0;
	}
	
	private int minuteValue(String str) {
		if (str.matches(REGEX_TIME_24H)){
			try {
				return Integer.parseInt(str.substring(3));
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		return 0;
	}
	
	
}
