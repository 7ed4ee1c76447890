/*
 * Describes one entry of a remote directory listing: parse takes a listing line as text and
 * returns a boolean, and the getters expose the entry's name, size, modification time, owner,
 * group, numeric permissions and three permission sets.
 */
package net.sf.garmero.file;

import java.util.Calendar;

public interface RemoteFile {
	
	
	boolean parse(String entry);
	
	String getName();
	long getLength();
	Calendar getLastModified();
	String getOwnerName();
	String getGroupName();
	int getPermissions();
	FilePermissions getOwnerPermissions();
	FilePermissions getGroupPermissions();
	FilePermissions getOtherPermissions();

	boolean isDirectory();
	boolean isSymbolicLink();	
	
}
