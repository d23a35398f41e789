/*
 * Builds command frames for an RC-S956 reader, sends them through the inherited
 * rcs956ExecuteCommandInternal, and checks the reply header before handing back data. It covers
 * FeliCa, Type A and Type B card detection, raw NFC exchanges with a detected card, FeliCa
 * commands and switching the RF field off. The polling methods reset the RF interface and set up
 * the initiator before detecting a card, then store the card identity in inherited fields. The
 * FeliCa commands embed the idm field that polling fills, go through rcs956CommunicateThru, and
 * require the card to echo that idm. Every method returns 0 on success or an
 * IPNFCLibConstants.Error code, and passes other outputs back through one-element arrays.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

public class Rcs956CardCommand extends Rcs956CardInternal
{
	private static final String TAG = "Rcs956CardCommand";

	/**
	 * Wraps a FeliCa payload in a 5-byte reader header, sends it, and unwraps the reply so that
	 * res_data starts at the card's own response code. The FeliCa methods below rely on this, so
	 * their res[0] is the response code and res[1..8] is the echoed IDm. res_data must have room
	 * for the returned payload, because its length is taken from the reply and not from the array.
	 */
	public int rcs956CommunicateThru(byte[] cmd_data, int cmd_data_length, byte[] res_data, int /* Pointer */[] res_data_length, int timeout)
	{
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[280];
		byte[] res = new byte[280];
		int[] res_length = new int[1];

		if (cmd_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (res_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (res_data_length == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// A payload of 1 to 265 bytes plus the 5-byte header fits the 280-byte cmd buffer.
		if (cmd_data_length < 1 || cmd_data_length > 265)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		int timeout_MF = 0;

		// The reader field gets twice the timeout, capped at 0xFFFF; for example, 100 becomes 200,
		// sent as cmd[2]=0xC8 and cmd[3]=0x00 (low byte first). Any timeout of 32768 or more is
		// clamped because doubling it would not fit 16 bits.
		if (timeout >= 32768)
		{
			timeout_MF = 0xFFFF;
		}
		else
		{
			timeout_MF = timeout * 2;
		}

		cmd[0] = (byte) 0xD4;
		cmd[1] = (byte) 0xA0;
		cmd[2] = (byte) ((timeout_MF >> 0) & 0xFF);
		cmd[3] = (byte) ((timeout_MF >> 8) & 0xFF);
		// The length byte counts itself as well as the payload, hence the +1.
		cmd[4] = (byte) (cmd_data_length + 1);
		System.arraycopy(cmd_data, 0, cmd, 5, cmd_data_length);

		int error = 0;

		// Frame length is the payload plus the 5 header bytes; the caller's timeout is also passed
		// on unchanged for the host-side wait.
		error = rcs956ExecuteCommandInternal(cmd, cmd_data_length + 0x05, res, res_length, timeout);

		if (error != 0)
		{
			return error;
		}

		// The reply must echo the sent header with each byte raised by one (D4 A0 becomes D5 A1),
		// and res[2] must be zero.
		if (res_length[0] < 4 || (res[0] != (byte) 0xD5) || (res[1] != (byte) 0xA1) || (res[2] != 0))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// res[3] is a length that includes itself, so the whole reply is 3 + res[3] bytes; for
		// example, res[3]=0x0B needs exactly 14 bytes and carries a 10-byte payload.
		if (res_length[0] != (3 + ((short) (res[3] & 0xFF))))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// The payload starts after the length byte at res[4] and is res[3]-1 bytes long.
		res_data_length[0] = ((short) (res[3] & 0xFF)) - 1;
		System.arraycopy(res, 4, res_data, 0, res_data_length[0]);
		return (0);
	}

	/**
	 * Type A and Type B exchanges share one routine and behave identically.
	 */
	public int rcs956TypeaCommand(byte[] cmd_data, int cmd_data_length, int max_res_data_length, byte[] res_data, int /* Pointer */[] res_data_length, int timeout)
	{
		return rcs956NfcCommand(cmd_data, cmd_data_length, max_res_data_length, res_data, res_data_length, timeout);
	}

	public int rcs956TypebCommand(byte[] cmd_data, int cmd_data_length, int max_res_data_length, byte[] res_data, int /* Pointer */[] res_data_length, int timeout)
	{
		return rcs956NfcCommand(cmd_data, cmd_data_length, max_res_data_length, res_data, res_data_length, timeout);
	}

	/**
	 * Sends raw bytes to the detected card behind a 3-byte reader header and maps the reader's
	 * status byte to library errors. Truncation is reported as BUF_OVERFLOW and not as a failure
	 * to copy.
	 */
	private int rcs956NfcCommand(byte[] cmd_data, int cmd_data_length, int max_res_data_length, byte[] res_data, int /* Pointer */[] res_data_length, int timeout)
	{
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[265];
		byte[] res = new byte[265];
		int[] res_length = new int[1];

		// A null cmd_data is accepted only with a length of zero, so an empty exchange can be
		// sent.
		if (cmd_data_length > 0 && cmd_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// The limit of 262 plus the 3 header bytes fills the 265-byte cmd buffer exactly.
		if (cmd_data_length > 262)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (res_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (res_data_length == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		cmd[0] = (byte) 0xD4;
		cmd[1] = (byte) 0x40;
		cmd[2] = (byte) 0x01;
		// An empty command may come without a data array
		if (cmd_data != null)
			System.arraycopy(cmd_data, 0, cmd, 3, cmd_data_length);

		int error = 0;
		error = rcs956ExecuteCommandInternal(cmd, cmd_data_length + 3, res, res_length, timeout);
		if (error != 0)
		{
			// Only a timeout or a malformed reply triggers cancel(); other transport errors are
			// returned without it.
			if (error == IPNFCLibConstants.Error.TIMEOUT || error == IPNFCLibConstants.Error.INVALID_RESPONSE)
			{
				cancel();
			}
			return error;
		}

		// The reply must start D5 41 (the sent D4 40 raised by one) and include the status byte;
		// otherwise the exchange is cancelled before returning.
		if (res_length[0] < 3 || (res[0] != (byte) 0xD5) || (res[1] != (byte) 0x41))
		{
			cancel();
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// Status 1 maps to TIMEOUT, 2 and 3 to FRAME_CRC, 7, 11 and 19 to INVALID_RESPONSE, and
		// any other nonzero value to DEVICE.
		if (res[2] == 1)
		{
			return IPNFCLibConstants.Error.TIMEOUT;
		}
		else if (res[2] == 2 || res[2] == 3)
		{
			return IPNFCLibConstants.Error.FRAME_CRC;
		}
		else if (res[2] == 7 || res[2] == 11 || res[2] == 19)
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		else if (res[2] != 0)
		{
			return IPNFCLibConstants.Error.DEVICE;
		}

		// The 3 header bytes are dropped, so the reported length is the card's data alone.
		res_length[0] = -3 + res_length[0];
		res_data_length[0] = res_length[0];

		// With 20 data bytes and max_res_data_length 16, only 16 bytes are copied, but
		// res_data_length still reports 20 so the caller can see how much was lost.
		if (res_data_length[0] > max_res_data_length)
		{
			System.arraycopy(res, 3, res_data, 0, max_res_data_length);
			return IPNFCLibConstants.Error.BUF_OVERFLOW;
		}

		System.arraycopy(res, 3, res_data, 0, res_data_length[0]);
		return (0);
	}

	//----------------------------------------------------------------------------
	// polling ()
	//   Card Detection (FeliCa)
	//
	// int system_code;          Service System Code
	//
	// return 0 : Detection Successful
	//        otherwise: Error
	//----------------------------------------------------------------------------
	public int polling(int system_code)
	{
		// Detection runs in a fixed order: device check, reset, FeliCa initiator setup, then the
		// polling frame. A failed reset is reported as TIMEOUT.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte res[] = new byte[280];
		int[] res_length = new int[1];
		int error;

		// Reset the RF interface.
		if (reset() == false)
			return IPNFCLibConstants.Error.TIMEOUT;

		// Initialize the RF interface as the initiator
		error = setup_initiator();
		if (error != 0)
			return error;

		// Set the command data
		byte cmd[] = new byte[9];
		cmd[0] = (byte) 0xD4;
		cmd[1] = (byte) 0x4A;
		cmd[2] = (byte) 0x01;
		cmd[3] = (byte) 0x01;
		cmd[5] = (byte) 0xFF;
		cmd[6] = (byte) 0xFF;
		cmd[7] = (byte) 0x01;
		// The system code goes in big-endian order; for example, 0x1234 gives cmd[5]=0x12 and
		// cmd[6]=0x34.
		cmd[5] = (byte) ((system_code >> 8) & 0xFF);
		cmd[6] = (byte) ((system_code >> 0) & 0xFF);

		// The timeout here is the inherited timeout field, since this method takes no timeout
		// argument.
		error = rcs956ExecuteCommandInternal(cmd, (byte) cmd.length, res, res_length, (int) timeout);
		if (error != 0)
			return error;

		// Check the received length and the response header.
		if (res_length[0] == 24 && Arrays.equals(Arrays.copyOf(res, 6), new byte[] { (byte) 0xD5, 0x4B, 0x01, 0x01, 0x14, 0x01 }))
		{
			// The 24-byte reply is a 6-byte header, then the 8-byte IDm, the 8-byte PMm and the
			// 2-byte system code. These are stored in idm, pmm and syscode for later FeliCa
			// commands.
			System.arraycopy(res, 6, idm, 0, 8);
			System.arraycopy(res, 14, pmm, 0, 8);
			System.arraycopy(res, 22, syscode, 0, 2);
			return 0;
		}
		else
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
	}

	//----------------------------------------------------------------------------
	// typea_polling ()
	//   Card Detection (Type A)
	//
	// byte[] typea_card_identifier;     Known UID of the card
	// int typea_card_identifier_length; 0 : No UID given
	//                                   4, 7, 10 : Length of the given UID
	//
	// return 0 : Detection Successful
	//        otherwise: Error
	//----------------------------------------------------------------------------
	public int typea_polling(byte[] typea_card_identifier, int typea_card_identifier_length)
	{
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int error;

		// A length of 0 (or any value not above zero) means no known UID, so the identifier array
		// may then be null.
		if (typea_card_identifier_length > 0)
		{
			if (typea_card_identifier_length < 4 || typea_card_identifier_length > 10)
				return IPNFCLibConstants.Error.INVALID_PARAM;
			// Only lengths that leave remainder 1 when divided by 3 pass, which within 4..10
			// leaves 4, 7 and 10. For example, 5 gives 5 - 1*3 = 2 and is rejected.
			if ((typea_card_identifier_length - Math.floor(typea_card_identifier_length / 3) * 3) != 1)
				return IPNFCLibConstants.Error.INVALID_PARAM;
			if (typea_card_identifier == null)
				return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		// Reset the RF interface.
		if (reset() == false)
			return IPNFCLibConstants.Error.TIMEOUT;

		// Initialize the RF interface as the initiator
		error = typea_setup_initiator();
		if (error != 0)
			return error;

		// Detect a Type A PICC (SetParameters: no automatic RATS, so commands to the card go raw)
		error = rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x12, 0x00 }, 0x03, res, res_length, (int) timeout);
		if (error != 0)
			return error;

		// The parameter reply must be exactly 2 bytes with 0x13 as its second byte before
		// detection goes ahead.
		if ((res_length[0] != 2) || (res[1] != 0x13))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// Set the command data
		byte cmd_length = 0;
		byte[] cmd = new byte[16];
		cmd[0] = (byte) 0xD4;
		cmd[1] = (byte) 0x4A;
		cmd[2] = (byte) 0x01;
		cmd[3] = (byte) 0x00;

		// A 4-byte UID is appended as is. For 7 bytes, a 0x88 byte comes first. For 10 bytes, 0x88
		// precedes each of the first two 3-byte groups, giving 4+1+3+1+7 = 16 bytes.
		if (typea_card_identifier_length == 4)
		{
			System.arraycopy(typea_card_identifier, 0, cmd, 4, 4);
			cmd_length = 8;
		}
		else if (typea_card_identifier_length == 7)
		{
			cmd[4] = (byte) (0x88);
			System.arraycopy(typea_card_identifier, 0, cmd, 5, 7);
			cmd_length = 12;

		}
		else if (typea_card_identifier_length == 10)
		{
			cmd[4] = (byte) 0x88;
			System.arraycopy(typea_card_identifier, 0, cmd, 5, 3);
			cmd[8] = (byte) 0x88;
			System.arraycopy(typea_card_identifier, 3, cmd, 9, 7);
			cmd_length = 16;
		}
		else
		{
			// With no UID the frame is just the 4 header bytes, so the first card found is taken.
			cmd_length = 4;
		}

		// Process the TypeA Command
		error = rcs956ExecuteCommandInternal(cmd, cmd_length, res, res_length, (int) timeout);
		if (error != 0)
			return error;

		// res[2] is the number of targets found: above 1 is rejected and 0 means no card answered,
		// reported as TIMEOUT.
		if (res_length[0] < 3 || (res[0] != (byte) 0xD5) || (res[1] != (byte) 0x4B) || res[2] > 1)
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		else if (res[2] == 0)
		{
			return IPNFCLibConstants.Error.TIMEOUT;
		}
		else if (res_length[0] < 8 || res[3] != 1 || res[7] < 0 || res[7] > uid.length || res_length[0] < (8 + res[7]))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		else
		{
			// From res[4], the reply holds 2 ATQA bytes, then a byte this method skips, then SAK
			// at res[6], the UID length at res[7] and the UID from res[8]. The UID length is first
			// checked against the uid array size and the received length.
			System.arraycopy(res, 4, atqa, 0, 2);
			sak = res[6];
			uid_len = (int) res[7];
			System.arraycopy(res, 8, uid, 0, uid_len);
			return 0;
		}
	}

	//----------------------------------------------------------------------------
	// typeb_polling()
	//   Card Detection (Type B)
	//
	// byte normal_typeb_card_detection_bitrate; Ignored
	// Card card_object;                          Card Object Parameter
	// card_attrib_t * card_attrib_t_object;    Card Attribute Parameter
	//
	// return 0 : Detection Successful
	//        otherwise: Error
	//
	//----------------------------------------------------------------------------
	public int typeb_polling(byte normal_typeb_card_detection_bitrate, Card card_object, Card_attrib_t card_attrib_t_object)
	{

		// Follows the same reset, setup and detect order as the other polling methods. The bitrate
		// argument is never read, and card_attrib_t_object may be null when attribute bytes are
		// not wanted.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int error;

		if (card_object == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// Reset the RF interface.
		if (reset() == false)
			return IPNFCLibConstants.Error.TIMEOUT;

		// Initialize the RF interface as the initiator
		error = typeb_setup_initiator();
		if (error != 0)
			return error;

		// Detect a Type B PICC (InListPassiveTarget, 1 target, 106 kbps Type B, AFI 00)
		error = rcs956ExecuteCommandInternal(new byte[] { (byte) 0xD4, 0x4A, 0x01, 0x03, 0x00 }, 0x05, res, res_length, (int) timeout);
		if (error != 0)
			return error;

		// As in Type A polling, res[2] counts targets, and 0 means no card answered.
		if (res_length[0] < 3 || (res[0] != (byte) 0xD5) || (res[1] != (byte) 0x4B) || res[2] > 1)
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		else if (res[2] == 0)
		{
			return IPNFCLibConstants.Error.TIMEOUT;
		}
		else if (res_length[0] < 17 || (res[3] != (byte) 0x01) || res_length[0] != (17 + res[16]))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		else
		{
			// The PUPI, application data and protocol info sit at fixed offsets 5, 9 and 13;
			// res[4] is skipped.
			System.arraycopy(res, 5, card_object.pupi, 0, 4);
			System.arraycopy(res, 9, card_object.application_data, 0, 4);
			System.arraycopy(res, 13, card_object.protocol_info, 0, 3);
			// The attribute object is attached to the card even when it is null.
			card_object.card_attrib_t = card_attrib_t_object;
			if (card_attrib_t_object != null)
			{
				card_attrib_t_object.len = res[16];
				if (card_attrib_t_object.len > 256)
				{
					System.arraycopy(res, 17, card_attrib_t_object.data, 0, 256);
					return IPNFCLibConstants.Error.BUF_OVERFLOW;
				}
				// Attribute bytes start at res[17]; the data array must hold len bytes.
				System.arraycopy(res, 17, card_attrib_t_object.data, 0, card_attrib_t_object.len);
			}
			return 0;
		}
	}

	//----------------------------------------------------------------------------
	// request_service()
	//   Confirmation of the existence of a node.
	//
	// byte number_of_areas_or_services;   number of areas or services.
	// short * area_or_service_code_list;   List of area and service codes.
	// short * end_service_code_list;       List of end service codes.
	// int timeout;                         Timeout value.
	//
	// return 0 : successful
	//        otherwise: Error
	//
	//----------------------------------------------------------------------------
	public int request_service(byte number_of_areas_or_services, short[] area_or_service_code_list, short[] end_service_code_list, int timeout)
	{

		// Asks the card, identified by the stored idm, about 1 to 32 area or service codes. It
		// writes the card's answer per code into end_service_code_list in the same order.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[280];
		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int i, error;

		if (area_or_service_code_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (end_service_code_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (number_of_areas_or_services < 1 || number_of_areas_or_services > 32)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// The payload is command code 0x02, the 8-byte idm, a count, then 2 bytes per code, so its
		// length is 10 + 2n.
		cmd[0x00] = 0x02;
		System.arraycopy(idm, 0, cmd, 1, 8);
		cmd[0x09] = number_of_areas_or_services;

		for (i = 0; i < number_of_areas_or_services; i++)
		{
			// Codes are sent low byte first; for example, 0x1234 becomes 0x34 then 0x12.
			cmd[0x0A + 2 * i + 0] = (byte) ((area_or_service_code_list[i] >> 0) & 0xFF);
			cmd[0x0A + 2 * i + 1] = (byte) ((area_or_service_code_list[i] >> 8) & 0xFF);
		}

		error = rcs956CommunicateThru(cmd, 0x0A + 2 * number_of_areas_or_services, res, res_length, timeout);
		if (error != 0)
			return error;

		// The card must answer with code 0x03 (the command code plus one) and echo the idm in
		// bytes 1 to 8.
		if (res_length[0] < 10 || (res[0] != 0x03) || (!Arrays.equals(Arrays.copyOfRange(res, 1, 9), idm)))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		for (i = 0; i < number_of_areas_or_services; i++)
		{
			// Each pair is reassembled low byte first; for example, bytes 0x34 0x12 give 0x1234.
			// end_service_code_list needs one slot per requested code.
			end_service_code_list[i] = (short) (((res[0x0A + 2 * i + 0] & 0xFF) << 0) | (res[0x0A + 2 * i + 1] << 8));
		}

		return (0);
	}

	//----------------------------------------------------------------------------
	// request_response (void)
	//   Check the node status.
	//
	// byte result;        Status value.
	// int timeout ;        Timeout value.
	//
	// return 0 : successful
	//        otherwise: Error
	//
	//----------------------------------------------------------------------------
	public int request_response(byte[] result, int timeout)
	{
		// Sends command 0x04 with the stored idm, and returns the single byte that follows the
		// echoed idm in the 0x05 reply.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[280];
		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int error;

		if (result == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		cmd[0] = 0x04;
		System.arraycopy(idm, 0, cmd, 1, 8);

		error = rcs956CommunicateThru(cmd, 0x09, res, res_length, timeout);

		if (error != 0)
			return error;

		if (res_length[0] < 10 || (res[0] != 0x05) || (!Arrays.equals(Arrays.copyOfRange(res, 1, 9), idm)))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// res[9] is the first byte after the response code and the 8-byte IDm.
		result[0] = res[0x09];
		return (0);
	}

	//----------------------------------------------------------------------------
	// read_without_encryption()
	//   Reading of data containing Non-Encrypted Blocks.
	//
	// byte number_of_areas_or_services   number of areas or services.
	// short * area_or_service_code_list; List of area and service codes.
	// byte number_of_blocks;             number of blocks.
	// byte * block_list;                 List of blocks.
	// byte * block_data;                 List of retrieved block data.
	// byte * status_flag1;               Status flag 1 value.
	// byte * status_flag2;               Status flag 2 value.                 
	// int timeout;                       Timeout value.
	//
	// return 0 : successful
	//        otherwise: Error
	//
	//----------------------------------------------------------------------------
	public int read_without_encryption(byte number_of_areas_or_services, short[] area_or_service_code_list, byte number_of_blocks, byte[] block_list, byte[] block_data, byte[] status_flag1,
									   byte[] status_flag2, int timeout)
	{
		// Reads 1 to 15 blocks over 1 to 16 services. It returns 16 bytes per block in block_data
		// and the card's two status flags.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[280];
		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int i;
		int error;

		if (number_of_areas_or_services < 1 || number_of_areas_or_services > 16)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (area_or_service_code_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (number_of_blocks < 1 || number_of_blocks > 15)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (block_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (block_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (status_flag1 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (status_flag2 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// The payload is code 0x06, the idm, the service count, 2 bytes per service code (low byte
		// first), the block count, then the block list.
		cmd[0x00] = 0x06;
		System.arraycopy(idm, 0, cmd, 1, 8);
		cmd[0x09] = number_of_areas_or_services;

		for (i = 0; i < number_of_areas_or_services; i++)
		{
			cmd[0x0A + 2 * i + 0] = (byte) ((area_or_service_code_list[i] >> 0) & 0xFF);
			cmd[0x0A + 2 * i + 1] = (byte) ((area_or_service_code_list[i] >> 8) & 0xFF);
		}

		cmd[0x0A + 2 * number_of_areas_or_services] = number_of_blocks;

		// Block list elements are 2 bytes long if the top bit is set, otherwise 3
		int len = 0;
		// Each element's first byte decides its size, so len walks element by element. For
		// example, a 2-block list starting 0x80 0x00 then 0x00 0x00 0x01 gives len = 2 + 3 = 5.
		// block_list must hold every element the walk reaches.
		for (i = 0; i < number_of_blocks; i++)
		{
			if ((block_list[len] & 0x80) != 0)
			{
				len += 2;
			}
			else
			{
				len += 3;
			}
		}
		System.arraycopy(block_list, 0, cmd, (0x0A + 2 * number_of_areas_or_services + 0x01), len);

		// Total payload length is 11 + 2n + len, covering the 10 fixed bytes, the service codes,
		// the block-count byte and the block list.
		error = rcs956CommunicateThru(cmd, (0x0A + 2 * number_of_areas_or_services + 0x01) + len, res, res_length, timeout);
		if (error != 0)
			return error;

		if (res_length[0] < 11 || (res[0] != 0x07) || (!Arrays.equals(Arrays.copyOfRange(res, 1, 9), idm)))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// Both flags are written before status flag 1 is tested, so the caller sees them even when
		// STATUS_FLAG1 is returned.
		status_flag1[0] = res[0x09];
		status_flag2[0] = res[0x0A];

		if (status_flag1[0] != 0)
		{
			return IPNFCLibConstants.Error.STATUS_FLAG1;
		}

		// Once status flag 1 is zero, res[11] must repeat the block count and 16 data bytes per
		// block must follow from res[12]. block_data needs 16 * number_of_blocks bytes.
		if (res_length[0] < 12 + 16 * number_of_blocks || (res[0x0B] != number_of_blocks))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		System.arraycopy(res, 0x0C, block_data, 0, 16 * number_of_blocks);

		return (0);
	}

	//----------------------------------------------------------------------------
	// write_without_encryption()
	//   Writing Non-Encrypted Blocks.
	//
	// byte number_of_areas_or_services   number of areas or services.
	// short * area_or_service_code_list; List of area and service codes.
	// byte number_of_blocks;             number of blocks.
	// byte * block_list;                 List of blocks.
	// byte * block_data;                 List of to-write block data.
	// byte * status_flag1;               Status flag 1 value.
	// byte * status_flag2;               Status flag 2 value.                 
	// int timeout;                       Timeout value.
	//
	// return 0 : successful
	//        otherwise: Error
	//
	//----------------------------------------------------------------------------
	public int write_without_encryption(byte number_of_areas_or_services, short[] area_or_service_code_list, byte number_of_blocks, byte[] block_list, byte[] block_data,
										byte[] status_flag1, byte[] status_flag2, int timeout)
	{
		// Builds the same service and block-list layout as the read command with code 0x08, then
		// appends 16 bytes per block from block_data. It returns STATUS_FLAG1 when the card
		// reports status flag 1 as nonzero.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[280];
		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int i;
		int error;

		if (number_of_areas_or_services < 1 || number_of_areas_or_services > 16)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (area_or_service_code_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (number_of_blocks < 1 || number_of_blocks > 15)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (block_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (block_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (status_flag1 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (status_flag2 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		cmd[0x00] = 0x08;
		System.arraycopy(idm, 0, cmd, 1, 8);
		cmd[0x09] = number_of_areas_or_services;

		for (i = 0; i < number_of_areas_or_services; i++)
		{
			cmd[0x0A + 2 * i + 0] = (byte) ((area_or_service_code_list[i] >> 0) & 0xFF);
			cmd[0x0A + 2 * i + 1] = (byte) ((area_or_service_code_list[i] >> 8) & 0xFF);
		}

		cmd[0x0A + 2 * number_of_areas_or_services] = number_of_blocks;

		// Block list elements are 2 bytes long if the top bit is set, otherwise 3
		int len = 0;
		for (i = 0; i < number_of_blocks; i++)
		{
			if ((block_list[len] & 0x80) != 0)
			{
				len += 2;
			}
			else
			{
				len += 3;
			}
		}
		System.arraycopy(block_list, 0, cmd, (0x0A + 2 * number_of_areas_or_services + 0x01), len);

		// The whole payload must stay within 0x109 (265) bytes, the largest payload
		// rcs956CommunicateThru accepts. For example, 1 service and one 2-byte block element give
		// 11 + 2 + 2 + 16 = 31 bytes. 16 services and 15 three-byte elements would need 328 bytes
		// and are refused.
		if (((0x0A + 2 * number_of_areas_or_services + 0x01) + len + 16 * number_of_blocks) > 0x109)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		System.arraycopy(block_data, 0, cmd, ((0x0A + 2 * number_of_areas_or_services + 0x01) + len), 16 * number_of_blocks);

		error = rcs956CommunicateThru(cmd, (0x0A + 2 * number_of_areas_or_services + 0x01) + len + 16 * number_of_blocks, res, res_length, timeout);
		if (error != 0)
			return error;

		// The card must answer with 0x09 and the echoed idm; no block data comes back, only the
		// two status flags.
		if (res_length[0] < 11 || (res[0] != 0x09) || (!Arrays.equals(Arrays.copyOfRange(res, 1, 9), idm)))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		status_flag1[0] = res[0x09];
		status_flag2[0] = res[0x0A];

		if (status_flag1[0] != 0)
		{
			return IPNFCLibConstants.Error.STATUS_FLAG1;
		}

		return (0);
	}

	//----------------------------------------------------------------------------
	// request_system_code()
	//   Get Acquisition of System Code List.
	//
	// byte number_of_perimeter_area;     The number of system codes that fit in node_number_list.
	// byte * number_of_services_obtained;The number of obtained system codes.
	// byte * node_number_list;           List of system codes.
	// int timeout;                       Timeout value.
	//
	// return 0 : successful
	//        otherwise: Error
	//
	//----------------------------------------------------------------------------
	public int request_system_code(byte number_of_perimeter_area, byte[] number_of_services_obtained, byte[] node_number_list, int timeout)
	{
		// Fetches the card's system codes into node_number_list, which has room for
		// number_of_perimeter_area codes of 2 bytes each. The count the card reports is always
		// written to number_of_services_obtained.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] cmd = new byte[280];
		byte[] res = new byte[280];
		int[] res_length = new int[1];
		int error;

		if (number_of_services_obtained == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (node_number_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		if (number_of_perimeter_area > 32)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		cmd[0x00] = 0x0C;
		System.arraycopy(idm, 0, cmd, 0x01, 8);

		error = rcs956CommunicateThru(cmd, 0x09, res, res_length, timeout);
		if (error != 0)
			return error;

		if (res_length[0] < 10 || (res[0] != 0x0D) || (!Arrays.equals(Arrays.copyOfRange(res, 1, 9), idm)))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// The count at res[9] must be non-negative and the reply must carry 2 bytes for each code
		// it announces.
		number_of_services_obtained[0] = res[0x09];
		if (number_of_services_obtained[0] < 0 || res_length[0] < 10 + 2 * number_of_services_obtained[0])
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// When the card reports more codes than fit, only the first number_of_perimeter_area codes
		// are copied, and BUF_OVERFLOW is returned with the full count still reported.
		if (number_of_services_obtained[0] > number_of_perimeter_area)
		{
			System.arraycopy(res, 0x0A, node_number_list, 0, number_of_perimeter_area * 2);
			return IPNFCLibConstants.Error.BUF_OVERFLOW;
		}

		// Codes are copied as raw byte pairs in the card's order and are not reassembled into
		// numbers.
		System.arraycopy(res, 0x0A, node_number_list, 0, number_of_services_obtained[0] * 2);
		return (0);
	}

	//-------------------------------------------------------------------------
	// rfOff()
	//   RF OFF.
	//
	// return 0 : Successful RF OFF
	//        otherwise: Error
	//-------------------------------------------------------------------------
	public int rfOff()
	{
		// Sends a single reader command with the inherited timeout and succeeds only if the reply
		// is exactly D5 33, the sent D4 32 raised by one.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_RCS956)
			return IPNFCLibConstants.Error.DEVICE;

		byte[] res = new byte[280];
		int[] res_length = new int[1];

		// The frame is sent as all 4 bytes, so the unset cmd[3] goes out as a trailing zero.
		byte[] cmd = new byte[4];
		cmd[0] = (byte) 0xd4;
		cmd[1] = (byte) 0x32;
		cmd[2] = (byte) 0x01;
		int error = rcs956ExecuteCommandInternal(cmd, (byte) cmd.length, res, res_length, (int) timeout);
		if (error != 0)
			return error;

		// The reply is trimmed to its received length so that Arrays.equals compares only the
		// bytes that arrived.
		byte[] val = new byte[res_length[0]];
		System.arraycopy(res, 0, val, 0, val.length);
		if (res_length[0] != 2 || !Arrays.equals(val, new byte[] { (byte) 0xD5, 0x33 }))
		{
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		return 0;
	}
}
