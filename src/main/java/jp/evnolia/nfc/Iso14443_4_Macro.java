package jp.evnolia.nfc;

// Contains macros and inline functions required by Iso14443_4.
/*package*/ class Iso14443_4_Macro {
	// Number of 13.56 MHz carrier cycles per millisecond.
	private static final int ISO14443_4_CC_TICKS_PER_MS = 13560;
	
    // Converts the amount of time (as the number of cycles at 13.56 MHz) to milliseconds, rounding up.
	public static int iso14443_4_CcUnitMs(int ticks) {
        // Ceiling division. For example, 6780 cycles gives (6780+13559)/13560 = 1 ms, and 71680
        // gives 6 ms.
        return (ticks + ISO14443_4_CC_TICKS_PER_MS - 1) / ISO14443_4_CC_TICKS_PER_MS;
    }
	
	// Calculates FWT.
	public static int iso14443_4_CcFwt(int fwi) {
        // 4096·2^fwi cycles. For fwi 4, 65536 cycles gives 5 ms; for fwi 14, 67108864 cycles gives
        // 4950 ms. Values of fwi much above 14 overflow int.
        return iso14443_4_CcUnitMs(256 * 16 * (1 << (fwi)));
    }

    // Calculates temporary FWT.
	public static int iso14443_4_CcFwtTemp(int fwi, int fwt_temp) {
        // fwt_temp multiplies the base FWT before rounding, so large products can overflow int.
        return iso14443_4_CcUnitMs(256 * 16 * (1 << (fwi)) * (fwt_temp));
    }
	
	// Calculates SFGT.
	public static int iso14443_4_CcSfgt(int sfgi) {
        return iso14443_4_CcUnitMs(256 * 16 * (1 << (sfgi)));
    }

    // Maximum value for FWT.
	public static int iso14443_4_CcMaxFwt() {
        return iso14443_4_CcFwt(14);
    }

    // Maximum value for SFGT.
	public static int iso14443_4_CcMaxSfgt() {
        return iso14443_4_CcSfgt(14);
    }

    // Guard time for FWT.
	public static int iso14443_4_CcFwtDelta() {
        return iso14443_4_CcUnitMs(16);
    }

	// Guard time for SFGT.
	public static int iso14443_4_CcSfgtDelta(int sfgi) {
        // 384·2^sfgi cycles. For sfgi 0 this is 384 cycles, which rounds up to 1 ms.
        return iso14443_4_CcUnitMs(128 * 3 * (1 << (sfgi)));
    }
	
	// Default FWT_deactivation value. The value is 5ms + alpha.
	public static int iso14443_4_CcDefaultFwtDeactivation() {
        return iso14443_4_CcUnitMs(71680);
    }

    // Default FDT value.
	public static int iso14443_4_CcDefaultFdt() {
        return iso14443_4_CcUnitMs(6780);
    }

    // For Type A

    // Returns def if cfg is greater than limit, otherwise cfg.
	public static byte ISO14443_4_CC_STUB_TYPEA_SETARG_BT(byte cfg, byte limit, byte def) {
        // The compare is signed, so a negative cfg passes through unchanged.
        return (cfg > limit) ? def : cfg;
    }
    // Returns def if cfg is less than limit, otherwise cfg.
	public static byte ISO14443_4_CC_STUB_TYPEA_SETARG_LT(byte cfg, byte limit, byte def) {
        return (cfg < limit) ? def : cfg;
    }

    // Determines if chaining is used.
	public static boolean iso14443_4_CcUseChaining(byte pcb) {
        return ((pcb & 0x10) != 0) ? true : false;
    }

    // Retrieves the block number from the PCB.
	public static byte iso14443_4_CcGetBlocknum(byte pcb) {
        return (byte) (pcb & 0x01);
    }

 // Determines if CID is used.
	public static boolean iso14443_4_CcUseCid(byte pcb) {
        return ((pcb & 0x08) != 0) ? true : false;
    }

    // Determines if NAD is used.
	public static boolean iso14443_4_CcUseNad(byte pcb) {
        return ((pcb & 0x04) != 0) ? true : false;
    }

    // Retrieves the CID from the PCB.
	public static byte iso14443_4_CcGetCid(byte pcb) {
        // Only the low 4 bits are kept, giving a CID of 0..15.
        return (byte) (pcb & 0x0f);
    }

    // Type B

    // Returns def if cfg is greater than limit, otherwise cfg.
	public static byte iso14443_4_CcStubTypebSetargBt(byte cfg, byte limit, byte def) {
        return (cfg > limit) ? def : cfg;
    }

    // Returns def if cfg is less than limit, otherwise cfg.
	public static byte iso14443_4_CcStubTypebSetargLt(byte cfg, byte limit, byte def) {
        return (cfg < limit) ? def : cfg;
    }
}
