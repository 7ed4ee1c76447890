package net.sf.garmero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.garmero.file.RemoteFile;
import net.sf.garmero.file.RemoteFileBuilder;
import net.sf.garmero.file.RemoteFileFilter;
import net.sf.garmero.file.UnixRemoteFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of GarmeRo against Apache FtpServer started in this JVM on
 * 127.0.0.1 and a free port.
 */
public class GarmeRoTest {

  /**
   * Gives each test a fresh folder for both the server's home and the local files, so no test sees
   * another's files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private FtpServer server;
  private int port;
  private File home;
  /**
   * JUnit creates a new instance for each test method, so every test starts with a client that has
   * no connection.
   */
  private GarmeRo ftp = new GarmeRo();

  @Before
  public void startServer() throws Exception {
    home = tmp.newFolder("home");
    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port, and the chosen number is read back only after the
    // server has started.
    listenerFactory.setPort(0);
    serverFactory.addListener("default", listenerFactory.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    // Both users point at the same home folder, so files written by put() are visible to whichever
    // user logs in.
    users.save(user("writer", true));
    users.save(user("reader", false));
    serverFactory.setUserManager(users);
    server = serverFactory.createServer();
    server.start();
    port = serverFactory.getListener("default").getPort();
  } // startServer

  /**
   * Builds a user with password "secret", which login() uses. Without WritePermission the user can
   * log in and read but not store files, as uploadFailsWithoutWritePermission relies on.
   */
  private BaseUser user(String name, boolean canWrite) {
    BaseUser user = new BaseUser();
    user.setName(name);
    user.setPassword("secret");
    user.setHomeDirectory(home.getAbsolutePath());
    List<Authority> authorities = new ArrayList<Authority>();
    if (canWrite) {
      authorities.add(new WritePermission());
    }
    user.setAuthorities(authorities);
    return user;
  } // user

  @After
  public void stopServer() throws Exception {
    // The client is closed before the server stops; this runs even after a failed test, including
    // the one that has already stopped the server itself.
    ftp.closeConnection();
    server.stop();
  } // stopServer

  private void login(String name) throws Exception {
    assertTrue(ftp.openConnection("127.0.0.1", port));
    assertTrue(ftp.login(name, "secret"));
  } // login

  /**
   * Writes directly into the server's home folder, bypassing FTP, to set up remote files for a
   * test.
   */
  private void put(String name, String content) throws Exception {
    Files.write(new File(home, name).toPath(), content.getBytes("US-ASCII"));
  } // put

  @Test
  public void opensGreetsAndQuits() throws Exception {
    assertTrue(ftp.openConnection("127.0.0.1", port));
    assertEquals(220, ftp.lastReply().getCode());
    assertTrue(ftp.quit());
  }

  @Test
  public void loginRefusesWrongPassword() throws Exception {
    assertTrue(ftp.openConnection("127.0.0.1", port));
    assertFalse(ftp.login("writer", "wrong"));
    assertTrue(ftp.login("writer", "secret"));
  }

  @Test
  public void setsTransferTypes() throws Exception {
    login("writer");
    assertTrue(ftp.setTransferTypeToBinary());
    assertTrue(ftp.setTransferTypeToAscii());
    assertTrue(ftp.setTransferTypeToAscii(GarmeRo.SUBTYPE_NONPRINT));
    try {
      ftp.setTransferTypeToAscii("X");
      // Reached only if no exception was thrown, and then it fails the test.
      assertTrue("unknown subtype accepted", false);
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void listsFilesWithAndWithoutFilter() throws Exception {
    put("a.txt", "12345");
    put("b.txt", "1234567890");
    new File(home, "dir").mkdir();
    login("writer");

    List<RemoteFile> files = ftp.listFiles();
    // Two files plus the folder make three entries. The server's order is not fixed, so the names
    // are sorted before comparing.
    assertEquals(3, files.size());
    List<String> seen = new ArrayList<String>();
    for (RemoteFile f : files) {
      // The length is recorded only for plain files, since a folder's listed size is not checked.
      seen.add(f.getName() + " " + f.isDirectory()
              + (f.isDirectory() ? "" : " " + f.getLength()));
    }
    Collections.sort(seen);
    assertEquals(Arrays.asList("a.txt false 5", "b.txt false 10", "dir true"), seen);

    // Only entries whose accept returns true are kept, here the single folder.
    List<RemoteFile> dirs = ftp.listFiles(new RemoteFileFilter() {
      public boolean accept(RemoteFile rfile) {
        return rfile.isDirectory();
      }
    });
    assertEquals(1, dirs.size());
    assertEquals("dir", dirs.get(0).getName());

    // a parser fails on a line: no listing, and the reply to LIST is read all the same
    RemoteFileBuilder.addParser(FailingRemoteFile.class.getName());
    // The name holds a line break, so the listing carries a line reading just "bad". The added
    // parser throws on that line. The noop afterwards shows that the control connection is still
    // in step with its replies.
    put("x\nbad", "");
    assertNull(ftp.listFiles());
    assertTrue(ftp.noop());
  }

  /** A parser of the test's own, as callers hand in, that fails on the line "bad". */
  public static class FailingRemoteFile extends UnixRemoteFile {
    /**
     * Returns false for any other line, so this parser never claims an entry itself.
     */
    public boolean parse(String entry) {
      if (entry.equals("bad")) {
        throw new IllegalStateException("cannot parse " + entry);
      }
      return false;
    }
  } // FailingRemoteFile

  @Test
  public void renamesFiles() throws Exception {
    put("old.txt", "x");
    login("writer");
    assertTrue(ftp.rename("old.txt", "new.txt"));
    assertTrue(new File(home, "new.txt").exists());
    assertFalse(new File(home, "old.txt").exists());
    // Renaming a file that does not exist returns false rather than throwing.
    assertFalse(ftp.rename("missing.txt", "other.txt"));
  }

  @Test
  public void deletesFiles() throws Exception {
    put("a.txt", "a");
    put("b.txt", "b");
    put("c.txt", "c");
    login("writer");
    assertTrue(ftp.delete("a.txt"));
    // The array form deletes each named file in one call, leaving home empty.
    assertTrue(ftp.delete(new String[] {"b.txt", "c.txt"}));
    assertEquals(0, home.list().length);
    assertFalse(ftp.delete("missing.txt"));
  }

  @Test
  public void deletesAllFilesOfAFolder() throws Exception {
    File folder = new File(home, "folder");
    new File(folder, "sub").mkdirs();
    Files.write(new File(folder, "a.txt").toPath(), new byte[] {1});
    Files.write(new File(folder, "b.txt").toPath(), new byte[] {2});
    login("writer");
    // Only the plain files in the folder are removed; the subfolder "sub" stays. A folder that
    // does not exist gives false.
    assertTrue(ftp.deleteAllFiles("folder"));
    assertEquals(Arrays.asList("sub"), Arrays.asList(folder.list()));
    assertFalse(ftp.deleteAllFiles("missing"));

    // "" is the current folder, as for listFiles()
    put("a.txt", "kept");
    Files.write(new File(folder, "a.txt").toPath(), new byte[] {1});
    assertTrue(ftp.cwd("folder"));
    // After cwd, "" stands for the current folder, so only folder/a.txt goes and the a.txt in home
    // survives.
    assertTrue(ftp.deleteAllFiles(""));
    assertEquals(Arrays.asList("sub"), Arrays.asList(folder.list()));
    assertTrue(new File(home, "a.txt").exists());
  }

  @Test
  public void walksDirectories() throws Exception {
    login("writer");
    assertTrue(ftp.mkd("sub"));
    assertTrue(new File(home, "sub").isDirectory());
    assertTrue(ftp.cwd("sub"));
    // The path is the one the server reports, where "/" is the user's home folder.
    assertEquals("/sub", ftp.pwd());
    assertTrue(ftp.cdup());
    assertEquals("/", ftp.pwd());
    assertTrue(ftp.rmd("sub"));
    assertFalse(new File(home, "sub").exists());
  }

  @Test
  public void readsSingleAndMultiLineReplies() throws Exception {
    login("writer");
    assertTrue(ftp.noop());
    // The whole reply line is returned, code 215 included.
    assertTrue(ftp.syst().startsWith("215 UNIX"));
    // Sends the text as a command and returns no result, so the reply is read through lastReply.
    ftp.sendLiteral("FEAT");
    assertEquals(211, ftp.lastReply().getCode());
    assertTrue(ftp.lastReply().isMultiLine());
    assertTrue(ftp.lastReply().getMessages().size() > 2);
  }

  /** Records the byte counts of the transfer events and whether the last one was complete. */
  private static class Recorder implements FileTransferListener {
    /**
     * Holds one byte count per event, in the order the events arrive.
     */
    List<Long> counts = new ArrayList<Long>();
    boolean completed;

    public void downloadStatusChanged(DownloadStatus status) {
      counts.add(status.getBytesReceived());
      completed = status.isDownloadCompleted();
    }

    public void uploadStatusChanged(UploadStatus status) {
      counts.add(status.getBytesSent());
      completed = status.isUploadCompleted();
    }
  } // Recorder

  private File local(String name, int length) throws Exception {
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
      // Fills the file with a varied pattern so a shifted or cut copy will differ. For example, i
      // = 37 gives 259, which the cast to byte turns into 3.
      data[i] = (byte) (i * 7);
    }
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), data);
    return file;
  } // local

