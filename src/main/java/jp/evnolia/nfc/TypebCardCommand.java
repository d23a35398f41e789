package jp.evnolia.nfc;

import jp.evnolia.nfc.Iso14443_4_Card.Iso14443_4_Param;

/**
 * Various commands for TypeB card are provided.
 * <br>
 *  This class allows the following operations.<br>
 *  - Polling TypeB card<br>
 *  - Select TypeB card<br>
 *  - Deselect TypeB card<br>
 *  - Execute TypeB command<br>
 */
public final class TypebCardCommand extends TypebCardCommandInternal {

    /**
     * Polls TypeB card.
     *
     * This function sends REQB command to TypeB card, and receives response from PICC.
     * If the PICC supports ISO14443-4 and attrib, privData and param are given, the card
     * is activated by ATTRIB command.
     *
     * \param reqParam  A request parameter. The request parameter must not be null.
     *                  The request parameter includes afi, extended_atqb, advanced_protocol_features.
     *
     * \param appData   Application data sent with ATTRIB command.
     *                  If this value is null, application data length must be set to zero.
     *
     * \param appDataLen Application data length. Length must be 255(byte) or below.
     *
     * \param param     Iso14443-4 parameter. FSDI, CID, NAD, DRI, DSI shall be set.
     *                   If this value is null, ATTRIB command will not be sent to PICC.
     *
     * \param card[out] A TypeB card. This application shall allocate the memory of this structure.
     *                  pupi, application_data, protocol_info and protocol_info_len are set
     *                  from the response of REQB command.
     *
     * \param attrib[out] This application shall allocate the memory of this structure.
     *
     * \param privData[out] This application shall allocate the memory of this structure.
     *                      If not necessary, this parameter can be passed NULL.
     *
     * \param timeoutMS Timeout(ms)
     *
     * \return 0 on success, otherwise an error code.
     */
    public int nfc100TypebPolling(TypebCardReqbParam reqParam, byte appData[], int appDataLen,
            Iso14443_4_Param param, TypebCard card, TypebCardAttrib attrib,
            Iso14443_4_Info privData, long timeoutMS) {
        int ret = 0;

        //
        // Argument check
        //
        if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
            return IPNFCLibConstants.Error.DEVICE;
        }

