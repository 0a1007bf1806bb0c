/*
 * The hid4java listener that TxScanner extends. TxScanner implements the attach, detach and
 * data-received methods; the one it leaves out, hidFailure, only prints the failure.
 */
package com.company;

import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

public abstract class BaseExample implements HidServicesListener {
    @Override
    public void hidFailure(HidServicesEvent event) {
        System.err.println("[TS] hid failure: " + event);
    }
}
