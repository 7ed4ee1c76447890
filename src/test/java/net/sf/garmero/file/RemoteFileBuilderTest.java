/*
 * Checks that RemoteFileBuilder.build turns one directory listing line into a RemoteFile of the
 * matching kind. Unix "ls -l" lines give UnixRemoteFile with name, length, owner, permission bits
 * and date, and DOS-style lines give Win32RemoteFile. A line no parser takes, such as a "total"
 * header, gives null. A parser class added by name then takes lines the built-in parsers refuse.
 */
package net.sf.garmero.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.junit.Test;

public class RemoteFileBuilderTest {

	/** A parser of the test's own, as callers hand in: takes "name|length" lines only. */
	public static class PipeRemoteFile extends Win32RemoteFile {
		private String name;

		public boolean parse(String entry) {
			// Takes lowercase letters and dots, a pipe, then digits, as in "notes.txt|12";
			// anything else is refused.
			if (!entry.matches("[a-z.]+\\|[0-9]+")) {
				return false;
			}
			// The name is the text before the first pipe; the digits are matched but not stored.
			name = entry.substring(0, entry.indexOf('|'));
			return true;
		}

		public String getName() {
			return name;
		}
	}

	@Test
	public void buildsUnixEntry() throws Exception {
		RemoteFile file = RemoteFileBuilder.build(
				"-rw-r--r--   1 owner    group             33 Jun  3 09:09 todo.txt");
		assertTrue(file instanceof UnixRemoteFile);
		assertEquals("todo.txt", file.getName());
		assertEquals(33, file.getLength());
		assertFalse(file.isDirectory());
		assertEquals("owner", file.getOwnerName());
		assertTrue(file.getOwnerPermissions().canWrite());
		assertFalse(file.getGroupPermissions().canWrite());
		Calendar modified = file.getLastModified();
		assertEquals(Calendar.JUNE, modified.get(Calendar.MONTH));
		assertEquals(3, modified.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, modified.get(Calendar.HOUR_OF_DAY));
		assertEquals(9, modified.get(Calendar.MINUTE));
		// Octal mode from rw-r--r--: rw- is 6 and each r-- is 4, giving 0644.
		assertEquals(0644, file.getPermissions());

		// a time in place of the year: within the last year, never ahead
		Calendar tomorrow = new GregorianCalendar();
		// The entry below gives a time instead of a year, so the parser must choose the year
		// itself.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		RemoteFile recent = RemoteFileBuilder.build(
				"-rw-r--r--   1 owner    group             33 Dec 31 23:59 old.txt");
		assertFalse(recent.getLastModified().after(tomorrow));
	}

	@Test
	public void buildsUnixLinksAndSpecialModes() throws Exception {
		RemoteFile link = RemoteFileBuilder.build(
				"lrwxrwxrwx   1 owner    group              8 Jun  3 09:09 todo -> todo.txt");
		assertTrue(link.isSymbolicLink());
		assertEquals("todo", link.getName());
		// The name stops before " -> ", and rwxrwxrwx reads as 0777.
		assertEquals(0777, link.getPermissions());

		RemoteFile setuid = RemoteFileBuilder.build(
				"-rwsr-xr-x   1 owner    group           5383 Jun 23  2005 passwd");
		// An "s" in the owner's execute place means execute is set as well, so the mode reads 0755
		// and the setuid bit is not counted in it.
		assertTrue(setuid.getOwnerPermissions().canExecute());
		assertEquals(0755, setuid.getPermissions());

		RemoteFile sticky = RemoteFileBuilder.build(
				"drwxrwxrwT   1 owner    group              0 Jun 25  2005 tmp");
		assertTrue(sticky.isDirectory());
		// A capital "T" in the others' execute place marks sticky without execute, so others can
		// write but not execute.
		assertTrue(sticky.getOtherPermissions().canWrite());
		assertFalse(sticky.getOtherPermissions().canExecute());
	}

	@Test
	public void buildsWindowsEntries() throws Exception {
		RemoteFile file = RemoteFileBuilder.build(
				"04-28-00  03:09PM                  589 dismissed-users.lst");
		assertTrue(file instanceof Win32RemoteFile);
		assertEquals("dismissed-users.lst", file.getName());
		assertEquals(589, file.getLength());
		assertFalse(file.isDirectory());
		// "04-28-00 03:09PM" reads as 28 April 2000 at 15:09: year 00 becomes 2000 and PM adds
		// twelve hours to 03.
		assertEquals(new GregorianCalendar(2000, Calendar.APRIL, 28, 15, 9),
				file.getLastModified());
		RemoteFile again = RemoteFileBuilder.build(
				"04-28-00  03:09PM                  589 dismissed-users.lst");
		// Two builds from the same line are equal and hash alike, so the set keeps one.
		assertEquals(1, new HashSet<RemoteFile>(Arrays.asList(file, again)).size());
		// The two-digit year 13 is read as 2013.
		assertEquals(2013, RemoteFileBuilder.build(
				"01-02-13  11:04PM              1288949 file.sys").getLastModified().get(Calendar.YEAR));

		// "<DIR>" in place of a size marks the entry as a folder.
		RemoteFile dir = RemoteFileBuilder.build(
				"09-07-00  11:49AM       <DIR>          skipped");
		assertEquals("skipped", dir.getName());
		assertTrue(dir.isDirectory());
		assertEquals(new GregorianCalendar(2000, Calendar.SEPTEMBER, 7, 11, 49),
				dir.getLastModified());

		assertNull(RemoteFileBuilder.build("total 42"));
	}

	@Test
	public void addedParserTakesWhatBuiltInParsersRefuse() throws Exception {
		// Null before the parser is added shows that no built-in parser takes this line.
		assertNull(RemoteFileBuilder.build("notes.txt|12"));
		RemoteFileBuilder.addParser(PipeRemoteFile.class.getName());
		RemoteFile file = RemoteFileBuilder.build("notes.txt|12");
		assertTrue(file instanceof PipeRemoteFile);
		assertEquals("notes.txt", file.getName());
	}

}
