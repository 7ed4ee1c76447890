/*
 * Parses one line of a DOS/Windows-style FTP LIST reply, with date, 12-hour time, a size or <DIR>,
 * and a name, into the same file record shape as the Unix parser. parse rejects lines that fail
 * REGEX_FILE_FTP, resets the cursor entryPos, reads three words with nextWord and takes the rest
 * of the line as the name. Such a listing has no owner, group, mode or link column, so permissions
 * stay 0, symbolicLink is false, the names stay null and each permission object comes from the
 * no-argument Win32FilePermissions constructor. The date and time helpers return -1 on bad input,
 * which makes parse return false.
 */
package net.sf.garmero.file;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

/*
 * 
 * 
 * 
09-07-00  11:49AM       <DIR>          skipped
09-07-00  11:48AM       <DIR>          staffs
04-28-00  03:09PM                  589 dismissed-users.lst
04-28-00  03:09PM                  353 admin-agents.lst
04-28-00  03:09PM               254963 review-agents.lst
04-28-00  03:09PM                27625 listings-agents.lst
04-28-00  03:09PM                 5131 issues.lst
09-07-00  03:09PM                 2438 id.txt
09-07-00  11:48AM       <DIR>          listing-contents
04-28-00  03:09PM              1791095 listings-catalog.lst
04-28-00  03:09PM                  261 listings-tree.lst
09-09-00  05:15PM            15851735 listings.db
04-28-00  03:09PM               337142 listings-tmp.lst
09-07-00  11:48AM       <DIR>          listing-sources
04-28-00  03:09PM               246849 browser.lst
04-28-00  03:09PM                  337 admin-mirrors.lst
04-20-00  12:33PM                  947 readme.txt
               9,536 02-16-00  02:15PM   52,489
 *     
 * 
 * */

/*
01-02-03  11:04PM              1288949 file.sys
            308 09-09-01  11:58PM         22      10.sys.dll
*/


public class Win32RemoteFile implements RemoteFile, Serializable {

	/**
	 * Needs, at the start of the line, a date in the form MM-DD-YY or MM-DD-YYYY, blanks, a
	 * two-digit hour from 00 to 12 with minutes, and an AM or PM marker; the rest of the line is
	 * not checked.
	 */
	private static final String REGEX_FILE_FTP = "^\\b(0?[1-9]|1[0-2])(-|\\|/)(0?[1-9]|1[0-9]|2[0-9]|3[0-1])(-|\\|/)((\\d{2})|(\\d{4}))\\b(\\s*([0]\\d|[1][0-2])(\\:[0-5]\\d){1,2})([aApP][mM]{0,2})\\s*.*?";

	
	/**
	 * Used by the hour and minute helpers; it accepts 12-hour times with an AM or PM suffix as
	 * well as 24-hour times.
	 */
	private static final String REGEX_TIME_12H = "^((([0]?[1-9]|1[0-2])(:|\\.)[0-5][0-9]((:|\\.)[0-5][0-9])?( )?(AM|am|aM|Am|PM|pm|pM|Pm))|(([0]?[0-9]|1[0-9]|2[0-3])(:|\\.)[0-5][0-9]((:|\\.)[0-5][0-9])?))$";
	
	private static final String REGEX_DATE_US = "^([0]\\d|[1][0-2])\\/([0-2]\\d|[3][0-1])\\/([2][01]|[1][6-9])\\d{2}?$";
	
	
	private String name;
	private long length;
	private Calendar lastModified;
	private String ownerName;
	private String groupName;
	private int permissions;
	private Win32FilePermissions ownerPermissions;
	private Win32FilePermissions groupPermissions;
	private Win32FilePermissions otherPermissions;
	private boolean directory;
	private boolean symbolicLink;
	
