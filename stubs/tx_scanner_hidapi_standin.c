/*
 * Stand-in for the USB HID barcode scanner (VID 0x9901, PID 0x0305); it is not the hidapi library.
 * No scanner is attached to the build and test machines, so the build compiles this file into
 * target/stubs/libhidapi.so, and with -Djna.library.path at that folder hid4java loads it in place
 * of its own hidapi. It exports only the hidapi calls that hid4java makes on TxScanner's path,
 * enumerates one device and answers the frames that TxScanner writes as the scanner does:
 * 64-byte reports with report id 9 both ways, frames 99 DD, state, type, big-endian length L and
 * the XOR of the first L bytes at index L. Codes to decode come from the environment variable
 * STANDIN_BARCODES, "TYPE:TEXT" entries separated by commas, e.g. 3:4006381333931,8:HELLO-42.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <wchar.h>

#define TS_SI_VID               0x9901
#define TS_SI_PID               0x0305
#define TS_SI_PATH              "standin-scanner-9901-0305"
#define TS_SI_REPORT_ID         0x09
#define TS_SI_REPORT_LEN        64
#define TS_SI_IN_DATA_MAX       62                          //data bytes in one input report
#define TS_SI_OUT_DATA_MAX      56                          //frame bytes in one output report
#define TS_SI_QUEUE_MAX         512
#define TS_SI_FRAME_MAX         4096
#define TS_SI_PARAM_MAX         64
#define TS_SI_VALUE_MAX         256
#define TS_SI_REBOOT_MS         1000
#define TS_SI_HEADER_LEN        8                           //flags, state, type, length

//frame types, numbered as in TxScanner
#define TS_SI_T_ACK                 0
#define TS_SI_T_NACK                1
#define TS_SI_T_PARAM_REQUEST       2
#define TS_SI_T_PARAM_SEND          3
#define TS_SI_T_START_DECODE        4
#define TS_SI_T_DECODE_DATA         6
#define TS_SI_T_RESET               9
#define TS_SI_T_START_NOTIME_DECODE 17

//laid out as hid4java's HidDeviceInfoStructure reads it
struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

/*
 * An open handle is valid while it is not closed and the device has not rebooted since it was
 * opened. Handles are never freed, so a read still waiting on a handle that another thread closes
 * never touches freed memory.
 */
typedef struct hid_device_ {
    int iGeneration;
    int bClosed;
} hid_device;

typedef struct {
    unsigned char ucTag[3];
    int iLen;
    unsigned char ucValue[TS_SI_VALUE_MAX];
} TsSiParam;

typedef struct {
    unsigned char ucData[TS_SI_REPORT_LEN];
    int bReboot;                                            //the device leaves once this is read
} TsSiReport;

static pthread_mutex_t s_tLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t s_tQueueCond = PTHREAD_COND_INITIALIZER;

static int s_bInit = 0;
static int s_iGeneration = 0;
static long long s_llGoneUntilMs = 0;

static TsSiParam s_tParams[TS_SI_PARAM_MAX];
static int s_iParamNum = 0;

static TsSiReport s_tQueue[TS_SI_QUEUE_MAX];
static int s_iQueueHead = 0;
static int s_iQueueNum = 0;

static unsigned char s_ucRxFrame[TS_SI_FRAME_MAX + TS_SI_OUT_DATA_MAX];
static int s_iRxLen = 0;

static char *s_pBarcodeNext = NULL;

static long long _ts_si_now_ms(void){
    struct timespec tNow;
    clock_gettime(CLOCK_REALTIME, &tNow);
    return (long long)tNow.tv_sec * 1000 + tNow.tv_nsec / 1000000;
}

static int _ts_si_present(void){
    return _ts_si_now_ms() >= s_llGoneUntilMs;
}

static int _ts_si_valid(hid_device *pDev){
    return pDev != NULL && !pDev->bClosed && pDev->iGeneration == s_iGeneration && _ts_si_present();
}

static unsigned char _ts_si_xor(const unsigned char *pBuf, int iLen){
    unsigned char ucXor = 0;
    int i;
    for(i = 0; i < iLen; i++){
        ucXor ^= pBuf[i];
    }
    return ucXor;
}

static TsSiParam *_ts_si_param_find(const unsigned char *pTag){
    int i;
    for(i = 0; i < s_iParamNum; i++){
        if(memcmp(s_tParams[i].ucTag, pTag, 3) == 0){
            return &s_tParams[i];
        }
    }
    return NULL;
}

