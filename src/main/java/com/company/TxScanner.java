/*
 * Talks to one USB HID device through a framed request and reply protocol, and passes unsolicited
 * decode-data frames to a registered callback. Each public call builds a small payload, queues it
 * with _ts_send_cmd_list and then blocks in _ts_wait_reply until ucWaitReplyCmdC is cleared or a
 * timeout expires. TsSendThread drains SendArray, wraps each payload in a frame (two flag bytes,
 * state, type, big-endian length, XOR checksum) and writes it as 63-byte HID reports.
 * hidDataReceived splits incoming reports into RecvArray, and TsRcvDataProcessThread rebuilds
 * frames in s_ucRxProcessBuf, stores the last payload in s_ucRxCmdData and clears the wait marker
 * when the awaited type arrives. tx_scanner_init must run first, because it creates both threads
 * and enables the attach handlers.
 */
package com.company;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.hid4java.HidDevice;
import org.hid4java.HidException;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;
import org.hid4java.jna.HidApi;

public class TxScanner extends BaseExample {
    private final String TS_VERSION = "1.0.5";
    private static final String TS_TAG = "[TS] ";
    private final int TS_PRODUCT_TYPE = 0;

    /**
     * Only a HID device whose vendor id and product id both match these two values is opened by
     * the attach handlers or closed by the detach handler.
     */
    private final int TS_USB_VID = 0x9901;
    private final int TS_USB_PID = 0x0305;

    /**
     * The one device in use: set by an attach handler and set to null on detach. _ts_comm_send
     * refuses to write while it is null or closed, so queued frames are dropped when no device is
     * connected.
     */
    private HidDevice cHidDevice = null;
    /**
     * Created once, by hid_init on the first tx_scanner_init; a later init after deinit reuses it
     * and replays the devices that are already attached.
     */
    private HidServices cHidServices = null;

    /**
     * Every frame in both directions starts with these two bytes at offsets 0 and 1; the receive
     * parser drops bytes one by one until a buffer starts with them.
     */
    private static final byte SC_CMD_C_CHA_FLAG0                = (byte)0x99;                                  //SETCODE_CMD数据包帧头
    private static final byte SC_CMD_C_CHA_FLAG1                = (byte)0xDD;

    private static final byte SC_CMD_C_LEN_FLAG                 = 2;                                          //帧头长度
    private static final byte SC_CMD_C_LEN_STATE                = 1;                                          //state长度
    private static final byte SC_CMD_C_LEN_TYPE                 = 1;                                          //type长度
    private static final byte SC_CMD_C_LEN_LEN                  = 4;                                          //length长度
    private static final byte SC_CMD_C_LEN_CHECK                = 1;                                          //checksum长度
    /**
     * 2 + 1 + 1 + 4 + 1 = 9, the size of a frame with an empty payload; payload limits below are
     * derived from SC_CMD_LEN_MAX minus this value.
     */
    private static final byte SC_CMD_C_LEN_MIN                  = (SC_CMD_C_LEN_FLAG+SC_CMD_C_LEN_STATE+SC_CMD_C_LEN_TYPE+SC_CMD_C_LEN_LEN+SC_CMD_C_LEN_CHECK); //包头到checksum的长度
    
    private static final byte SC_CMD_C_INDEX_FLAG               = 0;                                           //帧头索引
    private static final byte SC_CMD_C_INDEX_STATE              = (SC_CMD_C_INDEX_FLAG+SC_CMD_C_LEN_FLAG);      //state索引
    private static final byte SC_CMD_C_INDEX_TYPE               = (SC_CMD_C_INDEX_STATE+SC_CMD_C_LEN_STATE);    //type索引
    private static final byte SC_CMD_C_INDEX_LEN                = (SC_CMD_C_INDEX_TYPE+SC_CMD_C_LEN_TYPE);      //length索引
    /**
     * Resulting layout: flags at 0 and 1, state at 2, type at 3, length at 4 to 7 and payload from
     * 8; the length field counts these 8 header bytes plus the payload.
     */
    private static final byte SC_CMD_C_INDEX_DATA               = (SC_CMD_C_INDEX_LEN+SC_CMD_C_LEN_LEN);        //data索引
    
    /**
     * The checksum byte sits right after the span counted by the length field, so a frame with
     * length L has its checksum at index L and occupies L + 1 bytes.
     */
    private static final byte SC_CMD_C_INV_INDEX_CHECK          = SC_CMD_C_LEN_CHECK;                          //checksum索引  -
    
    private static final byte SC_CMD_C_RESEND_NUM_MAX           = 2;                                           //最大重发次数
    
    /**
     * Type codes are numbered consecutively from 0 and go straight into the type byte, so
     * inserting an entry shifts every later code: ACK 0, NACK 1, PARAM_REQUEST 2, PARAM_SEND 3,
     * START_DECODE 4, STOP_DECODE 5, DECODE_DATA 6, and so on up to START_NOTIME_DECODE 17.
     */
    private static final byte SC_CMD_C_T_ACK                    = 0;
    private static final byte SC_CMD_C_T_NACK                   = (SC_CMD_C_T_ACK+1);
    private static final byte SC_CMD_C_T_PARAM_REQUEST          = (SC_CMD_C_T_NACK+1);
    private static final byte SC_CMD_C_T_PARAM_SEND             = (SC_CMD_C_T_PARAM_REQUEST+1);
    private static final byte SC_CMD_C_T_START_DECODE           = (SC_CMD_C_T_PARAM_SEND+1);
    private static final byte SC_CMD_C_T_STOP_DECODE            = (SC_CMD_C_T_START_DECODE+1);
    private static final byte SC_CMD_C_T_DECODE_DATA            = (SC_CMD_C_T_STOP_DECODE+1);
    private static final byte SC_CMD_C_T_PRODUCT_INFO_REQUEST   = (SC_CMD_C_T_DECODE_DATA+1);
    
    private static final byte SC_CMD_C_T_PRODUCT_INFO_SEND      = (SC_CMD_C_T_PRODUCT_INFO_REQUEST+1);
    private static final byte SC_CMD_C_T_RESET                  = (SC_CMD_C_T_PRODUCT_INFO_SEND+1);
    private static final byte SC_CMD_C_T_SLEEP                  = (SC_CMD_C_T_RESET+1);
    private static final byte SC_CMD_C_T_WAKEUP                 = (SC_CMD_C_T_SLEEP+1);
    private static final byte SC_CMD_C_T_EVENT                  = (SC_CMD_C_T_WAKEUP+1);
    private static final byte SC_CMD_C_T_BEEP                   = (SC_CMD_C_T_EVENT+1);
    private static final byte SC_CMD_C_T_SETCODE_SW             = (SC_CMD_C_T_BEEP+1);
    private static final byte SC_CMD_C_T_SCAN_SW                = (SC_CMD_C_T_SETCODE_SW+1);
    private static final byte SC_CMD_C_T_HEARTBEAT              = (SC_CMD_C_T_SCAN_SW+1);
    private static final byte SC_CMD_C_T_START_NOTIME_DECODE    = (SC_CMD_C_T_HEARTBEAT+1);
    
    /**
     * _sc_cmd_c_send rejects any type of 127 or more, so no frame can carry this code and it is
     * free to mark that no reply is awaited.
     */
    private static final byte SC_CMD_C_T_MAX                    = 127;//127  We use SC_CMD_C_T_MAX (max value is 127) to indicate there is no waiting cmd
    public static final byte SC_CMD_C_WAIT_CMD_NULL             = SC_CMD_C_T_MAX;                              //不等待结果
    
    private static final byte SC_CMD_C_NACK_T_UNKNOWN           = 0;
    private static final byte SC_CMD_C_NACK_T_SAVE              = (SC_CMD_C_NACK_T_UNKNOWN+1);
    private static final byte SC_CMD_C_NACK_T_MAX               = (SC_CMD_C_NACK_T_SAVE+1);
    
    //state填充位
    private static final byte SC_CMD_C_STATE_BIT_SAVE           = 1;
    private static final byte SC_CMD_C_STATE_BIT_RESEND         = 2;
    private static final byte SC_CMD_C_STATE_BIT_BEEP           = 4;
    
    /**
     * Upper bound for a whole frame; both _ts_send_cmd_list and _sc_cmd_c_send refuse payloads
     * above 4096 - 9 = 4087 bytes, which keeps the frame within the 4096-byte send buffer.
     */
    private static final int SC_CMD_LEN_MAX = 4096;                  //命令最大长度
    
    //receive buffer size
    public static final int TS_COMM_RX_MAX_LEN      = 1024*64;
    