	/**
	 * Cursor for nextWord and nextRest, set back to 0 at the start of each parse; it is not
	 * serialized.
	 */
	private transient int entryPos = 0;
	
	
	public boolean parse(String entry) {
		
		
		
		if (!entry.matches(REGEX_FILE_FTP)) {
			return false;
		}
		
		// Without this reset a second parse on the same instance would begin where the last one
		// stopped.
		entryPos = 0;
		
		String[] parts = new String[5];
		
		parts[0] = nextWord(entry);
		parts[1] = nextWord(entry);
		parts[2] = nextWord(entry);
		
		// The third word is either the <DIR> marker or the size in bytes.
		directory = parts[2].trim().equals("<DIR>");
		
		if (!directory) {
			// The size moves to parts[3]; a directory keeps whatever length the instance already
			// held, 0 on a new one.
			parts[3] = parts[2];
			parts[2] = "";
			try {
				length = Long.parseLong(parts[3]);	
			} catch (NumberFormatException nfe) {
				return false;
			}
			if (length < 0) {
				return false;
			}
		}
			
		// The name is everything after the third word, so names with spaces stay whole.
		parts[4] = nextRest(entry).trim();
		
		
		name = parts[4];
		if (name.trim().length() == 0) {
			return false;
		}
		
				
		// Fixed values, as the listing carries no link or permission data.
		symbolicLink = false;
		ownerPermissions = new Win32FilePermissions();
		groupPermissions = new Win32FilePermissions();
		otherPermissions = new Win32FilePermissions();
		
		// The first word splits on hyphens into month, day and year; a month of 04 becomes
		// Calendar month 3.
		String[] date = parts[0].split("-");
		int month = monthValue(date[0]);
		int day = dayValue(date[1]);
		int year = yearValue(date[2]);
		int hour = hourValue(parts[1]);
		int minute = minuteValue(parts[1]);
		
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
		
		// Seconds stay zero and the default time zone applies; 03:09PM gives hour 15 and minute 9.
		lastModified = new GregorianCalendar(year, month, day, hour, minute);
		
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
		
		hash += name.hashCode();
		// The compound assignment narrows the long sum back to int, so large lengths wrap around.
		hash += length;
		hash += lastModified.hashCode();
		// parse never sets ownerName or groupName, so Objects.hashCode lets a null name add 0
		// instead of throwing.
		hash += Objects.hashCode(ownerName);
		hash += Objects.hashCode(groupName);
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
		if (!(other instanceof Win32RemoteFile)) {
			return false;
		}
		
		Win32RemoteFile that = (Win32RemoteFile)other;
		
		
		if (!this.name.equals(that.getName())) {
			return false;
		}
		if (this.length != that.getLength()) {
			return false;
		}
		if (!this.lastModified.equals(that.getLastModified())) {
			return false;
		}
		// Objects.equals treats two null names as equal, which is the case for any two parsed
		// records.
		if (!Objects.equals(this.ownerName, that.getOwnerName())) {
			return false;
		}
		if (!Objects.equals(this.groupName, that.getGroupName())) {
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
	 * Same walk as in the Unix parser: leading spaces are skipped and the cursor stops on the
	 * space after the word, so "  11:49AM" yields "11:49AM".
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
		return str.substring(entryPos);
	}

	
	private int monthValue(String str) {
		try{
			// listing months are 1-based, Calendar months 0-based
			return Integer.parseInt(str) - 1;
		}catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	private int dayValue(String str) {		
		try{
			return Integer.parseInt(str);
		}catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	private int yearValue(String str) {
		if (str.matches("^[0-9]{2}")) {
			// as POSIX %y: 00 to 68 are 2000 to 2068, 69 to 99 are 1969 to 1999
			if (Integer.parseInt(str) < 69) {
				// A two-digit year 05 becomes "2005", and 85 becomes "1985".
				str = "20".concat(str);
			} else {
				str = "19".concat(str);
			}
		}
		// Only a string of exactly four digits, original or expanded, gives a year; anything else
		// gives -1.
		if (str.matches("^[0-9]{4}")) {					
				try {
					return Integer.parseInt(str);
				} catch (NumberFormatException nfe) {
					return -1;
				}
		}
		return -1;
	}
	
	
	private int hourValue(String str) {
		if (str.matches(REGEX_TIME_12H)){
			try {
				// The first two characters hold the hour: 03 with PM gives 15, 12 with AM gives 0,
				// and 12 with PM stays 12.
				int h = Integer.parseInt(str.substring(0, 2));
				if (str.endsWith("PM") && h < 12) {
					h += 12;
				} else if (str.endsWith("AM") && h == 12) {
					h = 0;
				}
				return h;
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		// A word that fails the time pattern gives hour 0.
		return 0;
	}
	
	private int minuteValue(String str) {
		if (str.matches(REGEX_TIME_12H)){
			try {
				// Characters 3 and 4 are the minutes, so "11:49AM" gives 49.
				return Integer.parseInt(str.substring(3, 5));
			} catch (NumberFormatException nfe) {
				return -1;
			}
		}
		// A word that fails the time pattern gives minute 0.
		return 0;
	}
	
}
