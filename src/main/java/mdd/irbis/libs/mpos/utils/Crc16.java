/*
 * Computes a bit-reflected CRC-16 over a byte range, folding in 0x8408 whenever a set low bit is
 * shifted out, with no final XOR.
 */
package mdd.irbis.libs.mpos.utils;

public class Crc16 {

    public static int calculate(byte[] data, int dataOffset, int dataLength) {
        // Starting at -1 sets every bit, and masking trims the value to 0xFFFF once the first byte
        // is processed; a zero length returns -1 unchanged.
        int crc = -1;
        for (int i = dataOffset; i < dataOffset + dataLength; i++) {
            crc ^= (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                int temp = crc & 0x0001;
                crc = (crc >> 1) & 0x7FFF;
                if (temp != 0) {
                    crc ^= 0x8408;  //x^16+x^12+x^5+1
                }
                crc &= 0xFFFF;
            }
        }

        return crc;
    }
}
