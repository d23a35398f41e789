package jp.evnolia.nfc;

public class Iso14443_4_Card {
	/**
	 * Gives the size of the ATS data buffer.
	 */
	public static final int ISO14443_4_CARD_MAX_ATS_LEN = 254;

	/**
	 * Bit values, so capabilities can be combined by OR.
	 */
	public static final byte ISO14443_4_CARD_D_CAPABILITY_106K = 0x00;  // Send and receive 106k[bps]
	public static final byte ISO14443_4_CARD_D_CAPABILITY_212K = 0x01;  // Send and receive 212k[bps]
	public static final byte ISO14443_4_CARD_D_CAPABILITY_424K = 0x02;  // Send and receive 424k[bps]
	public static final byte ISO14443_4_CARD_D_CAPABILITY_848K = 0x04;  // Send and receive 848k[bps]
	
	public static class Iso14443_4_Param {
		public byte dsCapability;
		public byte drCapability;
		public byte fsdi;
		public byte cid;

		/**
		 * NAD avail.
		 * true -> NAD avail.
		 * false -> NAD not avail.
		 */
		public boolean useNad;

		/** NAD value. */
		public byte nad;

		/**
		 * CID avail.
		 * true -> CID avail.
		 * false -> CID not avail.
		 */
		public boolean useCid;
	}
	public static class Iso14443_4_Ats {
		/** ATS length */
		public int[] len = new int[1];

		/**
		 * The buffer is fixed at the maximum size; len[0] gives how many bytes are valid.
		 */
		public byte[] data = new byte[Iso14443_4_Card.ISO14443_4_CARD_MAX_ATS_LEN];
	}
}
