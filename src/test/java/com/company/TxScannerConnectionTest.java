/*
 * Connecting, losing and regaining the device, deinit and init again, and the reset reboot.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.event.HidServicesEvent;
import org.junit.jupiter.api.Test;

/**
 * These tests share the connected instance. Every test that disconnects waits for state 1 again,
 * so later tests still find the device connected.
 */
class TxScannerConnectionTest extends TxScannerTestSupport {
    @Test
    void init_runs_connect_sequence_and_refuses_repeat_and_null_callbacks() throws InterruptedException {
        // the connect sequence's PARAM_SEND reached the device: tag 00 10 38 holds 1
        byte[] ucValue = new byte[4];
        assertEquals(4, cTxScanner.tx_cmd_get_process(new byte[]{0x10, 0x38}, ucValue, ucValue.length));
        // The 1 comes back in the four-byte order 01 00 00 00.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, ucValue);

        // On an instance that is already running, a second init returns -1, and null callbacks are
        // refused with -1.
        assertEquals(-1, cTxScanner.tx_scanner_init());
        assertEquals(-1, cTxScanner.tx_scanner_state_fun_register(null));
        assertEquals(-1, cTxScanner.tx_scanner_get_data_fun_register(null));
    }

    @Test
    void detach_times_calls_out_and_attach_reconnects() throws InterruptedException {
        // The first device that hid4java lists is wrapped in events, and these drive the listener
        // methods directly.
        HidDevice cDevice = HidManager.getHidServices().getAttachedHidDevices().get(0);

        cTxScanner.hidDeviceDetached(new HidServicesEvent(cDevice));
        // The detach must report state 0. Commands after it return -1 until the device is attached
        // again.
        await_state(0);
        assertEquals(-1, cTxScanner.tx_scanner_get_trigger_mode());

        cTxScanner.hidDeviceAttached(new HidServicesEvent(cDevice));
        // After state 1 comes back, a set and a get succeed again.
        await_state(1);
        assertEquals(0, cTxScanner.tx_scanner_set_trigger_mode((byte) 1, (byte) 0));
        assertEquals(1, cTxScanner.tx_scanner_get_trigger_mode());
    }

    @Test
    void deinit_stops_and_init_reopens() throws InterruptedException {
        assertEquals(0, cTxScanner.tx_scanner_deinit());
        // After deinit, a getter returns -1 until init is called again.
        assertEquals(-1, cTxScanner.tx_scanner_get_beep_volume());

        assertEquals(0, cTxScanner.tx_scanner_init());
        await_state(1);
        assertEquals(0, cTxScanner.tx_scanner_set_beep_volume((byte) 40, (byte) 0));
        assertEquals(40, cTxScanner.tx_scanner_get_beep_volume());
    }

    @Test
    void reset_reboots_the_device_and_it_reconnects() throws InterruptedException {
        // Light state 2 is set first, so reading 0 after the reset shows the defaults were
        // restored.
        assertEquals(0, cTxScanner.tx_scanner_set_light_state((byte) 2, (byte) 0));

        assertEquals(0, cTxScanner.tx_scanner_reset());
        // The reset must report a disconnect and then a reconnect, and both states are awaited in
        // that order.
        await_state(0);
        await_state(1);
        // the rebooted device answers again, with its parameters back to the defaults
        assertEquals(0, cTxScanner.tx_scanner_get_light_state());
    }
}
