/*
 * Adds whole-task operations on top of the command methods of Rfc959Impl: login, setting the
 * transfer type, streaming uploads and downloads, listing with an optional filter, renaming and
 * deleting. Each operation sends commands and then judges success from the reply that lastReply
 * reports, so the order of a command and its reply check matters. Upload and download copy data in
 * 1024-byte chunks over the DataConnection returned by stor or retr, report progress through the
 * shared dispatcher, then close the connection and read the closing reply. Transfer and type
 * methods turn IOException into false, while bad arguments are thrown.
 */
package net.sf.garmero;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.sf.garmero.file.RemoteFile;
import net.sf.garmero.file.RemoteFileFilter;

public class GarmeRo extends Rfc959Impl {

  public static final String TYPE_BINARY = "I";
  public static final String TYPE_ASCII = "A";

  public static final String SUBTYPE_NONPRINT = "N";
  public static final String SUBTYPE_TELNET_FORMAT = "T";
  public static final String SUBTYPE_ASA_CARRIAGE_CONTROL = "C";

  /**
   * One dispatcher serves both directions; listeners registered through addFileTransferListener
   * receive upload and download progress events alike.
   */
  protected TransferStatusEventDispatcher dispatcher = new TransferStatusEventDispatcher();

  /**
   * <p> Creates a new GarmeRo object.</p>
   */
  public GarmeRo() {
    super();
  } // Constructor

  /**
   * USER followed by PASS only when USER gets a positive intermediate reply; a positive completion
   * to USER alone logs in with no password sent, and any other reply gives false. IOException is
   * thrown here, not mapped to false.
   */
  public boolean login(String username, String password) throws IOException {
    user(username);
    if (lastReply().isPositiveIntermediate()) {
      pass(password);
      if (lastReply().isPositiveCompletion()) {
        return true;
      }
    } else if (lastReply().isPositiveCompletion()) {
      return true;
    }
    return false;
  } // login

  public boolean setTransferTypeToBinary() {
    try {
      // Any IOException while sending TYPE is reported as false rather than thrown.
      sendLiteral("TYPE " + TYPE_BINARY);
      return lastReply().isPositiveCompletion();
    } catch (IOException exception) {
      return false;
    }
  } // setTransferTypeToBinary

  public boolean setTransferTypeToAscii() {
    try {
      sendLiteral("TYPE " + TYPE_ASCII);
      return lastReply().isPositiveCompletion();
    } catch (IOException exception) {
      return false;
    }
  } // setTransferTypeToAscii

  public boolean setTransferTypeToAscii(String subType) {
    // Only the three subtype constants pass, e.g. "N" sends "TYPE A N"; a null subType fails with
    // NullPointerException on the first equals call.
    if (!subType.equals(SUBTYPE_NONPRINT)
            && !subType.equals(SUBTYPE_TELNET_FORMAT)
            && !subType.equals(SUBTYPE_ASA_CARRIAGE_CONTROL)) {
      throw new IllegalArgumentException("Invalid ASCII transfer sub type value.");
    }
    try {
      sendLiteral("TYPE " + TYPE_ASCII + " " + subType);
      return lastReply().isPositiveCompletion();
    } catch (IOException exception) {
      return false;
    }
  } // setTransferTypeToAscii

  public boolean upload(String localFile, String remoteFile) {

    if (localFile == null) {
      throw new NullPointerException("Local file argument cannot be null.");
    }
    if (localFile.trim().length() == 0) {
      throw new IllegalArgumentException("Local file cannot be empty.");
    }

    if (remoteFile == null) {
      throw new NullPointerException("Remote file argument cannot be null.");
    }
    if (remoteFile.trim().length() == 0) {
      throw new IllegalArgumentException("Remote file cannot be empty.");
    }

    // Existence is checked here and again by the File overload it delegates to.
    File flocal = new File(localFile);
    if (!flocal.exists()) {
      throw new IllegalArgumentException("Local file does not exists.");
    }

    // upload the file
    return this.upload(flocal, remoteFile);

  } // upload

