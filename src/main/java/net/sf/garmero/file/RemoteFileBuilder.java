package net.sf.garmero.file;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Remote file builder class.</p>
 *
 */
public final class RemoteFileBuilder {
	
	/**
	 * List with known implementation classnames.
	 */
	private static List<String> knownImpls;
	/**
	 * Last successful parser class.
	 */
	private static Class lastSuccessful = null;
	
	
	/**
	 * Runs static initializations.
	 */
	static {
		knownImpls = new ArrayList<String>();
		knownImpls.add("net.sf.garmero.file.UnixRemoteFile");
		knownImpls.add("net.sf.garmero.file.Win32RemoteFile");		
	}
	
	
	/**
	 * Adds a new parser class to the list of known implementations.
	 * @param classname RemoteFile implementation
	 */
	public static void addParser(String classname) {
		knownImpls.add(classname);
	}
	
	/**
	 * Builds a new RemoteFile instance from given FTP list entry.
	 * @param entry an entry from an LIST FTP command.
	 * @return RemoteFile instance, or null if entry can't be parsed.
	 * @throws ClassCastException if some implementation is not derived from RemoteFile.
	 * @throws ClassNotFoundException if some implementation class doesn't exists.
	 * @throws InstantiationException if some implementation can't be instantiated.
	 * @throws IllegalAccessException if some implementation is not accessible.
	 */
	public static RemoteFile build(String entry) throws ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The class that parsed the previous entry is tried first, with a fresh instance, before
		// the full list is scanned.
		if (lastSuccessful != null) {
			RemoteFile file = (RemoteFile)lastSuccessful.newInstance();
			if (file.parse(entry)){
				return file;
			}
		}
		// The first class whose parse returns true wins, so list order matters. Classes added
		// through addParser come after the two built-in ones. A bad class name throws only when
		// the scan reaches it.
		for (String classname : knownImpls) {
			Class klass = Class.forName(classname);
			RemoteFile file = (RemoteFile)klass.newInstance();
			if (file.parse(entry)){
				lastSuccessful = klass;
				return file;
			}
		}
		// Reached only when no known class accepts the entry.
		return null;
	}	
}