  private void assertSameBytes(File expected, File actual) throws Exception {
    assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
  } // assertSameBytes

  @Test
  public void uploadsBothFormsWithEvents() throws Exception {
    File file = local("up.bin", 2500);
    login("writer");
    assertTrue(ftp.setTransferTypeToBinary());
    Recorder recorder = new Recorder();
    ftp.addFileTransferListener(recorder);

    assertTrue(ftp.upload(file, "one.bin"));
    // 2500 bytes in 1024-byte blocks give events at 1024 and 2048, then 2500 after the last 452
    // bytes.
    assertEquals(Arrays.asList(1024L, 2048L, 2500L), recorder.counts);
    assertTrue(recorder.completed);
    assertTrue(ftp.upload(file.getPath(), "two.bin"));
    assertSameBytes(file, new File(home, "one.bin"));
    assertSameBytes(file, new File(home, "two.bin"));
    // Succeeds only if each upload's closing reply was read, leaving the next reply for NOOP.
    assertTrue(ftp.noop());

    // a local file that cannot be read: the upload failed
    assertFalse(ftp.upload(tmp.getRoot(), "folder.bin"));
    assertTrue(ftp.noop());
  }

  /**
   * A data connection that is never made would otherwise hang the build.
   */
  @Test(timeout = 20000)
  public void transfersInActiveMode() throws Exception {
    File file = local("active.bin", 3000);
    login("writer");
    assertTrue(ftp.setTransferTypeToBinary());
    // In active mode the server opens the data connection back to the client, for uploads and
    // downloads alike.
    ftp.setConnectionMode(Rfc959Impl.CONNECTION_MODE_ACTIVE);
    assertTrue(ftp.upload(file, "active.bin"));
    assertSameBytes(file, new File(home, "active.bin"));
    File copy = new File(tmp.getRoot(), "active.copy");
    assertTrue(ftp.download("active.bin", copy.getPath()));
    assertSameBytes(file, copy);
    assertTrue(ftp.noop());
  }

