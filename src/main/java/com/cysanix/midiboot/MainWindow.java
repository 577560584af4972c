/*
 * Shows a Swing window that waits for an HID device reporting the expected manufacturer, enables
 * Update for it, and on Update runs a firmware update from a chosen .hex file on a background
 * thread. That thread drives an UpdateHandler through query, erase, program, verify, sign and
 * reset, and the handler reports progress and errors back through event(). Two fields are shared
 * between the HID callbacks, the Swing thread and the update thread: module, set on attach and
 * cleared on detach, and updating, set when a run starts and cleared on a failed run or when the
 * device detaches after its reset.
 */
package com.cysanix.midiboot;

import java.awt.FileDialog;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.hid4java.HidDevice;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

/**
 * Main window and input handler
 *
 * Waits for the module to be attached. On Update the chosen HEX file is
 * programmed: query device, erase, program, verify, sign flash and reset.
 *
 */
public class MainWindow extends javax.swing.JFrame implements HidServicesListener, UpdateHandler.UpdateListener {

    private static final String MANUFACTURER = "Cysanix Ltd.";

    HIDController hidc = new HIDController();

    /**
     * Only the first matching device is kept; later attach events are ignored until its detach
     * clears this.
     */
    HidDevice module = null;

    List<BootloaderPacket.MemoryType> memories = null;

    /**
     * Set when an update starts and read by the detach handler to tell a finished update from a
     * removal. While it is set, Update starts no other run.
     */
    volatile boolean updating = false;

    /**
     * Creates new form MainWindow
     */
    public MainWindow() {
        initComponents();

        setLocationRelativeTo(null);

        // Start HID service and listen for plugged devices
        hidc.start(this);
    }