  public boolean upload(File localFile, String remoteFile) {

    if (localFile == null) {
      throw new NullPointerException("Local file argument cannot be null.");
    }
    if (!localFile.exists()) {
      throw new IllegalArgumentException("Local file argument does not exists.");
    }

    if (remoteFile == null) {
      throw new NullPointerException("Remote file argument cannot be null.");
    }
    if (remoteFile.trim().length() == 0) {
      throw new IllegalArgumentException("Remote file cannot be empty.");
    }

    InputStream in = null;
    OutputStream out = null;
    DataConnection dataConn = null;

    try {
      // When stor yields no connection, nothing is sent and the result rests on the reply check at
      // the end.
      dataConn = stor(remoteFile);

      if (dataConn != null) {
        in = new FileInputStream(localFile);
        out = dataConn.getOutputStream();

        byte[] data = new byte[1024];
        int bytesReaded = 0;
        long bytesSent = 0;

        while ((bytesReaded = in.read(data)) != -1) {
          out.write(data, 0, bytesReaded);

          if (dispatcher.hasListeners()) {
            // bytesSent is cumulative, so chunks of 1024 and then 300 bytes give events reporting
            // 1024 and then 1324.
            bytesSent += bytesReaded;
            dispatcher.fireUploadStatusChanged(
                    new UploadStatus(this, localFile, bytesSent));
          }

        } // while
      }
    } catch (UnknownHostException uhe) {
      // errors are not thrown: the transfer failed
      return false;
    } catch (IOException ioe) {
      // errors are not thrown: the transfer failed
      return false;
    } finally {
      // The output stream is not closed separately; closing the data connection ends the transfer.
      if (in != null) {
        try {
          in.close();
        } catch (Throwable t) {
        }
      }
      if (dataConn != null) {
        try {
          dataConn.close();
          // Reading the reply after the data connection closes makes lastReply the server's
          // verdict on the transfer instead of the reply that opened it.
          readReply();
        } catch (Throwable t) {
        }
      }
    }

    // Reached only when no IOException was caught; the catch blocks return false even though the
    // finally block still reads the reply.
    return lastReply().isPositiveCompletion();

  } // upload

  public boolean download(String remoteFile, String localFile) {
    return download(remoteFile, localFile, false);
  } // download

  public boolean download(String remoteFile, String localFile, boolean overwrite) {

    if (remoteFile == null) {
      throw new NullPointerException("Remote file argument cannot be null.");
    }
    if (remoteFile.trim().length() == 0) {
      throw new IllegalArgumentException("Remote file cannot be empty.");
    }

    if (localFile == null) {
      throw new NullPointerException("Local file argument cannot be null.");
    }
    if (localFile.trim().length() == 0) {
      throw new IllegalArgumentException("Local file cannot be empty.");
    }

    // local file exists: give up unless overwrite is set, then delete it
    File flocal = new File(localFile);
    // An existing local file is kept unless overwrite is set; a failed delete gives false, while a
    // RuntimeException from delete propagates.
    if (flocal.exists()) {
      if (!overwrite) {
        return false;
      }
      try {
        if (!flocal.delete()) {
          return false;
        }
      } catch (RuntimeException re) {
        throw re;
      } catch (Exception deleteException) {
        return false;
      }
    }

    List<RemoteFile> list = null;
    try {
      // The path is listed before retrieval to obtain the RemoteFile for progress events; a null
      // or empty listing gives false without sending RETR.
      list = listFiles(remoteFile);
    } catch (IOException listException) {
      return false;
    }
    if (list == null) {
      return false;
    }
    if (list.size() == 0) {
      return false;
    }

    // The first entry's length drives getPercentReceived in each DownloadStatus event.
    RemoteFile rfile = list.get(0);

    OutputStream out = null;
    DataConnection dataConn = null;

    try {
      dataConn = retr(remoteFile);
      if (dataConn == null) {
        return false;
      }

      InputStream in = dataConn.getInputStream();
      out = new FileOutputStream(flocal);

      byte[] data = new byte[1024];
      int bytesReaded = 0;
      long bytesReceived = 0;

      while ((bytesReaded = in.read(data)) != -1) {
        out.write(data, 0, bytesReaded);

        if (dispatcher.hasListeners()) {
          bytesReceived += bytesReaded;
          dispatcher.fireDownloadStatusChanged(
                  new DownloadStatus(this, rfile, bytesReceived));
        }

      } // while

    } catch (UnknownHostException uhe) {
      // errors are not thrown: the transfer failed
      return false;
    } catch (IOException ioe) {
      // errors are not thrown: the transfer failed
      return false;
    } finally {
      if (dataConn != null) {
        try {
          dataConn.close();
          // As in upload, the closing reply is read right after the data connection closes, and
          // the file stream is closed after that.
          readReply();
        } catch (Throwable t) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Throwable t) {
        }
      }
    }