    //Param DbbLedState
    private static final byte DB_LED_S_NORMAL   = 0;               //Normal
    private static final byte DB_LED_S_OFF      = (DB_LED_S_NORMAL+1);//Turn off
    private static final byte DB_LED_S_ON       = (DB_LED_S_OFF+1);  //Long bright
    /**
     * Works out to 3; tx_scanner_set_light_state and tx_scanner_set_focus_state return -1 for any
     * state at or above it.
     */
    private static final byte DB_LED_S_MAX      = (DB_LED_S_ON+1);
    
    //Param DbbTriggerMode
    private static final byte DB_TRIGGER_M_LEVEL        = 0;           //Level trigger
    private static final byte DB_TRIGGER_M_PULSE        = (DB_TRIGGER_M_LEVEL+1);//Pulse
    private static final byte DB_TRIGGER_M_CONTINUOUS   = (DB_TRIGGER_M_PULSE+1);//Continuous scanning
    private static final byte DB_TRIGGER_M_AUTOSENS     = (DB_TRIGGER_M_CONTINUOUS+1);//Autosens
    //Param MpBeepType
    private static final byte MP_BEEP_T_DEFAULT_PARAM   = 0;              //Default parameter
    private static final byte MP_BEEP_T_SETUP_FAIL      = (MP_BEEP_T_DEFAULT_PARAM+1);  //Setup fail
    private static final byte MP_BEEP_T_MULTI_SETUP     = (MP_BEEP_T_SETUP_FAIL+1);  //Multi setup
    private static final byte MP_BEEP_T_DECODE_SUCC     = (MP_BEEP_T_MULTI_SETUP+1);  //Decode succ or set barcode space
    private static final byte MP_BEEP_T_ACC_FAIL        = (MP_BEEP_T_DECODE_SUCC+1);  //Account fail
    private static final byte MP_BEEP_T_FACTORY_PARAM   = (MP_BEEP_T_ACC_FAIL+1);  //Factory para
    private static final byte MP_BEEP_T_CUSTOMER_USE_0  = (MP_BEEP_T_FACTORY_PARAM+1);//customer custom
    private static final byte MP_BEEP_T_CUSTOMER_USE_1  = (MP_BEEP_T_CUSTOMER_USE_0+1);//customer custom
    private static final byte MP_BEEP_T_NFC_READ_SUCC   = (MP_BEEP_T_CUSTOMER_USE_1+1);  //NFC succ
    private static final byte MP_BEEP_T_START_UP         = (MP_BEEP_T_NFC_READ_SUCC+1);  //StartUp
    private static final byte MP_BEEP_T_SETUP_SUCC      = (MP_BEEP_T_START_UP+1);
    private static final byte MP_BEEP_T_SETUP_SUCC_TEMP = (MP_BEEP_T_SETUP_SUCC+1);
    /**
     * Works out to 12, one past the last beep type; tx_scanner_play_beep returns -1 for a type of
     * 12 or more.
     */
    private static final byte MP_BEEP_T_MAX             = (MP_BEEP_T_SETUP_SUCC_TEMP+1);

    private TsCommStateCbFun fTsCommStateCbFun = null;
    /**
     * Called with 1 after a matching device is opened and its connect sequence has run, and with 0
     * after it is detached; the returned int is ignored.
     */
    public interface TsCommStateCbFun{
        int tx_sanner_comm_state_cb_fun(byte ucState);
    }
    /**
     * Invoked on the receive thread with the first payload byte of a decode-data frame as
     * ucCodeType and the remaining bytes as pData; while it runs no further frames are parsed and
     * no pending wait can complete.
     */
    public interface TsDecodeDataCbFun{
        int tx_sanner_decode_data_cb_fun(byte ucCodeType, byte[] pData, int uiDataLen);
    }
    private TsDecodeDataCbFun fTsDecodeDataCbFun = null;

    /**
     * One queued outgoing command; pData is a private copy, and for an empty payload it is a
     * one-byte array while uiDataLen stays 0.
     */
    private class UsbScanSendList{
        byte[] pData;
        int uiDataLen;
        byte ucType;
        byte ucState;
    }

    /**
     * Filled by the calling threads through _ts_send_cmd_list and drained in FIFO order by
     * TsSendThread, one frame per pass.
     */
    private final ConcurrentLinkedQueue<UsbScanSendList> SendArray = new ConcurrentLinkedQueue<UsbScanSendList>();
    /**
     * Each entry is the payload bytes of one incoming HID report, appended by hidDataReceived and
     * consumed by _hd_ts_scan_rcv_data_process.
     */
    private final ConcurrentLinkedQueue<byte[]> RecvArray = new ConcurrentLinkedQueue<byte[]>();

    private TsSendThread cTsSendThread;
    private TsRcvDataProcessThread cTsRcvDataProcessThread;
    /**
     * Payload of the most recent received frame that carried data; _ts_wait_reply copies from here
     * once the awaited frame has arrived.
     */
    private final byte[] s_ucRxCmdData = new byte[TS_COMM_RX_MAX_LEN];
    private int s_uiRxCmdDataLen = 0;
    /**
     * The reply type a caller is currently blocked on. _ts_send_cmd_list sets it before queuing a
     * request, the receive thread resets it to SC_CMD_C_WAIT_CMD_NULL when a frame of that type
     * arrives, and that reset is the only signal that ends a successful wait; a NACK sets it to
     * SC_CMD_C_T_NACK, which ends the wait with -1.
     */
    private volatile byte ucWaitReplyCmdC = SC_CMD_C_WAIT_CMD_NULL;
    /**
     * Reassembly buffer for incoming bytes; a parsed frame or skipped byte is removed by shifting
     * the rest down to index 0, so a frame is always looked for at offset 0.
     */
    private final byte[] s_ucRxProcessBuf = new byte[TS_COMM_RX_MAX_LEN];
    /**
     * Counts consecutive parse passes that ended waiting for more bytes; new data resets it, and
     * reaching 30 makes the parser drop one byte so a bogus frame start cannot stall reception.
     */
    private int s_ucRxWaitCnt           = 0;
    private int s_uiRxProcessLen        = 0;

    /**
     * Guards init and deinit against repeats, and makes the attach and detach handlers ignore
     * events while the scanner is not initialized.
     */
    private boolean bInitFinish = false;
    /**
     * Returns -1 when already initialized, otherwise 0. Both worker threads start here, suspended
     * until work arrives. The flag is set before hid_init so that attach events raised while the
     * services start are already accepted; on a later init after deinit, the services already
     * exist and each attached device is replayed through hidDeviceAttached so the device is
     * reopened and the connect sequence runs again.
     */
    public final int tx_scanner_init(){
        if(bInitFinish){
            return -1;
        }
        bInitFinish = true;
        cTsSendThread = new TsSendThread("tx thread");
        cTsRcvDataProcessThread = new TsRcvDataProcessThread("rx process thread");
        // Discards anything left over from an earlier session so stale commands are not sent to
        // the newly opened device.
        SendArray.clear();
        RecvArray.clear();
        if (cHidServices == null)
            hid_init();
        else
            for (HidDevice hidDevice : cHidServices.getAttachedHidDevices())
                hidDeviceAttached(hidDevice);

        return 0;
    }
    /**
     * Stops both threads by setting their exit flags and waking them, without joining them, then
     * closes the device if it is open. The HID services stay registered, which is why a later
     * tx_scanner_init can reuse them. Always returns 0.
     */
    public final int tx_scanner_deinit() throws InterruptedException {
        if(bInitFinish){
            cTsSendThread.exit();
            cTsRcvDataProcessThread.exit();
            if (cHidDevice != null && !cHidDevice.isClosed()) {
                _ts_comm_connect_deinit();
                cHidDevice.close();
            }
            bInitFinish = false;
        }
        return 0;
    }
    public final String tx_scanner_get_version(){
        return TS_VERSION;
    }
    public final int tx_scanner_get_product_type(){
        return TS_PRODUCT_TYPE;
    }
    /**
     * A null callback returns -1 and leaves any previously registered callback in place; the same
     * rule holds for tx_scanner_state_fun_register.
     */
    public final int tx_scanner_get_data_fun_register(TsDecodeDataCbFun fCbFun){
        if(fCbFun != null){
            fTsDecodeDataCbFun = fCbFun;
        }else{
            return -1;
        }
        return 0;
    }
    public final int tx_scanner_state_fun_register(TsCommStateCbFun fCbFun){
        if(fCbFun != null){
            fTsCommStateCbFun = fCbFun;
        }else{
            return -1;
        }
        return 0;
    }
    /**
     * Requests the parameter with tag 01 06 00 and returns the number of reply bytes copied into
     * pVerInfo, or -1. The reply must echo the tag; only the bytes after it are returned, capped
     * at iLen. Example: a reply payload of the tag plus 20 bytes yields 20, or 16 when iLen is 16.
     */
    public final int tx_scanner_get_version_info(byte[] pVerInfo, int iLen) throws InterruptedException {
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[128];
        int uiDataLen = 0;
        int iRet;
        
        // These three tag bytes are sent as the request and must reappear as the first three bytes
        // of the reply, because _ts_wait_reply_param compares them before accepting it.
        ucData[uiDataLen++] = 0x01;
        ucData[uiDataLen++] = 0x06;
        ucData[uiDataLen++] = 0x00;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        // Caps the copy at the caller's stated capacity; pVerInfo must be at least that long.
        if(iRet>iLen){
            iRet = iLen;
        }
        
        System.arraycopy(ucGetData, 0, pVerInfo, 0, iRet);
        return iRet;
    }
    
