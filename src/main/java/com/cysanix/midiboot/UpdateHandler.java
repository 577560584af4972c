package com.cysanix.midiboot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.hid4java.HidDevice;

/**
 * Class UpdateHandler (sendHex and verify)
 *
 * Main update class. Reads a HEX file and uploads the content to the module.
 * After that it reads back module content and compares the data. If something
 * errors out an event is send and handled by the controller.
 *
 */
public class UpdateHandler {

    public static final byte QUERY_DEVICE = 0x02;
    public static final byte UNLOCK_CONFIG = 0x03;
    public static final byte ERASE_DEVICE = 0x04;
    public static final byte PROGRAM_DEVICE = 0x05;
    public static final byte PROGRAM_COMPLETE = 0x06;
    public static final byte GET_DATA =  0x07;
    public static final byte RESET_DEVICE = 0x08;
    public static final byte SIGN_FLASH = 0x09;
    public static final byte QUERY_EXTENDED_INFO = 0x0c;

    public static final int HEX_FORMAT_ERROR = 0x10;
    public static final int CHECKSUM_ERROR = 0x11;
    public static final int WRITE_ERROR = 0x12;
    public static final int READ_ERROR = 0x13;
    public static final int VERIFY_ERROR = 0x15;
    public static final int UPDATE_PROGRESS = 0x16;
    public static final int ADDRESS_ERROR = 0x14;

    List<UpdateListener> listeners = new ArrayList<>();

    List<BootloaderPacket.MemoryType> memories = null;

    /**
     * Result of verifyBlockProgrammable: the address and length to use. State 1 means the block is
     * skipped.
     */
    private class Mems {

        long addr;
        int len;
        int state;
    }

    public class UpdateEvent {

        public final int event;
        public final int value;

        public UpdateEvent(int e, int v) {
            event = e;
            value = v;
        }

    }

    public interface UpdateListener {

        public void event(UpdateEvent e);
    }

    public void addListener(UpdateListener l) {
        listeners.add(l);
    }

    public void removeListener(UpdateListener l) {
        listeners.remove(l);
    }

    /**
     * Send an event to every listener. Listeners run on the caller's thread, and null entries are
     * skipped.
     */
    private void notifyListeners(int ev, int va) {
        UpdateEvent e = new UpdateEvent(ev, va);

        for (UpdateListener listener : listeners) {
            if (listener != null) {
                listener.event(e);
            }
        }
    }

    private HidDevice module;
    HexChecksumCalculator checksumCalculator = new HexChecksumCalculator();

    public UpdateHandler(HidDevice d) {
        module = d;
    }

    /**
     * Write buffer (64 bytes)
     *
     * @param buf
     * @return
     */
    private int writeBuffer(byte[] buf) {
        // Always 64 bytes with report ID 0. A result of -1 means the write failed, and the error
        // text is printed.
        int wb = module.write(buf, 64, (byte) 0);
        if (wb == -1) {
            System.out.println(module.getLastErrorMessage());
        }
        return wb;
    }

    /**
     * Send QUERY_DEVICE and store the list of memory areas from the response.
     *
     * @return
     */
    public BootloaderPacket queryDevice() {
        byte[] buf = new byte[64];
        buf[0] = QUERY_DEVICE;
        Byte[] resp;
        writeBuffer(buf);
        // read data back, waiting up to 10 seconds
        resp = module.read(64, 10000);

        BootloaderPacket bp = new BootloaderPacket(resp);
        // Replaces the memory map. issueBlock needs it set before any sendHex call.
        memories = bp.queryGetMemoryTypes();
        return bp;
    }

    /**
     * Erase the device, then query it again
     */
    public void eraseDevice() {
        byte[] buf = new byte[64];
        buf[0] = ERASE_DEVICE;
        writeBuffer(buf);
        // The follow-up query waits up to 10 seconds on its read. It returns once the device
        // answers after the erase, and it refreshes the memory map.
        queryDevice();
    }