static void _ts_si_param_store(const unsigned char *pTag, const unsigned char *pValue, int iLen){
    TsSiParam *pParam = _ts_si_param_find(pTag);
    if(pParam == NULL){
        if(s_iParamNum >= TS_SI_PARAM_MAX){
            return;
        }
        pParam = &s_tParams[s_iParamNum++];
        memcpy(pParam->ucTag, pTag, 3);
    }
    if(iLen > TS_SI_VALUE_MAX){
        iLen = TS_SI_VALUE_MAX;
    }
    memcpy(pParam->ucValue, pValue, iLen);
    pParam->iLen = iLen;
}

//the factory parameters: every 00 tag reads 0, and the two information texts
static void _ts_si_param_defaults(void){
    static const unsigned char ucVersionTag[3] = {0x01, 0x06, 0x00};
    static const unsigned char ucProductTag[3] = {0x01, 0x06, 0x01};
    static const char *pVersion = "TS-STANDIN FW 2.1.0";
    static const char *pProduct = "TS stand-in scanner, VID 9901 PID 0305, SN TS0000001";

    s_iParamNum = 0;
    _ts_si_param_store(ucVersionTag, (const unsigned char *)pVersion, strlen(pVersion));
    _ts_si_param_store(ucProductTag, (const unsigned char *)pProduct, strlen(pProduct));
}

static void _ts_si_clear_io(void){
    s_iQueueHead = 0;
    s_iQueueNum = 0;
    s_iRxLen = 0;
}

//builds one frame and queues it as input reports: 9, a length n, n bytes, zero padding
static void _ts_si_reply(unsigned char ucType, const unsigned char *pData, int iLen, int bReboot){
    unsigned char ucFrame[TS_SI_FRAME_MAX + 1];
    int uiFrameLen = TS_SI_HEADER_LEN + iLen;
    int iOffset = 0;

    ucFrame[0] = 0x99;
    ucFrame[1] = 0xDD;
    ucFrame[2] = 0;
    ucFrame[3] = ucType;
    ucFrame[4] = (unsigned char)(uiFrameLen >> 24);
    ucFrame[5] = (unsigned char)(uiFrameLen >> 16);
    ucFrame[6] = (unsigned char)(uiFrameLen >> 8);
    ucFrame[7] = (unsigned char)uiFrameLen;
    if(iLen > 0){
        memcpy(ucFrame + TS_SI_HEADER_LEN, pData, iLen);
    }
    ucFrame[uiFrameLen] = _ts_si_xor(ucFrame, uiFrameLen);
    uiFrameLen++;

    while(iOffset < uiFrameLen && s_iQueueNum < TS_SI_QUEUE_MAX){
        TsSiReport *pReport = &s_tQueue[(s_iQueueHead + s_iQueueNum++) % TS_SI_QUEUE_MAX];
        int iChunk = uiFrameLen - iOffset;
        if(iChunk > TS_SI_IN_DATA_MAX){
            iChunk = TS_SI_IN_DATA_MAX;
        }
        memset(pReport, 0, sizeof(*pReport));
        pReport->ucData[0] = TS_SI_REPORT_ID;
        pReport->ucData[1] = (unsigned char)iChunk;
        memcpy(pReport->ucData + 2, ucFrame + iOffset, iChunk);
        iOffset += iChunk;
        pReport->bReboot = bReboot && iOffset >= uiFrameLen;
    }
    pthread_cond_broadcast(&s_tQueueCond);
}

//PARAM_REQUEST: the tag, then its value (00 tags: four bytes big-endian, 0 while never written)
static void _ts_si_param_request(const unsigned char *pData, int iLen){
    unsigned char ucReply[3 + TS_SI_VALUE_MAX];
    TsSiParam *pParam;
    int iReplyLen = 3;

    if(iLen < 3){
        _ts_si_reply(TS_SI_T_NACK, NULL, 0, 0);
        return;
    }
    memcpy(ucReply, pData, 3);
    pParam = _ts_si_param_find(pData);
    if(pData[0] == 0x00){
        memset(ucReply + 3, 0, 4);
        iReplyLen += 4;
    }
    if(pParam != NULL){
        memcpy(ucReply + 3, pParam->ucValue, pParam->iLen);
        iReplyLen = 3 + pParam->iLen;
    }
    _ts_si_reply(TS_SI_T_PARAM_SEND, ucReply, iReplyLen, 0);
}

