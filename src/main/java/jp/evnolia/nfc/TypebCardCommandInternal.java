package jp.evnolia.nfc;

import jp.evnolia.nfc.Iso14443_4_Card.Iso14443_4_Param;

/**
 * Typeb Card Command related functions
 */
class TypebCardCommandInternal extends Iso14443_4_CC {

    TypebCardCommandInternal() {

    }

    /**
     * Polls TypeB card.
     * 
     * This function resets the device, sends REQB/WUPB command to TypeB card, and activates
     * the card if it supports ISO14443-4.
     * 
     * \param isReqb
     *            True: Send REQB
     *            False: Send WUPB
     * 
     * \param reqParam
     *            A request parameter. The request parameter must not be null.
     *            The request parameter includes afi, extended_atqb, advanced_protocol_features.
     * 
     * \param appData
     *            Application data sent with ATTRIB command.
     * 
     * \param appDataLen
     *            Application data length.
     * 
     * \param param
     *            Iso14443-4 parameter. FSDI, CID, NAD, DRI, DSI shall be set. If this value is null,
     *            ATTRIB command will not be sent to PICC.
     * 
     * \param card
     *            [out] A TypeB card. This application shall allocate the memory of this structure.
     * 
     * \param attrib
     *            [out] This application shall allocate the memory of this structure. 
     * 
     * \param privData
     *            [out] This application shall allocate the memory of this structure.
     *                 If not necessary, this parameter can be passed NULL.
     * 
     * \param timeoutMS
     *            Timeout(ms)
     * \return 0 on success, otherwise an error code.
     */
    protected int nfc100TypebPollingInternal(boolean isReqb, TypebCardReqbParam reqParam,
            byte appData[], int appDataLen, Iso14443_4_Param param, TypebCard card,
            TypebCardAttrib attrib, Iso14443_4_Info privData, long timeoutMS) {
        int ret = 0;

        // The device is reset on every poll, so any earlier ISO14443-4 session or custom protocol
        // setting is lost.
        ret = nfc100Reset(IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_RF_TIMEOUT);
        if (ret != 0) {
            return ret;
        }

        ret = nfc100TypebSetupInitiator();
        if (ret != 0) {
            return ret;
        }

        ret = nfc100TypebSendReqbWupb(isReqb, reqParam, card, timeoutMS);
        if (ret != 0) {
            return ret;
        }

        // Both fields are assigned even when null, so a later command or deselect falls back to
        // raw RF or HALTB.
        card.attrib = attrib;
        card.privData = privData;

        /* The low bit of the protocol type tells that the PICC supports ISO14443-4. */
        if (attrib != null && privData != null
                && (card.protocolInfo[1] & 1) != 0
                && param != null) {
            ret = nfc100TypebIso14443_4_Activate(card, reqParam, appData, appDataLen, param, privData,
                    timeoutMS);
            if (ret != 0) {
                return ret;
            }
        }

        return 0;
    }

    /**
     * Setup Typeb Commands for Iso14443-4-CC
     * 
     * This function sends setup command for TypeB card.
     */
    private int nfc100TypebSetupInitiator() {
        int ret = 0;

        // The RF settings are changed only when the cached mode or speeds differ from TypeB at
        // speed 7. The cache is updated only after both device calls succeed, so after a failure
        // the setup is retried on the next call.
        if (getNfc100LastMode() != IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEB
                || getNfc100TxRbt() != IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K
                || getNfc100TxSpeed() != IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K
                || getNfc100RxRbt() != IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K
                || getNfc100RxSpeed() != IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K) {
            /*
             * Switch the device to the TypeB default speed when it is in another mode or
             * speed.
             */
            ret = nfc100SetRfSpeed(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K,
                    IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K,
                    IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K,
                    IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K, IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_RF_TIMEOUT);
            if (ret != 0) {
                return ret;
            }

            /* set default protocol for TypeB */
            ret = nfc100SetProtocol(IPNFCLibConstants.nfc100TypebDefaultProtocol,
                    IPNFCLibConstants.nfc100TypebDefaultProtocol.length, IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_PROTOCOL_TIMEOUT);
            if (ret != 0) {
                return ret;
            }

            setNfc100LastMode(IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEB);
            setNfc100TxRbt(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K);
            setNfc100TxSpeed(IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K);
            setNfc100RxRbt(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K);
            setNfc100RxSpeed(IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K);
        }

        return 0;
    }

