package net.sf.garmero;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p> Represents a reply from the FTP server.
 * Specified in RFC959 section # 4.2.<br/>
 *
 * Each reply consists of the 3-digit code which is followed by Space<SP> with
 * a or without a text message.</p>
 */
public class FtpReply {

  /**
   * Lines are read byte by byte and split at LF; a CR directly before the LF is dropped.
   */
  public static final byte LF = 0x0A;
  public static final byte CR = 0x0D;
  public static final int READ_BUFFER_LEN = 4096;

  public static final String SINGLE_LINE = "^[0-9]{3} .*";
  public static final String MULTI_LINE = "^[0-9]{3}-.*";

  private int code = -1;
  private String singleMessage = "";
  private List<String> messages = new ArrayList<String>();
  private boolean multiline = false;
  private boolean positivePreliminary = false;
  private boolean positiveCompletion = false;
  private boolean positiveIntermediate = false;
  private boolean transientNegativeCompletion = false;
  private boolean permanentNegativeCompletion = false;

  /**
   * <p>Creates a new <b>FtpReply</b> object getting the response from the specified
   * <b>InputStream</b>.</p>
   *
   *
   * @param in The <b>InputStream</b> from where will be read the response.
   *
   * @exception IOException If the stream could not be readed.
   */
  public FtpReply(InputStream in) throws IOException {
    String line;
    // Lines before a reply starts are skipped. The loop ends at the first line of three digits and
    // a space, whatever its code, so inside a multi-line reply such a line closes it.
    while ((line = readLine(in)) != null) {

      if (line.matches(SINGLE_LINE)) {

        // got one single line response, break here
        // all that we expect is only this one..
        break;

      } else if (line.matches(MULTI_LINE)) {

        // got first multiline
        messages.add(line);
        multiline = true;
        continue;

      } else if (multiline) {
        // accumulate message
        messages.add(line);
        continue;
      }

    } // while line

    // no reply line read, keep the defaults
    if (line == null) {
      // At end of stream, code stays -1, every flag stays false and getString() is empty. messages
      // may still hold lines of an unfinished multi-line reply.
      return;
    }

    // parse message and set internal variables
    code = Integer.parseInt(line.substring(0, 3));
    int digit = Integer.parseInt(line.substring(0, 1));

    // A first digit of 0 or 6 to 9 leaves every category flag false.
    positivePreliminary = (digit == 1);
    positiveCompletion = (digit == 2);
    positiveIntermediate = (digit == 3);
    transientNegativeCompletion = (digit == 4);
    permanentNegativeCompletion = (digit == 5);

    singleMessage = line;

    if (multiline) {
      messages.add(line);
    }
  } // FtpReply

  /**
   * <p> Get the response code of the response.</p>
   */
  public int getCode() {
    return code;
  }

  /**
   * <p> Gets the string representation of the response.</p>
   */
  public String getString() {
    return singleMessage;
  }

  /**
   * Returns the internal list itself; for a single-line reply it stays empty.
   */
  public List<String> getMessages() {
    return messages;
  }

  /**
   * <p> Returns true if the response is multi-line.</p>
   */
  public boolean isMultiLine() {
    return multiline;
  }

  public boolean isPositivePreliminary() {
    return positivePreliminary;
  }

  public boolean isPositiveCompletion() {
    return positiveCompletion;
  }

  public boolean isPositiveIntermediate() {
    return positiveIntermediate;
  }

  public boolean isTransientNegativeCompletion() {
    return transientNegativeCompletion;
  }

  public boolean isPermanentNegativeCompletion() {
    return permanentNegativeCompletion;
  }

  /**
   * @return String readed from the server.
   *
   * @exception IOException
   */
  private String readLine(InputStream in) throws IOException {

    // reads byte by byte up to LF; a CR before LF is dropped;
    // null at the end of the stream
    int i = 0;
    byte[] buffer = new byte[READ_BUFFER_LEN];
    for (i = 0; i < READ_BUFFER_LEN; i++) {
      int b = in.read();
      if (b == -1) {
        // Bytes of a last line with no LF are discarded.
        return null;
      }
      buffer[i] = (byte) b;
      if (buffer[i] == FtpReply.LF) {
        break;
      }
    }
    // i is the index of the LF, so the LF is excluded. A line longer than 4096 bytes ends the loop
    // with i at 4096 and comes back in pieces on later calls.
    int end = (i > 0 && buffer[i - 1] == FtpReply.CR) ? i - 1 : i;
    // Decoded with the platform default charset.
    return new String(buffer, 0, end);

  } // readLine

} // FtpReply
