/*
 * Package-private state for one ISO 14443-4 exchange: 256-byte block command and response buffers,
 * the caller's command and response, its config and device functions, retry counters and a state
 * value.
 */
package jp.evnolia.nfc;

class Iso14443_4_CcConnection {
	int[] commandPos = new int[1];

	byte[] blockCmd = new byte[256];
	int[] blockCmdLen = new int[1];

	byte[] blockRes = new byte[256];
	int[] blockResLen = new int[1];

	Iso14443_4_CcDevf devf;
	Iso14443_4_CcConfig conf;

	byte[] command;
	int commandLen;
	int maxBlockCmdLen;

	byte[] response;
	int[] responseLen;
	int maxResponseLen;
	int maxBlockResLen;

	long timeout;

	byte wtxm;
	byte blockNum;
	int retryI;
	int retryRAck;
	int retryRNak;
	int retrySWtx;

	boolean useChaining;
	boolean needRfConfig;

	int state;
}
