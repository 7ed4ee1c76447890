package net.sf.garmero.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class RemoteFileBuilderTest {

	/** A parser of the test's own, as callers hand in: takes "name|length" lines only. */
	public static class PipeRemoteFile extends Win32RemoteFile {
		private String name;

		public boolean parse(String entry) {
			if (!entry.matches("[a-z.]+\\|[0-9]+")) {
				return false;
			}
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
	}

	@Test
	public void buildsWindowsEntries() throws Exception {
		RemoteFile file = RemoteFileBuilder.build(
				"04-28-00  03:09PM                  589 dismissed-users.lst");
		assertTrue(file instanceof Win32RemoteFile);
		assertEquals("dismissed-users.lst", file.getName());
		assertEquals(589, file.getLength());
		assertFalse(file.isDirectory());
		assertEquals(new GregorianCalendar(2000, Calendar.APRIL, 28, 15, 9),
				file.getLastModified());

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
		assertNull(RemoteFileBuilder.build("notes.txt|12"));
		RemoteFileBuilder.addParser(PipeRemoteFile.class.getName());
		RemoteFile file = RemoteFileBuilder.build("notes.txt|12");
		assertTrue(file instanceof PipeRemoteFile);
		assertEquals("notes.txt", file.getName());
	}

}