    /**
     * Same request and reply handling as tx_scanner_get_version_info, with tag 01 06 01 and a
     * larger reply buffer.
     */
    public final int tx_scanner_get_all_product_info(byte[] pProInfo, int iLen) throws InterruptedException {
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[256];
        int uiDataLen = 0;
        int iRet;
        
        ucData[uiDataLen++] = 0x01;
        ucData[uiDataLen++] = 0x06;
        ucData[uiDataLen++] = 0x01;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        if(iRet>iLen){
            iRet = iLen;
        }
        
        System.arraycopy(ucGetData, 0, pProInfo, 0, iRet);
        return iRet;
    }
    
    /**
     * Queues a START_DECODE frame with no payload and returns 0 when an ACK arrives within 800 ms,
     * otherwise -1. Decoded results arrive later, asynchronously, through the decode-data
     * callback.
     */
    public final int tx_scanner_decode_start() throws InterruptedException {
        int iRet;
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_START_DECODE, (byte)0, null, 0);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Same pattern as tx_scanner_decode_start with the STOP_DECODE type.
     */
    public final int tx_scanner_decode_stop() throws InterruptedException {
        int iRet;
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_STOP_DECODE, (byte)0, null, 0);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Same pattern as tx_scanner_decode_start with the START_NOTIME_DECODE type.
     */
    public final int tx_scanner_no_time_decode_start() throws InterruptedException {
        int iRet;
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_START_NOTIME_DECODE, (byte)0, null, 0);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Sends tag 00 10 00 followed by ucMode, unchecked, in a PARAM_SEND frame; a nonzero
     * isSaveParam sets the SAVE bit in the frame's state byte. Returns 0 on ACK within 800 ms, -1
     * otherwise.
     */
    public final int tx_scanner_set_trigger_mode(byte ucMode, byte isSaveParam) throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte ucState = 0;
        
        if(0!=isSaveParam){//要保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = ucMode;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Requests the parameter at tag 00 10 00 and returns the first four returned bytes combined
     * big-endian, or -1 on any failure. Example: reply bytes 00 00 00 02 after the tag give 2.
     */
    public final int tx_scanner_get_trigger_mode() throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x00;

        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);
        
