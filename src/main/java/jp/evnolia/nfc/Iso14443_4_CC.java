/*
 * Implements the reader side of ISO/IEC 14443-4 block transmission. A command is cut into
 * I-blocks, chained when it exceeds the card's frame size, and sent through a device-function
 * object; the card's I-, R- and S-blocks are turned into events that drive a state/event table
 * until the whole reply sits in the caller's buffer. iso14443_4_CcInitialize must run first: it
 * binds config and device functions to a connection and lets the device's setup fill the config
 * from card data. iso14443_4_CcCommand then runs one exchange, and iso14443_4_CcDeselect ends the
 * session. Block number, chaining flag, retry counters, WTX multiplier and block buffers live in
 * the connection object that every action method shares. Type A and Type B stub helpers parse card
 * parameters into the config, compute frame CRCs and pass frames to the NFC100 hardware through
 * inherited methods.
 */
package jp.evnolia.nfc;

class Iso14443_4_CC extends Nfc100Core {

    /**
     * Pairs one state with one event. An entry's index in the action table is the case number that
     * sIso14443_4_CcActionTableFunc switches on, so the table order and the switch cases must be
     * kept in step.
     */
    private class Iso14443_4_CcAction {
        int state;
        int event;

        Iso14443_4_CcAction(int param_state, int param_event) {
            state = param_state;
            event = param_event;
        }
    }

    /**
     * States of one command exchange, held in con.state as intValue(). UNKNOWN follows
     * initialization and READY starts a command. I_0 or I_1 follow an I-block sent without or with
     * the chaining bit, R_ACK and R_NAK follow those R-blocks, and EXIT stops the loop in
     * iso14443_4_CcCommand.
     */
    enum State {
        STATE_UNKNOWN(0),
        STATE_READY(1),
        STATE_I_0(2),
        STATE_I_1(3),
        STATE_R_ACK(4),
        STATE_R_NAK(5),
        STATE_EXIT(6);

        private final int value;

        private State(int val) {
            value = val;
        }

        public int intValue() {
            return value;
        }
    }

    /**
     * Inputs to the state table. COMMAND starts an exchange. The I, R(ACK) and S(WTX) events come
     * from iso14443_4_CcGetEvent, where INVALID means a block number that does not match
     * con.blockNum. The ERR events come from transfer results. UNKNOWN has no table entry, so it
     * ends a command with SEQUENCE.
     */
    enum Event {
        EVENT_UNKNOWN(0),
        EVENT_COMMAND(1),
        EVENT_I_0(2),
        EVENT_I_0_INVALID(3),
        EVENT_I_1(4),
        EVENT_I_1_INVALID(5),
        EVENT_R_ACK(6),
        EVENT_R_ACK_INVALID(7),
        EVENT_S_WTX(8),
        EVENT_ERR_TIMEOUT(9),
        EVENT_ERR_TRANSMIT(10),
        EVENT_ERR_PROTOCOL(11);

        private final int value;

        private Event(int val) {
            value = val;
        }

        public int intValue() {
            return value;
        }
    }


    /**
     * Maps a 4-bit frame-size code (fsci for the card, fsdi for the reader) to a frame size in
     * bytes. iso14443_4_CcCommand indexes it directly, which is why it first checks that both
     * codes are 0 to 15. For example code 5 gives 64, and every code from 8 up gives 256.
     */
    static final int sIso14443_4_CcBlocksizeTable[] = {
            16,  /* FSx_CODE_0x */
            24,  /* FSx_CODE_1x */
            32,  /* FSx_CODE_2x */
            40,  /* FSx_CODE_3x */
            48,  /* FSx_CODE_4x */
            64,  /* FSx_CODE_5x */
            96,  /* FSx_CODE_6x */
            128, /* FSx_CODE_7x */
            256, /* FSx_CODE_8x */
            256, /* FSx_CODE_9x */
            256, /* FSx_CODE_Ax */
            256, /* FSx_CODE_Bx */
            256, /* FSx_CODE_Cx */
            256, /* FSx_CODE_Dx */
            256, /* FSx_CODE_Ex */
            256, /* FSx_CODE_Fx */
    };

