/*
 * Public Type A operations for the NFC100 reader. Each method first rejects any other device type,
 * then checks its arguments and passes the work to the polling, RF and ISO 14443-4 routines it
 * inherits. Polling and select both end in nfc100TypeaPollingInternal: polling passes true and the
 * caller's UID, and select passes false and the UID and ATS kept in the card record. Command and
 * deselect use the ISO 14443-4 connection held in privData when the card has an ATS and SAK bit
 * 0x20. Otherwise they send raw frames, setting protocol values before the frame and resetting
 * them afterwards.
 */
package jp.evnolia.nfc;

public final class TypeaCardCommand extends TypeaCardCommandInternal {

    public TypeaCardCommand() {
	}

    public int nfc100TypeaPolling(byte[] presetUid, int presetUidLen, Iso14443_4_Card.Iso14443_4_Param presetAtsParam, TypeaCard cardInfo,
			Iso14443_4_Card.Iso14443_4_Ats ats, Iso14443_4_Info info, long timeout) {

        int ret;

		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}

		// Only lengths 4, 7 and 10 pass: 7 - (7/3)*3 = 1, while 5 gives 2 and is rejected. A
		// length of 0 or less skips these checks, and presetUid may then be null.
		if (presetUidLen > 0) {
			if (!(4 <= presetUidLen && presetUidLen <= 10)) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}
			if ((presetUidLen - ((presetUidLen / 3) * 3)) != 1) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}
			if (presetUid == null) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}
		}

		if (presetAtsParam != null) {
			// With useCid, cid must be 0 to 14; with useNad, any nad with a bit of 0x88 set (for
			// example 0x08) is rejected; fsdi must be 0 to 15 and both rate capabilities 0 to 7.
			if (presetAtsParam.useCid && (presetAtsParam.cid < 0 || presetAtsParam.cid > 14)) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}

			if (presetAtsParam.useNad && (presetAtsParam.nad & 0x88) != 0) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}

			if (presetAtsParam.fsdi < 0 || presetAtsParam.fsdi > 15 || presetAtsParam.drCapability < 0 || presetAtsParam.drCapability > 7
					|| presetAtsParam.dsCapability < 0 || presetAtsParam.dsCapability > 7) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}
		}

		if (cardInfo == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

        ret = nfc100TypeaPollingInternal(true, presetUid, presetUidLen, presetAtsParam, cardInfo, ats, info, timeout);
		if (ret != 0) {
			return ret;
		}

		return 0;
	}

    public int nfc100TypeaCommand(TypeaCard cardInfo, byte[] txData, int txLen, int rxBufLen, byte[] rxData, int[] rxLen, int[] typeaRfConfig,
			long txTimeout, long rxTimeout) {
        int ret;
        int status;
        int rxLastBits;

		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}

		byte[] config = new byte[6];
		byte[] rxLastBitsTemp = new byte[1];

		if (txLen > 0 && txData == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		// Without an ATS the frame length is capped at MAX_RF_COMMAND_LEN; with an ATS, no length
		// limit is checked here.
		if (cardInfo.ats == null && txLen > IPNFCLibConstants.NFC100.MAX_RF_COMMAND_LEN) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		if (rxData == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		if (rxLen == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
        // When this holds, privData must be an Iso14443_4_Info, or the cast throws
        // ClassCastException.
        if (cardInfo.ats != null && cardInfo.privData != null && (cardInfo.sak & 0x20) != 0) {
            Iso14443_4_Info info = (Iso14443_4_Info) cardInfo.privData;
			status = iso14443_4_CcCommand(info.conn, txData, txLen, rxBufLen, rxData, rxLen, rxTimeout);
			if (status != 0) {
				return status;
			}
		}
		else {
			/* set config */
			if (typeaRfConfig != null) {
				// config holds three pairs, the keys 1, 2 and 8, each followed by a setting that
				// TypeaCardMacro derives from typeaRfConfig[0].
				config[0] = 1;

				config[1] = TypeaCardMacro.nfc100TypeaRfConfigAddCrc(typeaRfConfig[0]);

				config[2] = 2;

				config[3] = TypeaCardMacro.nfc100TypeaRfConfigCheckCrc(typeaRfConfig[0]);

				config[4] = 8;

				config[5] = TypeaCardMacro.nfc100TypeaRfConfigCrypto1(typeaRfConfig[0]);

				ret = nfc100SetProtocol(config, config.length, IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT);
				if (ret != 0) {
					return ret;
				}
			}

            ret = nfc100RfCommand(txData, txLen, rxBufLen, rxData, rxLen, null, rxLastBitsTemp, false, txTimeout, rxTimeout);
			if (ret != 0) {
				// A BUF_OVERFLOW is reported as INVALID_RESPONSE, and the protocol values are
				// reset before the error is returned.
				if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
					ret = IPNFCLibConstants.Error.INVALID_RESPONSE;
				}
				/* Unset config all the same */
				if (typeaRfConfig != null) {
					// The same reset values as at the end of a successful call: 1 with 1, 2 with
					// 1, 8 with 0.
					nfc100SetProtocol(new byte[] {1, 1, 2, 1, 8, 0}, config.length, IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT);
				}
				return ret;
			}

			/* mask off the unused bits of the last received byte */
			rxLastBits = rxLastBitsTemp[0];
			// rxLastBits 4 gives mask 0x0F, so the final received byte keeps only its low four
			// bits; 0 or 8 leaves the byte whole.
			if (rxLastBits >= 1 && rxLastBits <= 7) {
				int i;
				int mask;

				i = (rxLen[0] - 1);
				mask = (1 << rxLastBits) - 1;
				rxData[i] &= mask;
			}

			/* Unset config */
			if (typeaRfConfig != null) {
				config[0] = 1;

				config[1] = 1;

				config[2] = 2;

				config[3] = 1;

				config[4] = 8;

				config[5] = 0;

				ret = nfc100SetProtocol(config, config.length, IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT);
				if (ret != 0) {
					return ret;
				}
			}
		}

		return 0;
	}

    public int nfc100TypeaDeselect(TypeaCard cardInfo, long timeout) {
		int ret;
        Iso14443_4_Info info;

		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}

		info = new Iso14443_4_Info();

        // The same test as in nfc100TypeaCommand picks between an ISO 14443-4 deselect and a raw
        // HLTA.
        if (cardInfo.ats != null && cardInfo.privData != null && (cardInfo.sak & 0x20) != 0) {
            info = (Iso14443_4_Info) cardInfo.privData;
			ret = iso14443_4_CcDeselect(info.conn, timeout);
			if (ret != 0) {
				return ret;
			}
		}
		else {
			ret = nfc100TypeaSendHlta(cardInfo, timeout);
			if (ret != 0) {
				return ret;
			}
		}

		return 0;
	}

    public int nfc100TypeaSelect(Iso14443_4_Card.Iso14443_4_Param presetAtsParam, TypeaCard cardInfo, long timeout) {
        int ret;

		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}

		if (presetAtsParam != null) {
			if (presetAtsParam.useCid && (presetAtsParam.cid < 0 || presetAtsParam.cid > 14)) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}

			if (presetAtsParam.useNad && (presetAtsParam.nad & 0x88) != 0) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}

			if (presetAtsParam.fsdi < 0 || presetAtsParam.fsdi > 15 || presetAtsParam.drCapability < 0 || presetAtsParam.drCapability > 7
					|| presetAtsParam.dsCapability < 0 || presetAtsParam.dsCapability > 7) {
				return IPNFCLibConstants.Error.INVALID_PARAM;
			}
		}

		if (cardInfo == null) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

        // Reuses the UID, ATS and privData that an earlier poll stored in cardInfo, and passes
        // false as the first flag.
        ret = nfc100TypeaPollingInternal(false, cardInfo.uid, cardInfo.uidLen, presetAtsParam, cardInfo, cardInfo.ats, (Iso14443_4_Info) cardInfo.privData, timeout);
		if (ret != 0) {
			return ret;
		}

		return 0;
	}

	/* Common Functions */
    private int nfc100TypeaSendHlta(TypeaCard cardInfo, long timeout) {
        int ret;
		byte[] txData;
		int txLen;
		int rxBufLen;
		byte[] rxData;
		int[] rxLen;
		int[] typeaRfConfig;

		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}

		txData = new byte[] { IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_HLTA, (byte) 0x00 };
		txLen = txData.length;
		rxBufLen = 16;
		rxData = new byte[rxBufLen];
		rxLen = new int[1];

		typeaRfConfig = new int[1];

		// Starts from the default settings with the CRC check turned off, and goes through
		// nfc100TypeaCommand, which takes the raw path here just as deselect did.
		TypeaCardMacro.nfc100TypeaRfConfigSetDefault(typeaRfConfig);
		TypeaCardMacro.nfc100TypeaRfConfigSetCheckCrcOff(typeaRfConfig);

        ret = nfc100TypeaCommand(cardInfo, txData, txLen, rxBufLen, rxData, rxLen, typeaRfConfig, 1, timeout);
		// A halted card sends no reply under ISO 14443-3, so TIMEOUT counts as success; a
		// txTimeout of 1 is passed.
		if (ret != 0 && ret != IPNFCLibConstants.Error.TIMEOUT) {
			if (ret == IPNFCLibConstants.Error.BUF_OVERFLOW) {
				ret = IPNFCLibConstants.Error.INVALID_RESPONSE;
			}
			return ret;
		}

		return 0;
	}
}
