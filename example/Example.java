import java.io.File;
import java.util.List;

import net.sf.garmero.GarmeRo;
import net.sf.garmero.file.RemoteFile;

/**
 * Uploads LOCALFILE to an FTP server, lists the folder and downloads the file
 * back as LOCALFILE.copy.
 *
 * Usage: java -cp CLASSPATH example/Example.java HOST PORT USER PASSWORD LOCALFILE
 */
public class Example {

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      System.err.println("usage: Example HOST PORT USER PASSWORD LOCALFILE");
      System.exit(2);
    }
    File local = new File(args[4]);
    GarmeRo ftp = new GarmeRo();
    if (!ftp.openConnection(args[0], Integer.parseInt(args[1]))
            || !ftp.login(args[2], args[3])) {
      System.err.println("connection or login refused: " + ftp.lastReply().getString());
      System.exit(1);
    }
    ftp.setTransferTypeToBinary();
    System.out.println("upload " + local.getName() + ": " + ftp.upload(local, local.getName()));

    List<RemoteFile> files = ftp.listFiles();
    if (files != null) {
      for (RemoteFile f : files) {
        System.out.println(f.getName() + "  " + f.getLength()
                + (f.isDirectory() ? "  folder" : "  file"));
      }
    }

    System.out.println("download " + args[4] + ".copy: "
            + ftp.download(local.getName(), args[4] + ".copy", true));
    ftp.quit();
    ftp.closeConnection();
  } // main

} // Example
