package com.cysanix.midiboot;

import java.util.Arrays;

/**
 * This class is meant to verify the binary data on checksum only
 */
public class HexChecksumCalculator {

    private static final int FLASH_END = 32768;
    private static final int PROG_START = 4096;

    /**
     * Image of the flash. The 0xff fill makes bytes that are never written count as erased in the
     * sum.
     */
    byte[] flash = new byte[FLASH_END];

    public HexChecksumCalculator() {
        Arrays.fill(flash, (byte) 0xff);
    }

    /**
     * Insert values into flash area for checksum calculation
     *
     * @param address
     * @param vals
     * @param len
     */
    public void insertValues(int address, byte[] vals, int len) {

        // Blocks longer than 56 bytes are dropped without notice. address + len must stay below
        // FLASH_END.
        if (len > 56) {
            return;
        }

        for (int idx = 0; idx < len; idx++) {
            flash[address++] = vals[idx];
        }
    }

    /**
     * Calculate the 16 bit checksum of the program area, skipping the two
     * bytes at PROG_START + 6 and PROG_START + 7
     *
     * @return
     */
    public int calculateChecksum() {

        long cs = 0;

        for (int idx = PROG_START; idx < FLASH_END; idx++) {
            switch (idx) {
                // These two bytes are left out of the sum.
                case PROG_START + 6:
                case PROG_START + 7:
                    break;
                default:
                    cs += (flash[idx] & 0xFF);
                    break;
            }
        }

        // Two's complement of the low 16 bits, so sum + checksum is 0 modulo 0x10000. A sum of
        // 0x12345 gives 0xDCBB.
        cs = (0 - (cs & 0xFFFF));

        System.out.println("Checksum = " + Integer.toHexString((int) cs & 0xffff));

        return ((int) cs & 0xffff);
    }
}
