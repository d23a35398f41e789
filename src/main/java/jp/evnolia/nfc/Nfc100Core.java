/*
 * Drives a reader device over the byte link that Nfc100Raw supplies. Each control operation builds
 * a short request that starts with COMMAND_CODE and a command byte, passes it to
 * nfc100ExecuteCommand, checks the fixed-size reply and maps its status byte with
 * nfc100ConvertDevStatus. nfc100ExecuteCommandInternal does the framing in one shared buffer: it
 * writes preamble, start code, length, LCS, checksum and postamble around a payload that already
 * sits at offset 8, sends the frame, then reads an optional ACK and the reply frame back into the
 * same buffer and verifies both checksums. nfc100RfCommand and nfc100FelicaCommand use the same
 * path to pass data to a card and decode the RF and card status words. nfc100CancelCommand runs at
 * device initialization and after a failed RF transfer; it sends an ACK, reads and discards
 * incoming bytes for a short window, and clears the receive queue, while the ackTime field records
 * when the device last acknowledged or answered.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

/**
 * NFC100コア処理クラス。
 */
class Nfc100Core extends Nfc100Raw {

    protected static final String TAG = "Nfc100Core";

    /**
     * Millisecond time stored by nfc100SetAckTime when nfc100ExecuteCommandInternal sees the
     * device's ACK, or its complete reply if no ACK came first; it stays 0 until the first
     * exchange and is read back through nfc100GetAckTime.
     */
    protected long ackTime = 0;                 //!> ACK時間

