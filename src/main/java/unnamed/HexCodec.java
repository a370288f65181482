/*
 * Builds a 128-entry lookup from ASCII code to digit value, with -1 for every other code.
 */
package unnamed;

import java.util.Arrays;

public abstract class HexCodec {
  public static final byte[] HEX_DECODE_TABLE;

  static {
    byte[] table = new byte[0x80];
    Arrays.fill(table, (byte)-1);
    for(int i = 0; i < 10; ++i) {
      table[i + 48] = (byte)i;
    }
    for(int i = 0; i < 26; ++i) {
      // Letters of both cases map to 10 through 35, so 'B' (66) gives 11.
      table[i + 97] = (byte)(i + 10);
      table[i + 65] = (byte)(i + 10);
    }
    HEX_DECODE_TABLE = table;
  }
}