    /**
     * Send a sign flash command with the calculated checksum in buf[1] and
     * buf[2].
     *
     * @return the status byte of the response
     */
    public byte signDevice() {

        byte buf[] = new byte[64];

        buf[0] = SIGN_FLASH;

        int cs = checksumCalculator.calculateChecksum();

        // High byte goes in buf[1] and low byte in buf[2]: 0xDCBB gives 0xDC, 0xBB.
        buf[1] = (byte) (cs >> 8 & 0xff);       //   checksum
        buf[2] = (byte) (cs & 0xff);

        writeBuffer(buf);
        // read data back, waiting up to 10 seconds
        Byte[] resp = module.read(64, 10000);
        // The status byte is at index 1 of the response.
        return resp[1];
    }

    /**
     * Reset the device
     */
    public void resetDevice() {
        byte[] buf = new byte[64];
        buf[0] = RESET_DEVICE;
        writeBuffer(buf);
    }

    /**
     * Kept across sendHex and issueBlock calls. It is false after a full 56-byte block until a
     * PROGRAM_COMPLETE has been sent.
     */
    private boolean flushed = true;
    /**
     * Pending payload. It is placed at the end of a 64-byte packet, after the 6-byte header.
     */
    private byte[] hexbuf = new byte[56];

    /**
     * Send the hex as intel HEX and verify by reading back if verify is 1.
     * Verify needs to be done in 56 bytes blocks.
     *
     * @param file The file to upload
     * @param verify When 1 data will be read back from module to compare
     * flash
     * @throws IOException
     */
    public void sendHex(String file, int verify) throws IOException {

        int bufLen = 0;
        int len = 0;
        byte type = 0;
        int addrh = 0;
        int addrl = 0;
        int addr32 = 0;
        int addrsave = 0;
        int err = 0;
        int i = 0;
        int ln = 1;
        List<Byte> data = new ArrayList<>();

        if (verify == 1) {
            System.out.println("Verifying:");
        }

        // Each line must be ':' followed by at least five pairs of hex digits (length, address,
        // type and checksum), otherwise it is a format error.
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.matches(":([0-9A-Fa-f]{2}){5,}")) {
                data.clear();
                line = line.substring(1);
                len = line.length();
                for (int index = 0; index < len; index += 2) {
                    String bv = line.substring(index, index + 2);
                    int val = Integer.parseInt(bv, 16);

                    data.add((byte) (val & 0xff));
                }

                byte checksum = 0;

                // The last byte is the record checksum. The bytes before it are the length, two
                // address bytes, the type, then the data.
                byte cs = data.get(data.size() - 1);

                data.remove(data.size() - 1); // remove checksum

                if (verify == 0) {
                    // Checked only on the programming pass, as the two's complement of the byte
                    // sum. Bytes 02 10 00 00 AA BB sum to 0x177, whose low byte is 0x77, so the
                    // checksum must be 0x89.
                    for (byte b : data) {
                        checksum += (b & 0xff);
                    }

                    checksum = (byte) (0 - checksum);

                    if ((cs & 0xff) != (checksum & 0xff)) {
                        notifyListeners(CHECKSUM_ERROR, ln);
                        return;
                    }
                }

                len = data.get(0);
                // Record address, high byte first.
                addrl = data.get(1) & 0xff;
                addrl = addrl << 8;
                addrl |= data.get(2) & 0xff;
                type = data.get(3);

                System.out.println(line);

                if (type == 0) { // data record
                    // addr32 is where the next byte would continue. A record that starts anywhere
                    // else issues the pending block and starts a new one at its own address. For
                    // example, 16 bytes at 0x1000 leave addr32 at 0x1010: a record at 0x1010
                    // appends, while one at 0x2000 issues the buffer first.
                    if (addrh + addrl != addr32) {
                        // Close a run of full blocks with PROGRAM_COMPLETE before jumping to the
                        // new address.
                        if (!flushed) {
                            if ((err = issueBlock(addrsave, 0, verify)) != 0) {
                                return;
                            }
                        }
                        addr32 = addrh + addrl;
                        if (bufLen != 0) {
                            err = issueBlock(addrsave, bufLen, verify);
                            if (err != 0) {
                                return;
                            }
                            bufLen = 0;
                            for (int bi = 0; bi < hexbuf.length; bi++) {
                                hexbuf[bi] = 0;
                            }
                        }
                        addrsave = addr32;
                    }
                    for (i = 4; i < data.size(); i++) {
                        hexbuf[bufLen++] = (byte) (data.get(i) & 0xff);
                        // A full 56-byte buffer is issued at once and then cleared.
                        if (bufLen == hexbuf.length) {
                            err = issueBlock(addrsave, bufLen, verify);
                            if (err != 0) {
                                return;
                            }
                            bufLen = 0;
                            for (int bi = 0; bi < hexbuf.length; bi++) {
                                hexbuf[bi] = 0;
                            }
                        }
                        if (-1 == addr32) {
                            if (bufLen != 0) {
                                err = issueBlock(addrsave, bufLen, verify);
                                if (err == 0) {
                                    return;
                                }
                                bufLen = 0;
                                for (int bi = 0; bi < hexbuf.length; bi++) {
                                    hexbuf[bi] = 0;
                                }
                            }
                            addr32 = 0;
                        } else {
                            addr32 = addr32 + 1;
                        }

                        // After a block is issued, the next block starts at the address of the
                        // next byte.
                        if (bufLen == 0) {
                            addrsave = addr32;
                        }

                    }
                } else if (type == 4) { // extended linear address
                    // Upper 16 address bits. Data bytes 00 01 give 0x00010000, which is added to
                    // the 16-bit address of each later record.
                    addrh = data.get(4) & 0xff;
                    addrh = addrh << 8;
                    addrh |= data.get(5) & 0xff;
                    addrh = addrh << 16;
                    addr32 = addrh;
                    if (!flushed) {
                        err = issueBlock(addrsave, 0, verify);
                        if (err != 0) {
                            return;
                        }
                    }
                    if (bufLen != 0) {
                        err = issueBlock(addrsave, bufLen, verify);
                        if (err != 0) {
                            return;
                        }
                        bufLen = 0;
                        for (int bi = 0; bi < hexbuf.length; bi++) {
                            hexbuf[bi] = 0;
                        }
                    }
                    addrsave = addr32;
                } else if (type == 1) { // EOF
                    // Lines after the EOF record are not read.
                    break;
                } else if (type == 5) {    // start linear address: ignored
                } else {
                    // This return sends no event to listeners.
                    return; // unsupported sub-type....
                }
            } else {
                // The line number is 1-based.
                notifyListeners(HEX_FORMAT_ERROR, ln);
                return; // error...
            }