    /**
     * Send REQB/WUPB command
     * 
     * This function sends REQB/WUPB to TypeB card.
     * 
     * \param isReqb
     *            True: Send REQB
     *            False: Send WUPB
     * \param reqParam
     *            A request parameter. The request parameter must not be null.
     *            The request parameter includes afi, extended_atqb, advanced_protocol_features.
     * 
     * \param card
     *            [out] A TypeB card. pupi, application data and protocol information are set
     *                  from the response.
     * 
     * \param timeout
     *            Timeout(ms)
     */
    private int nfc100TypebSendReqbWupb(boolean isReqb, TypebCardReqbParam reqParam,
            TypebCard card, long timeout) {
        byte txPayload[] = new byte[3];
        byte rxPayload[] = new byte[13];
        int rxLength[] = new int[1];
        int ret = 0;
        long waitFrameTimeoutMs = 0;

        /* Create REQB/WUPB */
        txPayload[0] = 5;
        txPayload[1] = reqParam.afi;
        txPayload[2] = 0;

        // Bit 0x08 of the parameter byte selects WUPB, bit 0x10 selects extended ATQB, and bit
        // 0x20 selects advanced protocol.
        if (!isReqb) {
            txPayload[2] |= (8);
        }
        if (reqParam.extendedAtqb) {
            txPayload[2] |= (0x10);
        }
        if (reqParam.advancedProtocol) {
            txPayload[2] |= (0x20);
        }

        /* Calc WaitFWT */
        /* Send REQB/WUPB */
        waitFrameTimeoutMs = Iso14443_4_Macro
                .iso14443_4_CcUnitMs(7680);
        waitFrameTimeoutMs += 20L;

        ret = nfc100RfCommand(txPayload, txPayload.length, rxPayload.length, rxPayload, rxLength, null,
                null, false, waitFrameTimeoutMs, timeout);
        if (ret != 0) {
            if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            return ret;
        }

        /*
         * Check Response Layout 01:
         * PUPI(Pseudo-Unique PICC Identifier),
         * 05: Application Data,
         * 09 <12>: Protocol Information,
         * 0C <13>: E-ATQB
         */
        if ((reqParam.extendedAtqb && rxLength[0] != 12 && rxLength[0] != 13)
                || (!reqParam.extendedAtqb && rxLength[0] != 12)) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* Save to card data */
        System.arraycopy(rxPayload, 1, card.pupi, 0, 4);
        System.arraycopy(rxPayload, 5, card.applicationData, 0, 4);

        // A 12 byte response carries 3 bytes of protocol information at offset 9, and a 13 byte
        // response carries 4.
        if (rxLength[0] == 12) {
            System.arraycopy(rxPayload, 9, card.protocolInfo, 0, 3);
            card.protocolInfoLen = 3;
        } else {
            System.arraycopy(rxPayload, 9, card.protocolInfo, 0, 4);
            card.protocolInfoLen = 4;

            /*
             * E-ATQB <13> is not evaluated.
             */
        }

        return 0;
    }

