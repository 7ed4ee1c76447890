package net.sf.garmero;

import java.util.ArrayList;
import java.util.List;

/**
 * The event dispatcher implementation delegates dispatching to each listener
 * using a copy of the interested listeners only.
 * 
 */
public final class TransferStatusEventDispatcher {

    private List<FileTransferListener> listeners = new ArrayList<FileTransferListener>();

    /**
     * Adds an listener.
     * 
     * @param listener
     *            the listener
     */
    public synchronized void addListener(FileTransferListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     * 
     * @param listener
     *            the listener
     */
    public synchronized void removeListener(FileTransferListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public synchronized boolean hasListeners() {
        return listeners.size() > 0;
    }

    /**
     * Fires a download status change event to all interested listeners.
     * 
     * @param status
     *            the status object
     */
    public void fireDownloadStatusChanged(DownloadStatus status) {
        List<FileTransferListener> list = copyListeners();
        for (FileTransferListener listener : list) {
            listener.downloadStatusChanged(status);
        }
    }

    /**
     * Fires a upload status change event to all interested listeners.
     * 
     * @param status
     *            the status object
     */
    public void fireUploadStatusChanged(UploadStatus status) {
        List<FileTransferListener> list = copyListeners();
        for (FileTransferListener listener : list) {
            listener.uploadStatusChanged(status);
        }
    }

    private synchronized List<FileTransferListener> copyListeners() {
        return new ArrayList<FileTransferListener>(listeners);
    }
}