        return uiParam;
    }
    
    
    /**
     * Sends the LED state at tag 00 10 15; a state of 3 or more is rejected with -1 before
     * anything is queued.
     */
    public final int tx_scanner_set_light_state(byte ucLedState, byte isSaveParam)throws InterruptedException{
        byte[] ucData = new byte[64];
        int iRet;

        
        if(ucLedState>=DB_LED_S_MAX){
            return -1;
        }
        
        byte ucState = 0;
        if(0!=isSaveParam){//要保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x15;
        ucData[uiDataLen++] = ucLedState;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Reads tag 00 10 15 and decodes it the same way as tx_scanner_get_trigger_mode.
     */
    public final int tx_scanner_get_light_state()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x15;

        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);
        
        return uiParam;
    }
    
    /**
     * Same shape and range check as tx_scanner_set_light_state, but writes tag 00 10 16.
     */
    public final int tx_scanner_set_focus_state(byte ucLedState, byte isSaveParam)throws InterruptedException{
        byte[] ucData = new byte[64];
        int iRet;

        if(ucLedState>=DB_LED_S_MAX){
            return -1;
        }
        
        byte ucState = 0;
        if(0!=isSaveParam){//要保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x16;
        ucData[uiDataLen++] = ucLedState;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Reads tag 00 10 16 and decodes four big-endian bytes, or returns -1.
     */
    public final int tx_scanner_get_focus_state()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x16;

        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);
        
        return uiParam;
    }
    
    /**
     * Writes tag 00 10 1E with value 1 when ucEnable is exactly 1 and 0 for any other value, then
     * waits for the ACK.
     */
    public final int tx_scanner_set_en_prefix(byte ucEnable, byte isSaveParam)throws InterruptedException
    {
        byte[] ucData = new byte[64];
        int iRet;
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x1E;
        
        if(ucEnable == 1){
            ucData[uiDataLen++] = 1;
        }
        else{
            ucData[uiDataLen++] = 0;
        }

        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(iRet==-1){
            return iRet;
        }
    
        return _ts_wait_reply_ack();
    }
    /**
     * Reads tag 00 10 1E and returns its four-byte big-endian value, or -1.
     */
    public final int tx_scanner_get_en_prefix()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x1E;

        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);
        
        return uiParam;
    }
    
    /**
     * Writes tag 01 08 00 followed by the first iLen bytes of pData. The payload buffer is 64
     * bytes and the tag takes 3, so iLen may be at most 61. Unlike most setters, the SAVE bit is
     * set only when isSaveParam is exactly 1.
     */
    public final int tx_scanner_set_prefix(byte[] pData, int iLen, byte isSaveParam)throws InterruptedException
    {
        byte[] ucData = new byte[64];
        int iRet;
        
        byte ucState = 0;
        if(isSaveParam == 1){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x01;
        ucData[uiDataLen++] = 0x08;
        ucData[uiDataLen++] = 0x00;

        int i;
        for (i = 0; i < iLen; i++)
        {
            ucData[uiDataLen++] = pData[i];
        }
        
        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(iRet==-1){
            return iRet;
        }
        return _ts_wait_reply_ack();

    }
    /**
     * Reads tag 01 08 00 and copies the returned bytes after the tag into pData, capped at iLen;
     * returns that count or -1. A successful reply always has at least one byte after the tag, so
     * 0 is never returned.
     */
    public final int tx_scanner_get_prefix(byte[] pData, int iLen)throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucParam = new byte[64];
        int uiDataLen = 0;
        byte ucState = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x01;
        ucData[uiDataLen++] = 0x08;
        ucData[uiDataLen++] = 0x00;


        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_REQUEST, ucState, ucData, uiDataLen);
        if(iRet == -1)
        {
            return iRet;
        }

        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucParam);
        if(iRet == -1)
        {
            return iRet;
        }


        if(iRet > iLen)
            iRet = iLen;


        System.arraycopy(ucParam, 0, pData, 0, iRet);

        return iRet;
    }
    
    /**
     * Same as tx_scanner_set_en_prefix but writes tag 00 10 1F.
     */
    public final int tx_scanner_set_en_suffix(byte ucEnable, byte isSaveParam)throws InterruptedException
    {
        byte[] ucData = new byte[64];
        int iRet;
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x1F;
        
        if(ucEnable == 1){
            ucData[uiDataLen++] = 1;
        }
        else{
            ucData[uiDataLen++] = 0;
        }

        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(iRet==-1){
            return iRet;
        }
    
        return _ts_wait_reply_ack();
    }
    /**
     * Reads tag 00 10 1F and returns its four-byte big-endian value, or -1.
     */
    public final int tx_scanner_get_en_suffix()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x1F;

        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);
        
        return uiParam;
    }
    
    /**
     * Same as tx_scanner_set_prefix with tag 01 08 01: at most 61 data bytes, and the SAVE bit
     * only for isSaveParam equal to 1.
     */
    public final int tx_scanner_set_suffix(byte[] pData, int iLen, byte isSaveParam)throws InterruptedException
    {
        byte[] ucData = new byte[64];
        int iRet;
        
        byte ucState = 0;
        if(isSaveParam == 1){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x01;
        ucData[uiDataLen++] = 0x08;
        ucData[uiDataLen++] = 0x01;

        int i;
        for (i = 0; i < iLen; i++)
        {
            ucData[uiDataLen++] = pData[i];
        }
        
        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(iRet==-1){
            return iRet;
        }
        return _ts_wait_reply_ack();

    }
    /**
     * Same as tx_scanner_get_prefix with tag 01 08 01.
     */
    public final int tx_scanner_get_suffix(byte[] pData, int iLen)throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucParam = new byte[64];
        int uiDataLen = 0;
        byte ucState = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x01;
        ucData[uiDataLen++] = 0x08;
        ucData[uiDataLen++] = 0x01;


        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_REQUEST, ucState, ucData, uiDataLen);
        if(iRet == -1)
        {
            return iRet;
        }

        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucParam);
        if(iRet == -1)
        {
            return iRet;
        }


        if(iRet > iLen)
            iRet = iLen;


        System.arraycopy(ucParam, 0, pData, 0, iRet);

        return iRet;
    }
    
    /**
     * Writes tag 00 10 01. A positive time is sent as two big-endian bytes (1500 ms becomes 05
     * DC), zero is sent as a single 00 byte, and a negative value returns -1 without sending
     * anything.
     */
    public final int tx_scanner_set_once_scan_time(short usTimeMs, byte isSaveParam)throws InterruptedException {
        byte[] ucData = new byte[64];
        int iRet;
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x01;
        
        if( (usTimeMs>0) && (usTimeMs<65536) ){
            ucData[uiDataLen++] = (byte) ((usTimeMs>>8)&0xFF);
            ucData[uiDataLen++] = (byte) ((usTimeMs)&0xFF);
        }else if(usTimeMs == 0){
            ucData[uiDataLen++] = 0;
        }
        else{
            return -1;
        }
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return _ts_wait_reply_ack();
    }
    
    /**
     * Reads tag 00 10 01 and returns the first four reply bytes, each masked with 0xFF, combined
     * big-endian, or -1; for example, 00 00 05 DC gives 1500.
     */
    public final int tx_scanner_get_once_scan_time()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x01;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = ((ucGetData[0]&0xFF)<<24)+((ucGetData[1]&0xFF)<<16)+((ucGetData[2]&0xFF)<<8)+(ucGetData[3]&0xFF);
        
        return uiParam;
    }

    /**
     * Writes tag 00 10 10 with a one-byte volume; anything outside 0 to 100 returns -1 before
     * anything is queued.
     */
    public final int tx_scanner_set_beep_volume(byte ucVol, byte isSaveParam)throws InterruptedException{
        byte[] ucData = new byte[64];
        int iRet;
        
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        //Set tag
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x10;//index
        
        if( (ucVol>=0) && (ucVol<=100) ){
            ucData[uiDataLen++] = ucVol;
        }else{
            return -1;
        }
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
    
        return _ts_wait_reply_ack();
    }
    
    /**
     * Reads tag 00 10 10; for example, reply bytes 00 00 00 32 after the tag give 50.
     */
    public final int tx_scanner_get_beep_volume()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x10;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);
        
        return uiParam;
    }
    
    /**
     * Writes tag 00 10 44 and waits for its ACK. It then queues a HEARTBEAT frame with the same
     * payload and state without waiting for a reply, so it returns 0 once the parameter ACK is in,
     * whatever happens to that second frame.
     */
    public final int tx_scanner_set_heartbeat_type(byte ucType, byte isSaveParam) throws InterruptedException{
        byte[] ucData = new byte[64];
        int iRet;
        
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x44;
        
        ucData[uiDataLen++] = ucType;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_ack();
        if(iRet == -1)
            return iRet;

        // The return value is not checked; whether this frame is queued has no effect on the
        // result.
        _ts_send_cmd_list(SC_CMD_C_T_HEARTBEAT, ucState,ucData, uiDataLen);

        return 0;

    }
    
    /**
     * Reads tag 00 10 44 and returns its four-byte big-endian value, or -1.
     */
    public final int tx_scanner_get_heartbeat_type()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x44;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }

        int uiParam = (ucGetData[0]<<24)+(ucGetData[1]<<16)+(ucGetData[2]<<8)+(ucGetData[3]);

        return uiParam;
    }
    
    /**
     * Writes tag 00 10 45 followed by the time as four big-endian bytes; for example, 1000 ms is
     * sent as 00 00 03 E8.
     */
    public final int tx_scanner_set_heartbeat_gap_time(int uiTimeMs, byte isSaveParam)throws InterruptedException{
        byte[] ucData = new byte[64];
        int iRet;
        
        if( (uiTimeMs<0) && (uiTimeMs>0x7FFFFFFF) ){
            return -1;
        }
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x45;
        
       
        ucData[uiDataLen++] = (byte) ((uiTimeMs>>24)&0xFF);
        ucData[uiDataLen++] = (byte) ((uiTimeMs>>16)&0xFF);
        ucData[uiDataLen++] = (byte) ((uiTimeMs>>8)&0xFF);
        ucData[uiDataLen++] = (byte) ((uiTimeMs)&0xFF);

        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        return (_ts_wait_reply_ack());
        
    }
    
    /**
     * Reads tag 00 10 45. Each byte is masked with 0xFF before shifting, so a byte such as E8
     * contributes 232, not -24, and 00 00 03 E8 decodes to 1000.
     */
    public final int tx_scanner_get_heartbeat_gap_time()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[128];
        byte[] ucGetData = new byte[128];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x45;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = ((ucGetData[0]&0xFF)<<24)+((ucGetData[1]&0xFF)<<16)+((ucGetData[2]&0xFF)<<8)+(ucGetData[3]&0xFF);
        
        return uiParam;
    }
    
    /**
     * Writes tag 00 10 46 followed by the time as four big-endian bytes, then waits up to 800 ms
     * for the ACK.
     */
    public final int tx_scanner_set_heartbeat_wait_ack_time(int uiTimeMs, byte isSaveParam)throws InterruptedException{
        byte[] ucData = new byte[64];
        int iRet;
        
        if( (uiTimeMs<1) && (uiTimeMs>0x7FFFFFFF) ){
            return -1;
        }
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x46;
        
       
        ucData[uiDataLen++] = (byte) ((uiTimeMs>>24)&0xFF);
        ucData[uiDataLen++] = (byte) ((uiTimeMs>>16)&0xFF);
        ucData[uiDataLen++] = (byte) ((uiTimeMs>>8)&0xFF);
        ucData[uiDataLen++] = (byte) ((uiTimeMs)&0xFF);

        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        return (_ts_wait_reply_ack());
        
    }
    
    /**
     * Reads tag 00 10 46 with the same masked big-endian decoding as
     * tx_scanner_get_heartbeat_gap_time.
     */
    public final int tx_scanner_get_heartbeat_wait_ack_time()throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte[] ucGetData = new byte[64];
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x10;
        ucData[uiDataLen++] = 0x46;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        iRet = _ts_wait_reply_param(ucData, uiDataLen, ucGetData);
        if(iRet<1){
            return -1;
        }
        
        int uiParam = ((ucGetData[0]&0xFF)<<24)+((ucGetData[1]&0xFF)<<16)+((ucGetData[2]&0xFF)<<8)+(ucGetData[3]&0xFF);
        
        return uiParam;
    }
    

    /*
     *===========================================================================
     * FUNCTION: tx_scanner_reset
     *
     * PARAMETERS:  None
     *
     * RETURN:      0:succ, -1:error
     *
     *===========================================================================
     */
    public final int tx_scanner_reset()throws InterruptedException{
        // Sends the fixed payload 20 00 02 in a RESET frame and waits for the ACK.
        byte[] ucData = new byte[64];
        int uiDataLen = 0;
        int iRet;

        ucData[uiDataLen++] = 0x20;
        ucData[uiDataLen++] = 0x00;
        ucData[uiDataLen++] = 0x02;

        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_RESET, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return (_ts_wait_reply_ack());
    }

    /**
     * Sends a single byte, 1 when ucEnable is exactly 1 and 0 otherwise, in a SCAN_SW frame, and
     * waits for its ACK.
     */
    public final int tx_scanner_scan_sw(byte ucEnable)throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        int uiDataLen = 0;
        if(ucEnable == 1){
            ucData[uiDataLen++] = 1;
        }
        else{
            ucData[uiDataLen++] = 0;
        }
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_SCAN_SW, (byte)0, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return (_ts_wait_reply_ack());
    }

    /**
     * Sends one byte, 1 or 0, in a SETCODE_SW frame; a nonzero isSaveParam sets the SAVE bit in
     * the state byte.
     */
    public final int tx_scanner_cmd_setcode_sw(byte ucEnable, byte isSaveParam)throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        int uiDataLen = 0;
        if(ucEnable == 1){
            ucData[uiDataLen++] = 1;
        }
        else{
            ucData[uiDataLen++] = 0;
        }
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_SETCODE_SW, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        return (_ts_wait_reply_ack());
    }

    /**
     * Sends the beep type as a one-byte BEEP payload with a zero state byte; types of 12 or more
     * are rejected with -1 before anything is queued.
     */
    public final int tx_scanner_play_beep(byte ucType)throws InterruptedException{
        int iRet;
        byte[] ucData = new byte[64];

        if(ucType>=MP_BEEP_T_MAX){
            return -1;
        }
        
        byte ucState = 0;
        int uiDataLen = 0;
        
        ucData[uiDataLen++] = ucType;
        
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_BEEP, ucState, ucData, uiDataLen);
        if(-1 == iRet){
            return -1;
        }
        
        return (_ts_wait_reply_ack());
    }

    /**
     * Generic parameter write: ucAddr must hold at least two bytes, and ucAddr[0] selects the
     * leading byte (01 for 0x08 to 0x0B, 00 for 0x10 to 0x1F, -1 for anything else). The frame is
     * that byte, ucAddr[0], ucAddr[1], then the value. When ucIsAck is not 1, it returns 0 as soon
     * as the frame is queued.
     */
    public final int tx_cmd_set_process(byte[] ucAddr, byte[] pVal, int usValLen, byte isSaveParam, byte ucIsAck) throws InterruptedException{
        int iRet = -1;
        byte[] ucCmdBuf = new byte[128];
        int uiCmdLen = 0;
        
        if((null==pVal) || (0==usValLen))
        {
            return -1;
        }
        
        byte ucState = 0;
        if(0!=isSaveParam){//保存参数
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }
        
        switch(ucAddr[0])
        {
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
                ucCmdBuf[uiCmdLen++] = 0x01;
                break;
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
                ucCmdBuf[uiCmdLen++] = 0x00;
                break;
            default:return -1;
        }
        
        ucCmdBuf[uiCmdLen++] = ucAddr[0];
        ucCmdBuf[uiCmdLen++] = ucAddr[1];
        
        // The command buffer holds 128 bytes, so the value is cut to 125 bytes after the 3-byte
        // header; for example, a 200-byte value is silently truncated to its first 125 bytes.
        if(uiCmdLen+usValLen>128){
            usValLen = 128-uiCmdLen;
        }
        
        System.arraycopy(pVal, 0, ucCmdBuf, uiCmdLen, usValLen);

        uiCmdLen += usValLen;
        
        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState, ucCmdBuf,
                uiCmdLen);
        if (iRet == -1)
        {
            return iRet;
        }


        if (ucIsAck == 1)
        {
            iRet = _ts_wait_reply_ack();
        }

        return iRet;

    }

    /**
     * Generic parameter read: the leading byte is 00 for ucAddr[0] 0x10 to 0x1F and 01 for every
     * other address, followed by both address bytes. The reply is accepted only if it echoes those
     * three bytes.
     */
    public final int tx_cmd_get_process(byte[] ucAddr, byte[] pInfo, int usInfoLen) throws InterruptedException{
        int iRet = -1;
        byte[] ucCmdBuf = new byte[128];
        int uiCmdLen = 0;
        byte[] ucParam = new byte[512];
        byte ucState = 0;

        if (null == ucAddr)
            return -1;

        if ((null == pInfo) || (0 == usInfoLen))
            return -1;

        // Unlike tx_cmd_set_process, addresses outside 0x10 to 0x1F are not rejected here; they
        // all take the 01 leading byte.
        switch(ucAddr[0])
        {
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
             ucCmdBuf[uiCmdLen++] = 0x00;
             break;
            default:
             ucCmdBuf[uiCmdLen++] = 0x01;
        }

        ucCmdBuf[uiCmdLen++] = ucAddr[0];
        ucCmdBuf[uiCmdLen++] = ucAddr[1];

        iRet = _ts_send_cmd_list(SC_CMD_C_T_PARAM_REQUEST, ucState, ucCmdBuf,
                uiCmdLen);

        if (iRet == -1)
        {
            return iRet;
        }

        iRet = _ts_wait_reply_param(ucCmdBuf, uiCmdLen, ucParam);

        if (iRet == -1)
        {
            return iRet;
        }

        if (iRet > usInfoLen)
        {
            iRet = usInfoLen;
        }
        
        // For the 00 group, the first four reply bytes are stored reversed and the result is
        // always 4, whatever usInfoLen says; for example, 00 00 03 E8 lands in pInfo as E8 03 00
        // 00. pInfo therefore needs at least four bytes in this case.
        if(ucCmdBuf[0]==0x00){//Inverted order
            pInfo[0] = ucParam[3];
            pInfo[1] = ucParam[2];
            pInfo[2] = ucParam[1];
            pInfo[3] = ucParam[0];
            iRet = 4;
        }else{
            System.arraycopy(ucParam, 0, pInfo, 0, iRet);
        }
        

        return iRet;
    }
    
    /**
     * XOR of the first iLen bytes, used both to build outgoing checksums and to check incoming
     * ones; for example, the flag bytes alone give 0x99 ^ 0xDD = 0x44.
     */
    private byte _sc_xor(byte[] pBuf, int iLen){
        int i;
        byte ucXor = 0;
        for(i=0;i<iLen;i++){
            ucXor ^= pBuf[i];
        }
        return ucXor;
    }
    
    /**
     * Splits a frame into 56-byte chunks and writes each as one report. Byte 0 holds the chunk
     * length, bytes 1 to 56 the data, bytes 57 to 61 zero, and byte 62 is 1 when more chunks
     * follow. Example: a 130-byte frame goes out as chunks of 56, 56 and 18 with flags 1, 1 and 0.
     * Returns the last write's result, or the first negative one.
     */
    private int _ts_comm_send(byte[] pTxBuf, int uiTxLen){
        int iRet = 0;
        byte[] ucSend = new byte[64];
        int offset = 0;
        
        if(null==pTxBuf || 0==uiTxLen ){
            return -1;
        }
        
        if(cHidDevice == null || cHidDevice.isClosed()){
            return -1;
        }
    
        while(uiTxLen > offset)
        {
            // Clearing the reused array keeps bytes from a longer earlier chunk out of a shorter
            // final chunk.
            Arrays.fill(ucSend, (byte)(0));

            ucSend[0] = (byte)Math.min((uiTxLen-offset), (64-8));
            System.arraycopy(pTxBuf, offset, ucSend, 1, ucSend[0]);
            ucSend[57] = 0;
            ucSend[58] = 0;
            ucSend[59] = 0;
            ucSend[60] = 0;
            ucSend[61] = 0;
            if(uiTxLen-offset > 64-8)
            {
                ucSend[62] = 1;
            }
            else
            {
                ucSend[62] = 0;
            }
            // Advances by a full 56 even for the last, shorter chunk; the loop condition then ends
            // because offset passes uiTxLen.
            offset += 64-8;

            // Report id 0x09 is the same byte that hidDataReceived expects at the start of every
            // incoming report.
            iRet = cHidDevice.write(ucSend, 63, (byte)0x9, true);
            if (iRet < 0)
            {
                return iRet;
            }
        }
        
        return iRet;
    }

    /**
     * Runs after a device is opened. It resets the receive reassembly state, sends a fixed 13-byte
     * PARAM_SEND payload and waits up to 800 ms for its ACK. Any failure just returns, and the
     * attach handler reports the device as connected either way.
     */
    private void _ts_comm_connect_init() throws InterruptedException{
        byte[] ucCmdBuf = new byte[64];
        

        // Drops bytes from a previous connection so they cannot merge with this device's first
        // frame.
        cTsRcvDataProcessThread.clear();

        byte ucState = 0;
        int iRet;

        int ucCmdBufLen = 0;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x10;
        ucCmdBuf[ucCmdBufLen++] = 0x38;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x01;
        ucCmdBuf[ucCmdBufLen++] = 0x10;
        ucCmdBuf[ucCmdBufLen++] = 0x23;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x00;
        ucCmdBuf[ucCmdBufLen++] = 0x01;
        iRet = _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState, ucCmdBuf, ucCmdBufLen);
        if(-1 == iRet){
            return;
        }
        iRet = _ts_wait_reply_ack();
        if(-1 == iRet){
            return;
        }

    }
    private void _ts_comm_connect_deinit() throws InterruptedException{
    }

    /**
     * Validates and queues a command, then wakes the send thread; a return of 0 means queued, not
     * written. A payload of 0 bytes with a null buffer is allowed, but a nonzero length with a
     * null buffer, or a payload over 4087 bytes, returns -1.
     */
    private int _ts_send_cmd_list(byte ucType, byte ucState, byte[] pBuf, int iBufLen){
        int iRet = -1;
        
        if((0!=iBufLen) && (null==pBuf)){
            return iRet;
        }
        
        if(iBufLen > SC_CMD_LEN_MAX-SC_CMD_C_LEN_MIN){
            return iRet;
        }

        byte[] ucSend;
        // An empty payload still gets a one-byte array so the queued node never holds null;
        // uiDataLen stays 0, so that byte is never sent.
        if(iBufLen == 0)
            ucSend = new byte[1];
        else
            ucSend = new byte[iBufLen];

        if(iBufLen>0){
            System.arraycopy(pBuf, 0, ucSend, 0, iBufLen);
        }

        UsbScanSendList ptListUnit = new UsbScanSendList();

        ptListUnit.pData = ucSend;
        ptListUnit.uiDataLen = iBufLen;
        ptListUnit.ucType = ucType;
        ptListUnit.ucState = ucState;
        // The reply is awaited from before the frame can be written, so one that arrives before
        // the caller reaches _ts_wait_reply is not missed. A PARAM_REQUEST is answered by
        // PARAM_SEND and every other request by an ACK; an ACK awaits nothing.
        if(ucType != SC_CMD_C_T_ACK){
            s_uiRxCmdDataLen = 0;
            ucWaitReplyCmdC = (ucType == SC_CMD_C_T_PARAM_REQUEST) ? SC_CMD_C_T_PARAM_SEND : SC_CMD_C_T_ACK;
        }
        SendArray.add(ptListUnit);
        // Without this wake-up, the send thread would stay blocked in wait() and the node would
        // sit in the queue.
        cTsSendThread.resume();
        iRet = 0;
        return iRet;
    }
  
    /**
     * Same result as _ts_send_cmd_list, which it calls unchanged.
     */
    private int _ts_send_cmd_c_list(byte ucType, byte ucState, byte[] pBuf, int iBufLen){
        return _ts_send_cmd_list(ucType, ucState, pBuf, iBufLen);
    }
  
    /**
     * Runs on the send thread and builds one complete frame in a 4096-byte buffer. Example: an
     * empty ACK frame is 99 DD 00 00 00 00 00 08 followed by the checksum 0x44 ^ 0x08 = 0x4C, 9
     * bytes in all.
     */
    private int _sc_cmd_c_send(byte ucType, byte ucState, byte[] pData, int uiLen) throws InterruptedException {
        int iRet = -1;
        int uiSendLen;
        byte[] ucSend = new byte[SC_CMD_LEN_MAX];
        byte ucXor;

        if( (0!=uiLen) && (null==pData) )//数据不为空时候，指针为空
            return iRet;

        if(uiLen>SC_CMD_LEN_MAX-SC_CMD_C_LEN_MIN)//长度越界
            return iRet;

        // This keeps 127 free as the no-reply-awaited marker.
        if(ucType>=SC_CMD_C_T_MAX)//命令类型越界
            return iRet;

        //length field excludes the checksum byte
        uiSendLen = SC_CMD_C_LEN_MIN-SC_CMD_C_LEN_CHECK+uiLen;

        //FLAG
        ucSend[SC_CMD_C_INDEX_FLAG  + 0] = SC_CMD_C_CHA_FLAG0;
        // Writes the two frame-start bytes that the receiving side searches for.
        ucSend[SC_CMD_C_INDEX_FLAG  + 1] = SC_CMD_C_CHA_FLAG1;
        //State
        ucSend[SC_CMD_C_INDEX_STATE + 0] = ucState;
        //Type
        ucSend[SC_CMD_C_INDEX_TYPE  + 0] = ucType;
        //Len
        ucSend[SC_CMD_C_INDEX_LEN   + 0] = (byte)((uiSendLen>>24)&0xFF);//Big endian
        // The length field is written big-endian, most significant byte first; the receive parser
        // reads it back the same way.
        ucSend[SC_CMD_C_INDEX_LEN   + 1] = (byte)((uiSendLen>>16)&0xFF);
        ucSend[SC_CMD_C_INDEX_LEN   + 2] = (byte)((uiSendLen>>8)&0xFF);
        ucSend[SC_CMD_C_INDEX_LEN   + 3] = (byte)((uiSendLen>>0)&0xFF);

        if(0!=uiLen){// 数据不为空时复制数据
            System.arraycopy(pData, 0, ucSend, SC_CMD_C_INDEX_DATA, uiLen);
        }


        // The checksum covers everything from the flags through the payload, which is exactly
        // uiSendLen bytes; the post-increment then makes uiSendLen the full frame size including
        // the checksum.
        ucXor = _sc_xor(ucSend, uiSendLen);
        ucSend[uiSendLen++] = ucXor;


        iRet = _ts_comm_send(ucSend, uiSendLen);

        return iRet;
    }
   
    //通过通讯发送接收回复等待
    private int _ts_wait_reply(byte ucWaitType, byte[] pCmdData, int uiCmdDataLen, int uiTimeoutMs) throws InterruptedException{

        // Polls ucWaitReplyCmdC, which _ts_send_cmd_list set to ucWaitType when the request was
        // queued, every 5 ms until the receive thread resets it. With uiCmdDataLen 0 it returns 0
        // on success; otherwise it copies up to uiCmdDataLen bytes from s_ucRxCmdData and returns
        // how many. A NACK or a timeout returns -1.
        int WAIT_DELAY_UNIT = 5;
        
        if( (0!=uiCmdDataLen) && (null==pCmdData) ){
            return -1;
        }
        
        // Rounds up to whole 5 ms polls: 800 ms gives 160 polls, 1000 ms gives 200, and 3 ms still
        // gives 1.
        int uiTimeTemp = (uiTimeoutMs+WAIT_DELAY_UNIT-1)/WAIT_DELAY_UNIT;//圆整
        
        while(uiTimeTemp-- > 0){
        /*****************判断回复状态******************/
            if(ucWaitReplyCmdC == SC_CMD_C_WAIT_CMD_NULL) {
                if(0==uiCmdDataLen){
                    return 0;//回复正确
                }else{
                    // Copies the smaller of the caller's capacity and the bytes actually received.
                    int uiLenTemp = uiCmdDataLen;
                    if(s_uiRxCmdDataLen<uiLenTemp){
                        uiLenTemp = s_uiRxCmdDataLen;
                    }
                    if(pCmdData!=null)
                        System.arraycopy(s_ucRxCmdData, 0, pCmdData, 0, uiLenTemp);

                    return uiLenTemp;// Data length
                }
            } else if(SC_CMD_C_T_NACK == ucWaitReplyCmdC) {//NO_ACK
                // Resets the marker so the next wait starts with no pending type.
                ucWaitReplyCmdC = SC_CMD_C_WAIT_CMD_NULL;
                return -1;
            }
        /************************************************/
            Thread.sleep(WAIT_DELAY_UNIT);
        }
        
        // On timeout the marker is reset as well, so a late reply of this type no longer matches
        // anything.
        ucWaitReplyCmdC = SC_CMD_C_WAIT_CMD_NULL;
        return -1;
    
    }
    /**
     * Completes on the first ACK-type frame processed after the request is queued, with an 800 ms
     * limit; ACKs are not tied to a particular request.
     */
    private int _ts_wait_reply_ack() throws InterruptedException{
        return _ts_wait_reply(SC_CMD_C_T_ACK, null, 0, 800);
    }
    /**
     * Waits up to 1000 ms for a PARAM_SEND frame, checks that its payload starts with the
     * uiCmdDataLen request bytes and is longer than them, and copies the rest into pParam.
     * Example: request 00 10 10 and reply 00 10 10 00 00 00 32 give 4 bytes, 00 00 00 32. pParam
     * must hold the remainder, up to 1024 bytes minus the tag.
     */
    private int _ts_wait_reply_param(byte[] pCmdData, int uiCmdDataLen, byte[] pParam) throws InterruptedException
    {
        int iRet = 0;
        byte[] ucGetData = new byte[1024];
        int uiGetDataLen;
    
        if ((0 != uiCmdDataLen) && (null == pCmdData))
        {
            return -1;
        }
    
        if (null == pParam)
        {
            return -1;
        }
    
        iRet = _ts_wait_reply(SC_CMD_C_T_PARAM_SEND, ucGetData, ucGetData.length,
                  1000);
    
        if (-1 == iRet)//回复超时
        {
            return -1;
        }
    
        uiGetDataLen = iRet;
        
        // A reply that only echoes the tag, or is shorter, counts as failure, so a successful call
        // always returns at least 1.
        if ( uiGetDataLen <= uiCmdDataLen )//长度过小
        {
            return -1;
        }
    
        // A PARAM_SEND frame answering a different request fails here rather than returning
        // another parameter's value.
        for (int i = 0; i < uiCmdDataLen; i++)
        {
            if (pCmdData[i] != ucGetData[i])
            {
                return -1;
            }
        }
    
        uiGetDataLen -= uiCmdDataLen;
        System.arraycopy(ucGetData, uiCmdDataLen, pParam, 0, uiGetDataLen);
    
        return uiGetDataLen;
    
    }

    /**
     * Used by tx_scanner_init to replay devices that are already attached, with the same logic as
     * the listener overload below. Open failure throws IllegalStateException. Because the device
     * is opened only when it is closed, a device that is already open is adopted without rerunning
     * the connect sequence or the state callback.
     */
    private void hidDeviceAttached(HidDevice hidDevice) {
        if (!bInitFinish)
            return;
        if (hidDevice.getVendorId() == TS_USB_VID && hidDevice.getProductId() == TS_USB_PID) {
            cHidDevice = hidDevice;
            if (cHidDevice.isClosed()) {
                if (!cHidDevice.open())
                    throw new IllegalStateException(TS_TAG + "1 open usb device fail!!!");
                try {
                    _ts_comm_connect_init();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (fTsCommStateCbFun != null)
                    fTsCommStateCbFun.tx_sanner_comm_state_cb_fun((byte)1);
            }
        }
    }

    /**
     * Returns the index of the first zero byte, or the array length when there is none.
     */
    private int strlen(byte[] ucbuf) {
        int i;
        for (i = 0; i < ucbuf.length; i++)
            if (ucbuf[i] == '\0')
                return i;
        return i;
    }

    /**
     * Returns the first index at which str2 occurs in str1, or -1; for example, {1,2,3} in
     * {5,1,2,3} gives 1. str2 must be non-empty because str2[0] is read.
     */
    private int strstr(byte[] str1, byte[] str2) {
        int len1 = str1.length;
        int len2 = str2.length;
        if (len1 < len2) return -1;

        int Index = -1;
        for (int i = 0; i < len1; i++) {
            if (str1[i] == str2[0]) {
                // Past this index there is no room left for a full match, so the search stops with
                // -1.
                if (i > len1 - len2) return Index;
                int j;
                for (j = i; j < len2 + i; j++) {
                    if (str1[j] == str2[j - i]) continue;
                    else
                        break;
                }
                if (j >= len2 + i) {
                    Index = i;
                    return Index;
                }
            }
        }
        return Index;
    }

    /**
     * Auto start is off so that this object is registered as a listener before start() runs, and
     * no attach event is lost. Auto data read every 20 ms is what feeds hidDataReceived.
     */
    private void hid_init() throws HidException {
        HidApi.logTraffic = false;
        HidServicesSpecification cHidServicesSpecification = new HidServicesSpecification();
        cHidServicesSpecification.setAutoStart(false);
        cHidServicesSpecification.setAutoDataRead(true);
        cHidServicesSpecification.setDataReadInterval(20);
        cHidServices = HidManager.getHidServices(cHidServicesSpecification);
        cHidServices.addHidServicesListener(this);
        cHidServices.start();
    }

    /**
     * Closes and forgets the matching device, clears the partial receive buffer, then reports 0
     * through the state callback. Queued outgoing commands stay in SendArray; without a device
     * each one fails in _ts_comm_send.
     */
    @Override
    public void hidDeviceDetached(HidServicesEvent event) {
        if (!bInitFinish)
            return;

        if (event.getHidDevice().getVendorId() == TS_USB_VID && event.getHidDevice().getProductId() == TS_USB_PID) {
            if (!cHidDevice.isClosed())
                cHidDevice.close();
            cHidDevice = null;
            // Without this, the bytes of a half-received frame would merge with the first frame
            // from the next device.
            cTsRcvDataProcessThread.clear();
            if (fTsCommStateCbFun != null)
                fTsCommStateCbFun.tx_sanner_comm_state_cb_fun((byte)0);
        }

    }

    /**
     * Listener path for newly attached devices; it behaves exactly like
     * hidDeviceAttached(HidDevice), including the IllegalStateException on open failure.
     */
    @Override
    public void hidDeviceAttached(HidServicesEvent event) {
        if (!bInitFinish)
            return;
        if (event.getHidDevice().getVendorId() == TS_USB_VID && event.getHidDevice().getProductId() == TS_USB_PID) {
            cHidDevice = event.getHidDevice();
            if (cHidDevice.isClosed()) {
                if (!cHidDevice.open())
                    throw new IllegalStateException(TS_TAG + "2 open usb device fail!!!");
                try {
                    _ts_comm_connect_init();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (fTsCommStateCbFun != null)
                    fTsCommStateCbFun.tx_sanner_comm_state_cb_fun((byte)1);
            }
        }
    }

    /**
     * Treats the received bytes as consecutive 64-byte reports, each starting with 0x09 and a
     * length byte followed by that many payload bytes. Example: a report 09 0A followed by ten
     * bytes adds a 10-byte entry. Parsing stops at the first report that does not start with 0x09,
     * and the receive thread is woken even if nothing was added.
     */
    @Override
    public void hidDataReceived(HidServicesEvent event) {
        byte[] data;
        int index = 0;
        int len = 0;
        byte[] dataReceived;
        dataReceived = event.getDataReceived();
        len = dataReceived.length;
        while (len > 0) {
            if (dataReceived[index] == 0x09 && index + 1 < dataReceived.length) {
                int dataLen = dataReceived[index + 1] & 0xFF;
                // Clamps a length byte that claims more than is actually present, so the copy
                // stays inside the received array.
                if (dataLen > dataReceived.length - index - 2)
                    dataLen = dataReceived.length - index - 2;
                data = new byte[dataLen];
                System.arraycopy(dataReceived, index + 2, data, 0, dataLen);
                // Reports are taken to be 64 bytes apart, so a 128-byte buffer is read as two
                // reports and the loop ends once len reaches zero or below.
                len -= 64;
                index += 64;
                RecvArray.add(data);
            } else
                len = 0;
        }
        cTsRcvDataProcessThread.resume();
    }

    /**
     * Worker that writes queued commands to the device. It starts in its constructor in the
     * suspended state; each pass either sends one queued frame or waits while the queue is empty,
     * and _ts_send_cmd_list wakes it through resume().
     */
    class TsSendThread implements Runnable {
        String sThreadName;
        Thread cThread;
        boolean suspendFlag;
        public volatile boolean exit = false;

        TsSendThread(String ThreadName) {
            sThreadName = ThreadName;
            cThread = new Thread(this, sThreadName);
            suspendFlag = true;
            cThread.start(); // Start the thread
        }
        public void run() {
            int iRet;
            UsbScanSendList Cursend;
            while (!exit) {
                try {
                    iRet = SendArray.size();
                    // The queue is checked before waiting, so a command queued while the thread
                    // was busy is sent on the next pass without another wake-up.
                    if (0 == iRet) {
                        synchronized (this) {
                            while (suspendFlag) {
                                wait();
                            }
                        }
                    } else {
                        Cursend = SendArray.poll();
                        // The write result is not reported back; a caller waiting on a frame that
                        // could not be written simply times out with -1.
                        iRet = _sc_cmd_c_send(Cursend.ucType, Cursend.ucState, Cursend.pData, Cursend.uiDataLen);
                    }

                } catch (InterruptedException e) {
                }
                // Rearms the suspension after every pass, so the next empty queue blocks until
                // another resume().
                suspend();
            }
        }
        /**
         * The flag is set before waking the thread, so the loop sees it as soon as wait() returns
         * and ends.
         */
        public void exit() {
            exit = true;
            resume();
        }

        void suspend() {
            suspendFlag = true;
        }

        synchronized void resume() {
            suspendFlag = false;
            notify();
        }
    }

    /**
     * Worker that turns buffered report bytes into frames. A return of 0 (buffer empty) makes it
     * wait for the next resume() from hidDataReceived, -1 (frame incomplete) makes it sleep 10 ms
     * and retry, and a positive return loops at once to parse what remains.
     */
    private class TsRcvDataProcessThread implements Runnable {
        String sThreadName;
        Thread cThread;
        boolean suspendFlag;
        public volatile boolean exit = false;

        TsRcvDataProcessThread(String ThreadName) {
            sThreadName = ThreadName;
            cThread = new Thread(this, sThreadName);
            suspendFlag = true;
            cThread.start(); // Start the thread
        }
        public void run() {
            int iRet;
            while (!exit) {
                try {
                    /* 处理接收数据 */
                    iRet = _hd_ts_scan_rcv_data_process();
                    if(iRet == 0){
                        synchronized (this) {
                            while (suspendFlag) {
                                wait();
                            }
                        }
                    }else if( -1 == iRet ){
                        Thread.sleep(10);
                    }

                } catch (InterruptedException e) {
                }
                suspend();
            }
        }
        public void exit() {
            exit = true;
            resume();
        }
        /**
         * Drops partially assembled bytes and the wait count; called on connect and on detach so
         * frames from different connections never mix.
         */
        public void clear(){
            s_uiRxProcessLen = 0;
            s_ucRxWaitCnt = 0;
        }
        void suspend() {
            suspendFlag = true;
        }

        synchronized void resume() {
            suspendFlag = false;
            notify();
        }

        /**
         * Moves queued report payloads into the buffer while a 64-byte chunk still fits, then
         * examines one frame position at offset 0. It returns 0 when the buffer is empty, -1 while
         * it is waiting for more bytes, and otherwise the length left after removing a frame or
         * skipped bytes.
         */
        private int _hd_ts_scan_rcv_data_process() throws InterruptedException{

            int iGiveUpNum      = 0;
            byte[] curRecv;

            // Payloads come from single reports and are at most 62 bytes, so stopping when fewer
            // than 64 bytes are free keeps every copy inside the buffer.
            while (RecvArray.size() > 0 && s_uiRxProcessLen + 64 <= TS_COMM_RX_MAX_LEN) {
                curRecv = RecvArray.poll();
                /* Copy the receive data to the processing buffer */
                System.arraycopy(curRecv, 0, s_ucRxProcessBuf, s_uiRxProcessLen, curRecv.length);
                /* Clear waiting count */
                s_ucRxWaitCnt = 0;
                /* Update receive data length */
                s_uiRxProcessLen = s_uiRxProcessLen + curRecv.length;
            }

            if( 0 == s_uiRxProcessLen ){//无数据
                return s_uiRxProcessLen;
            }

            if( s_uiRxProcessLen > TS_COMM_RX_MAX_LEN) {
                s_uiRxProcessLen = TS_COMM_RX_MAX_LEN;
            }

            iGiveUpNum = 0;


            if( 0 == iGiveUpNum ){
                /* cmd_c filter */
                iGiveUpNum = setcode_cmd_cmd_c_process(s_ucRxProcessBuf, s_uiRxProcessLen);
            }


            if( iGiveUpNum < 0 ){//等待结果，没收到正确指令
                // With the 10 ms sleep after each -1, this drops one byte after roughly 30
                // consecutive incomplete passes, which frees a buffer stuck on a false frame start
                // or a wrong length.
                if(++s_ucRxWaitCnt >= 30){//连续30次等待正确指令
                    iGiveUpNum = 1;//放弃一个字节
                }
            }

            // A result of 0 means offset 0 is not a frame start, so one byte is dropped and the
            // next pass looks one byte further; garbage before the flag bytes is skipped byte by
            // byte.
            if( 0 == iGiveUpNum ) {//丢弃帧头前面的数据
                iGiveUpNum = 1;
            }

            // Shifts the kept bytes down to index 0; for example, 20 buffered bytes with 9 given
            // up leave 11 bytes starting at 0.
            if( iGiveUpNum > 0 ){//获得了帧尾下标
                int i = iGiveUpNum;
                int j = 0;
                while(i<s_uiRxProcessLen){
                    s_ucRxProcessBuf[j] = s_ucRxProcessBuf[i];
                    i++;
                    j++;
                }
                s_uiRxProcessLen = j;
                // May return 0 when the buffer emptied exactly, which puts the thread back to
                // waiting for new reports.
                return s_uiRxProcessLen;
            }

            return -1;
        }

        /**
         * Returns -1 when more bytes are needed, 0 when offset 0 is not a valid frame start, and
         * otherwise the number of bytes to remove. A valid frame is processed through
         * setcode_cmd_cmd_c_manage before its size is returned.
         */
        private int setcode_cmd_cmd_c_process(byte[] pBuf, int uiLen) {
            byte[] ucCmdFlag = new byte[2];
            int uiCmdLen;

            if (null == pBuf || 0 == uiLen) {
                return 0;
            }

            if (uiLen < SC_CMD_C_LEN_MIN) {
                // Only the flag bytes that are already present are compared: a lone 99 byte or 99
                // DD 00 returns -1 to wait, while a lone 00 returns 0.
                if (uiLen > SC_CMD_C_LEN_FLAG) {//更新那个buffer的数据够用
                    uiCmdLen = SC_CMD_C_LEN_FLAG;
                } else {
                    uiCmdLen = uiLen;
                }
                //判断缓存中数据看是不是一条cmd_c,是的话都返回-1.等待后续数据
                ucCmdFlag[0] = SC_CMD_C_CHA_FLAG0;
                ucCmdFlag[1] = SC_CMD_C_CHA_FLAG1;

                for (int i = 0; i < uiCmdLen; i++) {
                    if (pBuf[i] != ucCmdFlag[i]) {
                        return 0;
                    }
                }


                return -1;
            }

            if (pBuf[0] != SC_CMD_C_CHA_FLAG0 || pBuf[1] != SC_CMD_C_CHA_FLAG1) {//数据不等于起始帧
                return 0;
            }

            //计算有效数据长度，并判断长度是否足够
            uiCmdLen = ((pBuf[SC_CMD_C_INDEX_LEN + 0] << 24) & 0xFF000000) | ((pBuf[SC_CMD_C_INDEX_LEN + 1] << 16) & 0x00FF0000) |
                    ((pBuf[SC_CMD_C_INDEX_LEN + 2] << 8) & 0x0000FF00) | (pBuf[SC_CMD_C_INDEX_LEN + 3] & 0x000000FF);
            // The length must at least cover the 8 header bytes and must fit the receive buffer
            // together with the checksum; anything else makes the parser treat offset 0 as
            // garbage.
            if (uiCmdLen < SC_CMD_C_INDEX_DATA || uiCmdLen > TS_COMM_RX_MAX_LEN - SC_CMD_C_INV_INDEX_CHECK) {//长度字段非法
                return 0;
            }
            // A frame with length 11 needs 12 buffered bytes including the checksum; with fewer,
            // the caller waits.
            if (uiLen < uiCmdLen + SC_CMD_C_INV_INDEX_CHECK) {//长度不够，需要继续接收
                return -1;
            }
            byte ucCalCheck = _sc_xor(pBuf, uiCmdLen);
            if (ucCalCheck != pBuf[uiCmdLen]) {
                // On a checksum mismatch, 9 bytes (the size of an empty frame) are dropped and
                // scanning resumes after them.
                return SC_CMD_C_LEN_MIN;
            }

            //命令合法，命令管理
            setcode_cmd_cmd_c_manage(pBuf, uiCmdLen);
            // The length plus its checksum byte, so the whole frame is removed from the buffer.
            return (uiCmdLen + SC_CMD_C_INV_INDEX_CHECK);
        }

        /**
         * Handles one checksummed frame. A type 6 frame (SC_CMD_C_T_DECODE_DATA) is acknowledged
         * and passed to the decode callback. Every frame with a payload then overwrites
         * s_ucRxCmdData, and a frame whose type matches ucWaitReplyCmdC ends the caller's wait.
         * Always returns 0.
         */
        private int setcode_cmd_cmd_c_manage(byte[] pCmdBuf, int uiCmdLen) {
            int iRet    = -1;

            //获取state、type、data，计算有数据长度
            byte ucState = pCmdBuf[SC_CMD_C_INDEX_STATE + 0];
            byte ucType = pCmdBuf[SC_CMD_C_INDEX_TYPE + 0];
            // Length field minus the 8 header bytes; for example, a length of 19 gives an 11-byte
            // payload.
            int uiDataLen = uiCmdLen - SC_CMD_C_INDEX_DATA;
            switch (ucType) {

                case SC_CMD_C_T_DECODE_DATA://解码数据
                    /* 数据解码上传 */
                    int index = SC_CMD_C_INDEX_DATA;
                    // The ACK is queued before the callback runs, and a failure to queue it is
                    // ignored.
                    _ts_send_cmd_c_list(SC_CMD_C_T_ACK, (byte)0, null, 0);
                    if (uiDataLen < 1) {
                        break;
                    }
                    byte ucCodeType = pCmdBuf[index++];
                    // One byte of the payload is the code type, so an 11-byte payload passes 10
                    // data bytes to the callback.
                    byte[] pDecodeData = new byte[uiDataLen-1];
                    System.arraycopy(pCmdBuf, index, pDecodeData, 0, pDecodeData.length);
                    if (fTsDecodeDataCbFun != null)
                        fTsDecodeDataCbFun.tx_sanner_decode_data_cb_fun(ucCodeType, pDecodeData, pDecodeData.length);
                    break;
                default:
                    break;
            }

            // Decode-data frames also overwrite this buffer, so a caller whose reply comes right
            // after such a frame reads its own payload only if that reply carries data. Empty
            // frames such as ACK leave the previous contents alone.
            if (uiDataLen != 0) {
                System.arraycopy(pCmdBuf, SC_CMD_C_INDEX_DATA, s_ucRxCmdData, 0, uiDataLen);
                s_uiRxCmdDataLen = uiDataLen;
            }
            // This reset is what makes _ts_wait_reply return; a NACK ends the wait with -1, and a
            // frame of any other type leaves the caller waiting.
            if( ucType == ucWaitReplyCmdC ){
                ucWaitReplyCmdC = SC_CMD_C_WAIT_CMD_NULL;
            }else if( ucType == SC_CMD_C_T_NACK ){
                ucWaitReplyCmdC = SC_CMD_C_T_NACK;
            }

            iRet = 0;

            return iRet;
        }
    }
}
