/*
 * Contract for the read, write and execute rights that apply to one class of users of a file.
 */
package net.sf.garmero.file;

public interface FilePermissions {
	boolean canRead();
	boolean canWrite();
	boolean canExecute();
}
