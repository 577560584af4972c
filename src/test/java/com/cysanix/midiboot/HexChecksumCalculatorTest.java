package com.cysanix.midiboot;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HexChecksumCalculatorTest {

    @Test
    public void unwrittenBytesCountAsErased() {
        // 0x6ffe bytes of 0xff sum to 0x6f8e02.
        assertEquals(0x71fe, new HexChecksumCalculator().calculateChecksum());
    }

    @Test
    public void twosComplementOfTheSumLeavingOutTwoBytes() {
        HexChecksumCalculator calc = new HexChecksumCalculator();
        Arrays.fill(calc.flash, (byte) 0);
        // 0x124 bytes of 0xff and one of 0x69 sum to 0x12345.
        Arrays.fill(calc.flash, 0x2000, 0x2124, (byte) 0xff);
        calc.insertValues(0x1000, new byte[]{0x69, 0, 0, 0, 0, 0, 0x11, 0x22}, 8);
        assertEquals(0xdcbb, calc.calculateChecksum());
    }
}