            ln++;

            // After line n the value sent is n + 1, measured against the line count set as the bar
            // maximum.
            notifyListeners(UPDATE_PROGRESS, ln);
        }

        // Issue pending flush
        if (bufLen != 0) {
            // Bytes still buffered after the last record.
            if ((err = issueBlock(addrsave, bufLen, verify)) != 0) {
                return;
            }
        }

        // issue flush if not verifying
        if (verify == 0 && !flushed) {
            // A zero-length block sends only PROGRAM_COMPLETE.
            issueBlock(addrsave, 0, verify);
        }
    }

    /**
     * Issue a block of data to the module, or compare it with the module's
     * content when verify is 1.
     *
     * @param addr
     * @param len
     * @param verify
     * @return
     */
    private int issueBlock(long addr, int len, int verify) {

        byte[] usbbuf = new byte[64];

        int err = 0;

        // Fit the block to the device's memory areas. A block outside every area is skipped and
        // returns 0, as a success.
        Mems ms = verifyBlockProgrammable(addr, len);

        addr = ms.addr;
        len = ms.len;

        if (ms.state == 1) {
            System.out.println(String.format("Skip data on address %04x with length %d\n", addr, len));
            return 0;
        }

        // An odd length gets one 0xff pad byte, so 15 becomes 16. The pad byte also goes into the
        // checksum image below.
        if ((len & 1) != 0) {
            hexbuf[len++] = (byte) 0xff;
        }

        // A zero-length call while programming only closes the pending run.
        if (verify == 0 && !flushed && len == 0) {
            usbbuf[0] = PROGRAM_COMPLETE;
            if (writeBuffer(usbbuf) == -1) {
                err = WRITE_ERROR;
                notifyListeners(err, 0);
            }
            flushed = true;
            return err;
        }

        // Header layout: command at index 0, address in bytes 1 to 4 lowest byte first (0x00001000
        // gives 00 10 00 00), length at index 5.
        usbbuf[0] = PROGRAM_DEVICE;

        // addr is 4 bytes...
        usbbuf[1] = (byte) (addr & 0xffL);
        usbbuf[2] = (byte) ((addr >> 8) & 0x000000ff);
        usbbuf[3] = (byte) ((addr >> 16) & 0x000000ff);
        usbbuf[4] = (byte) ((addr >> 24) & 0x000000ff);

        usbbuf[5] = (byte) (len & 0xff);

        if (verify == 1) { // Do verification check by reading from the uC
            // Read-back uses the same header with GET_DATA in place of PROGRAM_DEVICE.
            usbbuf[0] = GET_DATA;
            if (writeBuffer(usbbuf) == -1) {
                err = WRITE_ERROR;
            }
            if (err == 0) {
                Byte[] buf = module.read();
                // A reply of any size other than 64 is a read error.
                if (buf.length == 64) {
                    for (int vb = 0; vb < len; vb++) {
                        byte hb = hexbuf[vb];
                        // data is at the end of the response
                        byte vv = buf[buf.length - len + vb];
                        if (hb != vv) {
                            err = VERIFY_ERROR;
                            break;
                        }
                    }
                } else {
                    err = READ_ERROR;
                }
            }
        } else {
            if (len > 56) {
                // too long for one packet: nothing is written
            } else {
                // Only the low 16 bits of the address go into the checksum image.
                checksumCalculator.insertValues((int) (addr & 0xffffL), hexbuf, len);
                for (int i = 0; i < len; i++) {
                    // The payload is right-aligned: 56 bytes start at index 8, and 16 bytes start
                    // at index 48.
                    usbbuf[usbbuf.length - len + i] = hexbuf[i];
                }
                if (writeBuffer(usbbuf) == -1) {
                    err = WRITE_ERROR;
                }
                if (err == 0) {
                    // A short block ends the run with PROGRAM_COMPLETE. A full one leaves the run
                    // open for more data.
                    if (len < 56) {
                        usbbuf[0] = PROGRAM_COMPLETE;
                        if (writeBuffer(usbbuf) == -1) {
                            err = WRITE_ERROR;
                        }
                    }
                }
                // Records whether a PROGRAM_COMPLETE is still owed.
                flushed = len < 56;
            }
        }
        if (err != 0) {
            notifyListeners(err, 0);
        }
        return err;
    }

    /**
     * Return a class with calculated address and length of transfer
     *
     * @param addr
     * @param len
     * @return
     */
    private Mems verifyBlockProgrammable(long addr, int len) {
        Mems ms = new Mems();
        ms.addr = addr;
        ms.len = len;
        ms.state = 0;

        // check that the block lies within one of the device's memory areas
        for (BootloaderPacket.MemoryType m : memories) {
            long MA = m.address;
            long ML = m.length;
            // isA means the start lies inside the area, and isL means the end does. A block that
            // covers an area with neither end inside matches neither test.
            boolean isA = addr >= MA && addr < MA + ML;
            boolean isL = addr + len > MA && addr + len <= MA + ML;

            if (isA || isL) {
                if (isA && isL) {
                    // A block wholly inside an area is passed on unchanged.
                    return ms;
                } else {
                    if (isA) {
                        // When only the start is inside, the length is cut at the area end. An
                        // area at 0x1000 of length 0x7000 and a 56-byte block at 0x7FF0 give a
                        // length of 0x10.
                        ms.len = (int) (MA + ML - addr) & 0xffff;
                    }
                    if (isL && addr < MA) {
                        // When only the end is inside, the block starts at the area start and its
                        // data moves down with it. A zero-length block at the area end stays as is.
                        ms.len = (int) (addr + len - MA) & 0xffff;
                        ms.addr = MA;
                        System.arraycopy(hexbuf, (int) (MA - addr), hexbuf, 0, ms.len);
                    }
                    return ms;
                }
            }
        }

        // not in any memory area: skip it
        ms.state = 1;
        return ms;
    }
}
