package com.cysanix.midiboot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class allows a convenient way to dissect bootloader commands. The length of a packet is 64 bytes max.
 */
public class BootloaderPacket {

    /**
     * Bootloader command codes
     */
    public static final byte QUERY_DEVICE = 0x02;
    public static final byte UNLOCK_CONFIG = 0x03;
    public static final byte ERASE_DEVICE = 0x04;
    public static final byte PROGRAM_DEVICE = 0x05;
    public static final byte PROGRAM_COMPLETE = 0x06;
    public static final byte GET_DATA = 0x07;
    public static final byte RESET_DEVICE = 0x08;
    public static final byte SIGN_FLASH = 0x09;
    public static final byte QUERY_EXTENDED_INFO = 0x0c;

    /**
     * Non-static inner class, so each entry belongs to the packet that created it. Instances come
     * only from queryGetMemoryTypes.
     */
    public class MemoryType {

        public final byte type;
        public final int address;
        public final int length;

        public MemoryType(byte type, int address, int length) {
            this.type = type;
            this.address = address;
            this.length = length;
        }
    }

    /**
     * Raw response bytes with the command at index 0. The array passed in is kept as is, not
     * copied.
     */
    Byte[] packet = null;

    /**
     * Construct a BootloaderPacket from a device response.
     *
     * @param b
     */
    BootloaderPacket(Byte[] b) {
        packet = b;
    }

    /**
     * Get packet command. First byte of a packet is the command value
     *
     * @return
     */
    public byte getCommand() {
        return packet[0];
    }

    /**
     * Get data length. Byte at index 5 is payload data length.
     *
     * @return
     */
    public int getLength() {
        return packet[5] & 0xff;
    }

    /**
     * Get data address
     *
     * @return
     */
    public int getAddress() {
        // Three address bytes, with packet[1] placed highest and packet[3] lowest.
        int addr = packet[1] & 0xff;
        addr <<= 8;
        addr |= packet[2] & 0xff;
        addr <<= 8;
        addr |= packet[3] & 0xff;
        return addr;
    }

    /**
     * Get data payload. If command is something other a QUERY_DEVICE then there
     * is no data to retrieve. Data packet starts at index 6 and is available
     * bytes matching packet length.
     *
     * @return
     */
    public Byte[] getData() {
        if (getCommand() != QUERY_DEVICE) {
            return new Byte[0];
        } else {
            // Payload starts at index 6. If 6 plus the length passes the end of the array,
            // copyOfRange pads the tail with null.
            return Arrays.copyOfRange(packet, 6, 6 + getLength());
        }
    }

    /**
     * Parse the memory map entries (9 bytes each, starting at index 3, ended
     * by 0xff) and return a memory type list.
     *
     * @return
     */
    public List<MemoryType> queryGetMemoryTypes() {

        List<MemoryType> mems = new ArrayList<>();

        if (getCommand() != QUERY_DEVICE) {
            return mems;
        } else {
            // Entries sit every 9 bytes from index 3 (3, 12, 21, ...). Within an entry, offset 0
            // is the type, 1 to 3 the address and 5 to 7 the length, highest byte first. Offsets 4
            // and 8 are not read.
            for (int i = 3; i < packet.length; i += 9) {
                // A type byte of 0xff ends the list, and the loop stops there.
                if (packet[i] == (byte) 0xff) {
                    break;
                }
                byte type = packet[i];
                int addr = packet[i + 1] & 0xff;
                addr <<= 8;
                addr |= packet[i + 2] & 0xff;
                addr <<= 8;
                addr |= packet[i + 3] & 0xff;
                int len = packet[i + 5] & 0xff;
                len <<= 8;
                len |= packet[i + 6] & 0xff;
                len <<= 8;
                len |= packet[i + 7] & 0xff;
                mems.add(new MemoryType(type, addr, len));
            }
        }
        return mems;
    }

    /**
     * Parse the version value from a QUERY_DEVICE response
     *
     * @return
     */
    public byte queryGetVersion() {
        if (getCommand() != QUERY_DEVICE) {
            // Other commands give 0, so a real version of 0 cannot be told apart from a wrong
            // packet.
            return 0;
        } else {
            return packet[57];
        }
    }

    /**
     * Get bootloader version. Command: QUERY_EXTENDED_INFO
     *
     * @return
     */
    public int extendedQueryBootloaderVersion() {
        if (getCommand() != QUERY_EXTENDED_INFO) {
            return 0;
        } else {
            // Two bytes, low byte first: packet[1]=0x34 and packet[2]=0x12 give 0x1234. The
            // following getters use the same order.
            int v = packet[2] & 0xff;
            v <<= 8;
            v |= packet[1] & 0xff;
            return v;
        }
    }

    /**
     * Get application version. Command: QUERY_EXTENDED_INFO
     *
     * @return
     */
    public int extendedQueryApplicationVersion() {
        if (getCommand() != QUERY_EXTENDED_INFO) {
            return 0;
        } else {
            int v = packet[4] & 0xff;
            v <<= 8;
            v |= packet[3] & 0xff;
            return v;
        }
    }

    /**
     * Get signature address location. Command: QUERY_EXTENDED_INFO.
     *
     * @return
     */
    public int extendedQuerySignatureAddress() {
        if (getCommand() != QUERY_EXTENDED_INFO) {
            return 0;
        } else {
            // Three bytes at indices 5 to 7, low byte first.
            int v = packet[7] & 0xff;
            v <<= 8;
            v |= packet[6] & 0xff;
            v <<= 8;
            v |= packet[5] & 0xff;
            return v;
        }
    }

    /**
     * Get signature value. Command: QUERY_EXTENDED_INFO
     *
     * @return
     */
    public int extendedQuerySignatureValue() {
        if (getCommand() != QUERY_EXTENDED_INFO) {
            return 0;
        } else {
            int v = packet[10] & 0xff;
            v <<= 8;
            v |= packet[9] & 0xff;
            return v;
        }
    }

    /**
     * Get erase page size. Command: QUERY_EXTENDED_INFO.
     *
     * @return
     */
    public int extendedQueryErasePageSize() {
        if (getCommand() != QUERY_EXTENDED_INFO) {
            return 0;
        } else {
            // Four bytes at indices 11 to 14, low byte first.
            int v = packet[14] & 0xff;
            v <<= 8;
            v |= packet[13] & 0xff;
            v <<= 8;
            v |= packet[12] & 0xff;
            v <<= 8;
            v |= packet[11] & 0xff;
            return v;
        }
    }
}