    /**
     * デバイス初期化要求を行う。
     *
     * @param timeout  応答タイムアウト時間
     * @return          結果コード。
     */
    protected int nfc100InitializeDevice(long timeout) {
        // buf has three bytes because it is reused for the second request; the first request sends
        // only its first two bytes.
        byte[] buf = new byte[3];
        int status, match;
        int[] outLen = new int[1];
        byte[] resBuf = new byte[10];

        /* 実行中の動作をキャンセル（結果は使用しない） */
        this.nfc100CancelCommand();

        /* 初期化要求(1)を送信 */
        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;
        buf[1] = IPNFCLibConstants.NFC100.CMD_GET_COMMAND_TYPE;
        // The GET_COMMAND_TYPE reply must be exactly 10 bytes; a longer reply comes back as
        // BUF_OVERFLOW and is reported as INVALID_RESPONSE like any other malformed reply.
        status = this.nfc100ExecuteCommand(
                buf,
                2,
                10,
                resBuf,
                outLen,
                timeout);
        if (status != 0) {
            if (status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }
        if (outLen[0] != 10 ||
            resBuf[0] != IPNFCLibConstants.NFC100.RESPONSE_CODE ||
            resBuf[1] != IPNFCLibConstants.NFC100.RES_GET_COMMAND_TYPE) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }
        // Only bit 0 of the last reply byte is tested, so 0x03 passes and 0x02 fails; a clear bit
        // ends initialization with NOT_SUPPORTED before the second request is sent.
        match = (resBuf[9] >> 0) & 0x01;
        if (match == 0)
            return IPNFCLibConstants.Error.NOT_SUPPORTED;

        /* 初期化要求(2)を送信 */
        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;
        buf[1] = IPNFCLibConstants.NFC100.CMD_SET_COMMAND_TYPE;
        // Sends the value 0x00 with SET_COMMAND_TYPE; the 3-byte reply carries a device status
        // byte at index 2, which is mapped through nfc100ConvertDevStatus.
        buf[2] = (byte)0x00;
        status = this.nfc100ExecuteCommand(
                buf,
                3,
                3,
                resBuf,
                outLen,
                timeout);
        if (status != 0) {
            if (status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        if(outLen[0] != 3 ||
                resBuf[0] != IPNFCLibConstants.NFC100.RESPONSE_CODE ||
                resBuf[1] != IPNFCLibConstants.NFC100.RES_SET_COMMAND_TYPE) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* デバイス状態MAP */
        status = this.nfc100ConvertDevStatus(resBuf[2]);
        if (status != 0)
            return status;

        /* NFC100のリセット */
        status = this.nfc100Reset(timeout);
        // Initialization finishes with nfc100Reset, which puts all RF speeds back to 1 and clears
        // the cached mode, so a freshly initialized device starts from known settings.
        if (status != 0)
            return status;

        return 0;
    }

    /**
     * NFC100が搭載しているファームウェアのバージョンを取得する。
     *
     * @param resVersion    ファームウェアのバージョンを格納するポインタ
     * @param timeout       応答タイムアウト時間(msec）
     * @return          結果コード。
     */
    protected int nfc100GetFirmwareVersion(
            short[] resVersion,
            long timeout){

        // The request is two bytes, and the reply must be exactly four: response code, reply
        // command byte and two version bytes.
        final int L_COMMAND = 2;
        final int L_RESPONSE = 4;

        byte[] buf = new byte[L_COMMAND];
        byte[] resBuf = new byte[L_RESPONSE];
        int status;
        int[] resLen = new int[1];

        // resVersion needs at least one element; only index 0 is written, and only on success.
        if (resVersion == null)
            return IPNFCLibConstants.Error.INVALID_PARAM;

        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;
        buf[1] = IPNFCLibConstants.NFC100.CMD_GET_FIRMWARE_VERSION;
        status = this.nfc100ExecuteCommand(
                buf,
                buf.length,
                resBuf.length,
                resBuf,
                resLen,
                timeout);
        if(status != 0){
            if(status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        if(resLen[0] != resBuf.length || IPNFCLibConstants.NFC100.RESPONSE_CODE != resBuf[0] || IPNFCLibConstants.NFC100.RES_GET_FIRMWARE_VERSION != resBuf[1]){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        // Bytes 2 and 3 form a little-endian 16-bit value, so 0x10 followed by 0x01 gives 0x0110;
        // the 0xff mask on byte 2 keeps its sign from spreading into the high byte.
        resVersion[0] = (short)(0xffff & (((short)resBuf[2] & 0xff) | ((short)resBuf[3] << 8)));

        return 0;
    }

    /**
     * デバイスに対してping発行する。
     * @param timeout   応答タイムアウト時間(msec)
     * @return          結果コード。
     */
    protected int nfc100Ping(long timeout){

        final int L_IC_VERSION = 1;
        short[] icVersion = new short[L_IC_VERSION];
        int status;
        // Uses the firmware-version request as a probe: the version is discarded, and success only
        // means the device returned a well-formed reply within the timeout.
        status = nfc100GetFirmwareVersion(icVersion, timeout);
        if(status != 0)
            return status;
        return 0;
    }

    /**
     * NFC100をリセット状態にする。
     * 
     * @param timeout   応答タイムアウト時間
     * @return          結果コード。
     */
    protected int nfc100Reset(long timeout){
        // All four speed arguments get 1, the lowest value nfc100SetRfSpeed accepts for each of
        // them.
        final byte SPEED = 1;
        int status;
        status = this.nfc100SetRfSpeed(SPEED, SPEED, SPEED, SPEED, timeout);
        if(status != 0)
            return status;
        // The RF is back at the FeliCa setting, so no technology's cached setup stands any more.
        setNfc100LastMode(0);
            return 0;
    }

    /**
     * リクエスト/レスポンスのコマンド発行を行う。
     * @param reqBuf    【I】リクエストデータ
     * @param length    【I】リクエスト長さ
     * @param maxLen    【I】レスポンスバッファの最大長
     * @param resBuf    【O】レスポンスデータ
     * @param resLen    【O】レスポンス長さ
     * @param timeout   【I】応答タイムアウト時間(msec)
     * @return  結果コード。
     */
    protected int nfc100ExecuteCommand(
            final byte[] reqBuf,
            int length,
            int maxLen,
            byte[] resBuf,
            int[] resLen,
            long timeout){

        int[] dStartPos = new int[1];       // データ開始位置
        // One local buffer holds the outgoing frame and then, after nfc100ExecuteCommandInternal
        // returns, the incoming frame; this is why the reply is copied out of sendBuf starting at
        // dStartPos.
        byte[] sendBuf = new byte[IPNFCLibConstants.NFC100.COMMAND_BUF_LEN];

        int status;

        if(reqBuf == null)
            return IPNFCLibConstants.Error.INVALID_PARAM;
        if(resBuf == null)
            return IPNFCLibConstants.Error.INVALID_PARAM;
        if(resLen == null)
            return IPNFCLibConstants.Error.INVALID_PARAM;

        // リクエストコマンド/レスポンスコマンドが設定可能なデータ量以内か
        if(length < 1 || length > IPNFCLibConstants.NFC100.MAX_COMMAND_LEN){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // 送信バッファにコマンドを設定
        System.arraycopy(reqBuf, 0, sendBuf, IPNFCLibConstants.NFC100.COMMAND_POS, length);

        // コマンド発行
        status = nfc100ExecuteCommandInternal(sendBuf, length, dStartPos, resLen, timeout);
        if(status != 0)
            return  status;

        // When the reply is longer than maxLen, its first maxLen bytes are still copied and resLen
        // keeps the full length the device reported; the fixed-reply callers in this class turn
        // this BUF_OVERFLOW into INVALID_RESPONSE.
        if(resLen[0] > maxLen){
            // 出力バッファ小さい
            System.arraycopy(sendBuf, dStartPos[0], resBuf, 0, maxLen);
            return IPNFCLibConstants.Error.BUF_OVERFLOW;
        }

        // In the normal case exactly resLen[0] payload bytes land at the start of resBuf, without
        // frame header, checksum or postamble.
        System.arraycopy(sendBuf, dStartPos[0], resBuf, 0, resLen[0]);

        return 0;
    }

    /**
     * 伝送コマンド送信処理を行う。
     * @param txBuf     送信データ
     * @param length    送信データ長
     * @param maxSize   レスポンスバッファの最大長
     * @param responseBuf   レスポンスデータ
     * @param resSize      レスポンスデータ長
     * @param pcdErr    NFC100側の通信状態
     * @param cardErr   カード側の通信状態
     * @param use2byteDataLength    TRUE: 2バイトのデータ符号長
     *                              FALSE: 1バイトのデータ符号長
     * @param waitTime  レスポンス待ち時間
     * @param timeout   NFC100内部のタイムアウト時間
     * @return  結果コード。
     */
    protected int nfc100RfCommand(
            final byte[] txBuf,
            int length,
            int maxSize,
            byte[] responseBuf,
            int[] resSize,
            int[] pcdErr,
            byte[] cardErr,
            boolean use2byteDataLength,
            long waitTime,
            long timeout){

        int status;
        final int HEADER_LEN = 4;
        // datalen_8len is the size of the single length byte that precedes the data in two-byte
        // mode; it is added to lengths and offsets only when use2byteDataLength is true.
        final int datalen_8len = 1;
        int[] outLen = new int[1];
        int[] dStartPos = new int[1];
        short wt;
        int cmdlen;
        byte cardStatus;
        byte[] sendBuf = new byte[IPNFCLibConstants.NFC100.COMMAND_BUF_LEN];

        // パラメータチェック
        if((length > 0) && (txBuf == null))
            return IPNFCLibConstants.Error.INVALID_PARAM;
        // A null responseBuf is allowed if maxSize is 0 or less, and any non-null responseBuf also
        // needs resSize to report the data length.
        if((maxSize > 0) && (responseBuf == null))
            return IPNFCLibConstants.Error.INVALID_PARAM;
        if((responseBuf != null) && (resSize == null))
            return IPNFCLibConstants.Error.INVALID_PARAM;
        // データ長を含めた送信データ量が上限以内か
        if((length + (datalen_8len & ((use2byteDataLength) ? 1 : 0)) > IPNFCLibConstants.NFC100.MAX_RF_COMMAND_LEN)){
            // The mask yields 1 only in two-byte mode, so the limit also counts the extra length
            // byte; in that mode a payload of exactly MAX_RF_COMMAND_LEN bytes is rejected.
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // 待ち時間を設定（単位:0.1msec）
        if(waitTime == 0){
            // A zero wait time fails at once with TIMEOUT without touching the device.
            // Milliseconds are sent in 0.1 ms units, and 0x10000/10 is 6553, so 6553 ms or more is
            // capped at 0xFFFF, while 100 ms becomes 1000 (0x03E8).
            return IPNFCLibConstants.Error.TIMEOUT;
        }else if(waitTime >= (0x10000/10)){
            wt = (short)0xffff;
        }else{
            wt = (short)(10 * waitTime);
        }

        // 送信バッファにコマンドを設定
        sendBuf[8 + 0] = IPNFCLibConstants.NFC100.COMMAND_CODE;
        sendBuf[8 + 1] = IPNFCLibConstants.NFC100.CMD_IN_COMM_RF;
        if(responseBuf == null){
            // With no response buffer the wait-time field is sent as zero.
            sendBuf[8 + 2] = 0x00;
            sendBuf[8 + 3] = 0x00;
        }else{
            // The wait time goes low byte first, so 1000 is sent as 0xE8 then 0x03.
            sendBuf[8 + 2] = (byte)((wt >> 0) & 0xff);
            sendBuf[8 + 3] = (byte)((wt >> 8) & 0xff);
        }

        // The payload is written from offset 8 because nfc100ExecuteCommandInternal builds its
        // frame header in bytes 0 to 7 and computes its checksum from offset 8 onward.
        cmdlen = HEADER_LEN;
        if(length > 0){
            if(use2byteDataLength){
                // In two-byte mode the length byte counts itself: a 6-byte payload is preceded by
                // 7, and cmdlen becomes 4 + 1 + 6 = 11.
                sendBuf[8 + cmdlen] = (byte)(length + 1);
            }
            System.arraycopy(txBuf, 0, sendBuf, 8 + cmdlen + (use2byteDataLength ? datalen_8len : 0), length);
            cmdlen += (use2byteDataLength ? datalen_8len : 0) + length;
        }

        // コマンド発行処理
        status = nfc100ExecuteCommandInternal(sendBuf, cmdlen, dStartPos, outLen, timeout);
        if(status != 0){
            // Only TIMEOUT and INVALID_RESPONSE from the framing layer lead to
            // nfc100CancelCommand; its own result is ignored, and the original status is returned.
            if(status == IPNFCLibConstants.Error.TIMEOUT || status == IPNFCLibConstants.Error.INVALID_RESPONSE){
                // コマンドキャンセル
                nfc100CancelCommand();
            }
            return status;
        }

        // RFコマンド復帰フォーマットチェック
        if((dStartPos[0] != IPNFCLibConstants.NFC100.RESPONSE_POS) || (outLen[0] < 6) || (sendBuf[dStartPos[0]+0] != IPNFCLibConstants.NFC100.RESPONSE_CODE) || (sendBuf[dStartPos[0]+1] != IPNFCLibConstants.NFC100.RES_IN_COMM_RF)){
            // コマンドキャンセル
            nfc100CancelCommand();
            // From dStartPos the reply is laid out as code, command, four RF status bytes, card
            // status, an optional length byte, then data; a reply that does not start at
            // RESPONSE_POS, is shorter than 6 bytes or has the wrong code pair is cancelled.
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        // 受信データ格納
        if((outLen[0] > HEADER_LEN + 3) && (responseBuf != null)) {
            // Card data is taken only when the reply has more than 7 bytes, that is, more than
            // header, RF status and card status. A card status other than 8 is accepted only if
            // the caller passes cardErr to receive it.
            cardStatus = sendBuf[dStartPos[0]+6];
            if((cardStatus != 8) && (cardErr == null)){
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            // データ長が正しいかチェック
            if(use2byteDataLength && (sendBuf[dStartPos[0]+7] != (byte)(outLen[0] - HEADER_LEN - 3))){
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            // resSize excludes the length byte: an outLen of 20 in two-byte mode gives 20 - 4 - 3
            // - 1 = 12 data bytes, and the checked length byte must have been 13.
            resSize[0] = outLen[0] - HEADER_LEN - 3 - (use2byteDataLength ? datalen_8len : 0);
            // On overflow the first maxSize bytes are copied and BUF_OVERFLOW is returned before
            // pcdErr and cardErr are filled and before the RF status is examined.
            if(resSize[0] > maxSize){
                // 出力バッファが小さい
                System.arraycopy(sendBuf, dStartPos[0]+7 + (use2byteDataLength ? datalen_8len : 0), responseBuf, 0, maxSize);
                return IPNFCLibConstants.Error.BUF_OVERFLOW;
            }
            System.arraycopy(sendBuf, dStartPos[0]+7 + (use2byteDataLength ? datalen_8len : 0), responseBuf, 0, resSize[0]);
        }else {
            // A short reply carries no card data, so resSize is set to zero and a card status of 0
            // is reported.
            if (resSize != null)
                resSize[0] = 0;
            cardStatus = 0;
        }

        // RF状態を格納
        long response_rf_status = ((sendBuf[dStartPos[0]+2] << 0) & 0x000000ff) |
                ((sendBuf[dStartPos[0]+3] << 8) & 0x0000ff00) |
                ((sendBuf[dStartPos[0]+4] << 16) & 0x00ff0000) |
                ((sendBuf[dStartPos[0]+5] << 24) & 0xff000000);
        // The RF status is assembled little-endian from bytes 2 to 5, with masks that keep each
        // byte from sign-extending into the higher ones; pcdErr receives it unchanged as an int.
        if(pcdErr != null)
            pcdErr[0] = (int)response_rf_status;
        if(cardErr != null)
            cardErr[0] = cardStatus;

        // A nonzero RF status becomes an error code here even though data may already have been
        // copied into responseBuf.
        status = nfc100ConvertRfStatus((int)response_rf_status);
        if(status != 0)
            return status;

        return 0;
    }

    /**
     * ACKを送信する。
     * @param timeout タイムアウト
     * @return  結果コード。
     */
    protected int nfc100SendAck(long timeout){
        // ack
        final byte[] ACK = {
                0x00, 0x00, (byte)0xff, 0x00, (byte)0xff, 0x00
        };

        int status = 0;
        long basetime = 0;

        // コマンド送信
        basetime = utlGetTimeMsec();
        // These six bytes are the same sequence that nfc100ExecuteCommandInternal recognizes as
        // the device's ACK; the write is timed from the moment just read, so the whole timeout is
        // available to it.
        status = nfc100RawWrite(ACK, ACK.length, basetime, timeout);
        if(status != 0)
            return status;

        return 0;

    }

    /**
     * 実行中の動作をキャンセルする。
     *
     * @return 結果コード。
     */
    protected int nfc100CancelCommand() {
        // 10 ms is allowed for sending the ACK, and 5 ms of wall-clock time for discarding late
        // reply bytes; the window is shared by all reads, not granted to each read.
        final long CANCEL_ACK_TIMEOUT = 10;
        final long SRFR_MAX_TIME = 5;

        long[] outTime = new long[1];
        long timeout = 0;
        long basetime = 0;
        // Scratch space for discarded bytes; its contents are never examined.
        byte[] buf = new byte[64];
        int status = 0;

        // 送信キャンセル
        status = nfc100RawDrainTxQueue();
        // Each step stops the sequence at the first error, which leaves the later steps, including
        // the final receive-queue clear, undone.
        if(status != 0)
            return status;

        // 1msec待機
        status = utlMsleep(1);
        if(status != 0)
            return status;

        // ACK
        status = nfc100SendAck(CANCEL_ACK_TIMEOUT);
        if(status != 0)
            return status;

        // 送信キャンセル
        status = nfc100RawDrainTxQueue();
        if(status != 0)
            return status;

        // 1msec待機
        status = utlMsleep(1);
        if(status != 0)
            return status;

        // 応答終了待ち
        basetime = utlGetTimeMsec();
        timeout = SRFR_MAX_TIME;
        // Reads repeat until 5 ms have passed since basetime, and each read gets only the time
        // left, so a read that returns after 3 ms leaves 2 ms for the next; a TIMEOUT just means
        // nothing more arrived.
        do {
            // 残っている受信データを読み捨てる。タイムアウトは正常とみなす。
            status = nfc100RawRead(1, buf.length, buf, null, basetime, timeout);
            if (status != 0 &&
                    status != IPNFCLibConstants.Error.TIMEOUT) {
                return status;
            }
            // 残り時間があるだけReadする。
            timeout = utlGetRestTimeout(basetime, SRFR_MAX_TIME, outTime);
        } while (timeout > 0);

        // 受信キャンセル
        status = nfc100RawClearRxQueue();
        // By this point the queue clear has run, dropping bytes that arrived after the discard
        // loop; an error from it is returned unchanged.
        if(status != 0)
            return status;

        return 0;
    }

    /**
     * FeliCaコマンドを伝送する。
     * @param send          【I】送信データ
     * @param sendLength    【I】送信データサイズ
     * @param maxSize       【I】受信バッファの最大サイズ
     * @param response      【O】受信データ
     * @param resSize       【O】受信データサイズ
     * @param waitTime      レスポンス待ち時間
     * @param timeout       通信タイムアウト時間
     * @return              結果コード。
     */
    protected int nfc100FelicaCommand(
            final byte[] send,
            int sendLength,
            int maxSize,
            byte[] response,
            int[] resSize,
            long waitTime,
            long timeout){
        // FeliCa transfers always use the leading length byte and pass null for pcdErr and
        // cardErr, so any reply carrying data with a card status other than 8 fails as
        // INVALID_RESPONSE.
        final boolean use2byteDatalength = true;
        int status;

        // パラメータチェック
        if(sendLength > IPNFCLibConstants.NFC100.MAX_FELICA_COMMAND_LEN){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // sendLength is checked again against MAX_RF_COMMAND_LEN inside nfc100RfCommand, so both
        // limits apply.
        status = nfc100RfCommand(
                send,
                sendLength,
                maxSize,
                response,
                resSize,
                null,
                null,
                use2byteDatalength,
                waitTime,
                timeout);
        if(status != 0)
            return status;
        return 0;
    }
    
    /**
     * RF-offコマンドを発行する。
     * @param timeout           【I】応答タイムアウト時間(msec)
     * @return  結果コード。
     */
    protected int nfc100RfOff(
            long timeout){
        // CMD_SWITCH_RF is sent with the value 0x00 here; nfc100RfOn sends 0x01 with the same
        // framing and checks.
        final byte[] COMMAND = {0x00};
        final int L_COMMAND = 3;
        final int L_RESPONSE = 3;
        byte[] buf = new byte[L_COMMAND];
        int status = 0;
        byte[] resBuf = new byte[L_RESPONSE];
        int[] resLen = new int[1];

        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;

        buf[1] = IPNFCLibConstants.NFC100.CMD_SWITCH_RF;
        buf[2] = COMMAND[0];

        status = this.nfc100ExecuteCommand(
                buf,
                buf.length,
                resBuf.length,
                resBuf,
                resLen,
                timeout);
        if(status != 0){
            if(status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        // The 3-byte reply echoes RES_SWITCH_RF and ends with a device status byte, which is
        // mapped so that an RFCA error reads as TIMEOUT.
        if(resLen[0] != resBuf.length || IPNFCLibConstants.NFC100.RESPONSE_CODE != resBuf[0] || IPNFCLibConstants.NFC100.RES_SWITCH_RF != resBuf[1]){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* デバイス状態MAP */
        status = this.nfc100ConvertDevStatus(resBuf[2]);
        if (status != 0)
            return status;

        return 0;
    }

    /**
     * RF-onコマンドを発行する。
     *
     * @param timeout           【I】応答タイムアウト時間(msec)
     * @return  結果コード。
     */
    protected int nfc100RfOn(
            long timeout){
        // Mirrors nfc100RfOff except for the switch value 0x01.
        final byte[] COMMAND = {0x01};
        final int L_COMMAND = 3;
        final int L_RESPONSE = 3;
        byte[] buf = new byte[L_COMMAND];
        int status = 0;
        byte[] resBuf = new byte[L_RESPONSE];
        int[] resLen = new int[1];

        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;

        buf[1] = IPNFCLibConstants.NFC100.CMD_SWITCH_RF;
        buf[2] = COMMAND[0];

        status = this.nfc100ExecuteCommand(
                buf,
                buf.length,
                resBuf.length,
                resBuf,
                resLen,
                timeout);
        if(status != 0){
            if(status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        if(resLen[0] != resBuf.length || IPNFCLibConstants.NFC100.RESPONSE_CODE != resBuf[0] || IPNFCLibConstants.NFC100.RES_SWITCH_RF != resBuf[1]){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* デバイス状態MAP */
        status = this.nfc100ConvertDevStatus(resBuf[2]);
        if (status != 0)
            return status;

        return 0;
    }

    /**
     * RF伝送速度の設定を行う。
     *
     * @param active            【I】転送速度(1～15)
     * @param passive           【I】転送速度(1～10)
     * @param remoteActive      【I】転送速度(1～15)
     * @param remotePassive     【I】転送速度(1～10)
     * @param timeout           【I】応答タイムアウト時間(msec)
     * @return  結果コード。
     */
    protected int nfc100SetRfSpeed(
            byte active,
            byte passive,
            byte remoteActive,
            byte remotePassive,
            long timeout){

        final int L_COMMAND = 6;
        final int L_RESPONSE = 3;

        // Active speeds may be 1 to 15 and passive speeds 1 to 10; any value outside these ranges,
        // including a negative byte, fails before anything is sent. The four values follow the
        // command bytes in argument order.
        final int COMMAND_SET_MIN_SPEED = 1;
        final int COMMAND_SRF_MAX_SPEED = 15;
        final int TYPEB_MAX_SPEED = 10;

        byte[] buf = new byte[L_COMMAND];
        byte[] resBuf = new byte[L_RESPONSE];
        int status = 0;
        int[] resLen = new int[1];

        // パラメータチェック

        if( (active < COMMAND_SET_MIN_SPEED   || active > COMMAND_SRF_MAX_SPEED) ||
                (remoteActive   < COMMAND_SET_MIN_SPEED   || remoteActive > COMMAND_SRF_MAX_SPEED) ||
                (passive        < COMMAND_SET_MIN_SPEED   || passive > TYPEB_MAX_SPEED) ||
                (remotePassive  < COMMAND_SET_MIN_SPEED   || remotePassive > TYPEB_MAX_SPEED)){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;

        buf[1] = IPNFCLibConstants.NFC100.CMD_IN_SET_RF;
        buf[2] = active;
        buf[3] = passive;
        buf[4] = remoteActive;
        buf[5] = remotePassive;

        status = this.nfc100ExecuteCommand(
                buf,
                buf.length,
                resBuf.length,
                resBuf,
                resLen,
                timeout);
        if(status != 0){
            if(status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        if(resLen[0] != resBuf.length || IPNFCLibConstants.NFC100.RESPONSE_CODE != resBuf[0] || IPNFCLibConstants.NFC100.RES_IN_SET_RF != resBuf[1]){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* デバイス状態MAP */
        status = this.nfc100ConvertDevStatus(resBuf[2]);
        if (status != 0)
            return status;

        return 0;
    }

    /**
     * RF通信パラメータの設定を行う。
     *
     * @param parameter     【I】設定パラメータ
     * @param parameterLen  【I】設定パラメータ長さ
     * @param timeout       【I】応答タイムアウト時間(msec)
     * @return              結果コード。
     */
    protected int nfc100SetProtocol(
            byte[] parameter,
            int parameterLen,
            long timeout){

        // Room for the two command bytes and up to 40 parameter bytes; the checks below allow at
        // most 38.
        final int L_COMMAND = 4*10 + 2;
        final int L_RESPONSE = 3;

        int status = 0;
        byte[] buf = new byte[L_COMMAND];
        byte[] resBuf = new byte[L_RESPONSE];
        int[] resLen = new int[1];

        // パラメータチェック
        if(parameter == null){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // parameterLen must be even because each setting takes two bytes, so 38 bytes are 19
        // settings.
        if((parameterLen % 2) != 0){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // 設定項目数は1～19個
        if((parameterLen < 2) || parameterLen > 38){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;
        buf[1] = IPNFCLibConstants.NFC100.CMD_IN_SET_PROTOCOL;
        System.arraycopy(parameter, 0, buf, 2, parameterLen);

        // Only the two command bytes plus parameterLen bytes are sent, so the unused tail of buf
        // is never transmitted; parameter must hold at least parameterLen bytes.
        status = this.nfc100ExecuteCommand(
                buf,
                parameterLen + 2,
                resBuf.length,
                resBuf,
                resLen,
                timeout);
        if(status != 0){
            if(status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        if(resLen[0] != resBuf.length || IPNFCLibConstants.NFC100.RESPONSE_CODE != resBuf[0] || IPNFCLibConstants.NFC100.RES_IN_SET_PROTOCOL != resBuf[1]){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* デバイス状態MAP */
        status = this.nfc100ConvertDevStatus(resBuf[2]);
        if (status != 0)
            return status;

        return 0;
    }

    /**
     * 現在のRF通信パラメータの設定を読み込む。
     *
     * @param parameterIn   【I】読み込むパラメータの設定
     * @param parameterLen  【I】パラメータ長さ
     * @param parameterOut  【O】設定内容
     * @param resLen        【I/O】設定内容バッファ長/設定内容長さ
     * @param timeout       【I】応答タイムアウト時間(msec)
     * @return              結果コード。
     */
    protected int nfc100GetProtocol(
            byte[] parameterIn,
            int parameterLen,
            byte[] parameterOut,
            int[] resLen,
            long timeout){

        // The request carries one byte for each setting asked for, and the reply two bytes for
        // each setting after its two-byte header.
        final int L_COMMAND = 2*10 + 2;
        final int L_RESPONSE = 4*10 + 2;

        byte[] buf = new byte[L_COMMAND];
        byte[] resBuf = new byte[L_RESPONSE];
        int[] outLen = new int[1];
        int status = 0;
        int readIndex = 0;
        int bufSize = 0;

        // パラメータチェック
        if(parameterIn == null){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if(parameterOut == null){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if(resLen == null){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // resLen[0] comes in as the capacity of parameterOut and must fit two bytes for each
        // requested setting, so 3 settings need a capacity of 6.
        bufSize = resLen[0];
        if(bufSize < parameterLen*2){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if((parameterLen < 1) || parameterLen > IPNFCLibConstants.NFC100.MAX_IN_SET_PROTOCOL_SETTING_NUM){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        buf[0] = IPNFCLibConstants.NFC100.COMMAND_CODE;
        buf[1] = IPNFCLibConstants.NFC100.CMD_IN_GET_PROTOCOL;
        System.arraycopy(parameterIn, 0, buf, 2, parameterLen);

        status = this.nfc100ExecuteCommand(
                buf,
                parameterLen + 2,
                resBuf.length,
                resBuf,
                outLen,
                timeout);
        if(status != 0){
            if(status == IPNFCLibConstants.Error.BUF_OVERFLOW)
                status = IPNFCLibConstants.Error.INVALID_RESPONSE;
            return status;
        }

        // The reply must have an even length and more than its two header bytes, so 4 is the
        // smallest length accepted; a reply longer than 42 bytes arrives as BUF_OVERFLOW and is
        // reported as INVALID_RESPONSE.
        if(outLen[0] < 3 || (outLen[0]%2) != 0 || IPNFCLibConstants.NFC100.RESPONSE_CODE != resBuf[0] || IPNFCLibConstants.NFC100.RES_IN_GET_PROTOCOL != resBuf[1]){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        readIndex = outLen[0];
        // A reply shorter than requested still hands back what arrived: for 3 settings an 8-byte
        // reply is expected, and a 6-byte reply yields resLen 4, those 4 bytes, and BUF_OVERFLOW.
        if(readIndex < parameterLen*2 + 2){
            resLen[0] = readIndex - 2;
            System.arraycopy(resBuf, 2, parameterOut, 0, resLen[0]);
            return IPNFCLibConstants.Error.BUF_OVERFLOW;
        }

        // A longer reply is cut to exactly two bytes for each requested setting; any extra bytes
        // are dropped, and resLen is overwritten with the copied length.
        resLen[0] = parameterLen*2;
        System.arraycopy(resBuf, 2, parameterOut, 0, resLen[0]);

        return 0;
    }

    /**
     * 受信データキューをクリアする。
     *
     * @return  結果コード。
     */
    protected int nfc100ClearRxQueue() {
        int status;

        status = nfc100RawClearRxQueue();
        if(status != 0)
            return  status;
        return  0;
    }

    /**
     * ACK時間を保存します。
     */
    protected void nfc100SetAckTime(){
        // Uses the same millisecond clock as the timeouts, so the stored value can be compared
        // with basetime values.
        ackTime = utlGetTimeMsec();
    }

    /**
     * ACKタイムを取得する。
     * @param timeOut       【O】ACK受信時刻
     * @return              結果コード。
     */
    protected int nfc100GetAckTime(long[] timeOut){

        if(timeOut == null)
            return IPNFCLibConstants.Error.INVALID_PARAM;

        // The stored time is returned even when no ACK has been seen yet, in which case it is 0.
        timeOut[0] = ackTime;

        return 0;
    }

    /**
     * コマンドを発行する。
     * @param buf       入出力データ
     * @param length    リクエスト長さ
     * @param dStartPos 出力位置
     * @param dLength   データ長さ
     * @param timeout   応答待ち時間
     * @return  結果コード。
     */
    protected int nfc100ExecuteCommandInternal(
            byte[] buf,
            int length,
            int[] dStartPos,
            int[] dLength,
            long timeout){

        int[] readTempLen = new int[1];
        int tempReadLen = 0;
        int bufPos = 0;
        boolean isResAck = false;
        byte pcs = 0;
        byte dcs = 0;

        // The six bytes the device sends to acknowledge a frame, matched against the start of the
        // first read.
        byte[] preAck = {
                0x00,0x00,(byte)0xff,0x00,(byte)0xff,0x00
        };

        // 入口パラメータチェック
        if((length < 1) || (length > IPNFCLibConstants.NFC100.MAX_COMMAND_LEN)){
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        int status = 0;


        // 受信キューをクリア
        status = nfc100RawClearRxQueue();
        // The receive queue is cleared before sending so that stale bytes are not taken for this
        // command's ACK or reply.
        if(status != 0)
            return status;

        byte[] PREAMBLE = {
                0x00
        };
        byte[] POSTAMBLE = {
                0x00
        };

        // コマンド送信
        long basetime = utlGetTimeMsec();

        // プリアンブル・スタートコードの設定
        System.arraycopy(
                PREAMBLE, 0, buf, bufPos, PREAMBLE.length);
        bufPos += PREAMBLE.length;

        // The preamble and this prefix fill bytes 0 to 4; the FF FF pair selects the extended
        // frame form, whose length field is two bytes.
        byte[] PRE_FIX = {
                0x00,(byte)0xff,(byte)0xff,(byte)0xff
        };

        System.arraycopy(
                PRE_FIX, 0, buf, bufPos, PRE_FIX.length);
        bufPos += PRE_FIX.length;

        // 長さとLCS
        buf[bufPos++] = (byte)(length >> 0 & 0xff);
        // The length goes little-endian into bytes 5 and 6, and byte 7 is LCS, chosen so that the
        // three bytes add to 0 modulo 256: a length of 4 gives 0x04, 0x00, 0xFC.
        buf[bufPos++] = (byte)(length >> 8 & 0xff);
        pcs = buf[bufPos - 2];
        pcs += buf[bufPos - 1];
        pcs = (byte) -pcs;
        buf[bufPos++] = pcs;

        // DCSとポストアンブル
        dcs = nfc100CalcDcs(buf, bufPos, length);
        // The payload is not copied here: it already sits in buf from offset 8, right after LCS,
        // and the DCS just computed covers exactly those length bytes.
        bufPos += length;
        // The frame ends with DCS and one postamble byte, so the written frame is length + 10
        // bytes.
        buf[bufPos++] = dcs;
        System.arraycopy(
                POSTAMBLE, 0, buf, bufPos, POSTAMBLE.length);
        bufPos += POSTAMBLE.length;

        // 送信処理
        status = nfc100RawWrite(
                buf,
                bufPos,
                basetime,
                timeout);
        if(status != 0)
            return status;
        // From here buf is reused for the reply, overwriting the frame just sent, and bufPos later
        // becomes the reply's data offset.
        bufPos = 0;

        // 受信処理
        status = nfc100RawRead(
                preAck.length,
                IPNFCLibConstants.NFC100.COMMAND_BUF_LEN,
                buf,
                readTempLen,
                basetime,
                timeout);
        if(status != 0)
            return status;

        // tempReadLen counts how many bytes at the start of buf are valid; every later read
        // appends at that offset.
        tempReadLen += readTempLen[0];
        readTempLen[0] = 0;

        byte[] tempArray;
        // 先頭がACKかどうかを判定
        tempArray = Arrays.copyOf(buf, preAck.length);
        // If the reply begins with the ACK, its time is recorded and the ACK is shifted out, so
        // the reply frame starts at index 0 just as it would without an ACK.
        if(Arrays.equals(tempArray, preAck)){
            isResAck = true;
            // 応答したACK
            nfc100SetAckTime();
            // ACKを排除して後続データを先頭へ詰める
            tempReadLen -= preAck.length;
            System.arraycopy(buf, preAck.length, buf, 0, tempReadLen);
            // 後続データが不足していれば追加で読み込む
            if(tempReadLen < preAck.length){
                // The frame checks below need at least six bytes, so a short remainder after the
                // ACK triggers one more read, appended at tempReadLen.
                status = nfc100RawRead(
                        preAck.length - tempReadLen,
                        IPNFCLibConstants.NFC100.COMMAND_BUF_LEN - tempReadLen,
                        buf,
                        tempReadLen,
                        readTempLen,
                        basetime,
                        timeout);
                if(status != 0)
                    return status;
                tempReadLen += readTempLen[0];
            }
        }

        // After any ACK, a reply frame must open with 00 00 FF.
        byte[] tempArray3 = new byte[]{ // プリアンブルとスタートコード
                0x00,0x00,(byte)0xff
        };
        tempArray = Arrays.copyOf(buf, tempArray3.length);

        if(!Arrays.equals(tempArray, tempArray3)){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        // FF FF in bytes 3 and 4 selects the extended form, with length bytes at 5 and 6, LCS at 7
        // and data from 8. Otherwise byte 3 is the length, byte 4 its LCS, and data starts at 5.
        if(buf[3] == (byte)0xff && buf[4] == (byte)0xff){
            // 拡張フレーム
            if(tempReadLen < 9){
                status = nfc100RawRead(
                        9 - tempReadLen,
                        IPNFCLibConstants.NFC100.COMMAND_BUF_LEN - tempReadLen,
                        buf,
                        tempReadLen,
                        readTempLen,
                        basetime,
                        timeout);
                if(status != 0)
                    return status;
                tempReadLen += readTempLen[0];
            }

            // LCS
            pcs = (byte)((buf[5] + buf[6] + buf[7]) & 0xff);
            // The two length bytes and LCS must add to 0 modulo 256, so 0x05, 0x01, 0xFA passes.
            if(pcs != 0){
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            bufPos = 8;
            dStartPos[0] = 8;
            dLength[0] = 0;
            // The extended length is little-endian, so 0x05 then 0x01 gives 261.
            dLength[0] |= (((short)buf[5] << 0) & (short)0x00ff);
            dLength[0] |= (((short)buf[6] << 8) & (short)0xff00);
        } else {
            // 通常フレーム：LENとLCSのチェック
            if(((buf[3] + buf[4]) & 0xff) != 0){
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            bufPos = 5;
            dStartPos[0] = 5;
            // A normal-frame length is 0 to 255, and LEN 0x03 needs LCS 0xFD to pass the check
            // above.
            dLength[0] = buf[3] & 0xff;
        }

        // 大きすぎる
        if(dLength[0] > IPNFCLibConstants.NFC100.MAX_RESPONSE_LEN){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        // バッファに必要な全部のデータがない場合、残りを読み込む
        if(tempReadLen < (bufPos + dLength[0] + 2)){
            // The whole frame needs bufPos + dLength + 2 bytes, the 2 being DCS and postamble; a
            // normal frame of length 3 needs 10, so if 6 are in hand, exactly 4 more are read.
            // Oversized lengths were already rejected above.
            status = nfc100RawRead(
                    bufPos + dLength[0] + 2 - tempReadLen,
                    bufPos + dLength[0] + 2 - tempReadLen,
                    buf,
                    tempReadLen,
                    null,
                    basetime,
                    timeout);
            if(status != 0)
                return status;
        }

        // 制御コマンド復帰フォーマットチェック
        dcs = nfc100CalcDcs(buf, bufPos, dLength[0]);

        // DCS must match the data just read, and the next byte must be the 00 postamble; the data
        // stays in buf at dStartPos for the caller.
        if((buf[bufPos + dLength[0] + 0] != dcs) || (buf[bufPos + dLength[0] + 1] != 0x00)){
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        // If no ACK preceded the reply, the time of the completed reply is stored as the ACK time
        // instead.
        if(!isResAck){
            nfc100SetAckTime();
        }

        return 0;
    }

    /**
     * DCSを計算する。
     * @param buf       データ
     * @param offset    開始位置
     * @param length    データ長さ
     * @return          DCS
     */
    protected byte nfc100CalcDcs(
            byte[] buf,
            int offset,
            int length){
        int i;
        byte dcs = 0;
        // The byte sum wraps modulo 256 and is negated, so data plus DCS add to 0: for 0x10 and
        // 0x20 the sum is 0x30 and the DCS is 0xD0, and zero length gives 0.
        for(i = offset; i < offset + length; i++){
            dcs += buf[i];
        }
        return (byte)(-(dcs));
    }

    /**
     * 基準時刻からの残りタイムアウト時間を取得する。
     * @param basetime  基準時刻
     * @param timeout   タイムアウト時間
     * @param time      【O】現在時刻
     * @return          残り時間
     */
    protected long utlGetRestTimeout(
            long basetime,
            long timeout,
            long[] time){

        long outtime = 0;

        // time must be non-null, because it receives the current time. For basetime 1000, timeout
        // 5 and now 1003 the result is 2; once 5 or more ms have passed the result is 0, never
        // negative.
        time[0] = utlGetTimeMsec();
        outtime = time[0] - basetime;
        if(outtime >= timeout)
            return 0;
        return(timeout - outtime);
    }

    /**
     * システム時間を取得する。
     * @return 現在時刻(msec)
     */
    protected long utlGetTimeMsec(){
        // Wall-clock milliseconds, so a change of the system clock can lengthen or shorten
        // timeouts measured from basetime.
        return System.currentTimeMillis();
    }

    /**
     * スリープ関数
     * @param msec タイムアウト
     * @return 結果コード。
     */
    protected synchronized int utlMsleep(long msec) {
        try {
            // Object.wait releases this object's monitor while waiting; a notify on this instance
            // or a spurious wakeup can end it early, and a value of 0 waits with no time limit.
            wait(msec);
        }
        catch(InterruptedException ex) {
            // 割り込まれた場合は割り込み状態を戻して終了する
        	Thread.currentThread().interrupt();
        	return IPNFCLibConstants.Error.IO;
        }
        return 0;
    }

    /**
     * デバイスの状態を変換を行う。
     * @param code      【I】NFC100からの実行結果
     * @return          結果コード。
     */
    protected static int nfc100ConvertDevStatus(byte code){
        int status;

        // Only DEV_STATUS_SUCCESS maps to 0; an RFCA error is reported as TIMEOUT and every other
        // byte as DEVICE.
        switch(code){
            case IPNFCLibConstants.NFC100.DEV_STATUS_SUCCESS :    status = 0;               break;
            case IPNFCLibConstants.NFC100.DEV_STATUS_RFCA_ERROR :    status = IPNFCLibConstants.Error.TIMEOUT;             break;
            default    :  status = IPNFCLibConstants.Error.DEVICE;
                break;
        }

        return status;
    }

    /**
     * RF通信ステータスを変換を行う。
     * @param response_rf_status    【I】NFC100からの実行結果
     * @return                      結果コード。
     */
    protected static int nfc100ConvertRfStatus(int response_rf_status){
        int status = 0;

        // Bits are tested in priority order: any timeout or RFCA bit comes first, then RF off,
        // then parity or CRC, and any other nonzero bit gives DEVICE. A status with both a CRC bit
        // and a timeout bit therefore yields TIMEOUT.
        if( (response_rf_status & IPNFCLibConstants.NFC100.RF_STATUS_REC_TIMEOUT_ERROR) != 0 ||
                (response_rf_status & IPNFCLibConstants.NFC100.RF_STATUS_TRA_TIMEOUT_ERROR) != 0 ||
                (response_rf_status & IPNFCLibConstants.NFC100.RF_STATUS_RFCA_ERROR) != 0)
        {
            status = IPNFCLibConstants.Error.TIMEOUT;
        }
        else if( (response_rf_status & IPNFCLibConstants.NFC100.RF_STATUS_RF_OFF) != 0)
        {
            status = IPNFCLibConstants.Error.RF_OFF;
        }
        else if( (response_rf_status & IPNFCLibConstants.NFC100.RF_STATUS_PARITY_ERROR) != 0 ||
                (response_rf_status & IPNFCLibConstants.NFC100.RF_STATUS_CRC_ERROR) != 0)
        {
            status = IPNFCLibConstants.Error.FRAME_CRC;
        }
            /* その他のRF通信ステータスエラー */
        else if(response_rf_status != 0){
            status = IPNFCLibConstants.Error.DEVICE;
        }

        return status;
    }
}
