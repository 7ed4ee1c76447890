/*
 * Permission set whose read, write and execute flags all start granted, with equality, hash code
 * and text form each built from those three flags.
 */
package net.sf.garmero.file;

import java.io.Serializable;

public class Win32FilePermissions implements FilePermissions, Serializable {
	
	
	/**
	 * No method in this class changes these flags, so each instance reports full rights.
	 */
	private boolean r = true;
	private boolean w = true;
	private boolean x = true;
	
	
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
		// Each granted flag multiplies the base by its own factor, so with all three true the hash
		// is 73*2*4*6 = 3504.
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
		if (!(other instanceof Win32FilePermissions)) {
			return false;
		}
		
		// Flags are compared through the other object's accessors rather than its fields.
		Win32FilePermissions that = (Win32FilePermissions)other;
		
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
		// With all flags set the result is "[net.sf.garmero.file.Win32FilePermissions] rwx;", and
		// a cleared flag shows as "-".
		StringBuilder str = new StringBuilder();
		str.append("[").append(this.getClass().getName()).append("] ")
			.append(r ? "r" : "-")
			.append(w ? "w" : "-")
			.append(x ? "x" : "-")
			.append(";");
		return str.toString();
	}	
	
}
