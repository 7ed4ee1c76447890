/*
 * Holds one rwx triplet of a Unix mode string as three flags, set once by the constructor and read
 * through the FilePermissions getters; equality, hashing and the text form all derive from those
 * flags alone.
 */
package net.sf.garmero.file;

import java.io.Serializable;

public class UnixFilePermissions implements FilePermissions, Serializable {
	
	
	private boolean r = false;
	private boolean w = false;
	private boolean x = false;
	
	
	public UnixFilePermissions(String permissions) {
		// Only a whole three-character triplet is read; any other string leaves all three flags
		// false.
		if (permissions.matches("(r|-)(w|-)(x|s|S|t|T|-)")){
		r = permissions.substring(0,1).equals("r");
		w = permissions.substring(1,2).equals("w");
		// Lower-case s and t count as executable, while upper-case S and T do not, so "r-s" gives
		// read and execute but "r-S" gives read only.
		x = permissions.substring(2).matches("x|s|t");
		}
	}
	

	public boolean canRead() {
		return r;
	}
	
	public boolean canWrite() {
		return w;
	}
	
	public boolean canExecute() {
		return x;
	}
	
	
	@Override
	public int hashCode() {
		// The factors give eight distinct results, from 73 with no flag set to 3504 with all
		// three, so two objects hash alike exactly when their flags match.
		int hash = 73;
		hash *= (r ? 2 : 1);
		hash *= (w ? 4 : 1);
		hash *= (x ? 6 : 1);
		return hash;
	}
	
	@Override
	public boolean equals(Object other) {		
		if (other == null) {	
			throw new NullPointerException();
		}
		if (!(other instanceof UnixFilePermissions)) {
			return false;
		}
		
		UnixFilePermissions that = (UnixFilePermissions)other;
		
		boolean r_matches = this.r == that.canRead();
		boolean w_matches = this.w == that.canWrite();
		boolean x_matches = this.x == that.canExecute();
		
		if (r_matches && w_matches && x_matches) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("[").append(this.getClass().getName()).append("] ")
			.append(r ? "r" : "-")
			.append(w ? "w" : "-")
			.append(x ? "x" : "-")
			.append(";");
		return str.toString();
	}
	
}
