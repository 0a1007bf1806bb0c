/*
 * Decoding through the device stand-in, and the receive path that rebuilds frames from the
 * reports that hid4java hands to hidDataReceived.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.hid4java.event.HidServicesEvent;
import org.junit.jupiter.api.Test;

class TxScannerReceiveTest extends TxScannerTestSupport {
    @Test
    void decoded_codes_reach_the_data_callback() throws InterruptedException {
        // The code queue is shared with earlier tests, so it is emptied before anything is
        // expected from it.
        cCodes.clear();
        assertEquals(0, cTxScanner.tx_scanner_decode_start());
        // poll returns null after 5 seconds with no code, which makes the record comparison fail.
        assertEquals(new Code((byte) 3, "4006381333931", 13), cCodes.poll(5, TimeUnit.SECONDS));
        assertEquals(0, cTxScanner.tx_scanner_no_time_decode_start());
        assertEquals(new Code((byte) 8, "HELLO-42", 8), cCodes.poll(5, TimeUnit.SECONDS));
        assertEquals(0, cTxScanner.tx_scanner_decode_stop());
    }

    @Test
    void frame_split_over_two_reports_is_rebuilt() throws InterruptedException {
        byte[] ucFrame = decode_frame(8, "SPLIT-OVER-TWO-REPORTS");
        cCodes.clear();
        // The 32-byte frame is split at byte 12, so the first report carries the 9 header bytes
        // and 3 text bytes, and the second carries the other 20. One whole code must come out.
        receive(ucFrame, 0, 12);
        receive(ucFrame, 12, ucFrame.length);
        assertEquals(new Code((byte) 8, "SPLIT-OVER-TWO-REPORTS", 22), cCodes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void bytes_before_a_frame_start_are_skipped() throws InterruptedException {
        byte[] ucFrame = decode_frame(3, "AFTER-NOISE");
        // The noise holds 0x99 and 0xDD but not next to each other, so the only 99 DD pair starts
        // at index 4.
        byte[] ucBytes = new byte[4 + ucFrame.length];
        ucBytes[0] = 0x11;
        ucBytes[1] = (byte) 0x99;
        ucBytes[2] = 0x22;
        ucBytes[3] = (byte) 0xDD;
        System.arraycopy(ucFrame, 0, ucBytes, 4, ucFrame.length);
        cCodes.clear();
        receive(ucBytes, 0, ucBytes.length);
        assertEquals(new Code((byte) 3, "AFTER-NOISE", 11), cCodes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void frame_with_a_bad_checksum_is_skipped() throws InterruptedException {
        byte[] ucBad = decode_frame(3, "BAD-CHECKSUM");
        // Flipping bits in the last byte breaks the XOR. Only the GOOD frame that follows (13 + 1
        // = 14 bytes) may produce a code.
        ucBad[ucBad.length - 1] ^= 0x5A;
        cCodes.clear();
        receive(ucBad, 0, ucBad.length);
        receive(decode_frame(3, "GOOD"), 0, 14);
        assertEquals(new Code((byte) 3, "GOOD", 4), cCodes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void reports_arriving_while_commands_are_queued_are_all_kept() throws InterruptedException {
        // A second thread feeds 3000 frames while this thread sends 10 commands, and every code
        // must still arrive.
        int iCodes = 3000;
        cCodes.clear();
        Thread cFeeder = new Thread(() -> {
            for (int i = 0; i < iCodes; i++) {
                byte[] ucFrame = decode_frame(3, "C" + i);
                receive(ucFrame, 0, ucFrame.length);
            }
        });
        cFeeder.start();
        for (int i = 0; i < 10; i++)
            assertEquals(0, cTxScanner.tx_scanner_set_trigger_mode((byte) (i & 3), (byte) 0));
        cFeeder.join();
        for (int i = 0; i < iCodes; i++)
            assertEquals("C" + i, cCodes.poll(5, TimeUnit.SECONDS).sText());
    }

    // A DECODE_DATA frame: 99 DD, state 0, type 6, big-endian length, code type, text, XOR.
    private static byte[] decode_frame(int iCodeType, String sText) {
        byte[] ucText = sText.getBytes(StandardCharsets.US_ASCII);
        // The length counts the 9 header bytes and the text but not the XOR byte. For GOOD it is
        // 13, which makes a 14-byte frame. Only byte 7 holds the length, so it fits texts up to
        // 246 bytes.
        int uiLen = 9 + ucText.length;
        byte[] ucFrame = new byte[uiLen + 1];
        ucFrame[0] = (byte) 0x99;
        ucFrame[1] = (byte) 0xDD;
        // Bytes 2 and 4 to 6 stay zero: the state byte and the upper length bytes.
        ucFrame[3] = 6;
        ucFrame[7] = (byte) uiLen;
        ucFrame[8] = (byte) iCodeType;
        System.arraycopy(ucText, 0, ucFrame, 9, ucText.length);
        for (int i = 0; i < uiLen; i++)
            ucFrame[uiLen] ^= ucFrame[i];
        return ucFrame;
    }

    // Hands bytes iFrom to iTo over as one 64-byte report: report id 9, a length, the bytes.
    private static void receive(byte[] pBytes, int iFrom, int iTo) {
        byte[] ucReport = new byte[64];
        ucReport[0] = 0x09;
        // iTo - iFrom must be at most 62 to fit after the id and length bytes; a longer span makes
        // arraycopy throw.
        ucReport[1] = (byte) (iTo - iFrom);
        System.arraycopy(pBytes, iFrom, ucReport, 2, iTo - iFrom);
        // The event is built with no device and carries only the report bytes.
        cTxScanner.hidDataReceived(new HidServicesEvent(null, ucReport));
    }
}
