/*
 * Package-private settings for an ISO 14443-4 link: retry limits, timing values, NAD and CID
 * choices, and feature flags.
 */
package jp.evnolia.nfc;

class Iso14443_4_CcConfig {
	byte dr, ds;
	byte fwi;

	byte fsci;
	byte fsdi;

	byte cid;
	byte nad;

	byte sfgi;

	int maxRetryI;
	int maxRetryRAck;
	int maxRetryRNak;
	int maxRetrySWtx;
	int maxRetrySDeselect;
	int fwtExtra;
	int fwtDeactivation;
	long fdt;

	boolean useNad;
	boolean useCid;
	boolean sameD;
	boolean advancedFeature;

}