        if (reqParam == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // A positive length with no buffer is rejected, while a null buffer with length zero
        // passes and no application data is sent with ATTRIB.
        if (appDataLen > 0 && appData == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // The application data follows the nine ATTRIB header bytes, so at most 255 bytes fit.
        if (appDataLen > 255) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        if (param != null) {
            // CID is checked only when it is used, and the allowed range is 0 to 14.
            if (param.useCid == true && (param.cid < 0 || param.cid > 14)) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
            // With NAD in use, bits 0x88 must be clear. For example, 0x12 passes and 0x18 is
            // rejected.
            if (param.useNad == true
                    && (param.nad & 0x88) != 0x0) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
            // FSDI must fit in four bits, and each DR and DS capability mask in three.
            if (param.fsdi < 0 || param.fsdi > 15 || 
                    param.drCapability < 0 || param.drCapability > 7 ||
                    param.dsCapability < 0 || param.dsCapability > 7) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
        }

        // The card is checked only after param, so a call with several bad arguments still returns
        // 6 either way.
        if (card == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        //
        // Poll to TypeB card
        //
        ret = nfc100TypebPollingInternal(true, reqParam, appData, appDataLen, param, card, attrib,
                privData, timeoutMS);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Executes TypeB command.
     *
     * This function sends a command to the PICC and receives its response.
     * If the card has been activated with ISO14443-4, the command is exchanged by ISO14443-4.
     * Otherwise, RF command is directly sent.
     *
     * \param card The TypeB card obtained by nfc100TypebPolling() or nfc100TypebSelect().
     *
     * \param cmd  The command to be sent.
     *
     * \param cmdLen The command length. If the card has no attrib, length must be 290B or below.
     *
     * \param respLenMax The maximum length of the response.
     *
     * \param resp[out] This application shall allocate the memory of this buffer.
     *
     * \param respLen[out] The received response length.
     *
     * \param rfConfig RF configuration to receive response from PICC. Specify the Start Of Frame, and  
     *                 the End Of Frame configuration parameters.<br>
     *                 If this command specifies NULL, default setting is used.<br>
     *                 It is only used when the command is directly sent as RF command.<br>
     *
     * \param rfCommandTimeoutMS Timeout(ms) of the RF command.
     *
     * \param rfGiveUpTimeoutMS Timeout(ms) to give up the command.
     *
     * \return 0 on success, otherwise an error code.
     */
    public int nfc100TypebCommand(TypebCard card, byte cmd[], int cmdLen, int respLenMax, byte resp[],
            int respLen[], int rfConfig[], long rfCommandTimeoutMS, long rfGiveUpTimeoutMS) {
        byte[] payload = new byte[8];
        byte[] bitsNum = new byte[1];
        int ret = 0;

        //
        // Argument check
        //
        if (dev.mDeviceType  != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
            return IPNFCLibConstants.Error.DEVICE;
        }

        if (cmdLen > 0 && cmd == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        // The 290 byte limit applies only to a card that holds no attrib. Cards activated for
        // ISO14443-4 have no length limit here.
        if (card.attrib == null && cmdLen > IPNFCLibConstants.NFC100.MAX_RF_COMMAND_LEN) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        if (resp == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (respLen == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        //
        // Command exchange
        //
        /* The low bit of the protocol type tells that the PICC supports ISO14443-4. */
        if (card.attrib != null && card.privData != null 
                && (card.protocolInfo[1] & 1) != 0) {
            ret = iso14443_4_CcCommand(((Iso14443_4_Info) card.privData).conn, cmd, cmdLen,
                    respLenMax, resp, respLen, rfGiveUpTimeoutMS);
            if (ret != 0) {
                return ret;
            }
        } else {
            if (rfConfig != null) {
                /* Set particular protocol for this command. */
                payload[0] = 9;
                payload[1] = TypebCardMacro.NFC100_TYPEB_RF_CONFIG_ADD_SOF(rfConfig);
                payload[2] = 10;
                payload[3] = TypebCardMacro.NFC100_TYPEB_RF_CONFIG_CHECK_SOF(rfConfig);
                payload[4] = 11;
                payload[5] = TypebCardMacro.NFC100_TYPEB_RF_CONFIG_ADD_EOF(rfConfig);
                payload[6] = 12;
                payload[7] = TypebCardMacro.NFC100_TYPEB_RF_CONFIG_CHECK_EOF(rfConfig);

                ret = nfc100SetProtocol(payload, payload.length, IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_PROTOCOL_TIMEOUT);
                if (ret != 0) {
                    return ret;
                }
            }
            
            /* Send command to PICC. */
            ret = nfc100RfCommand(cmd, cmdLen, respLenMax, resp, respLen, null, bitsNum, false,
                    rfCommandTimeoutMS, rfGiveUpTimeoutMS);
            if (ret != 0) {
                if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                    ret = IPNFCLibConstants.Error.INVALID_RESPONSE;
                }
                /* restore default protocol all the same */
                if (rfConfig != null) {
                    nfc100SetProtocol(new byte[] {9, 0x1, 10, 0x1, 11, 0x1, 12, 0x1}, payload.length, IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_PROTOCOL_TIMEOUT);
                }
                return ret;
            }
            
            /* Keep only the received bits of the last byte. */
            if (bitsNum[0] >= 1 && bitsNum[0] <= 7) {
                // respLen[0] is assumed to be at least 1 whenever bitsNum reports a partial byte.
                resp[respLen[0] - 1] = (byte) (resp[respLen[0] - 1] & ((1 << (bitsNum[0])) - 1));
            }

            // Each item is set back to 1 so that later commands use the defaults; a failed RF
            // command restores them before it returns.
            if (rfConfig != null) {
                /* restore default protocol */
                payload[0] = 9;
                payload[1] = 0x1;
                payload[2] = 10;
                payload[3] = 0x1;
                payload[4] = 11;
                payload[5] = 0x1;
                payload[6] = 12;
                payload[7] = 0x1;

                ret = nfc100SetProtocol(payload, payload.length, IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_PROTOCOL_TIMEOUT);
                if (ret != 0) {
                    return ret;
                }
            }
        }
        return 0;
    }

    /**
     * Deselects TypeB card.
     *
     * \param card A TypeB card. If it contains attrib and privData and the PICC supports
     *             ISO14443-4, DESELECT command is sent.
     *             Otherwise, HALTB command is directly sent to PICC.
     * \param timeoutMS Timeout(ms)
     *
     * \return 0 on success, otherwise an error code.
     */
    public int nfc100TypebDeselect(TypebCard card, long timeoutMS) {
        int ret = 0;

        //
        // Argument check
        //
        if (dev.mDeviceType  != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
            return IPNFCLibConstants.Error.DEVICE;
        }

        //
        // Deselect TypeB card
        //
        if (card.attrib != null && card.privData != null
                && (card.protocolInfo[1] & 1) != 0) {
            /*  Following code is just sending DESELECT command to PICC. */
            ret = iso14443_4_CcDeselect(((Iso14443_4_Info) card.privData).conn, timeoutMS);
            if (ret != 0) {
                return ret;
            }
        } else {
            ret = nfc100TypebSendHltb(card, timeoutMS);
            if (ret != 0) {
                return ret;
            }
        }

        return 0;
    }

    /**
     * Selects TypeB card.
     *
     * This function sends WUPB command to TypeB card, and receives response from PICC.
     * The attrib and privData already held by the card are used for the activation.
     *
     * \param reqParam  A request parameter. The request parameter must not be NULL.
     *                  The request parameter includes afi, extended_atqb, advanced_protocol_features.
     *
     * \param appData   Application data sent with ATTRIB command.
     *                  If this value is null, application data length must be set to zero.
     *
     * \param appDataLen Application data length. Length must be 255(byte) or below.
     *
     * \param param Iso14443-4 parameter. FSDI, CID, NAD, DRI, DSI shall be set.
     *
     * \param card[out] A TypeB card. This application shall allocate the memory of
     *                  the entire TypebCard structure.
     *                  pupi, application_data, protocol_info and protocol_info_len are set
     *                  from the response of WUPB command.
     *
     * \param timeoutMS Timeout(ms)
     *
     * \return 0 on success, otherwise an error code.
     */
    public int nfc100TypebSelect(TypebCardReqbParam reqParam, byte appData[], int appDataLen,
            Iso14443_4_Param param, TypebCard card, int timeoutMS) {
        int ret = 0;

        //
        // Argument check
        //
        if (dev.mDeviceType  != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
            return IPNFCLibConstants.Error.DEVICE;
        }

        if (reqParam == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        if (appDataLen > 0 && appData == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (appDataLen > 255) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        // A null param skips these checks and also skips activation, so WUPB is sent without
        // ATTRIB.
        if (param != null) {
            if (param.useCid == true && (param.cid < 0 || param.cid > 14)) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
            if (param.useNad == true
                    && (param.nad & 0x88) != 0x0) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
            if (param.fsdi < 0 || param.fsdi > 15 || 
                    param.drCapability < 0 || param.drCapability > 7 ||
                    param.dsCapability < 0 || param.dsCapability > 7) {
                return IPNFCLibConstants.Error.INVALID_PARAM;
            }
        }

        if (card == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }

        //
        // Poll to TypeB card
        //
        ret = nfc100TypebPollingInternal(false, reqParam, appData, appDataLen, param, card,
                card.attrib, (Iso14443_4_Info) card.privData, timeoutMS);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

}