    /**
     * Log a new message on the logging window
     *
     * @param message
     */
    private void logMessage(String message) {
        // Callers include the update thread and HID callbacks, so the append is queued onto the
        // Swing event thread; the timestamp is taken when that task runs, not when the message was
        // sent.
        SwingUtilities.invokeLater(() -> {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SS");
            Date date = new Date();
            logTextArea.append("[" + formatter.format(date) + "] - " + message + "\n");
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        logTextArea = new javax.swing.JTextArea();
        updateButton = new javax.swing.JButton();
        updateProgressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        logTextArea.setColumns(20);
        logTextArea.setRows(5);
        jScrollPane1.setViewportView(logTextArea);

        updateButton.setText("Update");
        // Stays disabled until hidDeviceAttached finds the module, and is disabled again when it
        // detaches.
        updateButton.setEnabled(false);
        updateButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                updateButtonMouseReleased(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(updateProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                    .addComponent(updateButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(updateButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updateProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    private void updateButtonMouseReleased(java.awt.event.MouseEvent evt) {

        if (updating) {
            return; // an update is running
        }

        // Returns null on cancel or an unreadable file, and also sizes the progress bar to the
        // file's line count.
        File file = selectFile();

        if (module != null && file != null) {

            // The run keeps its own reference, as the detach handler clears module when the
            // device leaves after the reset.
            HidDevice device = module;
            // The flag is set on the Swing thread before the worker starts, so a second click in
            // that gap already sees it.
            updating = true;
            new Thread(() -> {
                UpdateHandler um = new UpdateHandler(device);
                um.addListener(this);

                if (device.isClosed()) {
                    if (!device.open()) {
                        // The run ends silently here: nothing is logged, but clearing the flag
                        // lets Update be tried again.
                        updating = false;
                        return; // module could not be opened

                    }
                }

                // queryDevice stores the device's memory map in the handler and issueBlock clips
                // or skips each block against it, so this must come before programming;
                // eraseDevice queries again after the erase.
                um.queryDevice();
                logMessage("Erasing device.");
                um.eraseDevice();
                try {
                    logMessage("Programming.");
                    // Mode 0 writes the data and records it for the checksum, mode 1 reads it back
                    // and compares; sendHex reports its errors only through event(), so the run
                    // goes on to signing once it returns.
                    um.sendHex(file.getAbsolutePath(), 0);
                    logMessage("Verifying.");
                    um.sendHex(file.getAbsolutePath(), 1);
                } catch (IOException ex) {
                    // The file could not be read: the run ends without signing or a reset.
                    Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
                    logMessage("Failed to read file.");
                    device.close();
                    updating = false;
                    return;
                }
                logMessage("Sign flash.");
                // The checksum sent is built from the data written in the programming pass; status
                // 1 and 2 stop the run, and any other value is taken as success.
                int sv = um.signDevice();

                if (sv == 0x01) {
                    logMessage("Failed on checksum.");
                    device.close();
                    updating = false;
                    return;
                }
                if (sv == 0x02) {
                    logMessage("Invalid application image.");
                    device.close();
                    updating = false;
                    return;
                }

                logMessage("Success.");
                logMessage("Resetting.");
                // updating is left set: when the device then detaches, hidDeviceDetached sees the
                // flag, logs completion and clears it.
                um.resetDevice();
                device.close();
            }).start();
        }
    }

    private File selectFile() {
        FileDialog fd = new FileDialog(this, "Choose a file", FileDialog.LOAD);
        fd.setFilenameFilter(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".hex");
            }
        });
        fd.setLocationRelativeTo(this);
        fd.setVisible(true);
        File[] files = fd.getFiles();

        if (files == null || files.length == 0) {
            return null;
        }

        try {
            // The file is read here only to count its lines; sendHex reads it again in each pass.
            List<String> lines = Files.readAllLines(files[0].toPath());

            // Progress events carry the number of the next line, so for a 100-line file ending in
            // an EOF record the values run 2 to 100 and the bar fills; the verify pass starts
            // again from 2.
            updateProgressBar.setMaximum(lines.size());
            updateProgressBar.setMinimum(0);
        } catch (IOException ex) {
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        return files[0];
    }

    @Override
    public void hidDeviceAttached(HidServicesEvent hse) {

        // Test whether we have a module
        if (module == null) {

            // Devices with no manufacturer string are skipped, and the rest must match
            // MANUFACTURER exactly.
            HidDevice device = hse.getHidDevice();

            // search for the module by manufacturer
            if (device.getManufacturer() != null) {
                if (device.getManufacturer().equals(MANUFACTURER)) {
                    logMessage("Device attached.");
                    module = device;

                    updateButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void hidDeviceDetached(HidServicesEvent hse) {
        // Test whether we have a module
        if (module != null) {
            // detected a removal - it might be our module
            HidDevice device = hse.getHidDevice();

            // Check whether our module was unplugged
            if (device.getPath().equals(module.getPath())) {

                updateButton.setEnabled(false);

                // A set flag means this detach follows a run's reset, so it is reported as
                // completion rather than a removal.
                if (updating) {
                    logMessage("Update complete.");
                } else {
                    logMessage("Device removed.");
                }
                updating = false;
                // Clearing module lets the next matching attach be taken up.
                module = null;

            }
        }
    }

    @Override
    public void hidFailure(HidServicesEvent hse) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void hidDataReceived(HidServicesEvent hse) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void event(UpdateHandler.UpdateEvent e) {

        switch (e.event) {
            case UpdateHandler.UPDATE_PROGRESS:
                SwingUtilities.invokeLater(() -> {
                    updateProgressBar.setValue(e.value);
                });
                break;
            case UpdateHandler.HEX_FORMAT_ERROR:
                // value is the HEX file line number, counted from 1.
                logMessage("Format error on line " + e.value + ".");
                break;
            case UpdateHandler.CHECKSUM_ERROR:
                logMessage("Checksum error on line " + e.value + ".");
                break;
            case UpdateHandler.WRITE_ERROR:
                logMessage("Write error.");
                break;
            case UpdateHandler.READ_ERROR:
                logMessage("Read error.");
                break;
            case UpdateHandler.VERIFY_ERROR:
                logMessage("Verify error.");
                break;

        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Building the window on the event thread also starts the HID service from there,
                // through the constructor.
                new MainWindow().setVisible(true);
            }
        });
    }

    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea logTextArea;
    private javax.swing.JButton updateButton;
    private javax.swing.JProgressBar updateProgressBar;
}
