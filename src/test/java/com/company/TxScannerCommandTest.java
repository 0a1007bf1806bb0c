/*
 * The SDK's identity, device information, parameter setters and getters, and the one-shot
 * commands, each through TxScanner against the device stand-in.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * All tests share the one cTxScanner that the support class initialized. Values a test writes stay
 * on the device for later tests, so each test checks only the value it has just set.
 */
class TxScannerCommandTest extends TxScannerTestSupport {
    @Test
    void sdk_identity() {
        // The version string and the product type are compared with fixed values.
        assertEquals("1.0.5", cTxScanner.tx_scanner_get_version());
        assertEquals(0, cTxScanner.tx_scanner_get_product_type());
    }

    @Test
    void device_information_after_the_echoed_tag_capped_at_length() throws InterruptedException {
        byte[] ucInfo = new byte[128];
        // The return value is the number of bytes copied. The expected text has no leading tag
        // bytes, so that count covers only the information after the echoed tag.
        int iLen = cTxScanner.tx_scanner_get_version_info(ucInfo, ucInfo.length);
        assertEquals("TS-STANDIN FW 2.1.0", new String(ucInfo, 0, iLen, StandardCharsets.US_ASCII));

        // Passing 10 as the length caps the copy: the call returns 10, and the buffer holds the
        // first 10 characters of a longer product string.
        assertEquals(10, cTxScanner.tx_scanner_get_all_product_info(ucInfo, 10));
        assertEquals("TS stand-i", new String(ucInfo, 0, 10, StandardCharsets.US_ASCII));
    }

    @Test
    void trigger_mode() throws InterruptedException {
        // Setters return 0 when the write succeeds, and getters return the value read back, so a
        // set followed by a get checks the round trip.
        assertEquals(0, cTxScanner.tx_scanner_set_trigger_mode((byte) 2, (byte) 0));
        assertEquals(2, cTxScanner.tx_scanner_get_trigger_mode());
    }

    @Test
    void light_state() throws InterruptedException {
        assertEquals(0, cTxScanner.tx_scanner_set_light_state((byte) 2, (byte) 1));
        assertEquals(2, cTxScanner.tx_scanner_get_light_state());
    }

    @Test
    void focus_state() throws InterruptedException {
        assertEquals(0, cTxScanner.tx_scanner_set_focus_state((byte) 1, (byte) 0));
        assertEquals(1, cTxScanner.tx_scanner_get_focus_state());
    }

