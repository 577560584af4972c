/*
 * Checks how BootloaderPacket decodes device replies held in 64-byte frames: the memory regions
 * and version of a query-device reply, and the version, signature and erase-page fields of an
 * extended-info reply.
 */
package com.cysanix.midiboot;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class BootloaderPacketTest {

    /**
     * Pads the given values with zeros to the 64 slots BootloaderPacket takes, so tests list only
     * leading bytes.
     */
    private static BootloaderPacket packet(int... bytes) {
        Byte[] b = new Byte[64];
        for (int i = 0; i < b.length; i++) {
            b[i] = i < bytes.length ? (byte) bytes[i] : 0;
        }
        return new BootloaderPacket(b);
    }

    @Test
    public void queryDeviceReply() {
        int[] bytes = new int[58];
        // Two 9-byte regions from byte 3, each a type, a 3-byte big-endian address and a 3-byte
        // length each followed by zero, ended by 0xff; 0x00,0x10,0x80 gives 0x001080.
        int[] entries = {0x01, 0x00, 0x10, 0x80, 0, 0x00, 0x7f, 0xc0, 0, 0x03, 0x30, 0x00, 0x00, 0, 0x00, 0x00, 0x0e, 0, 0xff};
        System.arraycopy(entries, 0, bytes, 3, entries.length);
        bytes[0] = BootloaderPacket.QUERY_DEVICE;
        bytes[57] = 0x81;
        BootloaderPacket bp = packet(bytes);

        List<BootloaderPacket.MemoryType> mems = bp.queryGetMemoryTypes();
        assertEquals(2, mems.size());
        assertEquals(0x01, mems.get(0).type);
        assertEquals(0x001080, mems.get(0).address);
        assertEquals(0x007fc0, mems.get(0).length);
        assertEquals(0x300000, mems.get(1).address);
        assertEquals(0x00000e, mems.get(1).length);
        assertEquals((byte) 0x81, bp.queryGetVersion());
        // Another command byte yields no regions.
        assertEquals(0, packet(BootloaderPacket.GET_DATA).queryGetMemoryTypes().size());
        assertEquals(0x80, packet(BootloaderPacket.QUERY_DEVICE, 0, 0, 0, 0, 0x80).getData().length);
    }

    @Test
    public void extendedInfoReply() {
        // These fields read little-endian: 0x34,0x92 gives 0x9234.
        BootloaderPacket bp = packet(BootloaderPacket.QUERY_EXTENDED_INFO, 0x34, 0x92, 0xcd, 0xab,
                0x80, 0x90, 0x00, 0, 0xaa, 0x55, 0x00, 0x04, 0x80, 0x00);

        assertEquals(0x9234, bp.extendedQueryBootloaderVersion());
        assertEquals(0xabcd, bp.extendedQueryApplicationVersion());
        assertEquals(0x009080, bp.extendedQuerySignatureAddress());
        assertEquals(0x55aa, bp.extendedQuerySignatureValue());
        assertEquals(0x00800400, bp.extendedQueryErasePageSize());
        // A non-extended command byte gives 0.
        assertEquals(0, packet(BootloaderPacket.QUERY_DEVICE, 0x34, 0x12).extendedQueryBootloaderVersion());
    }
}