//PARAM_SEND: tag and value pairs; a 00 tag takes up to four value bytes, any other tag the rest
static void _ts_si_param_send(const unsigned char *pData, int iLen){
    int iPos = 0;

    while(iPos + 3 <= iLen){
        const unsigned char *pTag = pData + iPos;
        iPos += 3;
        if(pTag[0] == 0x00){
            unsigned char ucValue[4] = {0, 0, 0, 0};
            int iValueLen = iLen - iPos;
            if(iValueLen > 4){
                iValueLen = 4;
            }
            //right-aligned, so that 05 DC stands as 00 00 05 DC
            memcpy(ucValue + 4 - iValueLen, pData + iPos, iValueLen);
            _ts_si_param_store(pTag, ucValue, 4);
            iPos += iValueLen;
        }else{
            _ts_si_param_store(pTag, pData + iPos, iLen - iPos);
            iPos = iLen;
        }
    }
    _ts_si_reply(TS_SI_T_ACK, NULL, 0, 0);
}

//the next "TYPE:TEXT" entry of STANDIN_BARCODES as a DECODE_DATA frame, if one is left
static void _ts_si_decode(void){
    unsigned char ucData[1 + TS_SI_FRAME_MAX / 2];
    char *pEnd;
    char *pText;
    int iTextLen;

    if(s_pBarcodeNext == NULL || *s_pBarcodeNext == '\0'){
        return;
    }
    ucData[0] = (unsigned char)strtol(s_pBarcodeNext, &pEnd, 10);
    pText = (*pEnd == ':') ? pEnd + 1 : pEnd;
    iTextLen = strcspn(pText, ",");
    if(iTextLen > (int)sizeof(ucData) - 1){
        iTextLen = sizeof(ucData) - 1;
    }
    memcpy(ucData + 1, pText, iTextLen);
    s_pBarcodeNext = pText + strcspn(pText, ",");
    if(*s_pBarcodeNext == ','){
        s_pBarcodeNext++;
    }
    _ts_si_reply(TS_SI_T_DECODE_DATA, ucData, 1 + iTextLen, 0);
}

//one whole frame from the host: checked, then answered by its type
static void _ts_si_frame(const unsigned char *pFrame, int iLen){
    unsigned int uiFrameLen;
    const unsigned char *pData;
    int iDataLen;

    if(iLen < TS_SI_HEADER_LEN + 1 || pFrame[0] != 0x99 || pFrame[1] != 0xDD){
        _ts_si_reply(TS_SI_T_NACK, NULL, 0, 0);
        return;
    }
    uiFrameLen = ((unsigned int)pFrame[4] << 24) | ((unsigned int)pFrame[5] << 16) |
                 ((unsigned int)pFrame[6] << 8) | pFrame[7];
    if(uiFrameLen < TS_SI_HEADER_LEN || uiFrameLen >= (unsigned int)iLen ||
       _ts_si_xor(pFrame, uiFrameLen) != pFrame[uiFrameLen]){
        _ts_si_reply(TS_SI_T_NACK, NULL, 0, 0);
        return;
    }
    pData = pFrame + TS_SI_HEADER_LEN;
    iDataLen = uiFrameLen - TS_SI_HEADER_LEN;

    switch(pFrame[3]){
        case TS_SI_T_ACK:
        case TS_SI_T_NACK:
            break;
        case TS_SI_T_PARAM_REQUEST:
            _ts_si_param_request(pData, iDataLen);
            break;
        case TS_SI_T_PARAM_SEND:
            _ts_si_param_send(pData, iDataLen);
            break;
        case TS_SI_T_START_DECODE:
        case TS_SI_T_START_NOTIME_DECODE:
            _ts_si_reply(TS_SI_T_ACK, NULL, 0, 0);
            _ts_si_decode();
            break;
        case TS_SI_T_RESET:
            _ts_si_param_defaults();
            _ts_si_reply(TS_SI_T_ACK, NULL, 0, 1);
            break;
        default:
            _ts_si_reply(TS_SI_T_ACK, NULL, 0, 0);
            break;
    }
}

int hid_init(void){
    pthread_mutex_lock(&s_tLock);
    if(!s_bInit){
        const char *pBarcodes = getenv("STANDIN_BARCODES");
        s_pBarcodeNext = strdup(pBarcodes != NULL ? pBarcodes : "");
        _ts_si_param_defaults();
        s_bInit = 1;
    }
    pthread_mutex_unlock(&s_tLock);
    return 0;
}

