/*
 * Supplies the layer below the public FeliCa commands: a timing wrapper that the command methods
 * send through, and multi-card polling. Polling first sets the reader up as initiator, skipping
 * that setup when the mode stored by setNfc100LastMode already matches the card count. It then
 * sends one polling frame and splits the reply into per-card records. felicaNfc100Thru widens the
 * caller's timeout by the frame's time on the air before calling nfc100FelicaCommand.
 */
package jp.evnolia.nfc;

class FelicaCardCommandInternal extends Nfc100Core {

	// FeliCa用プロトコル設定の既定値
	private static final byte[] nfc100FelicaDefaultProtocol = {
		0x00, 0x15,
		0x01, 0x01,
		0x02, 0x01,
		0x03, 0x00, // 値(インデックス7)は複数ポーリングの有無で書き換えられる
		0x04, 0x00,
		0x05, 0x00,
		0x06, 0x00,
		0x07, 0x08,
		0x08, 0x00,
		0x09, 0x00,
		0x0A, 0x00,
		0x0B, 0x00,
		0x0C, 0x00,
		0x0E, 0x04,
		0x0F, 0x00,
		0x10, 0x00,
		0x11, 0x00,
		0x12, 0x00,
		0x13, 0x06
	};

	/**
	 * 自動捕捉のポーリングを行う。
	 * @param f_polling_param ポーリングパラメータ(4バイト)
	 * @param f_polling_num 検出するカードの最大数
	 * @param f_polling_card_num 検出したカード数の出力先
	 * @param f_polling_card 検出したカードの出力先
	 * @param f_polling_option オプション情報の出力先(不要な場合はnull)
	 * @param timeout タイムアウト
	 * @return 成功時0。引数が不正な場合6、カードが見つからない場合15、カード数が最大数を超えた場合17。
	 */
	private int felicaNfc100Polling(
		byte[] f_polling_param,
		int f_polling_num,
		int[] f_polling_card_num,
		FelicaCard[] f_polling_card,
		FelicaCardOption[] f_polling_option,
		long timeout) {
		// ↓で行う処理
		// 1. コマンドバッファの初期化
		// 2. 自動捕捉セットアップ
		// 3. カードポーリング
		// 4. カード発見チェック
		// 5. Card IDm, PMm, Optionコピー

		int err;

		int[] data_len_readed = new int[1];

		// 1. コマンドバッファの初期化
		byte[] f_polling_command = new byte[10];
		// 297 bytes is the receive limit handed to nfc100RfCommand, and the multi-card reply is
		// parsed out of this buffer.
		byte[] f_polling_response = new byte[297];

		// The limit is checked here too, so reader setup never runs for a zero or negative card
		// count.
		if (f_polling_num < 1) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		// 2. 自動捕捉セットアップ
		err = felicaNfc100SetupInitiator(f_polling_num);
		if (err != 0) {
			return err;
		}

		// 3. カードポーリング
		f_polling_command[0] = 0x06;
		f_polling_command[1] = IPNFCLibConstants.FeliCaCc.CMD_POLLING;
		System.arraycopy(f_polling_param, 0, f_polling_command, 2, 4);

		// The frame time grows with the fourth parameter byte: a value of 3 gives 4 * T_TIMESLOT +
		// T_DELAY.
		long ft = (f_polling_param[3] + 1) * IPNFCLibConstants.FeliCaCcStub.T_TIMESLOT + IPNFCLibConstants.FeliCaCcStub.T_DELAY;
		err = nfc100RfCommand(f_polling_command, 6,
			f_polling_response.length, f_polling_response, data_len_readed,
			null, null, false, ft, timeout);
		if (err != 0) {
			if (err == IPNFCLibConstants.Error.BUF_OVERFLOW) {
				return IPNFCLibConstants.Error.INVALID_RESPONSE;
			}
			return err;
		}

		// 4. カード発見チェック
		if (data_len_readed[0] < 18) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}