  @Test(expected = IllegalArgumentException.class)
  public void uploadRejectsMissingLocalFile() throws Exception {
    login("writer");
    // A missing local path passed by name throws, unlike a File that cannot be read, which only
    // returns false.
    ftp.upload(new File(tmp.getRoot(), "missing").getPath(), "x");
  }

  @Test
  public void uploadFailsWithoutWritePermission() throws Exception {
    File file = local("up.bin", 10);
    login("reader");
    // The reader has no WritePermission, so the store is refused and no file appears in home.
    assertFalse(ftp.upload(file, "up.bin"));
    assertFalse(new File(home, "up.bin").exists());
    assertTrue(ftp.noop());
  }

  @Test(timeout = 20000)
  public void downloadsWithEventsAndOverwriteRule() throws Exception {
    File remote = new File(home, "down.bin");
    Files.copy(local("src.bin", 2100).toPath(), remote.toPath());
    File copy = new File(tmp.getRoot(), "copy.bin");
    Files.write(copy.toPath(), "old".getBytes("US-ASCII"));
    login("writer");
    assertTrue(ftp.setTransferTypeToBinary());
    Recorder recorder = new Recorder();
    ftp.addFileTransferListener(recorder);

    // The local file already exists and no overwrite flag is given, so the download returns false
    // and leaves "old" as it was.
    assertFalse(ftp.download("down.bin", copy.getPath()));
    assertEquals("old", new String(Files.readAllBytes(copy.toPath()), "US-ASCII"));
    assertTrue(ftp.download("down.bin", copy.getPath(), true));
    assertSameBytes(remote, copy);
    // The last event reports the full 2100 bytes, and it is flagged as complete.
    assertEquals(2100L, (long) recorder.counts.get(recorder.counts.size() - 1));
    assertTrue(recorder.completed);
    assertTrue(ftp.noop());
    // A remote file that does not exist gives false, and NOOP afterwards shows that the refusal's
    // reply was consumed.
    assertFalse(ftp.download("missing.bin", new File(tmp.getRoot(), "m").getPath()));
    assertTrue(ftp.noop());

    // the server stops in the middle of a download: the download failed
    ftp.addFileTransferListener(new FileTransferListener() {
      public void downloadStatusChanged(DownloadStatus status) {
        // The listener is called for every event, so the check keeps stop from running more than
        // once.
        if (!server.isStopped()) {
          server.stop();
        }
      }

      public void uploadStatusChanged(UploadStatus status) {
      }
    });
    // 1 << 20 is 1048576 bytes, many blocks, so the first event comes well before the end of the
    // transfer and the stop cuts it off.
    Files.copy(local("big.bin", 1 << 20).toPath(), new File(home, "big.bin").toPath());
    assertFalse(ftp.download("big.bin", new File(tmp.getRoot(), "cut.bin").getPath()));
  }

} // GarmeRoTest
