/*
 * Writes C-style integers to the wrapped stream in little-endian order: a char as one byte, an int
 * as two, a long as four.
 */
package QuadeFen;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// C data over another stream, little-endian: char 1 byte, int 2 bytes, long 4 bytes.
public class OutputCdataStream extends FilterOutputStream {
  public OutputCdataStream(OutputStream out) {
    super(out);
  }

  public void writeCChar(int v) throws IOException {
    out.write(v);
  }

  public void writeCInt(int v) throws IOException {
    writeC(v, 2);
  }

  public void writeCLong(long v) throws IOException {
    writeC(v, 4);
  }

  private void writeC(long v, int len) throws IOException {
    for(int i = 0; i < len; i++) {
      // Shifting by 8*i brings byte i down from the low end, and write keeps only its low 8 bits,
      // so 0x1234 with len 2 goes out as 0x34, then 0x12.
      out.write((int)(v >> (8 * i)));
    }
  }
}
