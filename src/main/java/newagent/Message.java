package newagent;

import java.util.zip.CRC32;

import tool.Tool;

/*
 * One packet, little-endian. Header (40 bytes): 0-1 marker 0xAEFA, 2-3 header size,
 * 4-5 opcode (field 2), 8 reply flag, 16-17 status, 18-19 sequence, 20-23 data size (32),
 * 24-27 size of the reply data asked for (16). Data from 40: 40-43 controller serial (512),
 * 44-47 start index (1024), acknowledged index (16384) or password index, 48-51 password
 * length (2048, the password from 52), 52-55 file start (4096), 56-59 file data length (8192).
 * The last 4 bytes: CRC32 of all before them.
 */
public class Message {
  public byte[] msg;

  public Message(byte[] msg) {
    this.msg = msg;
  }

  /**
   * Truncates to int, so a 4-byte field above 0x7FFFFFFF comes back negative; getValueL keeps its
   * full value.
   */
  public int getValue(int field) {
    return (int)getValueL(field);
  }

  public long getValueL(int field) {
    switch(field) {
      case 2:
        return Tool.getLong(msg, 4, 2);
      case 16:
        return Tool.getLong(msg, 24, 4);
      case 32:
        return Tool.getLong(msg, 20, 4);
      case 512:
        return Tool.getLong(msg, 40, 4);
      case 1024:
      case 16384:
        return Tool.getLong(msg, 44, 4);
      case 2048:
        return Tool.getLong(msg, 48, 4);
      case 4096:
        return Tool.getLong(msg, 52, 4);
      case 8192:
        return Tool.getLong(msg, 56, 4);
      // Field codes not listed here read as 0.
      default:
        return 0;
    }
  }

  public int checkHeaderCRC() {
    // Needs at least 4 bytes. The CRC covers everything except the last 4 bytes.
    int len = msg.length - 4;
    CRC32 crc = new CRC32();
    crc.update(msg, 0, len);
    // getLong reads the 4 bytes as unsigned, the same 0 to 2^32-1 range that CRC32.getValue gives.
    if(Tool.getInt(msg, 0, 2) != Code.Magic_Code || Tool.getLong(msg, len, 4) != crc.getValue()) {
      return Code.bad_header;
    }
    return Code.ok;
  }
}
