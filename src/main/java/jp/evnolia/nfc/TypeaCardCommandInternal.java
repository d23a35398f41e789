/*
 * Polls a Type A card through the reader and fills the caller's TypeaCard. It resets the reader
 * and sets it up as a 106 kbit/s initiator, then sends REQA or WUPA to get the ATQA. A Type 1 tag
 * is identified with RID and READ. Any other card gets the cascade anticollision, or a direct
 * select when the caller supplies a UID, and then an optional ISO 14443-4 activation with RATS and
 * PPS. Each step returns an int status, 0 on success, and the first non-zero status aborts the
 * chain. Temporary rf config changes go through nfc100TypeaSetProtocol, which can save the current
 * values of the same keys so they can be written back, while the cached mode and speed getters and
 * setters let unchanged reader settings be skipped.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

/**
 * Package-private; the reader commands and the cached mode and speed accessors used here are
 * inherited through Iso14443_4_CC.
 */
class TypeaCardCommandInternal extends Iso14443_4_CC {
    /**
     * Returns 0 with card.atqa, card.uid, card.uidLen and card.sak filled, or the first non-zero
     * status of a step. When appUidLen <= 0 the UID is found by anticollision; otherwise appUid
     * must be a 4, 7 or 10 byte UID that is selected directly.
     */
    protected int nfc100TypeaPollingInternal(boolean reqaMode, byte[] appUid, int appUidLen, Iso14443_4_Card.Iso14443_4_Param appIso14443_4Param, TypeaCard card, Iso14443_4_Card.Iso14443_4_Ats ats, Iso14443_4_Info privData, long timeout) {
        int ret;

        /* uid length = 4, 7 or 10 */
        if (appUidLen > 0) {
            if (appUidLen < 4 || appUidLen > 10) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
            // Same as appUidLen % 3 == 1: 7 gives 7 - 6 = 1 and passes, while 5 gives 5 - 3 = 2
            // and is rejected.
            if ((appUidLen - (appUidLen / 3) * 3) != 1) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
            if (appUid == null) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
        }
        /* check parameter[card] */
        if (card == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        /* initialise nfc100 status */
        if ((ret = nfc100Reset(IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_RF_TIMEOUT)) != 0) {
            return ret;
        }
        /* initialize to initiator TypeA */
        if ((ret = nfc100TypeaSetupInitiator()) != 0) {
            return ret;
        }
        if ((ret = nfc100TypeaSendReqaWupa(reqaMode, card, timeout)) != 0) {
            return ret;
        }
        /* ATQA 0x0C00 is answered by a Type 1 tag */
        if ((short) (((short) card.atqa[0] << 8) | ((short) card.atqa[1] << 0)) == IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_TYPE1TAG_ATQA) {
            if ((ret = nfc100TypeaAnticollisionType1tag(card, timeout)) != 0) {
                return ret;
            }
            // The Type 1 path never runs ISO 14443-4 activation, so no ATS or protocol data is
            // kept on the card.
            card.ats = null;
            card.privData = null;
        } else {
            // No UID from the caller means full anticollision; a given UID is selected level by
            // level without it.
            if (appUid == null || appUidLen <= 0) {
                if ((ret = nfc100TypeaAnticollision(card, timeout)) != 0) {
                    return ret;
                }
            } else {
                if ((ret = nfc100TypeaSendSelect(appUid, appUidLen, card, timeout)) != 0) {
                    return ret;
                }
            }
            // Attached before activation because nfc100TypeaIso14443_4_Activate writes the
            // received ATS into card.ats.
            card.ats = ats;
            card.privData = privData;
            // Activation needs SAK bit 0x20 (ISO 14443-4 compliant), an ATS buffer, protocol data
            // and parameters; if any is missing, the card stays at layer 3.
            if (ats != null && privData != null && (card.sak & 0x20) != 0 && appIso14443_4Param != null) {
                if ((ret = nfc100TypeaIso14443_4_Activate(card, appIso14443_4Param, privData, timeout)) != 0) {
                    return ret;
                }
            } else {
                card.ats = null;
                card.privData = null;

                // A length of 0 tells the caller that no ATS was received even though a buffer was
                // passed.
                if (ats != null) {
                    ats.len[0] = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Sets both directions to 106 kbit/s and loads the default Type A protocol. This happens only
     * when the cached mode or any of the four cached speed values differ. The cache is written
     * only after both reader commands succeed, so after a failure it stays as it was and the next
     * call tries again.
     */
    private int nfc100TypeaSetupInitiator() {
        int ret;

        if (getNfc100LastMode() != IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEA ||
            getNfc100TxRbt() != IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K ||
            getNfc100TxSpeed() != IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K ||
            getNfc100RxRbt() != IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K ||
            getNfc100RxSpeed() != IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K) {
            if ((ret = nfc100SetRfSpeed(
                        IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K, IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K,
                        IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K, IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K,
                        IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_RF_TIMEOUT)) != 0) {
                return ret;
            }
            /* set protocol setting for TypeA Initiator */
            if ((ret = nfc100SetProtocol(
                        IPNFCLibConstants.nfc100TypeaDefaultProtocol, IPNFCLibConstants.nfc100TypeaDefaultProtocol.length,
                        IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT)) != 0) {
                return ret;
            }

            setNfc100LastMode(IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEA);
            setNfc100TxRbt(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K);
            setNfc100TxSpeed(IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K);
            setNfc100RxRbt(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K);
            setNfc100RxSpeed(IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K);
        }
        return 0;
    }

    /**
     * Sends REQA (reqaMode true) or WUPA and stores the 2-byte ATQA in card.atqa. The pairs in
     * rfConfig apply only around this exchange: their current values are read into rfConfigSaved
     * first and written back afterwards.
     */
    private int nfc100TypeaSendReqaWupa(boolean reqaMode, TypeaCard card, long timeout) {
        int ret2;
        // Seven key/value pairs, hence rfConfigLen of 14.
        byte[] rfConfig = {1, 0, 2, 0, 4, 0, 5, 1, 6, 0, 7, 7, 8, 0};
        byte[] rfConfigSaved = new byte[14];
        int[] rfConfigLen = new int[1];

        byte[] cmd = new byte[1];
        byte[] rsp = new byte[2];
        int[] rspLen = new int[1];

        /* initialize for saving rf config set */
        rfConfigLen[0] = 14;

        /* set ad-hoc rf config set */
        if ((ret2 = nfc100TypeaSetProtocol(rfConfig, rfConfigLen, rfConfigSaved)) != 0) {
            return ret2;
        }

        /* prepare REQA/WUPA */
        cmd[0] = reqaMode ? IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_REQA : IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_WUPA;

        if ((ret2 = nfc100RfCommand(
                cmd, cmd.length, rsp.length, rsp, rspLen, null, null,
                false,
                2L,
                timeout)) != 0) {
            // Here and in the other exchanges of this class, BUF_OVERFLOW is reported to the
            // caller as INVALID_RESPONSE.
            if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            return ret2;
        }

        /* REQA/WUPA should return 2 byte ATQA */
        if (rspLen[0] != 2) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        // The two ATQA bytes are stored in reverse order of reception; the Type 1 check in
        // nfc100TypeaPollingInternal relies on this order.
        card.atqa[0] = rsp[1];
        card.atqa[1] = rsp[0];

        /* restore rf config set */
        if ((ret2 = nfc100TypeaSetProtocol(rfConfigSaved, rfConfigLen, null)) != 0) {
            return ret2;
        }

        return 0;
    }

    /**
     * Runs the ISO 14443-3 cascade for levels 1 to 3. Each level gets UID CLn plus BCC, resolves
     * collisions bit by bit, and is then selected. The SAK cascade bit 0x04 decides whether
     * another level follows. Example: a 7-byte UID yields 3 bytes at level 1 (cascade tag dropped)
     * and 4 at level 2, so card.uidLen is 7; a 10-byte UID gives 3 + 3 + 4.
     */
    private int nfc100TypeaAnticollision(TypeaCard card, long timeout) {
        int ret2;
        /* anti-collision / select command and its response */
        byte[] acSelectClCmd = new byte[7];
        byte[] acSelectClRsp = new byte[7];
        int[] acSelectClRspLen = new int[1];
        /* collision information reported with the response */
        int[] bitCollisionPos = new int[1];
        byte[] bitCollisionVal = new byte[1];
        /* UID CLn and BCC of the current cascade level */
        byte[] uidCl = new byte[5];
        /* rf config set for anti-collision and the saved one */
        byte[] rfConfig = {1, 0, 2, 0, 4, 1, 6, 1, 7, 8};
        byte[] rfConfigSaved = new byte[10];
        int[] rfConfigLen = new int[1];
        /* ad-hoc rf config set for a partial frame and the saved one */
        byte[] adhocConfig = new byte[2];
        byte[] adhocConfigSaved = new byte[2];
        int[] adhocConfigLen = new int[1];
        /* UID collected over the cascade levels */
        byte[] uid = new byte[10];
        int acSelectLen = 0;

        rfConfigLen[0] = 10;

        /* set rf config set for anti-collision, saving the current one */
        if ((ret2 = nfc100TypeaSetProtocol(rfConfig, rfConfigLen, rfConfigSaved)) != 0) {
            return ret2;
        }

        // If SAK still has bit 0x04 after level 3, the loop ends with 9 bytes collected.
        for (int ii = 1; ii <= 3; ii++) {
            acSelectClCmd[0] = TypeaCardMacro.selCmdClN(ii);
            // NVB 0x20 means only SEL and NVB are sent, so every card in the field answers with
            // its whole UID CLn.
            acSelectClCmd[1] = (byte) 0x20;

            ret2 = nfc100RfCommand(
                acSelectClCmd, 2, acSelectClRsp.length, acSelectClRsp, acSelectClRspLen,
                bitCollisionPos, bitCollisionVal, false, 2L, timeout);

            // A DEVICE error with collision position 8 is handled as a collision; any other
            // non-zero result aborts in the branch below.
            if (ret2 == IPNFCLibConstants.Error.DEVICE && bitCollisionPos[0] == 8) {
                System.arraycopy(acSelectClRsp, 0, uidCl, 0, 5);
                /* collision: resend the known bits until no more collision is reported */
                while (bitCollisionPos[0] == 8) {
                    // Number of bytes returned by the previous exchange, which become the known
                    // prefix to resend.
                    int validLen = (byte) (acSelectClRspLen[0] & 0xff);
                    // The upper nibble counts whole bytes including SEL and NVB (the + 0x20 adds
                    // those two), and the lower nibble counts valid bits of a partial byte.
                    // Example: validLen 2 and bitCollisionVal 3 give (1 << 4 | 3) + 0x20 = 0x33,
                    // which is 3 whole bytes plus 3 bits; bitCollisionVal 8 gives (2 << 4) + 0x20
                    // = 0x40, which is 4 whole bytes.
                    byte numTransmittedBit = (byte) ((byte) (bitCollisionVal[0] == 8 ? validLen << 4 : (validLen - 1) << 4 | bitCollisionVal[0]) + 0x20);
                    acSelectClCmd[0] = TypeaCardMacro.selCmdClN(ii);
                    acSelectClCmd[1] = numTransmittedBit;
                    System.arraycopy(uidCl, 0, acSelectClCmd, 2, validLen);
                    // After adding 2 for SEL and NVB, validLen - 1 indexes the last UID byte
                    // copied; bitCollisionVal 3, for example, ORs 0x04 into it.
                    validLen += 2;
                    /* set the bit at the collision position to 1 */
                    acSelectClCmd[validLen - 1] |= 1 << (bitCollisionVal[0] - 1);

                    // Key 7 is set to the collision bit value for this single partial frame; its
                    // old value goes to adhocConfigSaved and is written back after the exchange.
                    adhocConfig[0] = 7;
                    adhocConfig[1] = bitCollisionVal[0];
                    adhocConfigLen[0] = 2;
                    if ((ret2 = nfc100TypeaSetProtocol(adhocConfig, adhocConfigLen, adhocConfigSaved)) != 0) {
                        return ret2;
                    }

                    // The length sent is the previous response length plus SEL and NVB. The answer
                    // overwrites acSelectClRsp, its length and the collision outputs that drive
                    // the while test.
                    if ((ret2 = nfc100RfCommand(
                            acSelectClCmd, acSelectClRspLen[0] + 2, acSelectClRsp.length, acSelectClRsp, acSelectClRspLen,
                            bitCollisionPos, bitCollisionVal, false, 2L, timeout)) != 0) {
                        if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                            ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
                        }
                        return ret2;
                    }

                    if ((ret2 = nfc100TypeaSetProtocol(adhocConfigSaved, adhocConfigLen, null)) != 0) {
                        return ret2;
                    }
                }
            } else if (ret2 != 0) {
                if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                    ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
                }
                return ret2;
            }

            // The final answer for a level must be 5 bytes: four UID CLn bytes and the BCC.
            if (acSelectClRspLen[0] != 5) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            System.arraycopy(acSelectClRsp, 0, uidCl, 0, 5);
            // Sends uidCl including its BCC and stores the answer in card.sak, which the cascade
            // test below reads.
            if ((ret2 = nfc100TypeaSelectInternal(card, uidCl, ii, timeout)) != 0) {
                return ret2;
            }
            if ((card.sak & 4) != 0) {
                /* UID not complete: skip the cascade tag */
                System.arraycopy(uidCl, 1, uid, acSelectLen, 3);
                acSelectLen += 3;
            } else {
                System.arraycopy(uidCl, 0, uid, acSelectLen, 4);
                acSelectLen += 4;
                break;
            }
        }

        // card.uid must hold at least acSelectLen bytes, up to 10.
        card.uidLen = acSelectLen;
        System.arraycopy(uid, 0, card.uid, 0, acSelectLen);

        /* restore rf config set */
        if ((ret2 = nfc100TypeaSetProtocol(rfConfigSaved, rfConfigLen, null)) != 0) {
            return ret2;
        }

        return 0;
    }

    /**
     * Identifies a Type 1 tag without anticollision. RID returns 6 bytes, and bytes 2 to 5 are the
     * first four UID bytes. READ at byte addresses 4, 5 and 6 then returns 2 bytes each, and the
     * second byte is appended, so card.uidLen ends at 7.
     */
    private int nfc100TypeaAnticollisionType1tag(TypeaCard card, long timeout) {
        int ret2;
        byte[] acUpdateCmd = new byte[7];
        byte[] acUpdateRsp = new byte[6];
        int[] acUpdateRspLen = new int[1];

        /* set protocol setting for Type 1 tag */
        if ((ret2 = nfc100SetProtocol(
                IPNFCLibConstants.nfc100Type1tagDefaultProtocol,
                IPNFCLibConstants.nfc100Type1tagDefaultProtocol.length,
                IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT)) != 0) {
            return ret2;
        }

        acUpdateCmd[0] = IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_TYPE1TAG_CMD_RID;  // RID - identify command
        acUpdateCmd[1] = 0x00;  // reserved
        acUpdateCmd[2] = 0x00;  // reserved
        // Indexes 3 to 5 are cleared here; index 6 is zero from allocation.
        Arrays.fill(acUpdateCmd, 3, 6, (byte) 0);  // clear UID bytes

        if ((ret2 = nfc100RfCommand(acUpdateCmd, acUpdateCmd.length, acUpdateRsp.length, acUpdateRsp, acUpdateRspLen, null, null, false, 2L, timeout)) != 0) {
            if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            return ret2;
        }

        if (acUpdateRspLen[0] != 0x06) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        System.arraycopy(acUpdateRsp, 2, card.uid, 0, 4);
        card.uidLen = 4;

        for (int ii = 0x04; ii <= 0x06; ii++) {
            acUpdateCmd[0] = IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_TYPE1TAG_CMD_READ;  // READ command
            acUpdateCmd[1] = (byte) ii;  // byte address
            acUpdateCmd[2] = 0x00;  // reserved
            // READ carries the 4 UID bytes obtained from RID in cmd[3] to cmd[6].
            System.arraycopy(card.uid, 0, acUpdateCmd, 3, 4);

            if ((ret2 = nfc100RfCommand(acUpdateCmd, acUpdateCmd.length, acUpdateRsp.length, acUpdateRsp, acUpdateRspLen, null, null, false, 2L, timeout)) != 0) {
                if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                    ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
                }
                return ret2;
            }

            if (acUpdateRspLen[0] != 2) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            // ii is both the READ address and the card.uid index, so address 4 fills uid[4];
            // card.uid therefore needs at least 7 bytes.
            card.uid[ii] = acUpdateRsp[1];
            card.uidLen++;
        }

        return 0;
    }

    /**
     * Sends RATS for the ATS, then sets up the protocol state. It then picks the fastest bitrate
     * that both the caller and the card allow. If that differs from the reader's cached setting,
     * it sends PPS and switches the reader. card.ats must already be set, which
     * nfc100TypeaPollingInternal does before calling.
     */
    private int nfc100TypeaIso14443_4_Activate(TypeaCard card, Iso14443_4_Card.Iso14443_4_Param appIso14443_4Param, Iso14443_4_Info privData, long timeout) {
        int ret2;
        /* RATS command */
        byte[] ratsCmd = new byte[2];
        /* PPS request and response */
        byte[] ppsCmd = new byte[3];
        byte[] ppsRsp = new byte[1];
        int[] ppsRspLen = new int[1];
        /* rf speed settings and DRI/DSI derived from the negotiated bitrates */
        int txRbt;
        int txSpeed;
        int dri;
        int rxRbt;
        int rxSpeed;
        int dsi;

        if (appIso14443_4Param == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        /* send RATS */
        ratsCmd[0] = (byte) 0xE0;
        // Example: fsdi 8 and cid 0 give 0x80; each value is masked to its nibble, so higher bits
        // are dropped.
        ratsCmd[1] = (byte) ((((appIso14443_4Param.fsdi) << 4) & 0xF0) | (((appIso14443_4Param.cid) << 0) & 0x0F));
        long ratsTimeout = Iso14443_4_Macro.iso14443_4_CcUnitMs(71680) + 20L;
        // The ATS goes straight into card.ats.data with its length in card.ats.len[0], at most
        // ISO14443_4_CARD_MAX_ATS_LEN bytes.
        if ((ret2 = nfc100RfCommand(ratsCmd, ratsCmd.length, Iso14443_4_Card.ISO14443_4_CARD_MAX_ATS_LEN, card.ats.data, card.ats.len, null, null, false, ratsTimeout, timeout)) != 0) {
            if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            return ret2;
        }

        if (card.ats.len[0] < 1) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        card.privData = privData;
        /* setup default configuration parameters */
        if ((ret2 = iso14443_4_CcGetDefaultConfig(privData.conf)) != 0) {
            return ret2;
        }

        /* apply application specific parameters */
        if (appIso14443_4Param != null) {
            if (!appIso14443_4Param.useCid) {
                privData.conf.useCid = false;
            }
            if (appIso14443_4Param.useNad) {
                privData.conf.useNad = true;
            }
            privData.conf.cid = appIso14443_4Param.cid;
            privData.conf.nad = appIso14443_4Param.nad;
            privData.conf.fsdi = appIso14443_4Param.fsdi;
            if (appIso14443_4Param.fsdi == 15) {
                privData.conf.advancedFeature = true;
            }
        }
        // These two set-up calls must run after the configuration is complete, since
        // iso14443_4_CcInitialize takes privData.conf; privData.conn.conf is read only after them.
        if ((ret2 = iso14443_4_CcStubTypeaNfc100Initialize(privData)) != 0) {
            return ret2;
        }
        if ((ret2 = iso14443_4_CcInitialize(privData.conn, privData.devf, privData.conf, card)) != 0) {
            return ret2;
        }

        /* bitrates supported by both sides */
        {
            // Only the low three bits count: bit 2 selects 848, bit 1 selects 424 and bit 0
            // selects 212 kbit/s. Example: drCapability 3 and card dr 6 give 3 & 6 = 2, so 424
            // kbit/s and dri 2 are chosen.
            byte drMap = (byte) (appIso14443_4Param.drCapability & 7 & (privData.conn.conf.dr & 7));
            byte dsMap = (byte) (appIso14443_4Param.dsCapability & 7 & (privData.conn.conf.ds & 7));

            // When the card requires the same divisor both ways, both maps become their
            // intersection; for example, dr 6 and ds 2 both become 2.
            if (privData.conn.conf.sameD) {
                drMap = (byte) (dsMap & drMap);
                dsMap = drMap;
            }

            // The highest common bit wins; an empty map falls back to 106 kbit/s with DRI or DSI
            // 0.
            if ((drMap & 4) != 0x0) {
                txRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_848K;
                txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_848K;
                dri = 3;
            } else if ((drMap & 2) != 0x0) {
                txRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_424K;
                txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_424K;
                dri = 2;
            } else if ((drMap & 1) != 0x0) {
                dri = 1;
                txRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_212K;
                txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_212K;
            } else {
                dri = 0;
                txRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K;
                txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K;
            }

            if ((dsMap & 4) != 0x0) {
                rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_848K;
                rxRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_848K;
                dsi = 3;
            } else if ((dsMap & 2) != 0x0) {
                rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_424K;
                rxRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_424K;
                dsi = 2;
            } else if ((dsMap & 1) != 0x0) {
                dsi = 1;
                rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_212K;
                rxRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_212K;
            } else {
                dsi = 0;
                rxRbt = IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443A_106K;
                rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443A_106K;
            }
        }

        // Waits the guard time derived from the card's SFGI before the next frame.
        utlMsleep(Iso14443_4_Macro.iso14443_4_CcFwt(privData.conn.conf.sfgi));
        // PPS is skipped when the reader is already in Type A mode at the chosen speeds, for
        // example when both maps are empty and the 106 kbit/s setup is still cached.
        if (getNfc100LastMode() != IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEA ||
            getNfc100TxRbt() != txRbt ||
            getNfc100TxSpeed() != txSpeed ||
            getNfc100RxRbt() != rxRbt ||
            getNfc100RxSpeed() != rxSpeed) {
            /* PPSS, PPS0 (PPS1 present), PPS1 (DSI, DRI) */
            ppsCmd[0] = (byte) (privData.conn.conf.cid | IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_PPS);
            ppsCmd[1] = 0x11;
            // Example: dsi 2 and dri 2 give 0x08 | 0x02 = 0x0A.
            ppsCmd[2] = (byte) ((dsi << 2) & 0x0C | (dri << 0) & 0x03);

            byte fwi = privData.conn.conf.fwi;
            // Response wait is the FWT for the card's FWI (FWI 4 when FWI exceeds 14), plus the
            // delta and 20.
            if ((ret2 = nfc100RfCommand(
                    ppsCmd,
                    ppsCmd.length,
                    ppsRsp.length,
                    ppsRsp,
                    ppsRspLen,
                    null,
                    null,
                    false,
                    (long) Iso14443_4_Macro.iso14443_4_CcFwt(fwi > 14 ? 4 : fwi)
                            + Iso14443_4_Macro.iso14443_4_CcFwtDelta()
                            + 20L,
                    timeout)) != 0) {
                if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                    ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
                }
                return ret2;
            }

            // A valid PPS answer is one byte whose upper nibble is 0xD; its CID nibble is not
            // checked.
            if (ppsRspLen[0] != 1 || (ppsRsp[0] & 0xF0) != 0xD0) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            // The reader changes speed only after the card has accepted PPS, because the PPS
            // exchange itself runs at the old rate.
            if ((ret2 = nfc100SetRfSpeed(
                    (byte) txRbt,
                    (byte) txSpeed,
                    (byte) rxRbt,
                    (byte) rxSpeed,
                    timeout)) != 0) {
                return ret2;
            }

            // The protocol set is written again after the speed change, then the cache is updated
            // to match.
            if ((ret2 = nfc100SetProtocol(
                    IPNFCLibConstants.nfc100TypeaDefaultProtocol,
                    IPNFCLibConstants.nfc100TypeaDefaultProtocol.length,
                    IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT)) != 0) {
                return ret2;
            }

            setNfc100LastMode(IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEA);
            setNfc100TxRbt(txRbt);
            setNfc100TxSpeed(txSpeed);
            setNfc100RxRbt(rxRbt);
            setNfc100RxSpeed(rxSpeed);
        }

        return 0;
    }

    /**
     * Selects a caller-supplied UID without anticollision. A 10-byte UID needs 3 levels, 7 bytes
     * need 2, and anything else needs 1 (only 4 reaches here after the polling checks). Level ii
     * starts at UID offset (ii - 1) * 3.
     */
    private int nfc100TypeaSendSelect(byte[] appUid, int appUidLen, TypeaCard card, long timeout) {

        byte[] selectCmd = new byte[5];

        int ii = 1;

        /* 1. check uid length */
        int selectLen = 0;
        if (appUidLen == 10) {
            selectLen = 3;
        } else if (appUidLen == 7) {
            selectLen = 2;
        } else {
            selectLen = 1;
        }

        /* 2. send select command for each CL */
        for (ii = 1; ii <= selectLen; ii++) {
            // The last level sends four UID bytes; earlier levels send cascade tag 0x88 and three
            // UID bytes, because the fourth copied byte is overwritten by the BCC. Example for 7
            // bytes: level 1 sends 88 u0 u1 u2 BCC, and level 2 sends u3 u4 u5 u6 BCC.
            if(ii == selectLen) {
                System.arraycopy(appUid, (ii - 1) * 3, selectCmd, 0, 4);
            }
            else {
                selectCmd[0] = (byte) 0x88;
                System.arraycopy(appUid, (ii - 1) * 3, selectCmd, 1, 4);
            }

            // BCC is the XOR of the four bytes before it.
            selectCmd[4] = 0x00;
            for(int l_i = 0; l_i < 4; l_i++){
                selectCmd[4] ^= selectCmd[l_i];
            }

            int ret2 = nfc100TypeaSelectInternal(card, selectCmd, ii, timeout);
            if (ret2 != 0) {
                return ret2;
            }

            // Only the last level's SAK is checked; a cascade bit there means the card's UID is
            // longer than the one given.
            if (ii == selectLen && (card.sak & 4) != 0) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
        }

        /* 3. set tag's uid */
        System.arraycopy(appUid, 0, card.uid, 0, appUidLen);
        card.uidLen = appUidLen;

        return 0;
    }

    /**
     * Sends SEL with NVB 0x70 (all 7 bytes valid) plus the first 5 bytes of uid (UID CLn and BCC),
     * and expects a 1-byte SAK; uid must hold at least 5 bytes. The rf config pairs are saved and
     * restored around the exchange.
     */
    private int nfc100TypeaSelectInternal(TypeaCard card, byte[] uid, int cardLevel, long timeout) {
        int ret2;

        byte[] rfConfig = {1, 1, 2, 1, 4, 1, 6, 0, 7, 8};

        int[] rfConfigLen = new int[1];
        byte[] rfConfigSaved = new byte[10];

        byte[] selectCmd = new byte[7];
        byte[] selectRsp = new byte[1];
        int[] rspLen = new int[1];


        /* initialize for rf config set */
        rfConfigLen[0] = 10;

        /* set rf config set for select, saving the current one */
        if ((ret2 = nfc100TypeaSetProtocol(rfConfig, rfConfigLen, rfConfigSaved)) != 0) {
            return ret2;
        }


        /* fill select command: SEL, NVB 0x70, UID CLn and BCC */
        selectCmd[0] = TypeaCardMacro.selCmdClN(cardLevel);
        selectCmd[1] = 0x70;
        System.arraycopy(uid, 0, selectCmd, 2, 5);

        /* send select command */
        if ((ret2 = nfc100RfCommand(
                 selectCmd,
                 7,
                 selectRsp.length,
                 selectRsp,
                 rspLen,
                 null,
                 null,
                 false,
                 2L,
                 timeout)) != 0) {
            if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            return ret2;
        }

        if (rspLen[0] != 1) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        card.sak = selectRsp[0];

        /* restore rf config set */
        if ((ret2 = nfc100TypeaSetProtocol(rfConfigSaved, rfConfigLen, null)) != 0) {
            return ret2;
        }

        return 0;
    }

    /**
     * Writes an rf config set of key/value pairs, with keys at even and values at odd indexes.
     * When rfConfigSaved is given, it first reads the current values of the same keys into that
     * buffer, so a later call with that buffer and null restores them. rfConfigLen is only read.
     */
    private int nfc100TypeaSetProtocol(byte[] rfConfig, int[] rfConfigLen, byte[] rfConfigSaved) {
        /* keys of the rf config set (even elements) */
        byte[] verifyData = new byte[19];
        int[] verifyDataLen = new int[1];

        /* check rf config length */
        if (rfConfigLen[0] > 38) {
            // Up to 38 bytes, an even count, means at most 19 pairs, matching verifyData's 19
            // keys; a length of 10, for example, gives 5 keys.
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (rfConfigLen[0] % 2 != 0) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        /* save current rf config set if buffer is provided */
        if (rfConfigSaved != null) {
            for (int ii = 0; ii < rfConfigLen[0] / 2; ii++) {
                verifyData[ii] = rfConfig[ii * 2];
            }
            verifyDataLen[0] = rfConfigLen[0];

            // Passes the key count, gets the current pairs back in rfConfigSaved, and gets the
            // returned byte length in verifyDataLen.
            int ret2 = nfc100GetProtocol(verifyData, verifyDataLen[0] / 2, rfConfigSaved, verifyDataLen, IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_GET_PROTOCOL_TIMEOUT);
            if (ret2 != 0) {
                if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                    ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
                }
                return ret2;
            }
            /* saved set must have the same length */
            if (verifyDataLen[0] != rfConfigLen[0]) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
        }
        /* update rf config set */
        int ret2 = nfc100SetProtocol(rfConfig, rfConfigLen[0], IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT);
        if (ret2 != 0) {
            if (ret2 == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                ret2 = IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            return ret2;
        }

        return 0;
    }
}
