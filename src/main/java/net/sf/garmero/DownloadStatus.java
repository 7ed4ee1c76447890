package net.sf.garmero;

import java.util.EventObject;

import net.sf.garmero.file.RemoteFile;

public class DownloadStatus extends EventObject {

  private RemoteFile file;
  private long bytesReceived;

  /**
   * <p> Creates a new instance of DownloadStatus.</p>
   *
   * @param source The object on which the Event initially occurred.
   * @param file The remote file being downloaded.
   * @param bytesReceived The amount of bytes received from the remote server.
   *
   * @throws IllegalArgumentException If file is null or bytesReceived is negative.
   */
  public DownloadStatus(Object source, RemoteFile file, long bytesReceived) {

    super(source);

    if (file == null) {
      throw new IllegalArgumentException("Remote file cannot be null.");
    }

    if (bytesReceived < 0) {
      throw new IllegalArgumentException("Bytes received cannot be negative.");
    }

    this.file = file;
    this.bytesReceived = bytesReceived;

  }

  /**
   * <p> Gets the remote file being downloaded.</p>
   */
  public RemoteFile getFile() {
    return this.file;
  } // getFile

  /**
   * <p> Gets the amount of bytes that have been received from the remote server.</p>
   */
  public long getBytesReceived() {
    return this.bytesReceived;
  } // getBytesReceived

  /**
   * <p> Gets the percent of bytes that have been received from the remote server.</p>
   */
  public int getPercentReceived() {
    if (this.file.getLength() == 0) {
      return 0;
    }
    return (int) ((this.bytesReceived * 100) / this.file.getLength());
  } // getPercentReceived

  /**
   * <p> Return true if the download had completed.</p>
   */
  public boolean isDownloadCompleted() {
    return (bytesReceived == this.file.getLength());
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[").append(this.getClass().getName()).append("]");
    builder.append(" file=").append(this.file);
    builder.append(", bytesReceived=").append(this.bytesReceived);
    builder.append(";");
    return builder.toString();
  } // toString

} // DownloadStatus
