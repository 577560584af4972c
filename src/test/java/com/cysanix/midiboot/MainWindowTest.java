package com.cysanix.midiboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.hid4java.HidDevice;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tests that need the module, run against its stand-in in stubs/: surefire points
 * jna.library.path at it and names its plug file in HIDAPI_STUB_PLUGGED. One window serves
 * them all, as hid4java keeps one HidServices for the whole JVM.
 */
public class MainWindowTest {

    static final File PLUG = new File(System.getenv("HIDAPI_STUB_PLUGGED"));

    static MainWindow window;
    static JTextArea logTextArea;
    static JButton updateButton;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Start the program as a user does, with the module plugged in.
     */
    @BeforeClass
    public static void start() throws Exception {
        PLUG.createNewFile();
        MainWindow.main(new String[0]);
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MainWindow && f.isVisible()));
        window = (MainWindow) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainWindow).findFirst().get();
        logTextArea = field("logTextArea");
        updateButton = field("updateButton");
        await(() -> window.module != null);
    }

    @Test
    public void attachAndRemoval() throws Exception {
        assertTrue(logTextArea.getText().contains("Device attached."));
        assertTrue(updateButton.isEnabled());
        assertEquals("Cysanix Ltd.", window.module.getManufacturer());

        PLUG.delete();
        await(() -> logTextArea.getText().endsWith("Device removed.\n") && !updateButton.isEnabled());
        PLUG.createNewFile();
        await(() -> logTextArea.getText().endsWith("Device attached.\n") && updateButton.isEnabled());
    }

    @Test
    public void update() throws Exception {
        File hex = hexFile(record(0x0000, 4, 0x00, 0x00), data(0x0ff0, 16),
                data(0x1000, 16), data(0x1010, 16), data(0x1020, 16), data(0x1030, 16),
                data(0x2000, 15), record(0x0000, 1));
        List<UpdateHandler.UpdateEvent> events = new ArrayList<>();
        UpdateHandler um = open(events::add);
        um.addListener(window);

        // MainWindow's sequence
        um.queryDevice();
        um.eraseDevice();
        um.sendHex(hex.getAbsolutePath(), 0);
        um.sendHex(hex.getAbsolutePath(), 1);
        assertEquals(0, um.signDevice());
        assertEquals(UpdateHandler.UPDATE_PROGRESS, events.get(events.size() - 1).event);
        assertEquals(Files.readAllLines(hex.toPath()).size(), events.get(events.size() - 1).value);

        // The bytes from below 0x1000 are left out, so 0x1000 holds the file's own; other bytes
        // there are a verify error, told apart from progress.
        um.sendHex(hexFile(data(0x1000, 16)).getAbsolutePath(), 1);
        um.sendHex(hexFile(record(0x1000, 0, 0x12, 0x34)).getAbsolutePath(), 1);
        assertEquals(1, events.stream().filter(e -> e.event == UpdateHandler.VERIFY_ERROR).count());
        await(() -> logTextArea.getText().contains("Verify error."));

        HidDevice module = window.module;
        um.resetDevice();
        module.close();
        await(() -> window.module == null);
        await(() -> window.module != null);
    }

    @Test
    public void hexFileErrors() throws Exception {
        List<Integer> events = new ArrayList<>();
        UpdateHandler um = open(e -> events.add(e.event << 8 | e.value));
        um.addListener(window);
        um.queryDevice();

        // The last line's checksum should be B4.
        um.sendHex(hexFile(data(0x1000, 4), data(0x1004, 4), ":04100000DEADBEEF00").getAbsolutePath(), 0);
        um.sendHex(hexFile(data(0x1000, 4), "04100000DEADBEEFB4").getAbsolutePath(), 0);
        um.sendHex(hexFile(data(0x1000, 4), data(0x1004, 4), ":0410080001020304E").getAbsolutePath(), 0);
        assertTrue(events.contains(UpdateHandler.CHECKSUM_ERROR << 8 | 3));
        assertTrue(events.contains(UpdateHandler.HEX_FORMAT_ERROR << 8 | 2));
        assertTrue(events.contains(UpdateHandler.HEX_FORMAT_ERROR << 8 | 3));
        await(() -> logTextArea.getText().contains("Checksum error on line 3.")
                && logTextArea.getText().contains("Format error on line 2."));

        // Data outside the memory area is skipped, so the area stays empty.
        um.eraseDevice();
        um.sendHex(hexFile(data(0x0800, 16), record(0x0000, 1)).getAbsolutePath(), 0);
        assertEquals(2, um.signDevice());
        window.module.close();
    }

    /**
     * An UpdateHandler on the module that HIDController reported, opened as the update thread
     * does.
     */
    private UpdateHandler open(UpdateHandler.UpdateListener listener) {
        UpdateHandler um = new UpdateHandler(window.module);
        um.addListener(listener);
        assertTrue(window.module.isOpen() || window.module.open());
        return um;
    }

    /**
     * A data record of n bytes.
     */
    private static String data(int address, int n) {
        int[] bytes = new int[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = address + 7 * i & 0xff;
        }
        return record(address, 0, bytes);
    }

    /**
     * An Intel HEX record with its checksum.
     */
    private static String record(int address, int type, int... bytes) {
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", bytes.length, address, type));
        int sum = bytes.length + (address >> 8) + address + type;
        for (int b : bytes) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        return line.append(String.format("%02X", -sum & 0xff)).toString();
    }

    private File hexFile(String... lines) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws Exception {
        Field f = MainWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(window);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
