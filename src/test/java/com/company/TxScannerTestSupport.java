/*
 * The one TxScanner that the tests share, registered and initialized as a caller does. hid4java's
 * HidServices is one per JVM and reports an attached device only once, so every test class works
 * on this same instance against the device stand-in.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;

abstract class TxScannerTestSupport {
    record Code(byte ucCodeType, String sText, int uiDataLen) {}

    static final TxScanner cTxScanner = new TxScanner();
    static final BlockingQueue<Byte> cStates = new LinkedBlockingQueue<>();
    static final BlockingQueue<Code> cCodes = new LinkedBlockingQueue<>();
    private static boolean bStarted = false;

    @BeforeAll
    static synchronized void tx_scanner_connect() throws InterruptedException {
        if (bStarted)
            return;
        bStarted = true;
        assertEquals(0, cTxScanner.tx_scanner_state_fun_register(ucState -> {
            cStates.add(ucState);
            return 0;
        }));
        assertEquals(0, cTxScanner.tx_scanner_get_data_fun_register((ucCodeType, pData, uiDataLen) -> {
            cCodes.add(new Code(ucCodeType, new String(pData, 0, uiDataLen, StandardCharsets.US_ASCII), uiDataLen));
            return 0;
        }));
        assertEquals(0, cTxScanner.tx_scanner_init());
        await_state(1);
    }

    static void await_state(int iState) throws InterruptedException {
        assertEquals(Byte.valueOf((byte) iState), cStates.poll(10, TimeUnit.SECONDS));
    }
}