		// 5. Card IDm, PMm, Optionコピー
		// 各応答は先頭バイトが長さ(18: オプション無し, 20: オプション付き)
		int read_rpos = 0;
		int card_num = 0;
		// Records are walked by their length byte. The loop ends when the bytes run out or when
		// the next record lacks a length of 18 or 20 followed by RES_POLLING. Two records of 18
		// and 20 bytes use 38 bytes and give 2 cards, the second with 2 option bytes.
		while ((data_len_readed[0] > 0) &&
			(((f_polling_response[read_rpos] == 18) ||
				(f_polling_response[read_rpos] == 20)) &&
				(f_polling_response[read_rpos + 1] == IPNFCLibConstants.FeliCaCc.RES_POLLING))) {
			// A record beyond the limit returns BUF_OVERFLOW along with the count of cards already
			// copied. Every f_polling_card slot up to the limit must be non-null.
			if (card_num >= f_polling_num) {
				f_polling_card_num[0] = card_num;
				return IPNFCLibConstants.Error.BUF_OVERFLOW;
			}
			System.arraycopy(f_polling_response, read_rpos + 2, f_polling_card[card_num].idm, 0, 8);
			System.arraycopy(f_polling_response, read_rpos + 10, f_polling_card[card_num].pmm, 0, 8);
			if ((f_polling_response[read_rpos] == 20)
				&& (f_polling_option != null)) {
				f_polling_option[card_num].optionLen = 2;
				System.arraycopy(f_polling_response, read_rpos + 18, f_polling_option[card_num].option, 0, 2);
			} else if (f_polling_option != null) {
				f_polling_option[card_num].optionLen = 0x00;
			}

			data_len_readed[0] -= f_polling_response[read_rpos];
			read_rpos += f_polling_response[read_rpos];
			card_num++;
		}
		// A reply with enough bytes but no valid first record still counts as no card found.
		if (card_num == 0) {
			return IPNFCLibConstants.Error.INVALID_RESPONSE;
		}
		f_polling_card_num[0] = card_num;
		return 0;
	}

	/**
	 * NFC100の送信レートから時間を計算しFelicaコマンドを実行します。
	 * @param felica_command 送信コマンドのデータ
	 * @param felica_command_len 送信コマンドのバイト数
	 * @param felica_response_maxlen 受信レスポンスの最大バイト数
	 * @param felica_response 受信レスポンスのバイトデータ
	 * @param felica_response_len 受信レスポンスのバイト数
	 * @param timeout レスポンスがタイムアウトするまでの時間(ms)
	 * @return 成功時0。コマンド長が254を超える場合6、その他は通信エラーコード。
	 */
	protected int felicaNfc100Thru(byte[] felica_command,
		int felica_command_len,
		int felica_response_maxlen,
		byte[] felica_response,
		int[] felica_response_len,
		long timeout) {
		int err;
		long tm0, tm1;

		if (felica_command_len > IPNFCLibConstants.FeliCaCcStub.NFC100_MAX_COMMAND_LEN) {
			return IPNFCLibConstants.Error.INVALID_PARAM;
		}

		// A speed below NFC100_MIN_SPEED is raised to that minimum before it is used as the
		// divisor.
		int speed_val = getNfc100Speed();
		if (speed_val < IPNFCLibConstants.FeliCaCcStub.NFC100_MIN_SPEED) {
			speed_val = IPNFCLibConstants.FeliCaCcStub.NFC100_MIN_SPEED;
		}

		// 通信速度から通信時間を切り上げで求め、余裕時間を加える
		tm0 = ((felica_command_len + 15 + 6 + 268) * 10 * 1000 + (speed_val - 1)) / speed_val + 19 + 10;

		// tm0 takes (command length + 289) * 10000 / speed, rounds it up, and adds 29. With 11
		// command bytes and a speed of 100000, 3,000,000 / 100000 rounds to 30, and adding 29
		// gives 59. The sum with timeout is capped at 0xFFFFFFFF, and the test is written as a
		// subtraction so reaching the cap never overflows.
		if (0xFFFFFFFFL - tm0 >= timeout) {
			tm1 = timeout + tm0;
		} else {
			tm1 = 0xFFFFFFFFL;
		}

		// Both the caller's timeout and the widened tm1 are passed to nfc100FelicaCommand.
		err = nfc100FelicaCommand(felica_command, felica_command_len, felica_response_maxlen, felica_response, felica_response_len, timeout, tm1);
		if (err != 0) {
			return err;
		}

		return 0;
	}

	/**
	 * 自動捕捉のセットアップを行う。
	 * FeliCa用の初期化が済んでいない場合のみ、RF速度とプロトコルを設定する。
	 * @param f_polling_num ポーリングで検出するカードの最大数
	 * @return 成功時0。その他は設定時のエラーコード。
	 */
	private int felicaNfc100SetupInitiator(int f_polling_num) {
		int err;
		// Sized to exactly the length of the default table, 38 bytes, so the copy below fills it.
		byte f_polling_protocol[] = new byte[38];

		// Mode 3 marks that FeliCa setup for one card is already done, mode 4 for several cards, so
		// repeat polls for the same count skip reconfiguration.
		int mode = (f_polling_num > 1) ? 4 : 3;
		if (getNfc100LastMode() != mode) {
			// ・RF速度のセットアップ
			err = nfc100SetRfSpeed(
				IPNFCLibConstants.FeliCaCcStub.NFC100_RBT,
				IPNFCLibConstants.FeliCaCcStub.NFC100_SPEED,
				IPNFCLibConstants.FeliCaCcStub.NFC100_RBT,
				IPNFCLibConstants.FeliCaCcStub.NFC100_SPEED,
				IPNFCLibConstants.FeliCaCcStub.NFC100_IN_SET_RF_TIMEOUT
			);
			if (err != 0) {
				return err;
			}
			// ・プロトコルのセットアップ
			int len = nfc100FelicaDefaultProtocol.length;
			// The static default is copied rather than edited, so the change at index 7 never
			// carries over into later calls.
			System.arraycopy(nfc100FelicaDefaultProtocol, 0, f_polling_protocol, 0, len);
			// Index 7 follows the card count; a poll for another count changes the mode and so
			// rewrites it.
			if (f_polling_num > 1) {
				f_polling_protocol[7] = 1;
			} else {
				f_polling_protocol[7] = 0;
			}
			err = nfc100SetProtocol(f_polling_protocol, len, IPNFCLibConstants.FeliCaCcStub.NFC100_IN_SET_PROTOCOL_TIMEOUT);
			if (err != 0) {
				return err;
			}
			// The mode is recorded only after both settings succeed, so a failed setup is retried
			// on the next poll.
			setNfc100LastMode(mode);
		}
		return 0;
	}

	protected int felicaPollingMultiple(
		byte[]                  f_polling_param,
		int                     f_polling_num,
		int[]									  f_polling_card_num,
		FelicaCard[]            f_polling_card,
		FelicaCardOption[]      f_polling_option,
		long                    timeout
	) {
		// 引数チェック
		if (f_polling_param == null)                      return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_polling_num < 1)                            return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_polling_card_num == null)                   return IPNFCLibConstants.Error.INVALID_PARAM;
		if (f_polling_card == null)                       return IPNFCLibConstants.Error.INVALID_PARAM;

		// 内部関数
		int err = felicaNfc100Polling(f_polling_param, f_polling_num, f_polling_card_num, f_polling_card, f_polling_option, timeout);
		if (err != 0) return err;

		// 正常終了
		return 0;
	}

}