    /**
     * Activate TypeB card.
     * 
     * This function sends ATTRIB command to TypeB card, and sets up "iso14443_4_info".
     * 
     * \param card
     *            [out] A TypeB card. This application shall allocate the memory of this structure.
     * 
     * \param reqParam
     *            A request parameter. The request parameter must not be null.
     *            The request parameter includes afi, extended_atqb, advanced_protocol_features.
     * 
     * \param appData
     *            Application data sent with ATTRIB command.
     * 
     * \param appDataLen
     *            Application data length.
     * 
     * \param param
     *            Iso14443-4 parameter. FSDI, CID, NAD, DRI, DSI shall be set.
     * 
     * \param privData
     *            [out] This application shall allocate the memory of this structure.
     * 
     * \param timeout
     *            Timeout(ms)
     */
    private int nfc100TypebIso14443_4_Activate(TypebCard card, TypebCardReqbParam reqParam,
            byte appData[], int appDataLen, Iso14443_4_Param param, Iso14443_4_Info privData,
            long timeout) {
        int ret = 0;
        byte txBuf[] = new byte[256];
        byte rxBuf[] = new byte[256];
        int rxLen[] = new int[1];

        // This duplicates the caller's check so that the param dereferences below cannot fail.
        if (param == null) {
            return IPNFCLibConstants.Error.INVALID_PARAM;
        }
        /*
         * We don't check the parameter within this function, because it is already checked
         * by the callers.
         */

        /* Save privData data to card data */
        card.privData = privData;

        /*
         * Set default config from stub
         * is used at iso14443_4_CcInitialize.
         */
        ret = iso14443_4_CcGetDefaultConfig(privData.conf);
        if (ret != 0) {
            return ret;
        }

        /* Advanced feature */
        if (reqParam.advancedProtocol) {
            privData.conf.advancedFeature = true;
        }

        /* Set user parameter */
        if (param != null) {
            // The config can only be turned away from its default here: CID can only be turned off
            // and NAD only turned on.
            if (!param.useCid) {
                privData.conf.useCid = false;
            }
            if (param.useNad) {
                privData.conf.useNad = true;
            }
            privData.conf.cid = param.cid;
            privData.conf.nad = param.nad;
            privData.conf.fsdi = param.fsdi;
        }

        /* Init stub interface */
        ret = iso14443_4_CcStubTypebNfc100Initialize(privData);
        if (ret != 0) {
            return ret;
        }

        /* Initialize Struct Data */
        ret = iso14443_4_CcInitialize(privData.conn,
                privData.devf, privData.conf, card);
        if (ret != 0) {
            return ret;
        }

        /* Calculate DR and DS */
        int commonDs = param.dsCapability & 7
                & privData.conn.conf.ds & 7;
        int commonDr = param.drCapability & 7
                & privData.conn.conf.dr & 7;
        if (privData.conn.conf.sameD) {
            commonDs &= commonDr;
            commonDr = commonDs;
        }

        /* Convert the highest common DR bit to DRI and transmit speed */
        int dri;
        int txSpeed;
        // The highest common bit wins. For example, a mask of 0b011 gives DRI 2 and speed 9, and a
        // mask of 0 gives DRI 0 and speed 7, the default rate.
        if ((commonDr & 4) != 0) {
            dri = 3;
            txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_848K;
        } else if ((commonDr & 2) != 0) {
            dri = 2;
            txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_424K;
        } else if ((commonDr & 1) != 0) {
            dri = 1;
            txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_212K;
        } else {
            dri = 0;
            txSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K;
        }

        /* Convert the highest common DS bit to DSI and receive speed */
        int dsi;
        int rxSpeed;
        if ((commonDs & 4) != 0) {
            dsi = 3;
            rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_848K;
        } else if ((commonDs & 2) != 0) {
            dsi = 2;
            rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_424K;
        } else if ((commonDs & 1) != 0) {
            dsi = 1;
            rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_212K;
        } else {
            dsi = 0;
            rxSpeed = IPNFCLibConstants.NFC100.RF_INITIATOR_ISO14443B_106K;
        }

        /* Send ATTRIB command */
        /*
         * PUPI(Pseudo-Unique PICC Identifier), Param 1 - 4, Higher layer INF
         * Param 2 = DSI, DRI, FSDI
         * Param 3 = Protocol type
         * Param 4 = CID
         * Higher layer INF = Application Data
         */
        txBuf[0] = IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_CMD_ATTRIB;
        System.arraycopy(card.pupi, 0, txBuf, 1, 4);
        txBuf[5] = 0;
        // Param 2 packs DSI into bits 7-6, DRI into bits 5-4, and FSDI into the low nibble.
        txBuf[6] = (byte) ((dri << 4)
                | (dsi << 6) | privData.conf.fsdi);
        // Param 3 echoes the low nibble of the card's protocol type.
        txBuf[7] = (byte) (card.protocolInfo[1] & 0xf);
        txBuf[8] = privData.conf.cid;
        if (appDataLen > 0) {
            System.arraycopy(appData, 0, txBuf, 9, appDataLen);
        }
        long frameWaitTimeout;
        int fwi = privData.conn.conf.fwi;
        // Any FWI above 14 falls back to 4 when computing the ATTRIB wait time.
        if (fwi > 14) {
            fwi = 4;
        }

        frameWaitTimeout = Iso14443_4_Macro.iso14443_4_CcFwt(fwi);
        frameWaitTimeout += Iso14443_4_Macro.iso14443_4_CcFwtDelta();
        frameWaitTimeout += 20L;

        ret = nfc100RfCommand(txBuf, 9 + appDataLen, rxBuf.length, rxBuf, rxLen, null, null, false,
                frameWaitTimeout, timeout);
        if (ret != 0) {
            if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }

            return ret;
        }

