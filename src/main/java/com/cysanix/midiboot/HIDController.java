/*
 * Wraps one hid4java service: start replaces any running service with a fresh one that uses the
 * libusb variant, registers the given listener and only then starts it, while stop shuts the
 * current service down.
 */
package com.cysanix.midiboot;

import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.jna.HidApi;

/**
 * Simple class to manage the HID service and return back to the parent
 * controller when something has happened
 *
 */
public class HIDController {

    HidServices hidServices = null;

    public void start(HidServicesListener listener) {

        if (hidServices != null) {
            hidServices.shutdown();
            hidServices = null;
        }

        HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();

        HidApi.useLibUsbVariant = true;
        // Auto-start is off so that the listener can be added before the service starts.
        hidServicesSpecification.setAutoStart(false);

        hidServices = HidManager.getHidServices(hidServicesSpecification);

        hidServices.addHidServicesListener(listener);

        hidServices.start();
    }

    public void stop() {
        if (hidServices != null) {
            hidServices.shutdown();
        }
    }
}