    @Test
    void prefix() throws InterruptedException {
        byte[] ucPrefix = new byte[64];
        assertEquals(0, cTxScanner.tx_scanner_set_en_prefix((byte) 1, (byte) 0));
        assertEquals(1, cTxScanner.tx_scanner_get_en_prefix());
        // The prefix length is passed as 4. The getter returns the same count and copies the bytes
        // into a 64-byte buffer.
        assertEquals(0, cTxScanner.tx_scanner_set_prefix("PRE>".getBytes(StandardCharsets.US_ASCII), 4, (byte) 0));
        assertEquals(4, cTxScanner.tx_scanner_get_prefix(ucPrefix, ucPrefix.length));
        assertEquals("PRE>", new String(ucPrefix, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    void suffix() throws InterruptedException {
        byte[] ucSuffix = new byte[64];
        assertEquals(0, cTxScanner.tx_scanner_set_en_suffix((byte) 1, (byte) 0));
        assertEquals(1, cTxScanner.tx_scanner_get_en_suffix());
        // CR LF is not printable, so the suffix is compared as raw bytes rather than as a String.
        assertEquals(0, cTxScanner.tx_scanner_set_suffix(new byte[]{0x0D, 0x0A}, 2, (byte) 0));
        assertEquals(2, cTxScanner.tx_scanner_get_suffix(ucSuffix, ucSuffix.length));
        assertArrayEquals(new byte[]{0x0D, 0x0A}, new byte[]{ucSuffix[0], ucSuffix[1]});
    }

    @Test
    void single_scan_time_with_a_byte_over_0x7F() throws InterruptedException {
        // 1500 is 0x05DC, whose low byte 0xDC is above 0x7F. Reading back 1500 rather than a
        // smaller or negative number shows that byte is joined as unsigned.
        assertEquals(0, cTxScanner.tx_scanner_set_once_scan_time((short) 1500, (byte) 0));
        assertEquals(1500, cTxScanner.tx_scanner_get_once_scan_time());
    }

    @Test
    void beep_volume() throws InterruptedException {
        // 70 is accepted here, while 101 is refused in the out-of-range test below.
        assertEquals(0, cTxScanner.tx_scanner_set_beep_volume((byte) 70, (byte) 0));
        assertEquals(70, cTxScanner.tx_scanner_get_beep_volume());
    }

    @Test
    void heartbeat() throws InterruptedException {
        assertEquals(0, cTxScanner.tx_scanner_set_heartbeat_type((byte) 1, (byte) 0));
        assertEquals(1, cTxScanner.tx_scanner_get_heartbeat_type());
        // 1000 (0x03E8) and 300 (0x012C) both need more than one byte, so these round trips cover
        // multi-byte values.
        assertEquals(0, cTxScanner.tx_scanner_set_heartbeat_gap_time(1000, (byte) 0));
        assertEquals(1000, cTxScanner.tx_scanner_get_heartbeat_gap_time());
        assertEquals(0, cTxScanner.tx_scanner_set_heartbeat_wait_ack_time(300, (byte) 0));
        assertEquals(300, cTxScanner.tx_scanner_get_heartbeat_wait_ack_time());
    }

    @Test
    void scan_switch() throws InterruptedException {
        // Turning the switch on and then off must both return 0.
        assertEquals(0, cTxScanner.tx_scanner_scan_sw((byte) 1));
        assertEquals(0, cTxScanner.tx_scanner_scan_sw((byte) 0));
    }

    @Test
    void setcode_switch() throws InterruptedException {
        assertEquals(0, cTxScanner.tx_scanner_cmd_setcode_sw((byte) 1, (byte) 0));
    }

    @Test
    void play_beep() throws InterruptedException {
        // A beep argument of 3 is accepted, while 12 is refused further down.
        assertEquals(0, cTxScanner.tx_scanner_play_beep((byte) 3));
    }

    @Test
    void generic_parameter_write_and_read() throws InterruptedException {
        byte[] ucInfo = new byte[16];
        // 00 group: four bytes, read back reversed
        assertEquals(0, cTxScanner.tx_cmd_set_process(new byte[]{0x10, 0x20}, new byte[]{0, 0, 0x01, 0x2C}, 4, (byte) 0, (byte) 1));
        // Written as 00 00 01 2C (0x012C, 300), the value comes back as 2C 01 00 00, with a count
        // of 4.
        assertEquals(4, cTxScanner.tx_cmd_get_process(new byte[]{0x10, 0x20}, ucInfo, ucInfo.length));
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 0}, new byte[]{ucInfo[0], ucInfo[1], ucInfo[2], ucInfo[3]});
        // 01 group: the bytes as written
        assertEquals(0, cTxScanner.tx_cmd_set_process(new byte[]{0x08, 0x05}, "XYZ".getBytes(StandardCharsets.US_ASCII), 3, (byte) 0, (byte) 1));
        // The returned count, 3, matches the written length, and the bytes are unchanged.
        assertEquals(3, cTxScanner.tx_cmd_get_process(new byte[]{0x08, 0x05}, ucInfo, ucInfo.length));
        assertEquals("XYZ", new String(ucInfo, 0, 3, StandardCharsets.US_ASCII));
    }

    // The device ACKs each of these, so a -1 shows that none was sent.
    @Test
    void out_of_range_arguments_return_minus_one() throws InterruptedException {
        // Light state 2 and focus state 1 were accepted above, but 3 is refused for both.
        assertEquals(-1, cTxScanner.tx_scanner_set_light_state((byte) 3, (byte) 0));
        assertEquals(-1, cTxScanner.tx_scanner_set_focus_state((byte) 3, (byte) 0));
        assertEquals(-1, cTxScanner.tx_scanner_play_beep((byte) 12));
        assertEquals(-1, cTxScanner.tx_scanner_set_beep_volume((byte) 101, (byte) 0));
        // As a short, -1 is refused as a scan time, while 1500 was accepted.
        assertEquals(-1, cTxScanner.tx_scanner_set_once_scan_time((short) -1, (byte) 0));
        // The tag 30 00 is refused, while the tags 10 20 and 08 05 were accepted above.
        assertEquals(-1, cTxScanner.tx_cmd_set_process(new byte[]{0x30, 0x00}, new byte[]{1}, 1, (byte) 0, (byte) 1));
        // A value of length 0 is refused, even for the accepted tag 10 20.
        assertEquals(-1, cTxScanner.tx_cmd_set_process(new byte[]{0x10, 0x20}, new byte[0], 0, (byte) 0, (byte) 1));
    }
}
