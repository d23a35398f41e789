package jp.evnolia.nfc;

import java.util.Arrays;

class Rcs956CardInternal extends Rcs956Raw {

	private static final String TAG = Rcs956CardInternal.class.getSimpleName();

	protected int rcs956ExecuteCommandInternal(byte[] commandBytes, int commandBytesLen, byte[] responseBytes,
			int[] responseBytesLen, int responseTimeout) {

		synchronized (this) {
			int rc = 0;
			byte[] bytes = new byte[RCS956_BUFF_LEN];
			byte[] txBytes = new byte[RCS956_BUFF_LEN];

			byte data_checksum;
			int tmp_size;

			int buff_size;
			// [1]generate command
			// generate checksum
			data_checksum = calcDCS(commandBytes, commandBytesLen);
			// generate preamble, start code, len, checksum
			int ofst = 0;
			bytes[ofst++] = 0x00; // Preamble
			bytes[ofst++] = 0x00; // Start Code 1/2
			bytes[ofst++] = (byte) 0xff; // Start code 2/2

			if (commandBytesLen <= 0xff) {
				// data_len is at most 255
				bytes[ofst++] = (byte) (commandBytesLen); // len
				bytes[ofst++] = (byte) ((0x100 - bytes[ofst - 2]) % 256); // length checksum

				// copy header to tx buffer
				buff_size = ofst;
				System.arraycopy(bytes, 0, txBytes, 0, buff_size);
				ofst = 0;
			}
			else {
				// otherwise data_len is larger than 255
				bytes[ofst++] = (byte) 0xff; // len
				bytes[ofst++] = (byte) 0xff; // len

				bytes[ofst++] = (byte) ((commandBytesLen >> 8) & 0xFF);
				bytes[ofst++] = (byte) ((commandBytesLen >> 0) & 0xFF);
				bytes[ofst++] = (byte) ((0x10000 - (bytes[ofst - 2] + bytes[ofst - 3])) % 0x100);

				buff_size = ofst;
				System.arraycopy(bytes, 0, txBytes, 0, buff_size);
				ofst = 0;
			}

			// generate command
			// copy command data to usb buffer
			tmp_size = commandBytesLen;
			System.arraycopy(commandBytes, 0, txBytes, buff_size, tmp_size);
			buff_size += tmp_size;

			// append check sum of the data
			bytes[ofst++] = data_checksum; // checksum
			bytes[ofst++] = 0x00; // Postamble

			// copy checksum and postamble to tx buffer
			tmp_size = ofst;
			System.arraycopy(bytes, 0, txBytes, buff_size, tmp_size);
			buff_size += tmp_size;

			// [2]write command
			writeSerial(txBytes, buff_size, responseTimeout);

			int rx_ack_len = 6;

			// [3]read ACK
			rc = readSerial(bytes, rx_ack_len, responseTimeout);
			if (rc == 0) {
				cancel();
				return IPNFCLibConstants.Error.TIMEOUT;
			}

			byte[] rx_ack_data = Arrays.copyOf(bytes, rx_ack_len);
			byte[] ack_code = { 0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00 };
			if (!Arrays.equals(rx_ack_data, ack_code)) {
				cancel();
				return IPNFCLibConstants.Error.INVALID_RESPONSE;
			}

			int res_ofst;
			int remain_len;
			int rx_res_data_stx_len = 5;

			// [4]read response data STX
			rc = readSerial(bytes, rx_res_data_stx_len, responseTimeout);
			if (rc == 0) {
				cancel();
				return IPNFCLibConstants.Error.TIMEOUT;
			}
			byte[] rx_res_data_stx = Arrays.copyOf(bytes, 3);
			byte[] res0_code = { 0x00, 0x00, (byte) 0xFF };
			if (!Arrays.equals(rx_res_data_stx, res0_code)) {
				return IPNFCLibConstants.Error.INVALID_RESPONSE;
			}
			if (bytes[3] == (byte) 0xFF && bytes[4] == (byte) 0xFF) // Long Frame
			{
				if (rc == 0 || ((bytes[5] + bytes[6] + bytes[7]) & 0xff) != 0x00) {
					return IPNFCLibConstants.Error.INVALID_RESPONSE;
				}

				responseBytesLen[0] = (short) ((bytes[5] << 8) | (bytes[6] & 0xFF));
				res_ofst = 8;
			}
			else { // Short Frame
				if (((bytes[3] + bytes[4]) & 0xff) != 0x00) {
					return IPNFCLibConstants.Error.INVALID_RESPONSE; // should be zero.
				}

				responseBytesLen[0] = bytes[3] & 0xFF;
				res_ofst = 5;
			}
			remain_len = res_ofst + responseBytesLen[0] + 2 - rc;
			// [5]read response data
			if (remain_len > 0) {
				byte[] remaindata = new byte[RCS956_BUFF_LEN];
				int remain_rc = readSerial(remaindata, remain_len, responseTimeout);
				if (remain_rc == 0) {
					cancel();
					return IPNFCLibConstants.Error.TIMEOUT;
				}
				System.arraycopy(remaindata, 0, bytes, rc, remain_rc);

			}
			// response too long
			if (responseBytesLen[0] > RCS956_MAX_RESPONSE_LEN) {
				return IPNFCLibConstants.Error.INVALID_RESPONSE;
			}

			System.arraycopy(bytes, res_ofst, responseBytes, 0, responseBytesLen[0]);
			res_ofst += responseBytesLen[0];

			data_checksum = calcDCS(responseBytes, responseBytesLen[0]);

			if ((bytes[res_ofst] == data_checksum) && (bytes[res_ofst + 1] == 0x00)) {
				return 0;
			}

			cancel();
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
	}

	boolean rcs956InitializeDevice() {
		byte[] send = null;
		byte[] receive = null;
		int[] receive_len = new int[1];

		receive = new byte[RCS956_BUFF_LEN];

		send = new byte[] { (byte) 0xD4, 0x32, 0x02, 0x00, 0x00, 0x00 };
		if (rcs956ExecuteCommandInternal(send, send.length, receive, receive_len, (int) timeout) != 0) { return false; }
		byte[] data = new byte[receive_len[0]];
		System.arraycopy(receive, 0, data, 0, data.length);
		if (!Arrays.equals(data, new byte[] { (byte) 0xD5, 0x33 })) {
			return false;
		}
		send = new byte[] { (byte) 0xD4, 0x32, 0x05, 0x00, 0x00, 0x00 };
		if (rcs956ExecuteCommandInternal(send, send.length, receive, receive_len, (int) timeout) != 0) { return false; }
		data = new byte[receive_len[0]];
		System.arraycopy(receive, 0, data, 0, data.length);
		if (!Arrays.equals(data, new byte[] { (byte) 0xD5, 0x33 })) {
			return false;
		}

		// RFConfiguration, RF field: off
		if (rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x32, 0x01, 0x00 }, 0x04, receive, receive_len, (int) timeout) != 0) { return false; }
		data = new byte[receive_len[0]];
		System.arraycopy(receive, 0, data, 0, data.length);
		if (!Arrays.equals(data, new byte[] { (byte) 0xD5, 0x33 })) { return false; }
		return (true);
	}

	// FELICA
	protected int setup_initiator() {
		byte[] data;
		byte[] sndCmd;
		int rc = 0;
		int[] bufsize = new int[1];

		/* already set, no need to process */
		if (mDeviceMode == FLIB_MODE_FELICA_INITIATOR) {
			return 0;
		}
		data = new byte[RCS956_BUFF_LEN];

		/* [1] first setup command, expects D5 09 00 */
		sndCmd = new byte[] { (byte) 0xD4, 0x08, 0x63, 0x0D, 0x00 };
		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);

		if (rc != 0) {
			return rc;
		}
		if (bufsize[0] != 3 || data[0] != (byte) 0xD5 || data[1] != 0x09 || data[2] != (byte) 0x00) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* [2] query the target, expects D5 07 followed by 8 bytes */
		/* (ReadRegister of the CIU's analog settings for 212/424 kbps: RFCfg, GsNOn, CWGsP, ModGsP, Demod, RxThreshold, Demod, GsNOff) */
		rc = rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x06, 0x63, 0x16, 0x63, 0x17, 0x63, 0x18, 0x63, 0x19, 0x63, 0x09, 0x63, 0x08, 0x63, 0x09,
				0x63, 0x13 }, 18, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}
		if (bufsize[0] != (18 - 8) || data[0] != (byte) 0xD5 || data[1] != 0x07) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* [3] Use information obtained from data to create subsequent transactions */
		sndCmd = new byte[] { (byte) 0xD4, 0x32, 0x0B, data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9] };

		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}
		if (bufsize[0] != 2 || data[0] != (byte) 0xD5 || data[1] != 0x33) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		/* set mDeviceMode */
		mDeviceMode = FLIB_MODE_FELICA_INITIATOR;
		return 0;
	}

	/* TypeA */
	protected int typea_setup_initiator() {
		byte[] data;
		byte[] sndCmd;
		int rc = 0;
		int[] bufsize = new int[1];

		/* already set, no need to process */
		if (mDeviceMode == FLIB_MODE_TYPEA_INITIATOR) {
			return 0;
		}

		data = new byte[RCS956_BUFF_LEN];

		/* [1] first setup command, expects D5 09 00 */
		sndCmd = new byte[] { (byte) 0xD4, 0x08, 0x63, 0x0D, 0x00 };
		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);

		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != 3 || data[0] != (byte) 0xD5 || data[1] != 0x09 || data[2] != (byte) 0x00) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		/* [2] query the target, expects D5 07 followed by 11 bytes */
		/* (ReadRegister of the CIU's analog settings for 106 kbps Type A: those for 212/424 kbps, then ModWidth, MifNFC, TxBitPhase) */
		rc = rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x06, 0x63, 0x16, 0x63, 0x17, 0x63, 0x18, 0x63, 0x19, 0x63, 0x09, 0x63, 0x08, 0x63, 0x09,
				0x63, 0x13, 0x63, 0x14, 0x63, 0x0C, 0x63, 0x15 }, 24, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}
		if (bufsize[0] != (24 - 11) || data[0] != (byte) 0xD5 || data[1] != 0x07) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* [3] Use information obtained from data to create subsequent transactions */
		sndCmd = new byte[] { (byte) 0xD4, 0x32, 0x0A, data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10],
				data[11], data[12] };

		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != 2 || data[0] != (byte) 0xD5 || data[1] != 0x33) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* set mDeviceMode */
		mDeviceMode = FLIB_MODE_TYPEA_INITIATOR;
		return 0;

	}

	/* TypeB */
	protected int typeb_setup_initiator() {
		byte[] data;
		byte[] sndCmd;
		int rc = 0;
		int[] bufsize = new int[1];

		/* already set, no need to process */
		if (mDeviceMode == FLIB_MODE_TYPEB_INITIATOR) {
			return 0;
		}
		data = new byte[RCS956_BUFF_LEN];

		/* [1] first setup command, expects D5 09 00 */
		sndCmd = new byte[] { (byte) 0xD4, 0x08, 0x63, 0x0D, 0x00 };
		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);

		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != 3 || data[0] != (byte) 0xD5 || data[1] != 0x09 || data[2] != (byte) 0x00) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* [2] query the target, expects D5 07 followed by 11 bytes */
		/* (ReadRegister of the CIU's analog settings for 106 kbps Type A: those for 212/424 kbps, then ModWidth, MifNFC, TxBitPhase) */
		rc = rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x06, 0x63, 0x16, 0x63, 0x17, 0x63, 0x18, 0x63, 0x19, 0x63, 0x09, 0x63, 0x08, 0x63, 0x09,
				0x63, 0x13, 0x63, 0x14, 0x63, 0x0C, 0x63, 0x15 }, 24, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != (24 - 11) || data[0] != (byte) 0xD5 || data[1] != 0x07) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* [3] Use information obtained from data to create subsequent transactions */
		sndCmd = new byte[] { (byte) 0xD4, 0x32, 0x0A, data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10],
				data[11], data[12] };

		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != 2 || data[0] != (byte) 0xD5 || data[1] != 0x33) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* [4] second query, expects D5 07 followed by 3 bytes */
		/* (ReadRegister of the CIU's analog settings for Type B: GsNOn, ModGsP, RxThreshold) */
		rc = rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x06, 0x63, 0x17, 0x63, 0x19, 0x63, 0x08 }, 8, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != (8 - 3) || data[0] != (byte) 0xD5 || data[1] != 0x07) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		sndCmd = new byte[] { (byte) 0xD4, 0x32, 0x0C, data[2], data[3], data[4] };

		rc = rcs956ExecuteCommandInternal(sndCmd, sndCmd.length, data, bufsize, (int) timeout);
		if (rc != 0) {
			return rc;
		}

		if (bufsize[0] != 2 || data[0] != (byte) 0xD5 || data[1] != 0x33) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/* set mDeviceMode */
		mDeviceMode = FLIB_MODE_TYPEB_INITIATOR;
		return 0;
	}

	private byte calcDCS(byte[] data, int length) {
		byte checksum = 0;
		for (int idx = 0; idx < length; idx++) {
			checksum += data[idx];
		}
		checksum &= 0xff;
		return (byte) (0x100 - checksum);
	}

	protected void cancel() {
		byte[] bytes = new byte[6];

		bytes[2] = (byte) 0xFF;
		bytes[4] = (byte) 0xFF;
		this.writeSerial(bytes, bytes.length, (int) timeout);
		this.sleep(1);
	}

	private void sendACK() {
		byte[] bytes = new byte[6];

		bytes[2] = (byte) 0xFF;
		bytes[4] = (byte) 0xFF;
		this.writeSerial(bytes, bytes.length, (int) timeout);
	}

	protected boolean reset() {
		byte[] data = new byte[RCS956_BUFF_LEN];
		byte[] message = {};
		int[] length = new int[1];

		rcs956ExecuteCommandInternal(message, (byte) message.length, data, length, (int) timeout);
		sendACK();
		return sleep(10);
	}
}