int hid_exit(void){
    return 0;
}

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id){
    struct hid_device_info *pInfo = NULL;

    pthread_mutex_lock(&s_tLock);
    if(_ts_si_present() && (vendor_id == 0 || vendor_id == TS_SI_VID) &&
       (product_id == 0 || product_id == TS_SI_PID)){
        pInfo = calloc(1, sizeof(*pInfo));
        pInfo->path = TS_SI_PATH;
        pInfo->vendor_id = TS_SI_VID;
        pInfo->product_id = TS_SI_PID;
        pInfo->serial_number = L"TS0000001";
        pInfo->release_number = 0x0100;
        pInfo->manufacturer_string = L"TS stand-in";
        pInfo->product_string = L"TS stand-in barcode scanner";
    }
    pthread_mutex_unlock(&s_tLock);
    return pInfo;
}

void hid_free_enumeration(struct hid_device_info *devs){
    while(devs != NULL){
        struct hid_device_info *pNext = devs->next;
        free(devs);
        devs = pNext;
    }
}

hid_device *hid_open_path(const char *path){
    hid_device *pDev = NULL;

    pthread_mutex_lock(&s_tLock);
    if(path != NULL && strcmp(path, TS_SI_PATH) == 0 && _ts_si_present()){
        pDev = calloc(1, sizeof(*pDev));
        pDev->iGeneration = s_iGeneration;
        //a newly opened handle sees only what the device sends from now on
        _ts_si_clear_io();
    }
    pthread_mutex_unlock(&s_tLock);
    return pDev;
}

void hid_close(hid_device *dev){
    pthread_mutex_lock(&s_tLock);
    if(dev != NULL){
        dev->bClosed = 1;
    }
    pthread_cond_broadcast(&s_tQueueCond);
    pthread_mutex_unlock(&s_tLock);
}

//hands out one queued report, or waits up to milliseconds for one and returns 0
int hid_read_timeout(hid_device *dev, unsigned char *data, size_t length, int milliseconds){
    struct timespec tDeadline;
    long long llDeadlineMs = _ts_si_now_ms() + milliseconds;
    int iRet = 0;

    tDeadline.tv_sec = llDeadlineMs / 1000;
    tDeadline.tv_nsec = (llDeadlineMs % 1000) * 1000000;

    pthread_mutex_lock(&s_tLock);
    while(1){
        if(!_ts_si_valid(dev)){
            iRet = -1;
            break;
        }
        if(s_iQueueNum > 0){
            TsSiReport *pReport = &s_tQueue[s_iQueueHead];
            iRet = length < TS_SI_REPORT_LEN ? (int)length : TS_SI_REPORT_LEN;
            memcpy(data, pReport->ucData, iRet);
            s_iQueueHead = (s_iQueueHead + 1) % TS_SI_QUEUE_MAX;
            s_iQueueNum--;
            if(pReport->bReboot){
                //the reset's ACK is out: the device leaves the bus and comes back a second later
                s_iGeneration++;
                s_llGoneUntilMs = _ts_si_now_ms() + TS_SI_REBOOT_MS;
                _ts_si_clear_io();
            }
            break;
        }
        if(pthread_cond_timedwait(&s_tQueueCond, &s_tLock, &tDeadline) != 0){
            iRet = _ts_si_valid(dev) ? 0 : -1;
            break;
        }
    }
    pthread_mutex_unlock(&s_tLock);
    return iRet;
}

//takes one output report: 9, a chunk length n, n frame bytes, and at byte 63 a 1 when more follow
int hid_write(hid_device *dev, const unsigned char *data, size_t length){
    int iChunk;

    pthread_mutex_lock(&s_tLock);
    if(!_ts_si_valid(dev) || length < TS_SI_REPORT_LEN){
        pthread_mutex_unlock(&s_tLock);
        return -1;
    }
    iChunk = data[1];
    if(iChunk > TS_SI_OUT_DATA_MAX){
        iChunk = TS_SI_OUT_DATA_MAX;
    }
    if(s_iRxLen + iChunk <= (int)sizeof(s_ucRxFrame)){
        memcpy(s_ucRxFrame + s_iRxLen, data + 2, iChunk);
        s_iRxLen += iChunk;
    }
    if(data[TS_SI_REPORT_LEN - 1] == 0){
        _ts_si_frame(s_ucRxFrame, s_iRxLen);
        s_iRxLen = 0;
    }
    pthread_mutex_unlock(&s_tLock);
    return (int)length;
}
