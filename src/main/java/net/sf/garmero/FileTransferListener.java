/*
 * Listener contract with separate callbacks that receive download and upload status objects.
 */
package net.sf.garmero;

import java.util.EventListener;

public interface FileTransferListener extends EventListener {

  public void downloadStatusChanged(DownloadStatus status);

  public void uploadStatusChanged(UploadStatus status);

} // FileTransferListener
