/*
 * Single-method predicate that accepts or rejects one RemoteFile.
 */
package net.sf.garmero.file;

public interface RemoteFileFilter {
	boolean accept(RemoteFile rfile);	
}