        /* Check Response */
        if (rxLen[0] > TypebCardAttrib.TYPEB_CARD_MAX_ATTRIB_LEN) {
            return IPNFCLibConstants.Error.INVALID_RESPONSE;
        }

        /* Save attrib data */
        card.attrib.len = rxLen[0];
        System.arraycopy(rxBuf, 0, card.attrib.data, 0, rxLen[0]);

        /* Set RF speed */
        if (getNfc100LastMode() != IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEB
                || getNfc100TxRbt() != IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K
                || getNfc100TxSpeed() != txSpeed
                || getNfc100RxRbt() != IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K
                || getNfc100RxSpeed() != rxSpeed) {
            /*
             * Switch the device to the negotiated TypeB speed when it is in another mode or
             * speed.
             */
            ret = nfc100SetRfSpeed(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K,
                    (byte) txSpeed,
                    IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K,
                    (byte) rxSpeed, timeout);
            if (ret != 0) {
                return ret;
            }

            /* Set default protocol for TypeB */
            ret = nfc100SetProtocol(IPNFCLibConstants.nfc100TypebDefaultProtocol,
                    IPNFCLibConstants.nfc100TypebDefaultProtocol.length, IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_IN_SET_PROTOCOL_TIMEOUT);
            if (ret != 0) {
                return ret;
            }

            setNfc100LastMode(IPNFCLibConstants.NFC100.MODE_INITIATOR_TYPEB);
            setNfc100TxRbt(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K);
            setNfc100TxSpeed(txSpeed);
            setNfc100RxRbt(IPNFCLibConstants.NFC100.RBT_INITIATOR_ISO14443B_106K);
            setNfc100RxSpeed(rxSpeed);
        }

        /* Wait the start-up frame guard time */
        utlMsleep(Iso14443_4_Macro.iso14443_4_CcFwt(privData.conn.conf.sfgi));

        return 0;
    }

    /**
     * Send HALTB command
     * 
     * This function sends HALTB to TypeB card.
     * 
     * \param card
     *            A TypeB card.
     * 
     * \param timeout
     *            Timeout(ms)
     */
    protected int nfc100TypebSendHltb(TypebCard card, long timeout) {
        byte txBuf[] = new byte[5];
        byte rxBuf[] = new byte[1];
        int rxLen[] = new int[1];
        int ret = 0;

        txBuf[0] = IPNFCLibConstants.NFC100_TYPE_B.NFC100_TYPEB_CMD_HLTB;
        System.arraycopy(card.pupi, 0, txBuf, 1, 4);

        // The same timeout is used both as the frame wait and as the give-up limit.
        ret = nfc100RfCommand(txBuf, txBuf.length, rxBuf.length, rxBuf, rxLen, null, null, false,
                timeout, timeout);
        if (ret != 0) {
            if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
                return IPNFCLibConstants.Error.INVALID_RESPONSE;
            }
            return ret;
        }

        return 0;
    }

}