    // Both conditions must hold, so a positive reply with no local file, or a local file with a
    // failing reply, gives false.
    return flocal.exists() && lastReply().isPositiveCompletion();

  } // download

  /**
   * <p> List files for the current working directory.</p>
   *
   * @return A list of RemoteFiles.
   */
  public List<RemoteFile> listFiles() throws IOException {
    // An empty path lists the current working directory.
    return listFiles("");
  } // listFiles

  /**
   * <p> Gets a list of remote files at specified path.</p>
   *
   * @param path Path to be listed.
   *
   * @return List of RemoteFile found.
   *
   * @throws IOException
   */
  public List<RemoteFile> listFiles(String path) throws IOException {
    return list(path);
  } // listFiles

  /**
   * <p> List files for the current working directory applying
   * specified filter.</p>
   *
   * @return A list of RemoteFiles.
   */
  public List<RemoteFile> listFiles(RemoteFileFilter filter) throws IOException {
    return listFiles("", filter);
  } // listFiles

  /**
   * <p> Gets a list of remote files at specified path applying
   * the given filter.</p>
   *
   * @param path Path to be listed.
   *
   * @return List of RemoteFile found.
   *
   * @throws IOException
   */
  public List<RemoteFile> listFiles(String path, RemoteFileFilter filter) throws IOException {
    // A null listing passes through as null; otherwise a new list keeps the accepted entries in
    // listing order, and a null filter fails only when there is at least one entry.
    List<RemoteFile> files = list(path);
    if (files != null) {
      List<RemoteFile> filteredList = new ArrayList<RemoteFile>();
      for (RemoteFile f : files) {
        if (filter.accept(f)) {
          filteredList.add(f);
        }
      } // for f
      return filteredList;
    }
    return null;
  }

  /**
   * <p>Renames a file or directory.</p>
   *
   * Send a sequence of commands consisting of a RNFR command
   * followed by a RNTO command.
   */
  public boolean rename(String currentName, String newName) throws IOException {

    if (currentName == null) {
      throw new NullPointerException("Current name argument cannot be null.");
    }
    if (currentName.trim().length() == 0) {
      throw new IllegalArgumentException("Current name cannot be empty.");
    }

    if (newName == null) {
      throw new NullPointerException("New name argument cannot be null.");
    }
    if (newName.trim().length() == 0) {
      throw new IllegalArgumentException("New name cannot be empty.");
    }

    // RNTO is sent only after RNFR succeeds, so a failed RNFR gives false without a second
    // command.
    if (rnfr(currentName)) {
      if (rnto(newName)) {
        return true;
      }
    }

    return false;

  } // rename

  public boolean delete(String remoteFile) throws IOException {
    return dele(remoteFile);
  }

  public boolean delete(String[] remoteFiles) throws IOException {
    // Deletion stops at the first failure; files deleted before it stay deleted, and an empty
    // array gives true.
    for (String file : remoteFiles) {
      if (!dele(file)) {
        return false;
      }
    } // for file
    return true;
  }

  public boolean deleteAllFiles(String remotePath) throws IOException {
    List<RemoteFile> files = listFiles(remotePath);
    if (files == null) {
      return false;
    }
    for (RemoteFile f : files) {
      // "" is the current directory, as for listFiles()
      String name = (remotePath.trim().length() == 0 ? "" : remotePath + "/") + f.getName();
      // Directories are skipped because the && short-circuits before dele; the first failed file
      // delete ends the loop with false.
      if (!f.isDirectory() && !dele(name)) {
        return false;
      }
    } // for f
    return true;
  }

  public void addFileTransferListener(FileTransferListener listener) {
    dispatcher.addListener(listener);
  }

  public void removeFileTransferListener(FileTransferListener listener) {
    dispatcher.removeListener(listener);
  }

} // GarmeRo
