/*
 * Static helpers for Type A. Setters and getters pack three byte-wide fields (add CRC, check CRC,
 * Crypto1) into element 0 of an int[] that serves as an in/out holder. selCmdClN maps a cascade
 * level 1 to 3 to the SEL command byte used by the anticollision and select code.
 */
package jp.evnolia.nfc;

class TypeaCardMacro {
	/**
	 * Add CRC uses bits 0-7, check CRC bits 8-15 and Crypto1 bits 16-23; each setter clears its
	 * field before setting it.
	 */
	public static final int NFC100_RF_CONFIG_MASK_ADD_CRC = 0xFF;
	public static final int NFC100_RF_CONFIG_MASK_CHECK_CRC = 0xFF00;
	public static final int NFC100_RF_CONFIG_MASK_CRYPTO1 = 0xFF0000;
	
	public static final int NFC100_RF_CONFIG_SHIFT_ADD_CRC = 0;
	public static final int NFC100_RF_CONFIG_SHIFT_CHECK_CRC = 8;
	public static final int NFC100_RF_CONFIG_SHIFT_CRYPTO1 = 16;
	
	/**
	 * Values written into a field; the Type1tag variants write 2 where the plain ones write 1.
	 */
	public static final int NFC100_RF_CONFIG_ADD_CRC_ON = 1;
	public static final int NFC100_RF_CONFIG_ADD_CRC_ON_TYPE1TAG = 2;
	
	public static final int NFC100_RF_CONFIG_CHECK_CRC_ON = 1;
	public static final int NFC100_RF_CONFIG_CHECK_CRC_ON_TYPE1TAG = 2;
	
	public static final int NFC100_RF_CONFIG_CRYPTO1_ON = 1;
	
	/* set rf config default setting (ADD_CRC_ON, CHECK_CRC_ON, CRYPTO1_OFF) */
	public static void nfc100TypeaRfConfigSetDefault(int[] rfconfig) {
		// Starting from 0, the result is 0x0101: add CRC 1, check CRC 1, Crypto1 0. Bits 24 to 31
		// keep whatever they held.
		nfc100TypeaRfConfigSetAddCrcOn(rfconfig);
		nfc100TypeaRfConfigSetCheckCrcOn(rfconfig);
		nfc100TypeaRfConfigSetCrypto1Off(rfconfig);
		
		return;
	}
	
	/* Add CRC -- <byte> */
	public static void nfc100TypeaRfConfigSetAddCrcOff(int[] rfconfig) {
		// Turning a field off leaves 0 in its byte and touches no other bits.
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_ADD_CRC;
		return;
	}
	
	public static void nfc100TypeaRfConfigSetAddCrcOn(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_ADD_CRC;
		rfconfig[0] |= (NFC100_RF_CONFIG_ADD_CRC_ON << NFC100_RF_CONFIG_SHIFT_ADD_CRC);
		return;
	}
	
	public static void nfc100TypeaRfConfigSetAddCrcOnType1tag(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_ADD_CRC;
		rfconfig[0] |= (NFC100_RF_CONFIG_ADD_CRC_ON_TYPE1TAG << NFC100_RF_CONFIG_SHIFT_ADD_CRC);
		return;
	}
	
	/* Check CRC -- <byte> */
	public static void nfc100TypeaRfConfigSetCheckCrcOff(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_CHECK_CRC;
		return;
	}
	
	public static void nfc100TypeaRfConfigSetCheckCrcOn(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_CHECK_CRC;
		rfconfig[0] |= (NFC100_RF_CONFIG_CHECK_CRC_ON << NFC100_RF_CONFIG_SHIFT_CHECK_CRC);
		return;
	}
	
	public static void nfc100TypeaRfConfigSetCheckCrcOnType1tag(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_CHECK_CRC;
		rfconfig[0] |= (NFC100_RF_CONFIG_CHECK_CRC_ON_TYPE1TAG << NFC100_RF_CONFIG_SHIFT_CHECK_CRC);
		return;
	}
	
	/* Crypto1 -- <byte> */
	public static void nfc100TypeaRfConfigSetCrypto1Off(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_CRYPTO1;
		return;
	}
	
	public static void nfc100TypeaRfConfigSetCrypto1On(int[] rfconfig) {
		rfconfig[0] &= ~NFC100_RF_CONFIG_MASK_CRYPTO1;
		rfconfig[0] |= (NFC100_RF_CONFIG_CRYPTO1_ON << NFC100_RF_CONFIG_SHIFT_CRYPTO1);
		return;
	}
	
	/* <byte> Add CRC */
	public static byte nfc100TypeaRfConfigAddCrc(int rfconfig) {
		// Example: 0x010201 reads back add CRC 1, check CRC 2 and Crypto1 1.
		return (byte)((rfconfig & NFC100_RF_CONFIG_MASK_ADD_CRC) >> NFC100_RF_CONFIG_SHIFT_ADD_CRC);
	}
	
	/* <byte> Check CRC */
	public static byte nfc100TypeaRfConfigCheckCrc(int rfconfig) {
		return (byte)((rfconfig & NFC100_RF_CONFIG_MASK_CHECK_CRC) >> NFC100_RF_CONFIG_SHIFT_CHECK_CRC);
	}
	
	/* <byte> Crypto1 */
	public static byte nfc100TypeaRfConfigCrypto1(int rfconfig) {
		return (byte)((rfconfig & NFC100_RF_CONFIG_MASK_CRYPTO1) >> NFC100_RF_CONFIG_SHIFT_CRYPTO1);
	}
	
	/* cascade levels */
	public static final int NFC100_TYPEA_CMD_CL1 = 0x0;
	public static final int NFC100_TYPEA_CMD_CL2 = 0x1;
	public static final int NFC100_TYPEA_CMD_CL3 = 0x2;
	/* select command byte for a cascade level (1 to 3) */
	public static byte selCmdClN(int clX) { 
		// The CL constants are zero-based, so levels 1, 2 and 3 match constant + 1; any other
		// level returns 0.
		byte selCmdCl = 0x00;
		if (clX == NFC100_TYPEA_CMD_CL1 + 1) {
			selCmdCl = IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_SEL_CL_1;
		} else if (clX == NFC100_TYPEA_CMD_CL2 + 1) {
			selCmdCl = IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_SEL_CL_2;
		} else if (clX == NFC100_TYPEA_CMD_CL3 + 1) {
			selCmdCl = IPNFCLibConstants.NFC100_TYPE_A.NFC100_TYPEA_CMD_SEL_CL_3;
		}
		return selCmdCl; 
	}
}