    /**
     * Transition table that iso14443_4_CcCommand scans in order, running the first entry whose
     * state and event both match. Any pair not listed, such as R(ACK) while in STATE_I_0 or any
     * EVENT_UNKNOWN, ends the command with SEQUENCE.
     */
    final Iso14443_4_CcAction sIso14443_4_CcActionTable[] = {
            new Iso14443_4_CcAction(State.STATE_READY.intValue(), Event.EVENT_COMMAND.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_I_0.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_I_1.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_R_ACK_INVALID.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_S_WTX.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_ERR_TRANSMIT.intValue()),

            new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_R_ACK.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_R_ACK_INVALID.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_S_WTX.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
            new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_ERR_TRANSMIT.intValue()),

            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_0.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_0_INVALID.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_1.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_1_INVALID.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_S_WTX.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_ERR_TRANSMIT.intValue()),

            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_I_0.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_I_1.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_R_ACK.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_R_ACK_INVALID.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_S_WTX.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
            new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_ERR_TRANSMIT.intValue())
    };

    Iso14443_4_CC() {
        super();
    }

    /**
     * Fills conf with library defaults, two of them computed by Iso14443_4_Macro. Returns
     * INVALID_PARAM for a null conf and 0 otherwise.
     */
    int iso14443_4_CcGetDefaultConfig(Iso14443_4_CcConfig conf) {
        if (conf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        conf.useCid = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_USE_CID;
        conf.useNad = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_USE_NAD;
        conf.cid = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_CID;
        conf.nad = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_NAD;
        conf.fsci = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_FSCI;
        conf.fsdi = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_FSDI;
        conf.dr = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_DR;
        conf.ds = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_DS;
        conf.sameD = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_SAME_D;
        conf.sfgi = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_SFGI;
        conf.fwi = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_FWI;
        conf.fwtExtra = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_FWT_EXTRA;
        conf.fwtDeactivation = Iso14443_4_Macro.iso14443_4_CcDefaultFwtDeactivation();
        conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
        conf.advancedFeature = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_ADVANCED_FEATURE;
        conf.maxRetryI = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_RETRY_I;
        conf.maxRetryRAck = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_RETRY_R_ACK;
        conf.maxRetryRNak = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_RETRY_R_NAK;
        conf.maxRetrySWtx = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_RETRY_S_WTX;
        conf.maxRetrySDeselect = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_RETRY_S_DESELECT;

        return 0;
    }

    /**
     * Binds conf and devf to con and clears every per-exchange field, then calls devf.setup, which
     * may rewrite conf from card data (see the Type A and Type B setup stubs). The device must
     * provide setup and transceive, and setUpArg may not be null. needRfConfig is set so that the
     * next command pushes the RF configuration once.
     */
    int iso14443_4_CcInitialize(Iso14443_4_CcConnection con, Iso14443_4_CcDevf devf, Iso14443_4_CcConfig conf, Object setUpArg) {
        if (con == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (devf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (devf.dev == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (!devf.setupImpl) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (!devf.transceiveImpl) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (conf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (setUpArg == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        con.conf = conf;
        con.devf = devf;
        con.needRfConfig = true;
        con.wtxm = 0;
        con.useChaining = false;
        con.blockNum = 0;
        // Stays UNKNOWN until iso14443_4_CcCommand sets READY. The action table has no UNKNOWN
        // entries.
        con.state = Iso14443_4_CC.State.STATE_UNKNOWN.intValue();
        con.command = null;
        con.commandLen = 0;
        // commandPos, blockCmdLen and blockResLen are one-element arrays used as in/out counters,
        // so they must already be allocated in con.
        con.commandPos[0] = 0;
        con.maxResponseLen = 0;
        con.response = null;
        con.responseLen = null;
        con.timeout = 0;
        con.blockCmdLen[0] = 0;
        con.maxBlockCmdLen = 0;
        con.blockResLen[0] = 0;
        con.maxBlockResLen = 0;
        con.retryI = 0;
        con.retryRAck = 0;
        con.retryRNak = 0;
        con.retrySWtx = 0;
        // A non-zero setup result is passed back unchanged, and con stays bound to conf and devf.
        int ret = devf.setup(setUpArg, con.conf);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Sends one command and collects the full reply. After validating the arguments and con.conf,
     * it resets the exchange fields and applies the RF configuration if still pending. It then
     * feeds events through the action table, starting from READY/COMMAND, until an action sets
     * STATE_EXIT. The reply length accumulates in responseLen[0] across chained I-blocks.
     */
    int iso14443_4_CcCommand(Iso14443_4_CcConnection con, byte[] command, int commandLen, int maxResponseLen, byte[] response, int[] responseLen, long timeout) {
        if (con == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (con.devf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (con.devf.dev == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (!con.devf.transceiveImpl) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // The frame-size codes index the 16-entry block size table, so values outside 0 to 15 are
        // rejected here before any indexing.
        if ((con.conf.fsci < 0) || (con.conf.fsci > 15)) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if ((con.conf.fsdi < 0) || (con.conf.fsdi > 15)) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (command == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (commandLen == 0) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (maxResponseLen == 0) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (response == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (responseLen == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (con.conf.useCid) {
            if (con.conf.cid < 0 || con.conf.cid > 14) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
        }

        // With NAD in use, a NAD with either reserved bit (0x88) set is rejected.
        if ((con.conf.useNad) && ((con.conf.nad & 0x88) != 0)) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // Cleared so that no WTX extension or chaining flag carries over from an earlier command.
        con.wtxm = 0;
        con.useChaining = false;

        con.state = Iso14443_4_CC.State.STATE_READY.intValue();
        con.command = command;
        con.commandLen = commandLen;
        con.commandPos[0] = 0;
        con.maxResponseLen = maxResponseLen;
        con.response = response;
        con.responseLen = responseLen;
        // Reset because the store actions append at responseLen[0].
        con.responseLen[0] = 0;
        con.timeout = timeout;
        con.blockCmdLen[0] = 0;
        con.blockResLen[0] = 0;
        // the block size limits include the CRC only when it is added in software
        if (con.devf.calcCrcImpl) {
            // Example: fsci 5 gives 64 here and 62 in the else branch. In both cases header plus
            // payload in one I-block is at most 62 bytes, because iso14443_4_CcCreateBlockI
            // subtracts 2 more when it adds the CRC itself.
            con.maxBlockCmdLen = sIso14443_4_CcBlocksizeTable[con.conf.fsci];
            con.maxBlockResLen = sIso14443_4_CcBlocksizeTable[con.conf.fsdi];
        } else {
            con.maxBlockCmdLen = sIso14443_4_CcBlocksizeTable[con.conf.fsci] - 2;
            con.maxBlockResLen = sIso14443_4_CcBlocksizeTable[con.conf.fsdi] - 2;
        }
        // Retry counters start fresh for each command, and the action methods compare them against
        // the conf maxima.
        con.retryI = 0;
        con.retryRAck = 0;
        con.retryRNak = 0;
        con.retrySWtx = 0;
        int ret = 0;
        // The RF configuration is applied only on the first command after initialization. If the
        // device has no setRfConfig, the flag is still cleared. A failure returns before clearing
        // it, so the next command tries again.
        if (con.needRfConfig) {
            if (con.devf.setRfConfigImpl) {
                ret = con.devf.setRfConfig(timeout);
                if (ret != 0) {
                    return ret;
                }
            }
            con.needRfConfig = false;
        }
        // Each pass finds the action for (con.state, event), runs it, and derives the next event.
        // On success the event comes from the received block; for timeout and CRC failure it comes
        // from the error code; any other error returns at once. Once an action sets EXIT, no new
        // event is derived and the loop ends with that action's result.
        int event = Iso14443_4_CC.Event.EVENT_COMMAND.intValue();
        do {
            int i;
            for (i = 0; i < sIso14443_4_CcActionTable.length; i++) {
                if ((sIso14443_4_CcActionTable[i].state == con.state) && (sIso14443_4_CcActionTable[i].event == event)) {
                    ret = sIso14443_4_CcActionTableFunc(i, con);
                    if (con.state != Iso14443_4_CC.State.STATE_EXIT.intValue()) {
                        if (ret == 0) {
                            event = iso14443_4_CcGetEvent(con);
                        } else if (ret == IPNFCLibConstants.Error.TIMEOUT) {
                            event = Iso14443_4_CC.Event.EVENT_ERR_TIMEOUT.intValue();
                        } else if (ret == IPNFCLibConstants.Error.FRAME_CRC) {
                            event = Iso14443_4_CC.Event.EVENT_ERR_TRANSMIT.intValue();
                        } else {
                            return ret;
                        }
                    }
                    break;
                }
            }
            // Reached when no entry matched. This happens, for example, when the card answered
            // with an R(NAK) or with a block that failed validation, since both map to
            // EVENT_UNKNOWN.
            if (i == sIso14443_4_CcActionTable.length) {
                return IPNFCLibConstants.Error.SEQUENCE;
            }

        } while (con.state != Iso14443_4_CC.State.STATE_EXIT.intValue());

        // ret holds the last action's result. An exit forced by a retry limit therefore returns
        // that error, while iso14443_4_CcActfStoreIExit without overflow returns 0.
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Runs the action for table entry func, and several entries share an action. Timeouts and
     * transmit errors in I_0, I_1 and R_NAK all send an R(NAK), while in R_ACK they send an R(ACK)
     * again. Indexes outside 0 to 25 do nothing and return 0.
     */
    private int sIso14443_4_CcActionTableFunc(int func, Iso14443_4_CcConnection con) {
        int ret;
        switch (func) {
            case 0:
                ret = iso14443_4_CcActfSendI(con);
                break;
            case 1:
                ret = iso14443_4_CcActfStoreIExit(con);
                break;
            case 2:
                ret = iso14443_4_CcActfStoreISendRAck(con);
                break;
            case 3:
                ret = iso14443_4_CcActfSendIAgain(con);
                break;
            case 4:
                ret = iso14443_4_CcActfSendSWtx(con);
                break;
            case 5:
                ret = iso14443_4_CcActfSendRNak(con);
                break;
            case 6:
                ret = iso14443_4_CcActfSendRNak(con);
                break;
            case 7:
                ret = iso14443_4_CcActfSendI(con);
                break;
            case 8:
                ret = iso14443_4_CcActfSendIAgain(con);
                break;
            case 9:
                ret = iso14443_4_CcActfSendSWtx(con);
                break;
            case 10:
                ret = iso14443_4_CcActfSendRNak(con);
                break;
            case 11:
                ret = iso14443_4_CcActfSendRNak(con);
                break;
            case 12:
                ret = iso14443_4_CcActfStoreIExit(con);
                break;
            case 13:
                ret = iso14443_4_CcActfSendRAck(con);
                break;
            case 14:
                ret = iso14443_4_CcActfStoreISendRAck(con);
                break;
            case 15:
                ret = iso14443_4_CcActfSendRAck(con);
                break;
            case 16:
                ret = iso14443_4_CcActfSendSWtx(con);
                break;
            case 17:
                ret = iso14443_4_CcActfSendRAck(con);
                break;
            case 18:
                ret = iso14443_4_CcActfSendRAck(con);
                break;
            case 19:
                ret = iso14443_4_CcActfStoreIExit(con);
                break;
            case 20:
                ret = iso14443_4_CcActfStoreISendRAck(con);
                break;
            case 21:
                ret = iso14443_4_CcActfSendI(con);
                break;
            case 22:
                ret = iso14443_4_CcActfSendIAgain(con);
                break;
            case 23:
                ret = iso14443_4_CcActfSendSWtx(con);
                break;
            case 24:
                ret = iso14443_4_CcActfSendRNak(con);
                break;
            case 25:
                ret = iso14443_4_CcActfSendRNak(con);
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    /**
     * Sends an S(DESELECT) and waits for a matching S(DESELECT) reply, using conf.fwtDeactivation
     * as the wait and passing fdt in the transceive timeout position. CRC errors and timeouts are
     * retried, giving at most maxRetrySDeselect + 1 attempts, so a limit of 2 means 3 sends. If
     * every attempt fails that way, the last timeout or CRC error is returned.
     */
    int iso14443_4_CcDeselect(Iso14443_4_CcConnection conn, long fdt) {
        byte[] sBuf = new byte[2];
        int[] sBufLen = new int[1];
        byte[] rBuf = new byte[3];
        int[] rBufLen = new int[1];

        if (conn == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        int ret = iso14443_4_CcCreateBlockSDeselect(conn, sBuf, sBuf.length, sBufLen);
        if (ret != 0) {
            return ret;
        }

        int count = conn.conf.maxRetrySDeselect;
        int i = 0;
        for (i = 0; i <= count; i++) {
            ret = iso14443_4_CcTransceive(conn, sBuf, sBufLen[0], rBuf.length, rBuf, rBufLen, conn.conf.fwtDeactivation, fdt, conn.conf.fdt);
            if ((ret == IPNFCLibConstants.Error.FRAME_CRC) || (ret == IPNFCLibConstants.Error.TIMEOUT)) {
                continue;
            } else if (ret != 0) {
                // A BUF_OVERFLOW from the transfer is reported as INVALID_RESPONSE; other errors
                // pass through unchanged.
                if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                    ret = IPNFCLibConstants.Error.INVALID_RESPONSE;
                }
                return ret;
            }

            // A reply that arrives but is not a well-formed S(DESELECT) is not retried and ends
            // with SEQUENCE.
            ret = iso14443_4_CcValidateBlockSDeselect(conn, rBuf, rBufLen[0]);
            if (ret != 0) {
                ret = IPNFCLibConstants.Error.SEQUENCE;
                return ret;
            }
            break;
        }

        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Returns INVALID_PARAM for a null conn or conf. Gives the caller a separate snapshot of
     * con.conf, which iso14443_4_CcInitialize stores by reference and devf.setup may rewrite from
     * card data.
     */
    int iso14443_4_CcGetConfig(Iso14443_4_CcConnection conn, Iso14443_4_CcConfig conf) {
        if (conn == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (conf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // The connection's settings are copied into the caller's conf object.
        conf.dr = conn.conf.dr;
        conf.ds = conn.conf.ds;
        conf.fwi = conn.conf.fwi;
        conf.fsci = conn.conf.fsci;
        conf.fsdi = conn.conf.fsdi;
        conf.cid = conn.conf.cid;
        conf.nad = conn.conf.nad;
        conf.sfgi = conn.conf.sfgi;
        conf.maxRetryI = conn.conf.maxRetryI;
        conf.maxRetryRAck = conn.conf.maxRetryRAck;
        conf.maxRetryRNak = conn.conf.maxRetryRNak;
        conf.maxRetrySWtx = conn.conf.maxRetrySWtx;
        conf.maxRetrySDeselect = conn.conf.maxRetrySDeselect;
        conf.fwtExtra = conn.conf.fwtExtra;
        conf.fwtDeactivation = conn.conf.fwtDeactivation;
        conf.fdt = conn.conf.fdt;
        conf.useNad = conn.conf.useNad;
        conf.useCid = conn.conf.useCid;
        conf.sameD = conn.conf.sameD;
        conf.advancedFeature = conn.conf.advancedFeature;

        return 0;
    }

    int iso14443_4_CcActfSendI(Iso14443_4_CcConnection con) {

        int ret = iso14443_4_CcCreateBlockI(con, con.command, con.commandLen, con.commandPos, con.blockCmd, con.maxBlockCmdLen, con.blockCmdLen);
        if (ret != 0) {
            return ret;
        }

        long fwt = iso14443_4_CcCalcFwt(con);

        con.retryI = 0;
        con.retryRAck = 0;
        con.retryRNak = 0;

        // The reply lands in con.blockRes, limited to maxBlockResLen, where iso14443_4_CcGetEvent
        // and the store actions read it.
        ret = iso14443_4_CcTransceive(con, con.blockCmd, con.blockCmdLen[0], con.maxBlockResLen, con.blockRes, con.blockResLen, fwt, con.timeout, con.conf.fdt);

        if (con.useChaining == false) {
            con.state = Iso14443_4_CC.State.STATE_I_0.intValue();

        } else {
            con.state = Iso14443_4_CC.State.STATE_I_1.intValue();
        }

        iso14443_4_CcSetState(con, con.state);
        if (ret != 0) {
            return ret;
        }

        // Cleared only after a successful transfer, so a WTX extension lasts for one wait.
        con.wtxm = 0;
        return 0;
    }

    /**
     * Resends the unchanged block in con.blockCmd after an R(ACK) with a mismatched block number,
     * leaving the state as it is. retryI counts resends, and only a failed transfer after retryI
     * passes maxRetryI sets EXIT. Example: with maxRetryI 2, a failure on the third resend ends
     * the command.
     */
    int iso14443_4_CcActfSendIAgain(Iso14443_4_CcConnection con) {

        long fwt = iso14443_4_CcCalcFwt(con);
        int ret = iso14443_4_CcTransceive(con, con.blockCmd, con.blockCmdLen[0], con.maxBlockResLen, con.blockRes, con.blockResLen, fwt, con.timeout, con.conf.fdt);

        con.retryI++;
        if (ret != 0) {
            if (con.retryI > con.conf.maxRetryI) {
                iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_EXIT.intValue());
            }
            return ret;
        }

        con.wtxm = 0;
        return 0;
    }

    /**
     * Sends an R(ACK) with the current block number, either to acknowledge a chained reply block
     * or to repeat after a timeout or transmit error in R_ACK. The state becomes R_ACK whatever
     * the result. retryRAck grows on every call, success included, and a failure after it passes
     * maxRetryRAck sets EXIT.
     */
    int iso14443_4_CcActfSendRAck(Iso14443_4_CcConnection con) {

        byte[] block = new byte[3];
        int[] len = new int[1];
        int ret = iso14443_4_CcCreateBlockRAck(con, block, block.length, len);
        if (ret != 0) {
            return ret;
        }

        long fwt = iso14443_4_CcCalcFwt(con);
        ret = iso14443_4_CcTransceive(con, block, len[0], con.maxBlockResLen, con.blockRes, con.blockResLen, fwt, con.timeout, con.conf.fdt);
        iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_R_ACK.intValue());

        con.retryRAck++;
        if (ret != 0) {
            if (con.retryRAck > con.conf.maxRetryRAck) {
                iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_EXIT.intValue());
            }
            return ret;
        }

        con.wtxm = 0;
        return 0;
    }

    /**
     * Sends an R(NAK) with the current block number; every table entry that leads here is a
     * timeout or transmit error. The state becomes R_NAK whatever the result, and retryRNak grows
     * on every call. EXIT is set only when a transfer fails after the count has passed
     * maxRetryRNak.
     */
    int iso14443_4_CcActfSendRNak(Iso14443_4_CcConnection con) {

        byte[] block = new byte[4];
        int[] len = new int[1];
        int ret = iso14443_4_CcCreateBlockRNak(con, block, block.length, len);
        if (ret != 0) {
            return ret;
        }

        long fwt = iso14443_4_CcCalcFwt(con);

        ret = iso14443_4_CcTransceive(con, block, len[0], con.maxBlockResLen, con.blockRes, con.blockResLen, fwt, con.timeout, con.conf.fdt);

        iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_R_NAK.intValue());
        con.retryRNak++;
        if (ret != 0) {
            if (con.retryRNak > con.conf.maxRetryRNak) {
                iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_EXIT.intValue());
            }
            return ret;
        }

        con.wtxm = 0;

        return 0;
    }

    /**
     * Answers a card's S(WTX) request by echoing the multiplier that
     * iso14443_4_CcValidateBlockSWtx stored in con.wtxm, then waits with the FWT extended by it.
     * The state does not change. A timeout counts against maxRetrySWtx, while any other failure, a
     * CRC error included, sets EXIT at once. On success wtxm is left as it is.
     */
    int iso14443_4_CcActfSendSWtx(Iso14443_4_CcConnection con) {

        byte[] block = new byte[3];
        int[] len = new int[1];

        int ret = iso14443_4_CcCreateBlockSWtx(con, block, block.length, len, con.wtxm);
        if (ret != 0) {
            return ret;
        }

        long fwt = iso14443_4_CcCalcFwt(con);
        ret = iso14443_4_CcTransceive(con, block, len[0], con.maxBlockResLen, con.blockRes, con.blockResLen, fwt, con.timeout, con.conf.fdt);

        if (ret == IPNFCLibConstants.Error.TIMEOUT) {
            con.retrySWtx++;
            if (con.retrySWtx > con.conf.maxRetrySWtx) {
                iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_EXIT.intValue());
            }

            return ret;
        } else if (ret != 0) {
            iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_EXIT.intValue());
            return ret;
        }

        return 0;
    }

    /**
     * Appends the data of a chained I-block from the card to the caller's response, then
     * acknowledges it so that the card sends its next block. The header length comes from the PCB,
     * so any CID and NAD bytes are skipped. The retry counters are cleared before the R(ACK), so
     * after a success retryRAck is 1.
     */
    int iso14443_4_CcActfStoreISendRAck(Iso14443_4_CcConnection con) {
        int headerLen = iso14443_4_CcCalcHeaderLen(con.blockRes[0]);
        int dataLen = con.blockResLen[0] - headerLen;

        int overflow;
        int len;
        // On overflow only the bytes that still fit are copied, yet responseLen[0] grows by the
        // full dataLen. The command then ends with BUF_OVERFLOW without sending the R(ACK).
        // Example: maxResponseLen 10, responseLen 8 and dataLen 5 copy 2 bytes and leave
        // responseLen at 13.
        if (con.maxResponseLen < (con.responseLen[0] + dataLen)) {
            overflow = 1;
            len = con.maxResponseLen - con.responseLen[0];
        } else {
            overflow = 0;
            len = dataLen;
        }

        System.arraycopy(con.blockRes, headerLen, con.response, con.responseLen[0], len);

        con.responseLen[0] += dataLen;

        if (overflow != 0) {
            return IPNFCLibConstants.Error.BUF_OVERFLOW;
        }

        con.retryI = 0;
        con.retryRAck = 0;
        con.retryRNak = 0;
        int ret = iso14443_4_CcActfSendRAck(con);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Stores the last I-block of the reply the same way and sets EXIT. The command loop then
     * returns this method's result: 0, or BUF_OVERFLOW after a truncated copy.
     */
    int iso14443_4_CcActfStoreIExit(Iso14443_4_CcConnection con) {

        int headerLen = iso14443_4_CcCalcHeaderLen(con.blockRes[0]);
        int dataLen = con.blockResLen[0] - headerLen;

        int overflow;
        int len;
        if (con.maxResponseLen < (con.responseLen[0] + dataLen)) {
            overflow = 1;
            len = con.maxResponseLen - con.responseLen[0];
        } else {
            overflow = 0;
            len = dataLen;
        }

        System.arraycopy(con.blockRes, headerLen, con.response, con.responseLen[0], len);

        con.responseLen[0] += dataLen;
        iso14443_4_CcSetState(con, Iso14443_4_CC.State.STATE_EXIT.intValue());

        if (overflow != 0) {
            return IPNFCLibConstants.Error.BUF_OVERFLOW;
        }

        return 0;
    }

    /**
     * Writes one I-block into block from command[commandPos[0]]. The layout is the PCB, an
     * optional CID byte, the NAD byte only in the first block of a command, the payload, and a CRC
     * when devf supplies calcCrc. When these do not fit maxBlockLen, the payload is cut, the
     * chaining bit 0x10 is set and con.useChaining records it. commandPos[0] is advanced by the
     * bytes taken.
     */
    int iso14443_4_CcCreateBlockI(Iso14443_4_CcConnection con, byte[] command, int commandLen, int[] commandPos, byte[] block, int maxBlockLen, int[] blockLen) {
        if (command == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (commandPos == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // A position at or past commandLen means nothing is left to send.
        if (commandPos[0] > commandLen) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (commandPos[0] == commandLen) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (maxBlockLen < 3) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        int crcLen;
        if (con.devf.calcCrcImpl) {
            crcLen = 2;
        } else {
            crcLen = 0;
        }

        int len;
        len = commandLen - commandPos[0];
        block[0] = 0x02;
        block[0] |= Iso14443_4_Macro.iso14443_4_CcGetBlocknum(con.blockNum);
        int pos = 1;
        if (con.conf.useCid) {
            block[0] |= 0x08;
            block[pos] = con.conf.cid;
            pos++;
        }

        if (con.conf.useNad) {
            if (commandPos[0] == 0) {
                block[0] |= 0x04;
                block[pos] = con.conf.nad;
                pos++;
            }
        }

        // Example: maxBlockLen 62, CID in use, no software CRC and 100 bytes left. pos is 2 and 2
        // + 100 > 62, so 60 bytes go out with chaining. On the next call 40 bytes are left, 42
        // fits, and chaining is cleared.
        if ((pos + len + crcLen) > maxBlockLen) {
            con.useChaining = true;
            len = maxBlockLen - pos - crcLen;
            block[0] |= 0x10;
        } else {
            con.useChaining = false;
        }

        // A header that already fills maxBlockLen leaves no room for payload, and that is reported
        // as BUF_OVERFLOW.
        if (len == 0) {
            return IPNFCLibConstants.Error.BUF_OVERFLOW;
        }

        System.arraycopy(command, commandPos[0], block, pos, len);

        commandPos[0] += len;
        // The CRC covers header and payload, is stored low byte first, and is counted in blockLen.
        if (con.devf.calcCrcImpl) {
            short crc = con.devf.calcCrc(block, pos + len);
            block[(pos + len) + 0] = (byte) (((crc >> (8 * 0)) & 0xff));
            block[(pos + len) + 1] = (byte) (((crc >> (8 * 1)) & 0xff));

            blockLen[0] = (pos + len) + crcLen;
        } else {
            blockLen[0] = pos + len;
        }

        return 0;
    }

    /**
     * Builds an R(ACK): PCB 0xA2 with the block number bit, an optional CID byte, then a
     * low-byte-first CRC when devf supplies calcCrc.
     */
    int iso14443_4_CcCreateBlockRAck(Iso14443_4_CcConnection con, byte[] block, int blockSize, int[] blockLen) {
        if (blockSize < 2) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        block[0] = (byte) 0xA2;
        block[0] |= Iso14443_4_Macro.iso14443_4_CcGetBlocknum(con.blockNum);
        int pos = 1;
        if (con.conf.useCid) {
            block[0] |= 0x08;
            block[pos] = con.conf.cid;
            pos++;
        }

        if (con.devf.calcCrcImpl) {
            short crc = con.devf.calcCrc(block, pos);
            block[pos + 0] = (byte) (((crc >> (8 * 0)) & 0xff));
            block[pos + 1] = (byte) (((crc >> (8 * 1)) & 0xff));
            pos += 2;
        }

        blockLen[0] = pos;
        return 0;
    }

    /**
     * Same layout as the R(ACK) builder but with PCB 0xB2. The extra 0x10 bit marks NAK, and
     * iso14443_4_CcValidateBlockRAck rejects that bit in replies.
     */
    int iso14443_4_CcCreateBlockRNak(Iso14443_4_CcConnection con, byte[] block, int blockSize, int[] blockLen) {
        if (blockSize < 2) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        block[0] = (byte) 0xB2;
        block[0] |= Iso14443_4_Macro.iso14443_4_CcGetBlocknum(con.blockNum);
        int pos = 1;
        if (con.conf.useCid) {
            block[0] |= 0x08;
            block[pos] = con.conf.cid;
            pos++;
        }
        if (con.devf.calcCrcImpl) {
            short crc = con.devf.calcCrc(block, pos);
            block[pos + 0] = (byte) (((crc >> (8 * 0)) & 0xff));
            block[pos + 1] = (byte) (((crc >> (8 * 1)) & 0xff));
            pos += 2;
        }

        blockLen[0] = pos;
        return 0;
    }

    /**
     * Builds the S(WTX) answer: PCB 0xF2, an optional CID, then the one-byte wtx value. Unlike I-
     * and R-blocks, it carries no block number.
     */
    int iso14443_4_CcCreateBlockSWtx(Iso14443_4_CcConnection con, byte[] block, int blockSize, int[] blockLen, byte wtx) {
        if (blockSize < 3) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        block[0] = (byte) 0xF2;
        int pos = 1;
        if (con.conf.useCid) {
            block[0] |= 0x08;
            block[pos] = con.conf.cid;
            pos++;
        }
        block[pos] = wtx;
        pos++;
        if (con.devf.calcCrcImpl) {
            short crc = con.devf.calcCrc(block, pos);
            block[pos + 0] = (byte) (((crc >> (8 * 0)) & 0xff));
            block[pos + 1] = (byte) (((crc >> (8 * 1)) & 0xff));
            pos += 2;
        }

        blockLen[0] = pos;
        return 0;
    }

    /**
     * Builds an S(DESELECT): PCB 0xC2, an optional CID, and the CRC when devf supplies calcCrc.
     */
    int iso14443_4_CcCreateBlockSDeselect(Iso14443_4_CcConnection con, byte[] block, int blockSize, int[] blockLen) {
        if (blockSize < 2) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        block[0] = (byte) 0xC2;
        int pos = 1;
        if (con.conf.useCid) {
            block[0] |= 0x08;
            block[pos] = con.conf.cid;
            pos++;
        }
        if (con.devf.calcCrcImpl) {
            short crc = con.devf.calcCrc(block, pos);
            block[pos + 0] = (byte) (((crc >> (8 * 0)) & 0xff));
            block[pos + 1] = (byte) (((crc >> (8 * 1)) & 0xff));
            pos += 2;
        }

        blockLen[0] = pos;
        return 0;
    }

    /**
     * Checks the parts shared by every reply. The CID-present bit must match conf.useCid. When a
     * CID byte is present, its 0x30 bits must be clear and its CID, read through the macro, must
     * equal the configured one.
     */
    int iso14443_4_CcValidateHeader(Iso14443_4_CcConnection con, byte[] block, int blockLen) {

        if (blockLen < 1) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        boolean useCid = Iso14443_4_Macro.iso14443_4_CcUseCid(block[0]);
        if (useCid != con.conf.useCid) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        if (useCid) {

            if (blockLen < 2) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }

            if ((block[1] & 0x30) != (byte) 0x00) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }

            if (Iso14443_4_Macro.iso14443_4_CcGetCid(block[1]) != Iso14443_4_Macro.iso14443_4_CcGetCid(con.conf.cid)) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }
        }

        return 0;
    }

    /**
     * Treats a block as an I-block when PCB & 0xE2 is 0x02, meaning the top three bits are clear
     * and bit 0x02 is set. A NAD is allowed only if conf.useNad, and the block must be long enough
     * for the header its PCB announces. iso14443_4_CcGetEvent judges block number and chaining
     * afterwards.
     */
    int iso14443_4_CcValidateBlockI(Iso14443_4_CcConnection con, byte[] block, int blockLen) {

        if (blockLen < 1) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        byte pcb = block[0];
        if ((pcb & 0xE2) != 0x02) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        if (Iso14443_4_Macro.iso14443_4_CcUseNad(pcb)) {
            if (!con.conf.useNad) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }
        }

        int headerLen = iso14443_4_CcCalcHeaderLen(pcb);
        if (blockLen < headerLen) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        return 0;
    }

    /**
     * Accepts only an R(ACK) with no payload. PCB & 0xE6 must be 0xA2, which also requires the NAD
     * bit clear; the 0x10 bit must be clear; and the length must equal the header. Example: 0xA3
     * without CID passes, but 0xB3 fails as a NAK.
     */
    int iso14443_4_CcValidateBlockRAck(Iso14443_4_CcConnection con, byte[] block, int blockLen) {
        if (blockLen < 1) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        byte pcb = block[0];
        int headerLen = iso14443_4_CcCalcHeaderLen(pcb);
        if ((pcb & 0xE6) != 0xA2) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        if ((pcb & 0x10) != 0x00) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        if (blockLen != headerLen) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        return 0;
    }

    /**
     * Accepts an S(WTX) request: PCB & 0xC7 must be 0xC2 with both 0x30 bits set, followed by
     * exactly one payload byte within MIN_WTXM to MAX_WTXM. The multiplier is stored in con.wtxm,
     * where iso14443_4_CcActfSendSWtx echoes it and iso14443_4_CcCalcFwt applies it.
     */
    int iso14443_4_CcValidateBlockSWtx(Iso14443_4_CcConnection con, byte[] block, int blockLen) {
        if (blockLen < 1) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        byte pcb = block[0];
        int headerLen = iso14443_4_CcCalcHeaderLen(pcb);
        if ((pcb & 0xC7) != 0xC2) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        if ((pcb & 0x30) != 0x30) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        if (blockLen < headerLen) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        if ((blockLen - headerLen) != 1) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        byte wtxm;
        wtxm = block[headerLen];
        if ((wtxm < IPNFCLibConstants.ISO14443_4_CC.MIN_WTXM) || (wtxm > IPNFCLibConstants.ISO14443_4_CC.MAX_WTXM)) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        con.wtxm = wtxm;

        return 0;
    }

    /**
     * Accepts an S(DESELECT) reply: the same PCB mask as S(WTX), but both 0x30 bits must be clear
     * and nothing may follow the header.
     */
    int iso14443_4_CcValidateBlockSDeselect(Iso14443_4_CcConnection con, byte[] block, int blockLen) {
        if (blockLen < 1) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        byte pcb = block[0];
        int headerLen = iso14443_4_CcCalcHeaderLen(pcb);
        if ((pcb & 0xC7) != 0xC2) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        if ((pcb & 0x30) != 0x00) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        if (blockLen < headerLen) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }
        if ((blockLen - headerLen) != 0) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        return 0;
    }

    int iso14443_4_CcSetState(Iso14443_4_CcConnection con, int state) {
        con.state = state;
        return 0;
    }

    /**
     * Classifies the block in con.blockRes into the next event, trying in turn the shared header
     * checks, an I-block, an R(ACK) and an S(WTX). An I-block or R(ACK) whose block number matches
     * the one derived from con.blockNum gives the plain event; a mismatch gives the INVALID event.
     * A block that passes none of the checks becomes EVENT_UNKNOWN.
     */
    int iso14443_4_CcGetEvent(Iso14443_4_CcConnection con) {
        boolean valid = true;
        int event = Iso14443_4_CC.Event.EVENT_UNKNOWN.intValue();
        byte pcb;
        int ret = iso14443_4_CcValidateHeader(con, con.blockRes, con.blockResLen[0]);
        if (ret == 0) {
            pcb = con.blockRes[0];
            ret = iso14443_4_CcValidateBlockI(con, con.blockRes, con.blockResLen[0]);
            if (ret == 0) {
                if (Iso14443_4_Macro.iso14443_4_CcGetBlocknum(pcb) == Iso14443_4_Macro.iso14443_4_CcGetBlocknum(con.blockNum)) {
                    if (Iso14443_4_Macro.iso14443_4_CcUseChaining(pcb)) {
                        event = Iso14443_4_CC.Event.EVENT_I_1.intValue();
                    } else {
                        event = Iso14443_4_CC.Event.EVENT_I_0.intValue();
                    }

                    // Advancing blockNum moves to the next block number for the blocks sent after
                    // this one. retrySWtx resets because the card delivered an in-sequence block.
                    con.blockNum++;
                    con.retrySWtx = 0;

                } else {
                    if (Iso14443_4_Macro.iso14443_4_CcUseChaining(pcb)) {
                        event = Iso14443_4_CC.Event.EVENT_I_1_INVALID.intValue();
                    } else {
                        event = Iso14443_4_CC.Event.EVENT_I_0_INVALID.intValue();
                    }
                }
            } else {
                ret = iso14443_4_CcValidateBlockRAck(con, con.blockRes, con.blockResLen[0]);
                if (ret == 0) {
                    if (Iso14443_4_Macro.iso14443_4_CcGetBlocknum(pcb) == Iso14443_4_Macro.iso14443_4_CcGetBlocknum(con.blockNum)) {
                        event = Iso14443_4_CC.Event.EVENT_R_ACK.intValue();
                        con.blockNum++;
                        con.retrySWtx = 0;
                    } else {
                        event = Iso14443_4_CC.Event.EVENT_R_ACK_INVALID.intValue();
                    }
                } else {
                    ret = iso14443_4_CcValidateBlockSWtx(con, con.blockRes, con.blockResLen[0]);
                    if (ret == 0) {
                        event = Iso14443_4_CC.Event.EVENT_S_WTX.intValue();
                    } else {
                        valid = false;
                    }
                }
            }
        } else {
            valid = false;
        }

        if (!valid) {
            event = Iso14443_4_CC.Event.EVENT_UNKNOWN.intValue();
        }
        return event;
    }

    /**
     * Computes the frame waiting time for the next transfer. It starts from the FWT for conf.fwi,
     * using DEFAULT_FWI if fwi is above MAX_FWI. While a WTX is active, the value is scaled by
     * con.wtxm and capped at the macro's maximum. A fixed delta and conf.fwtExtra are then added,
     * and the int result widens to the long fwt of iso14443_4_CcTransceive.
     */
    int iso14443_4_CcCalcFwt(Iso14443_4_CcConnection con) {
        byte fwi;
        if (con.conf.fwi <= IPNFCLibConstants.ISO14443_4_CC.MAX_FWI) {
            fwi = con.conf.fwi;
        } else {
            fwi = IPNFCLibConstants.ISO14443_4_CC.DEFAULT_FWI;
        }

        int fwt = Iso14443_4_Macro.iso14443_4_CcFwt(fwi);
        if (con.wtxm > 0) {
            int fwtTemp = Iso14443_4_Macro.iso14443_4_CcFwtTemp(fwi, con.wtxm);
            if (fwtTemp > Iso14443_4_Macro.iso14443_4_CcMaxFwt()) {
                fwt = Iso14443_4_Macro.iso14443_4_CcMaxFwt();
            } else {
                fwt = fwtTemp;
            }
        }
        fwt += Iso14443_4_Macro.iso14443_4_CcFwtDelta() + con.conf.fwtExtra;

        return fwt;
    }

    /**
     * Header length from a PCB: one byte, plus one each for a CID and a NAD byte when the PCB
     * flags them. Used both to skip header bytes when copying reply data and to check block
     * lengths.
     */
    int iso14443_4_CcCalcHeaderLen(byte pcb) {
        int len = 1;
        if (Iso14443_4_Macro.iso14443_4_CcUseCid(pcb)) {
            len += 1;
        }
        if (Iso14443_4_Macro.iso14443_4_CcUseNad(pcb)) {
            len += 1;
        }
        return len;
    }

    /**
     * Calls devf.transceive and, when devf supplies calcCrc, checks and strips the two trailing
     * CRC bytes. A reply shorter than 3 bytes gives INVALID_RESPONSE, and a mismatch gives
     * FRAME_CRC, which iso14443_4_CcCommand turns into EVENT_ERR_TRANSMIT. Example: with 5 bytes
     * received, the CRC is taken over 3 and compared with bytes 3 and 4, low byte first, and
     * receiveLen[0] becomes 3.
     */
    int iso14443_4_CcTransceive(Iso14443_4_CcConnection con, byte[] transmitBuf, int transmitLen, int receiveBufMaxLen, byte[] receiveBuf, int[] receiveLen, long fwt, long timeout, long fdt) {
        if (con.devf == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (!con.devf.transceiveImpl) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        int ret = con.devf.transceive(transmitBuf, transmitLen, receiveBufMaxLen, receiveBuf, receiveLen, fwt, timeout, fdt);
        if (ret != 0) {

            return ret;
        }

        if (con.devf.calcCrcImpl) {

            if (receiveLen[0] < 3) {

                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            short crc = con.devf.calcCrc(receiveBuf, receiveLen[0] - 2);
            if (receiveBuf[receiveLen[0] - 2] != (byte) (((crc >> (8 * 0)) & 0xff))) {

                return IPNFCLibConstants.Error.FRAME_CRC;
            }

            if (receiveBuf[receiveLen[0] - 1] != (byte) (((crc >> (8 * 1)) & 0xff))) {

                return IPNFCLibConstants.Error.FRAME_CRC;
            }

            receiveLen[0] = receiveLen[0] - 2;
        }

        return 0;
    }

    /**
     * Type A setup: parses the ATS of the TypeaCard in setUpArg into conf. The first ATS byte must
     * equal ats.len[0]. T0 then flags which of TA, TB and TC follow, in that order. Values the
     * card does not give keep conf's own, and useCid and useNad can be cleared here but are never
     * set.
     */
    int iso14443_4_CcStubTypeaSetup(Object setUpArg, Iso14443_4_CcConfig conf) {

        if (setUpArg == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (conf == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // setUpArg must be a TypeaCard; any other type throws ClassCastException.
        Iso14443_4_Card.Iso14443_4_Ats ats = ((TypeaCard) setUpArg).ats;

        if (ats == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        if ((ats.len[0] < 1) || (ats.len[0] > 254)) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        byte len = ats.data[0];

        if (len != ats.len[0]) {

            return IPNFCLibConstants.Error.INVALID_DATA;
        }

        // T0 defaults to 0x02 when the ATS carries no format byte
        byte t0 = 0x02;
        int pos;
        if (len < 2) {
            pos = 1;
        } else {
            t0 = ats.data[1];
            pos = 2;
        }

        byte ta;
        // Each optional byte is read only if the ATS is long enough to hold it; otherwise the ATS
        // is rejected with INVALID_DATA.
        if ((t0 & 0x10) != 0) {
            if (len < (pos + 1)) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }
            ta = ats.data[pos];
            pos++;
        } else {
            ta = 0;
        }
        byte tb;
        if ((t0 & 0x20) != 0) {
            if (len < (pos + 1)) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }
            tb = ats.data[pos];
            pos++;
        } else {
            // Without TB, 0x40 yields sfgi 0 and fwi 4 below.
            tb = 0x40;
        }
        byte tc;
        if ((t0 & 0x40) != 0) {
            if (len < (pos + 1)) {

                return IPNFCLibConstants.Error.INVALID_DATA;
            }
            // pos is not advanced after TC because nothing further is read.
            tc = ats.data[pos];
        } else {
            tc = 0;
        }
        // Example: ATS 05 78 80 70 02 has T0 0x78, so TA, TB and TC are present and fsci is 8. TA
        // 0x80 gives dr 0, ds 0 and sameD true. TB 0x70 gives sfgi 0 and fwi 7, and TC 0x02 keeps
        // CID but clears NAD.
        if ((tc & 0x02) == 0) {
            conf.useCid = false;
        }
        if ((tc & 0x01) == 0) {
            conf.useNad = false;
        }

        conf.fsci = (byte) (t0 & 0x0f);

        // TA's bit rate fields are taken only when its 0x08 bit is clear; otherwise dr, ds and
        // sameD keep conf's values.
        if ((ta & 0x08) == 0) {
            conf.dr = (byte) (ta & 0x07);
            conf.ds = (byte) ((ta >> 4) & 0x07);
            if ((ta & 0x80) == 0) {
                conf.sameD = false;
            } else {
                conf.sameD = true;
            }
        }
        conf.sfgi = (byte) (tb & 0x0f);
        conf.fwi = (byte) ((tb >> 4) & 0x0f);
        conf.fsci = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.fsci, (byte) 8, (byte) 8);
        // fsdi is not read from the ATS, so only conf's own value goes through the macro.
        conf.fsdi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.fsdi, (byte) 8, (byte) 8);
        conf.sfgi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.sfgi, (byte) 14, (byte) 0);
        conf.fwi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.fwi, (byte) 14, (byte) 4);
        // Type A adds no extra FWT margin, uses the default frame delay time and turns advanced
        // features off.
        conf.fwtExtra = 0;

        conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
        conf.advancedFeature = false;
        return 0;
    }


    /**
     * Type A frame CRC, computed byte by byte through sIso14443_4_CcStubTypeaCrcTable from preset
     * 0x6363 with no final inversion. Each step indexes the table with the low byte of crc XOR
     * data and XORs the entry with crc shifted right by 8. Callers store the result low byte
     * first.
     */
    short iso14443_4_CcStubTypeaCalcCrc(byte[] data, int len) {
        if (data == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        short preset = 0x6363;
        short crc = preset;
        int i;
        for (i = 0; i < len; i++) {
            byte endata = (byte) (crc ^ data[i]);
            short tabData = IPNFCLibConstants.sIso14443_4_CcStubTypeaCrcTable[endata & 0xff];
            short crcHigh = (short) ((crc & 0xffff) >> 8);
            crc = (short) (tabData ^ crcHigh);
        }
        return crc;
    }

    /**
     * Wires a Type A device-function object to this class's NFC100 device. calcCrcImpl is false,
     * so blocks are built without a software CRC, iso14443_4_CcTransceive checks none, and
     * iso14443_4_CcCommand takes 2 bytes off the frame size limits.
     */
    int iso14443_4_CcStubTypeaNfc100Initialize(Iso14443_4_Info info) {
        info.devf = new Iso14443_4_CcStubTypeaNfc100();
        info.devf.setupImpl = true;
        info.devf.transceiveImpl = true;
        info.devf.setRfConfigImpl = true;
        info.devf.calcCrcImpl = false;
        info.devf.dev = super.dev;
        return 0;
    }

    /**
     * Sleeps for fdt before sending, then sends the frame with nfc100RfCommand, passing fwt and
     * timeout for the reply.
     */
    int iso14443_4_CcStubTypeaNfc100Transceive(byte[] transmitBuf, int transmitLen, int receiveBufMaxLen, byte[] receiveBuf, int[] receiveLen, long fwt, long timeout, long fdt) {
        if (transmitBuf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (receiveBuf == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        utlMsleep(fdt);
        int ret = nfc100RfCommand(transmitBuf, transmitLen, receiveBufMaxLen, receiveBuf, receiveLen, null, null, false,
                fwt, timeout);
        if (ret != 0) {

            return ret;
        }

        return 0;
    }

    /**
     * Copies the default Type A protocol settings into a 38-byte buffer, clears the bytes at
     * offsets 3 and 5, and sends the result with nfc100SetProtocol.
     */
    int iso14443_4_CcStubTypeaNfc100SetRfConfig(int timeout) {

        byte temp[] = new byte[38];
        int len = IPNFCLibConstants.nfc100TypeaDefaultProtocol.length;

        System.arraycopy(IPNFCLibConstants.nfc100TypeaDefaultProtocol, 0, temp, 0, len);
        temp[3] = 0x00;
        temp[5] = 0x00;
        int ret = nfc100SetProtocol(temp, len, timeout);
        if (ret != 0) {
            return ret;
        }
        return 0;
    }

    /**
     * Type B setup: reads the protocol info of the TypebCard in setUpArg into conf. Byte 0 holds
     * the bit rates. Byte 1 holds the frame size code in its high nibble and the frame delay code
     * in bits 1-2. Byte 2 holds fwi in its high nibble and the CID and NAD support bits, and an
     * optional byte 3 holds sfgi in its high nibble.
     */
    int iso14443_4_CcStubTypebSetup(Object setUpArg, Iso14443_4_CcConfig conf) {
        if (setUpArg == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (conf == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        byte[] protocolInfo = ((TypebCard) setUpArg).protocolInfo;
        byte protocolInfoLen = ((TypebCard) setUpArg).protocolInfoLen;
        TypebCardAttrib attrib = ((TypebCard) setUpArg).attrib;

        if (protocolInfo == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // Only 3 or 4 bytes are accepted, and byte 3 is read only when there are 4.
        if ((protocolInfoLen < 3) || (protocolInfoLen > 4)) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // As with Type A, CID and NAD can be turned off here but never on.
        if ((protocolInfo[2] & 0x01) == 0) {
            conf.useCid = false;
        }
        if ((protocolInfo[2] & 0x02) == 0) {
            conf.useNad = false;
        }

        conf.fsci = (byte) ((protocolInfo[1] >> 4) & 0x0f);

        if ((protocolInfo[0] & 0x08) == 0) {
            conf.dr = (byte) (protocolInfo[0] & 0x07);

            conf.ds = (byte) ((protocolInfo[0] >> 4) & 0x07);

            if ((protocolInfo[0] & 0x80) == 0) {
                conf.sameD = false;
            } else {
                conf.sameD = true;
            }
        }
        conf.fwi = (byte) ((protocolInfo[2] >> 4) & 0x0f);

        if (protocolInfoLen >= 4) {
            conf.sfgi = (byte) ((protocolInfo[3] >> 4) & 0x0f);

        } else {

            conf.sfgi = 0;
        }
        conf.fsci = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.fsci, (byte) 8, (byte) 8);
        // fsdi is not taken from the card, so conf's own value goes through the macro like the
        // others.
        conf.fsdi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.fsdi, (byte) 8, (byte) 8);
        conf.sfgi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.sfgi, (byte) 14, (byte) 0);
        conf.fwi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.fwi, (byte) 14, (byte) 4);

        // Type B adds 20 to every frame waiting time through iso14443_4_CcCalcFwt, where Type A
        // adds none.
        conf.fwtExtra = 20;

        // two-bit code in bits 1-2 of the protocol type byte
        byte fdtCode;
        fdtCode = (byte) ((protocolInfo[1] & 0x06) >> 1);
        // Without advancedFeature the default delay is used; otherwise the code picks one of four
        // values. Example: byte 1 of 0x84 gives fsci 8 and code 2, so conf.fdt becomes
        // iso14443_4_CcUnitMs(5376).
        if (!conf.advancedFeature) {

            conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
        } else if (fdtCode == (byte) 0x00) {

            conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(1720);
        } else if (fdtCode == (byte) 0x01) {

            conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(3328);
        } else if (fdtCode == (byte) 0x02) {
            conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(5376);
        } else if (fdtCode == (byte) 0x03) {

            conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(9472);
        }

        return 0;
    }

    /**
     * Type B frame CRC: the same table-driven stepping as the Type A routine, but from preset
     * 0xFFFF and with a ones' complement of the result.
     */
    short iso14443_4_CcStubTypebCalcCrc(byte[] data, int len) {
        if (data == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        short preset = (short) 0xFFFF;
        short crc = preset;

        int i;
        for (i = 0; i < len; i++) {
            int endata = (crc ^ data[i]) & 0xff;

            crc = (short) (IPNFCLibConstants.sIso14443_4_CcStubTypebCrcTable[endata] ^ ((crc & 0xffff) >> 8));
        }

        crc = (short) ~crc;
        crc = (short) (crc & (short) 0xFFFF);

        return crc;
    }

    /**
     * Same wiring as the Type A initializer, but with a Type B device-function object.
     */
    int iso14443_4_CcStubTypebNfc100Initialize(Iso14443_4_Info info) {
        info.devf = new Iso14443_4_CcStubTypebNfc100();
        info.devf.setupImpl = true;
        info.devf.transceiveImpl = true;
        info.devf.setRfConfigImpl = true;
        info.devf.calcCrcImpl = false;
        info.devf.dev = super.dev;
        return 0;
    }

    /**
     * Same as the Type A transceive stub except that dev must also be non-null. dev is only
     * checked; the frame goes out through this class's own nfc100RfCommand.
     */
    int iso14443_4_CcStubTypebNfc100Transceive(HardwareDevice dev, byte[] transmitBuf, int transmitLen, int receiveBufMaxLen, byte[] receiveBuf, int[] receiveLen, long fwt, long timeout, long fdt) {
        if (dev == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (transmitBuf == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (receiveBuf == null) {

            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        utlMsleep(fdt);

        int ret = nfc100RfCommand(transmitBuf, transmitLen, receiveBufMaxLen, receiveBuf, receiveLen, null, null, false, fwt, timeout);
        if (ret != 0) {

            return ret;
        }

        return 0;
    }

    /**
     * Same as the Type A RF configuration but with the Type B default protocol; dev is not used.
     */
    int iso14443_4_CcStubTypebNfc100SetRfConfig(HardwareDevice dev, int timeout) {

        byte temp[] = new byte[38];
        int len = IPNFCLibConstants.nfc100TypebDefaultProtocol.length;

        System.arraycopy(IPNFCLibConstants.nfc100TypebDefaultProtocol, 0, temp, 0, len);
        temp[3] = 0;
        temp[5] = 0;
        int ret = nfc100SetProtocol(temp, len, timeout);
        if (ret != 0) {
            return ret;
        }
        return 0;
    }
}
