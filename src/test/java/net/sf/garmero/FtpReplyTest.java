/*
 * Checks that FtpReply reads exactly one reply per constructor call, so two replies can be read in
 * turn from one stream. It checks that a multi-line reply ends at the line that repeats its code
 * followed by a space, and that empty lines inside it are kept. It also checks that an empty
 * stream gives code -1.
 */
package net.sf.garmero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class FtpReplyTest {

  private InputStream stream(String text) throws Exception {
    return new ByteArrayInputStream(text.getBytes("US-ASCII"));
  } // stream

  @Test
  public void readsMultiLineThenNegativeReply() throws Exception {
    InputStream in = stream("211-Features:\r\n SIZE\r\n211 End\r\n"
            + "550 No such file.\r\n");

    FtpReply multi = new FtpReply(in);
    assertEquals(211, multi.getCode());
    assertTrue(multi.isMultiLine());
    assertTrue(multi.isPositiveCompletion());
    assertArrayEquals(new Object[] {"211-Features:", " SIZE", "211 End"},
            multi.getMessages().toArray());

    FtpReply negative = new FtpReply(in);
    assertEquals(550, negative.getCode());
    assertFalse(negative.isMultiLine());
    assertTrue(negative.isPermanentNegativeCompletion());
    assertFalse(negative.isPositiveCompletion());
    assertEquals("550 No such file.", negative.getString());
  }

  @Test(timeout = 5000)
  public void keepsEmptyLinesAndStopsAtEndOfStream() throws Exception {
    // A bare "\n" also ends a line, so "\r\n\r\n\n" yields two empty messages between the first
    // and last lines, four messages in all.
    FtpReply multi = new FtpReply(stream("211-Features:\r\n\r\n\n211 End\r\n"));
    assertEquals(211, multi.getCode());
    assertArrayEquals(new Object[] {"211-Features:", "", "", "211 End"},
            multi.getMessages().toArray());

    // the server closed the connection: no reply, and no endless reading
    assertEquals(-1, new FtpReply(stream("")).getCode());
  }

} // FtpReplyTest
