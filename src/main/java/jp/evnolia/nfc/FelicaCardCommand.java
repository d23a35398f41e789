/*
 * Runs FeliCa card commands through an NFC100 reader. Every public method first returns
 * Error.DEVICE unless the device type is NFC100. The request, read, write and system-code methods
 * then check their arguments and lay out a packet in one buffer: the command code, the card's
 * 8-byte IDm, then the command's own fields. They hand the packet to the inherited
 * felicaNfc100Thru and read the reply back into that same buffer. A reply is accepted only when
 * its length, response code and echoed IDm match, and its fields are then copied into caller
 * arrays that serve as output parameters. Polling goes through the inherited felicaPollingMultiple
 * with a limit of one card.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

public class FelicaCardCommand extends FelicaCardCommandInternal {
	/**
	 * 概略：<br>
	 * NFC100を使ってFelicaカードを検出します。<br>
	 * <br>
	 * 第1引数(f_polling_param)：<br>
	 * ポーリングコマンドに続けて送信する4バイトのパラメータです。<br>
	 * 4バイト目は通信時間の計算にも使われます。<br>
	 * <br>
	 * 第2引数(f_polling_card)：<br>
	 * 検出したFelicaカードのIDmとPMmが出力されるオブジェクトです。<br>
	 * <br>
	 * @param f_polling_param ポーリングパラメータ
	 * @param f_polling_card 発見したカード情報
	 * @param f_polling_option Felicaカードのオプション情報(不要な場合はnull)
	 * @param timeout タイムアウト
	 * @return 成功時0。USBデバイスでない場合38、引数が不正な場合6、カードが見つからない場合15、その他は通信エラーコード。
	 */
	public int felicaPolling(byte[] f_polling_param, FelicaCard[] f_polling_card, FelicaCardOption[] f_polling_option, long timeout) {
		// Only an NFC100 device is served, and this check runs before the argument checks, so a
		// wrong device is reported even when an argument is null.
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		// Receives the found-card count from felicaPollingMultiple; with a limit of one, the
		// result is carried by f_polling_card[0] and this count is not returned.
		int[] f_polling_card_len = new int[1];
		// 引数チェック
		if (f_polling_param == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		// felicaNfc100Polling writes into f_polling_card[0].idm and pmm, so element 0 must already
		// hold a FelicaCard; a non-null f_polling_option likewise needs an element 0.
		if (f_polling_card == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		
		// 関数内部ランクの関数を呼び出し
		int err = felicaPollingMultiple(f_polling_param, 1, f_polling_card_len, f_polling_card, f_polling_option, timeout);
		if (err != 0)
			return err;
		return 0;
	}
	
	/**
	 * FelicaのREQUEST SERVICEを行い、指定したサービスの鍵バージョンを取得します。
	 * 
	 * @param f_request_service_card Felicaカードの情報
	 * @param f_request_service_num サービスコード数（1以上32以下）
	 * @param f_request_service_code サービスコード
	 * @param f_request_service_keyver 鍵バージョンの出力先
	 * @param timeout タイムアウト
	 * @return 成功時0。USBデバイスでない場合38、引数が不正な場合6、レスポンスが不正な場合15、その他は通信エラーコード。
	 */
	public int felicaRequestService(FelicaCard f_request_service_card, byte f_request_service_num, short[] f_request_service_code, short[] f_request_service_keyver, long timeout) {
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		// NFC100コマンドバッファ(サイズ = X_BUF_SIZE)
		byte[] command = new byte[IPNFCLibConstants.FeliCaCc.MAX_COMMAND_LEN];
		// レスポンスはコマンドバッファに上書きで受信する
		byte[] response = command;
		// NFC100レスポンスバッファの構築データ長
		int[] response_len = new int[1];
		int size = 0;
		// 引数チェック
		if (f_request_service_card == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_request_service_code == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_request_service_keyver == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		// The count must lie within REQUEST_SERVICE_NUM_OF_NODES_MIN..MAX. f_request_service_code
		// and f_request_service_keyver must each hold at least that many entries, or the loops
		// below throw ArrayIndexOutOfBoundsException.
		if ((IPNFCLibConstants.FeliCaCc.REQUEST_SERVICE_NUM_OF_NODES_MIN > f_request_service_num)
			|| (f_request_service_num > IPNFCLibConstants.FeliCaCc.REQUEST_SERVICE_NUM_OF_NODES_MAX)) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		/***** コマンドパケット生成 *****/
		size = 0;

		// Felica Request Serviceコマンド
		command[size + 0] = IPNFCLibConstants.FeliCaCc.CMD_REQUEST_SERVICE;
		size += 1;

		// Card IDm
		System.arraycopy(f_request_service_card.idm, 0, command, size, 8);
		// The code byte is at index 0 and the IDm at 1..8, so the service count goes at index 9
		// and the service codes start at index 10.
		size += 8;

		// service_num
		command[size + 0] = f_request_service_num;
		size += 1;

		// service_code[]
		for (int i = 0; i < f_request_service_num; i++) {
			// Each service code is sent low byte first, so 0x090F becomes the bytes 0x0F, 0x09.
			command[size + 0] = (byte) ((f_request_service_code[i] >> 0) & 0xFF);
			command[size + 1] = (byte) ((f_request_service_code[i] >> 8) & 0xFF);
			size += 2;
		}

		/***** Felica通信 *****/
		int err = felicaNfc100Thru(command, size, command.length, response, response_len, timeout);
		if (err != 0) {
			return err;
		}
		// The reply carries the code, the IDm, the count and one 2-byte key version per service,
		// which matches the command size exactly. For 2 services both are 1+8+1+4 = 14 bytes, so
		// size also serves as the minimum reply length.
		if (!((response_len[0] >= size)
			&& (response[0] == IPNFCLibConstants.FeliCaCc.RES_REQUEST_SERVICE))) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		// Bytes 1..8 must echo the IDm that was sent, so a reply from another card is rejected.
		if (!Arrays.equals(Arrays.copyOfRange(response, 1, 9), f_request_service_card.idm)) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		// The count echoed at index 9 must equal the requested count before any key versions are
		// read from index 10.
		if (response[9] != f_request_service_num) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		// レスポンスパケットにservice_num個の鍵バージョン(リトルエンディアン)が含まれる
		int pos = 10;
		for (int i = 0; i < f_request_service_num; i++) {
			// Key versions are little-endian, so the bytes 0x01, 0x00 give version 1. Masking with
			// 0xFF keeps the low byte from being sign-extended.
			f_request_service_keyver[i] = (short) (((response[pos + 1] & 0xFF) << 8) | (response[pos + 0] & 0xFF));
			pos += 2;
		}
		return 0;
	}

	/**
	 * FelicaのREQUEST RESPONSEを行い、カードのモードを取得します。<br>
	 * @param f_request_mode_card Felicaカードの情報
	 * @param f_request_mode_mode mode
	 * @param timeout タイムアウト
	 * @return 成功時0。USBデバイスでない場合38、引数が不正な場合6、レスポンスが不正な場合15、その他は通信エラーコード。
	 */
	public int felicaRequestResponse(FelicaCard f_request_mode_card, byte[] f_request_mode_mode, long timeout) {
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		// NFC100コマンドバッファ(サイズ = X_BUF_SIZE)
		byte[] command = new byte[IPNFCLibConstants.FeliCaCc.MAX_COMMAND_LEN];
		// レスポンスはコマンドバッファに上書きで受信する
		byte[] response = command;
		// NFC100レスポンスバッファの構築データ長
		int[] response_len = new int[1];
		int size = 0;

		/***** 1. 引数チェック *****/
		if (f_request_mode_card == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_request_mode_mode == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		/***** 2. コマンドパケット生成 *****/
		// Felica Request Responseコマンド
		command[size + 0] = IPNFCLibConstants.FeliCaCc.CMD_REQUEST_RESPONSE;
		size += 1;

		// Card IDm
		System.arraycopy(f_request_mode_card.idm, 0, command, size, 8);
		size += 8;

		/***** 3. Felica通信 *****/
		int err = felicaNfc100Thru(command, size, command.length, response, response_len, timeout);
		if (err != 0) {
			return err;
		}
		// A valid reply is at least 10 bytes long, and the mode is taken from index 9, right after
		// the echoed IDm.
		if (!((response_len[0] >= (1 /* Command Response Code */ + 8 /* Card IDm */ + 1 /* Mode */))
			&& (response[0] == IPNFCLibConstants.FeliCaCc.RES_REQUEST_RESPONSE))) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		if (!Arrays.equals(Arrays.copyOfRange(response, 1, 9), f_request_mode_card.idm)) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		/***** 4. モードコピー *****/
		f_request_mode_mode[0] = response[9];

		return 0;
	}

	/**
	 * FelicaのREAD WITHOUT ENCRYPTION を行います
	 * @param f_read_card 通信するカード
	 * @param f_read_service_num 通信対象のサービス数（1以上16以下）
	 * @param f_read_service_code リードするデータのサービスコード。（リトルエンディアン）
	 * @param f_read_block_num 読み込むブロック数（1以上15以下）
	 * @param f_read_block_list ブロックリスト(各要素は2バイトまたは3バイト)
	 * @param f_read_data f_read_block_num個のブロックの読み出しデータ
	 * @param f_read_status_flag1 ステータスフラグ1
	 * @param f_read_status_flag2 ステータスフラグ2
	 * @param timeout タイムアウト
	 * @return 成功時0。USBデバイスでない場合38、引数が不正な場合6、レスポンスが不正な場合15、ステータスフラグ1が0以外の場合29。
	 */
	public int felicaReadWithoutEncryption(FelicaCard f_read_card, byte f_read_service_num,
		short[] f_read_service_code,
		byte f_read_block_num,
		byte[] f_read_block_list, byte[] f_read_data,
		byte[] f_read_status_flag1, byte[] f_read_status_flag2, long timeout) {
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		// NFC100コマンドバッファ(サイズ = X_BUF_SIZE)
		byte[] command = new byte[IPNFCLibConstants.FeliCaCc.MAX_COMMAND_LEN];
		// レスポンスはコマンドバッファに上書きで受信する
		byte[] response = command;
		// NFC100レスポンスバッファの構築データ長
		int[] response_len = new int[1];
		int offset = 0;

		// 1. 引数チェック
		if (f_read_card == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		// The service count and the block count are both bounded by the READ_WE constants.
		// f_read_service_code must hold f_read_service_num entries.
		if (!((IPNFCLibConstants.FeliCaCc.READ_WE_NUM_OF_SERVICES_MIN <= f_read_service_num)
			&& (f_read_service_num <= IPNFCLibConstants.FeliCaCc.READ_WE_NUM_OF_SERVICES_MAX))) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		if (f_read_service_code == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (!((IPNFCLibConstants.FeliCaCc.READ_WE_NUM_OF_BLOCKS_MIN <= f_read_block_num)
			&& (f_read_block_num <= IPNFCLibConstants.FeliCaCc.READ_WE_NUM_OF_BLOCKS_MAX))) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		if (f_read_block_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_read_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_read_status_flag1 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_read_status_flag2 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// 2. コマンドパケット生成
		// Felica Read Whitout Encryptionコマンド
		command[offset + 0] = IPNFCLibConstants.FeliCaCc.CMD_READ_WITHOUT_ENCRYPTION;
		offset += 1;
		// Card IDm
		System.arraycopy(f_read_card.idm, 0, command, offset, 8);
		offset += 8;
		// service_num
		command[offset + 0] = f_read_service_num;
		offset += 1;
		// service_code[]
		for (int i = 0; i < f_read_service_num; i++) {
			command[offset + 0] = (byte) ((f_read_service_code[i] >> 0) & 0xFF);
			command[offset + 1] = (byte) ((f_read_service_code[i] >> 8) & 0xFF);
			offset += 2;
		}
		// block_num
		command[offset + 0] = f_read_block_num;
		offset += 1;
		// block_list_len: 先頭バイトの最上位ビットが立っていれば2バイト、そうでなければ3バイト
		byte block_list_len = 0;
		// block_list_len walks the list, reading each element's first byte at the running length.
		// A set top bit marks a 2-byte element and a clear one a 3-byte element. For example,
		// {0x80,0x01} followed by {0x00,0x02,0x00} gives 2 + 3 = 5 bytes for two blocks.
		// f_read_block_list must hold every byte counted this way.
		for (int i = 0; i < f_read_block_num; i++) {
			if ((f_read_block_list[block_list_len] & 0x80) != 0)
				block_list_len += 2;
			else
				block_list_len += 3;
		}
		// block_list[2/3*f_read_block_num]
		System.arraycopy(f_read_block_list, 0, command, offset, block_list_len);
		offset += block_list_len;
		// 3. Felica通信
		int err = felicaNfc100Thru(command, offset, command.length, response, response_len, timeout);
		if (err != 0) {
			return err;
		}

		// offset is reused from here on as a read cursor into the reply.
		offset = 0;
		// 4. レスポンスパケットチェック
		if (!(
			(response_len[0] >= (1 /* Command Response Code */ + 8 /* Card IDm */ + 2 /* Flag1, Flag2 */))
				&& (response[offset] == IPNFCLibConstants.FeliCaCc.RES_READ_WITHOUT_ENCRYPTION))) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		offset += 1;
		if (!Arrays.equals(Arrays.copyOfRange(response, 1, 9), f_read_card.idm)) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		offset += 8;

		// 5. デバイスステータス取得
		f_read_status_flag1[0] = response[offset + 0];
		f_read_status_flag2[0] = response[offset + 1];
		offset += 2;
		// Both status flags are stored before flag1 is tested, so a caller that gets STATUS_FLAG1
		// can still read the card's flag values.
		if (f_read_status_flag1[0] != 0) {
			return IPNFCLibConstants.Error.STATUS_FLAG1;
		}

		// 6. ブロックデータ数チェック
		if (!((response_len[0] >= (offset + 1 + (16 * f_read_block_num)))
			&& (response[offset + 0] == f_read_block_num))) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		// After the checks above, the block count at index 11 has matched the request and the
		// reply is at least 12 + 16 per block long, so 2 blocks need at least 44 bytes. The data
		// is copied from index 12, and f_read_data must hold 16 * f_read_block_num bytes.
		offset += 1;

		// 7. ブロックデータコピー
		System.arraycopy(response, offset, f_read_data, 0, 16 * f_read_block_num);

		return 0;
	}

	/**
	 * FelicaのWRITE WITHOUT ENCRYPTION を行います。
	 * @param f_write_card 通信を行うFeliCaカード
	 * @param f_write_service_num サービスコードの数（1以上16以下）
	 * @param f_write_service_code サービスコードのリスト	リトルエンディアン
	 * @param f_write_block_num ブロックの数（1以上13以下）
	 * @param f_write_block_list ブロックリスト
	 * @param f_write_data ブロックデータ
	 * @param f_write_status_flag1 ステータスフラグ1
	 * @param f_write_status_flag2 ステータスフラグ2
	 * @param timeout タイムアウト
	 * @return 成功時0。USBデバイスでない場合38、引数が不正な場合6、レスポンスが不正な場合15、ステータスフラグ1が0以外の場合29。
	 */
	public int felicaWriteWithoutEncryption(FelicaCard f_write_card,
		byte f_write_service_num,
		short[] f_write_service_code,
		byte f_write_block_num,
		byte[] f_write_block_list,
		byte[] f_write_data,
		byte[] f_write_status_flag1,
		byte[] f_write_status_flag2, long timeout) {
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		// NFC100コマンドバッファ(サイズ = X_BUF_SIZE)
		byte[] command = new byte[IPNFCLibConstants.FeliCaCc.MAX_COMMAND_LEN];
		// レスポンスはコマンドバッファに上書きで受信する
		byte[] response = command;
		// NFC100レスポンスバッファの構築データ長
		int[] response_len = new int[1];
		int offset = 0;

		// 1. 引数チェック
		if (f_write_card == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		// These bounds come from the WRITE_WE constants, not the read ones.
		if (!((IPNFCLibConstants.FeliCaCc.WRITE_WE_NUM_OF_SERVICES_MIN <= f_write_service_num)
			&& (f_write_service_num <= IPNFCLibConstants.FeliCaCc.WRITE_WE_NUM_OF_SERVICES_MAX))) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		if (f_write_service_code == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (!((IPNFCLibConstants.FeliCaCc.WRITE_WE_NUM_OF_BLOCKS_MIN <= f_write_block_num)
			&& (f_write_block_num <= IPNFCLibConstants.FeliCaCc.WRITE_WE_NUM_OF_BLOCKS_MAX))) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		if (f_write_block_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_write_data == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_write_status_flag1 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_write_status_flag2 == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;

		// 2. コマンドパケット生成
		// コマンドコード
		command[offset + 0] = IPNFCLibConstants.FeliCaCc.CMD_WRITE_WITHOUT_ENCRYPTION;
		offset += 1;
		// Card IDm
		System.arraycopy(f_write_card.idm, 0, command, offset, 8);
		offset += 8;
		// service_num
		command[offset + 0] = f_write_service_num;
		offset += 1;
		// service_code[]
		for (int i = 0; i < f_write_service_num; i++) {
			command[offset + 0] = (byte) ((f_write_service_code[i] >> 0) & 0xFF);
			command[offset + 1] = (byte) ((f_write_service_code[i] >> 8) & 0xFF);
			offset += 2;
		}
		// block_num
		command[offset + 0] = f_write_block_num;
		offset += 1;

		// block_list_len: 先頭バイトの最上位ビットが立っていれば2バイト、そうでなければ3バイト
		byte block_list_len = 0;
		for (int i = 0; i < f_write_block_num; i++) {
			// The block list is sized the same way as in the read command: a set top bit means 2
			// bytes, a clear one 3 bytes.
			if ((f_write_block_list[block_list_len] & 0x80) != 0)
				block_list_len += 2;
			else
				block_list_len += 3;
		}
		// block_list[2/3*f_write_block_num]
		System.arraycopy(f_write_block_list, 0, command, offset, block_list_len);
		offset += block_list_len;

		// f_write_dataコピー
		int data_len = 16 * f_write_block_num;
		// Block data follows the block list at 16 bytes per block, and a packet that would run
		// past the end of the MAX_COMMAND_LEN buffer is refused as a bad argument. For example,
		// one service and one 2-byte element give 1+8+1+2+1+2 = 15 bytes, plus 16 bytes of data
		// for 31.
		if (!(offset + data_len <= command.length)) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}
		// f_write_data must hold at least data_len bytes.
		System.arraycopy(f_write_data, 0, command, offset, data_len);
		offset += data_len;

		// 3. Felica通信
		int err = felicaNfc100Thru(command, offset, command.length, response, response_len, timeout);
		if (err != 0) {
			return err;
		}

		// The reply has no payload after the two status flags, so 11 bytes are enough.
		offset = 0;
		// 4. レスポンスパケットチェック
		if (!(
			(response_len[0] >= (1 /* Command Response Code */ + 8 /* Card IDm */ + 2 /* Flag1, Flag2 */))
				&& (response[offset] == IPNFCLibConstants.FeliCaCc.RES_WRITE_WITHOUT_ENCRYPTION))) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		offset += 1;
		if (!Arrays.equals(Arrays.copyOfRange(response, 1, 9), f_write_card.idm)) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		offset += 8;

		// 5. デバイスステータス取得
		f_write_status_flag1[0] = (byte) (response[offset + 0]);
		f_write_status_flag2[0] = (byte) (response[offset + 1]);
		offset += 2;
		// As in the read command, the flags are stored before flag1 decides the result; flag2
		// alone never makes the call fail.
		if (f_write_status_flag1[0] != 0) {
			return IPNFCLibConstants.Error.STATUS_FLAG1;
		}
		return 0;
	}

	/**
	 * FelicaのREQUEST SYSTEM CODEを行い、カードが持つシステムコードを取得します。<br>
	 * カードが持つシステムコードの数がf_request_system_code_maxより多い場合は、
	 * f_request_system_code_max個だけコピーして17を返します。
	 * @param f_request_system_code_card Felicaカード
	 * @param f_request_system_code_max 受け取るシステムコードの最大数（32以下）
	 * @param f_request_system_code_num カードがもってる systemコードの数
	 * @param f_request_system_code_list システムコードリストの出力先
	 * @param timeout タイムアウト
	 * @return 成功時0。USBデバイスでない場合38、引数が不正な場合6、レスポンスが不正な場合15、最大数を超えた場合17。
	 */
	public int felicaRequestSystemCode(FelicaCard f_request_system_code_card,
		byte f_request_system_code_max,
		byte[] f_request_system_code_num,
		byte[] f_request_system_code_list, long timeout) {
		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		// NFC100コマンドバッファ(サイズ = X_BUF_SIZE)
		byte[] command = new byte[IPNFCLibConstants.FeliCaCc.MAX_COMMAND_LEN];
		// レスポンスはコマンドバッファに上書きで受信する
		byte[] response = command;
		// NFC100レスポンスバッファの構築データ長
		int[] response_len = new int[1];
		int offset = 0;
		// 1. 引数チェック
		if (f_request_system_code_card == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_request_system_code_num == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_request_system_code_list == null)
			return IPNFCLibConstants.Error.INVALID_PARAM;
		// Only an upper bound is checked here. f_request_system_code_list must hold 2 *
		// f_request_system_code_max bytes.
		if (!(f_request_system_code_max <= IPNFCLibConstants.FeliCaCc.REQUEST_SYSTEM_CODE_MAX_NUM_OF_SYSTEM_CODES_MAX)) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		// 2. コマンドパケット生成
		// Felica Request System Codeコマンド
		command[offset + 0] = IPNFCLibConstants.FeliCaCc.CMD_REQUEST_SYSTEM_CODE;
		offset += 1;
		// Card IDm
		System.arraycopy(f_request_system_code_card.idm, 0, command, offset, 8);
		offset += 8;

		// 3. Felica通信
		int err = felicaNfc100Thru(command, offset, command.length, response, response_len, timeout);
		if (err != 0) {
			return err;
		}
		// The minimum length of 10 bytes covers the code, the IDm and the system count at index 9.
		offset = 0;

		// 4. レスポンスパケットチェック
		if (!(
			(response_len[0] >= (1 /* Command Response Code */ + 8 /* Card IDm */ + 1 /* System_num */) &&
				(response[offset + 0] == IPNFCLibConstants.FeliCaCc.RES_REQUEST_SYSTEM_CODE))
		)) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		offset += 1;
		if (!Arrays.equals(Arrays.copyOfRange(response, 1, 9), f_request_system_code_card.idm)) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		offset += 8;

		// 5. System_numコピー
		f_request_system_code_num[0] = response[offset + 0];
		offset += 1;
		// The reply must then hold 2 bytes for each system code it reports, so a count of 3 needs
		// 10 + 6 = 16 bytes.
		if (!(response_len[0] >= (1 + 8 + 1 + (2 * f_request_system_code_num[0])))) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// 6. システムコードコピー
		if (f_request_system_code_num[0] > f_request_system_code_max) {
			// When the card reports more codes than the caller allows, only the first 2 * max
			// bytes are copied and BUF_OVERFLOW is returned. f_request_system_code_num still holds
			// the card's full count.
			System.arraycopy(response, offset, f_request_system_code_list, 0, 2 * f_request_system_code_max);
			return IPNFCLibConstants.Error.BUF_OVERFLOW;
		}
		// The codes are copied as raw 2-byte pairs in reply order, with no byte swapping.
		System.arraycopy(response, offset, f_request_system_code_list, 0, 2 * f_request_system_code_num[0]);
		return 0;
	}

	/**
	 * Felicaのポーリングコマンドを直接送信してカードを検出します。
	 * @param pollingParam	ポーリングコマンドに続けて送信する4バイトのパラメータ
	 * @param felica_card 見つかったFelicaカードのIDm, PMmの出力先
	 * @param felica_card_option オプション情報の出力先(不要な場合はnull)
	 * @param timeout ポーリング時のタイムアウト時間(ms)を指定します。
	 * @return 成功時0。カードが見つからない、またはレスポンスが不正な場合15。
	 */
	private int felicaThruPolling(byte[] pollingParam,
		FelicaCard felica_card,
		FelicaCardOption felica_card_option, long timeout) {
		// NFC100コマンドバッファ
		byte[] command = new byte[5];
		// NFC100レスポンスバッファ
		byte[] response = new byte[19];
		// NFC100レスポンスバッファの構築データ長
		int[] response_len = new int[1];
		// pollingParam must hold 4 bytes and felica_card must be non-null. The 19-byte reply
		// buffer sets the most that felicaNfc100Thru may return.
		command[0] = IPNFCLibConstants.FeliCaCc.CMD_POLLING;
		System.arraycopy(pollingParam, 0, command, 1, 4);

		// 2. Felica通信
		int err = felicaNfc100Thru(command, command.length, response.length, response, response_len, timeout);

		if (err != 0) {
			// A reply too large for 19 bytes is reported as INVALID_RESPONSE rather than
			// BUF_OVERFLOW.
			if (err == IPNFCLibConstants.Error.BUF_OVERFLOW) {
				return IPNFCLibConstants.Error.INVALID_RESPONSE;
			}
			return err;
		}

		// 3. レスポンスパケットチェック
		if (!((response_len[0] >= 17) &&
			(response_len[0] <= 19) && (response[0] == IPNFCLibConstants.FeliCaCc.RES_POLLING))) {
			// An accepted reply is 17 to 19 bytes: the code, the IDm at 1..8, the PMm at 9..16,
			// then 0 to 2 option bytes.
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// 4. IDm, PMm, Optionコピー
		System.arraycopy(response, 1, felica_card.idm, 0, 8);
		System.arraycopy(response, 9, felica_card.pmm, 0, 8);
		if (felica_card_option != null) {
			// The option length is whatever follows byte 16, so a 19-byte reply gives 2 and a
			// 17-byte reply gives 0. It is then capped at MAX_CARD_OPTION_LEN.
			felica_card_option.optionLen = (byte) (response_len[0] - 17);
			if (felica_card_option.optionLen > IPNFCLibConstants.FeliCaCc.MAX_CARD_OPTION_LEN) {
				felica_card_option.optionLen = IPNFCLibConstants.FeliCaCc.MAX_CARD_OPTION_LEN;
			}
			System.arraycopy(response, 17, felica_card_option.option, 0, felica_card_option.optionLen);
		}

		return 0;
	}

	/**
	 * Felicaコマンドをそのまま送信し、レスポンスを受信します。<br>
	 * 第1引数(felica_command)：<br>
	 * 送信するコマンドのバイトデータ<br>
	 * 先頭1Byteにコマンドコードを含むコマンド列で、最大254Bytesまで入力可能です。<br>
	 * <p>
	 * 第2引数(felica_command_len)):<br>
	 * 第1引数に指定したFelicaコマンドのバイト数を指定します。<br>
	 * <p>
	 * 第3引数(felica_response_maxlen):<br>
	 * 第4引数に渡すレスポンスのバイトデータを格納するためのバッファの最大バイト数です。<br>
	 * ここで指定する最大バイト数を、第4引数に渡すbyte配列のサイズと一致させるようにしてください。<br>
	 * <p>
	 * 第4引数(felica_response):<br>
	 * Felicaのコマンド実行結果のレスポンスデータが格納されるバッファです。<br>
	 * <p>
	 * 第5引数(felica_response_len):<br>
	 * レスポンスのバイト数が格納される配列です。<br>
	 * <p>
	 * 第6引数(timeout):<br>
	 * レスポンスがタイムアウトするまでの時間をmillisecで設定します。<br>
	 * <p>
	 * @param felica_command					送信するFelicaコマンドのバイト配列
	 * @param felica_command_len				第1引数のバイト長
	 * @param felica_response_maxlen	第4引数のバイト配列の長さを渡してください
	 * @param felica_response					第4引数のバイト配列
	 * @param felica_response_len			Felicaのレスポンスデータのバイト長
	 * @param timeout									レスポンスがタイムアウトするまでの時間をmillisecで指定します。
	 * @return 成功時0。USBデバイスでない場合38、その他は通信エラーコード。
	 */
	public int felicaCommunicateThru(byte[] felica_command,
		int felica_command_len,
		int felica_response_maxlen,
		byte[] felica_response,
		int[] felica_response_len, long timeout) {

		if (dev.mDeviceType != IPNFCLibConstants.Common.DEVICE_TYPE_NFC100) {
			return IPNFCLibConstants.Error.DEVICE;
		}
		int err;

		// Felica通信
		err = felicaNfc100Thru(felica_command, felica_command_len, felica_response_maxlen, felica_response, felica_response_len, timeout);
		// Any error from felicaNfc100Thru, such as INVALID_PARAM for a command longer than
		// NFC100_MAX_COMMAND_LEN, is returned unchanged.
		if (err != 0) {
			return err;
		}

		return 0;
	}
}
