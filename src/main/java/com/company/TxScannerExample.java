/*
 * A short program that uses the SDK as a caller does: it registers the state and decode-data
 * callbacks, initializes, prints the SDK and device versions, decodes for a few seconds and
 * deinitializes.
 */
package com.company;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TxScannerExample {
    public static void main(String[] args) throws InterruptedException {
        TxScanner cTxScanner = new TxScanner();
        // Counted down by the state callback on state 1, so main can block until the device is
        // connected before it sends any command.
        CountDownLatch cConnected = new CountDownLatch(1);

        cTxScanner.tx_scanner_state_fun_register(ucState -> {
            // The state arrives as a byte; 1 prints as connected and any other value as
            // disconnected.
            System.out.println(ucState == 1 ? "scanner connected" : "scanner disconnected");
            if (ucState == 1)
                cConnected.countDown();
            return 0;
        });
        cTxScanner.tx_scanner_get_data_fun_register((ucCodeType, pData, uiDataLen) -> {
            // Only the first uiDataLen bytes of pData are decoded, so bytes in the array past that
            // length never reach the text.
            System.out.println("code type " + ucCodeType + ": " + new String(pData, 0, uiDataLen, StandardCharsets.UTF_8));
            return 0;
        });

        cTxScanner.tx_scanner_init();
        // On a 10-second timeout, deinit still runs before main returns, so whatever init started
        // is torn down.
        if (!cConnected.await(10, TimeUnit.SECONDS)) {
            System.out.println("no scanner found");
            cTxScanner.tx_scanner_deinit();
            return;
        }

        System.out.println("SDK version: " + cTxScanner.tx_scanner_get_version());
        byte[] ucVerInfo = new byte[64];
        // A return of 0 or less is printed as not read, so no String is built from a negative
        // length.
        int iLen = cTxScanner.tx_scanner_get_version_info(ucVerInfo, ucVerInfo.length);
        System.out.println("device version: " + (iLen > 0 ? new String(ucVerInfo, 0, iLen, StandardCharsets.UTF_8) : "not read"));

        System.out.println("decode start: " + cTxScanner.tx_scanner_decode_start());
        // For these 3 seconds, decoded codes arrive only through the data callback registered
        // above.
        Thread.sleep(3000);
        System.out.println("decode stop: " + cTxScanner.tx_scanner_decode_stop());

        cTxScanner.tx_scanner_deinit();
    }
}
