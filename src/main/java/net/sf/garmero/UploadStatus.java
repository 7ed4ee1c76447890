package net.sf.garmero;

import java.io.File;
import java.util.EventObject;

/**
 * An instance of this class represents the transfer status of an
 * upload operation.
 * 
 */
public class UploadStatus extends EventObject {

    private File file;

    private long bytesSent;

    /**
     * Creates a UploadStatus.
     * 
     * @param source
     *            the one who created this object
     * @param file
     *            the file being uploaded
     * @param bytesSent
     *            the number of bytes already sent
     */
    public UploadStatus(Object source, File file, long bytesSent) {
        super(source);

        if (file == null) {
            throw new IllegalArgumentException("File cannot be null.");
        }

        if (bytesSent < 0) {
            throw new IllegalArgumentException(
                    "Bytes sent cannot be negative.");
        }

        this.file = file;
        this.bytesSent = bytesSent;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns the number of bytes sent so far of the file being uploaded.
     * 
     * @return the number of bytes sent so far of the file being uploaded.
     */
    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * Returns the percentage of file uploaded.
     * 
     * @return the percentage of file uploaded
     */
    public int getPercentSent() {
        if (file.length() == 0) {
            return 0;
        }

        return (int) (bytesSent * 100 / file.length());
    }

    public boolean isUploadCompleted() {
        return (bytesSent == file.length());
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(this.getClass().getName()).append("]")
                .append(" file=").append(file).append(", bytesSent=")
                .append(bytesSent).append(";");
        return builder.toString();
    }
}
