/*
 * Drives a single USB contactless card reader of the RCS956 or NFC100 kind, recognised by vendor
 * and product ID, and forwards FeliCa, Type A and Type B card operations to the command object for
 * that kind. onCreate registers a broadcast receiver and runs enumerate, which picks a reader and
 * either asks for USB permission or calls setDevice to open it, claim its one interface, publish
 * the connection through the TargetDevice singleton and initialize the reader. Each card-level
 * method branches on mDeviceType: RCS956 goes to mRcscc, and any other value, including the
 * unknown default, goes to the NFC100 objects. polling and typea_polling copy the card's
 * identifiers into fields that the getters return and the later FeliCa commands read, so polling
 * must come first.
 */
package jp.evnolia.nfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;

/***
 * 複数のUSBデバイスには対応していない
 *
 */
public class USBFelica {

	private static final String TAG = "USBFelica";

	/**
	 * Used both as the action of the PendingIntent that enumerate hands to requestPermission and
	 * as a filter action, so the user's permission reply arrives at mUsbReceiver under this name.
	 */
	protected static final String ACTION_USB_PERMISSION = "jp.evnolia.nfc.USBFelica";

	private UsbManager mUsbManager;
	private Context mContext = null;
	private UsbDevice mDevice = null;
	/**
	 * Set by enumerate as soon as a VID:PID matches, before permission is granted or the device is
	 * opened, and never reset by close; a value still at the unknown default sends every command
	 * down the NFC100 path.
	 */
	private int mDeviceType = IPNFCLibConstants.Common.DEVICE_TYPE_UNKNOWN;
	private UsbEndpoint   mEndpointIn;
	private UsbEndpoint   mEndpointOut;
	/**
	 * Non-null only between a successful claimInterface in setDevice and the next close();
	 * opened() reports exactly this.
	 */
	private UsbDeviceConnection mConnection;

	/**
	 * Compared against the uppercase, zero-padded "%04X:%04X" string built in enumerate, so
	 * entries here must keep that exact form.
	 */
	private static final String RCS956_VID_PID = "054C:02E1";
	private static final String NFC100_VID_PID[] = {
		"054C:06C1","054C:06C2","054C:06C3","054C:06C4","054C:06C5",
		"054C:0839","054C:083A","054C:083B","054C:083C","054C:083D"};

	private USBFelicaListener callback;
	/**
	 * Filled in place by polling with System.arraycopy; getIdm, getPmm and getSyscode hand out
	 * these same arrays, so a later polling call changes what an earlier caller holds.
	 */
	private byte[] idm = new byte[8];
	private byte[] pmm = new byte[8];
	private byte[] syscode = new byte[2];
	private byte[] atqa = new byte[2];
	private byte sak;
	private int uid_len;
	/**
	 * typea_polling copies only uid_len bytes into this 10-byte buffer, so bytes past uid_len may
	 * still hold a previous card's UID.
	 */
	private byte[] uid = new byte[10];
	/**
	 * Passed as the timeout to NFC100 initialization, NFC100 FeliCa polling, typeb_polling and
	 * rfOff; typea_polling uses its own parameter of the same name instead.
	 */
	private long timeout = 1000L;


	public USBFelica() {
		mFcc = new FelicaCardCommand();
		mAcc = new TypeaCardCommand();
		mBcc = new TypebCardCommand();
		mRcscc = new Rcs956CardCommand();
		mNfc100Core = new Nfc100Core();
		mTypeaCard = new TypeaCard();
		mTypebCard = new TypebCard();
	}
	/**
	 * Reads the type stored in TargetDevice, which setDevice writes only after the interface is
	 * claimed, not the mDeviceType field that enumerate sets on a match.
	 */
	public int getDeviceType(){return TargetDevice.getInstance().mDeviceType;}

	public FelicaCardCommand mFcc = null;
	public TypeaCardCommand mAcc = null;
	public TypebCardCommand mBcc = null;
	Nfc100Core mNfc100Core = null;
	Rcs956CardCommand mRcscc = null;
	/**
	 * Filled by the NFC100 polling calls and passed back into the NFC100 Type A and Type B
	 * commands; the RCS956 path leaves mTypeaCard and mTypebCard untouched.
	 */
	TypeaCard mTypeaCard ;
	TypebCard mTypebCard ;

	/** IDm領域
	 * pollingの実行後に使用可能
	*/
	public byte[] getIdm() {
		return idm;
	}

	/** PMm領域
	 * pollingの実行後に使用可能
	*/
	public byte[] getPmm() {
		return pmm;
	}

	/** システムコード
	 * pollingの後に使用可能
	 */
	public byte[] getSyscode() {
		return syscode;
	}

	/** Typeaカードのatqa領域
	 * typea_pollingの実行後に使用可能
	*/
	public byte[] getAtqa() {
		return atqa;
	}

	/** Typeaカードのsak領域
	 * typea_pollingの実行後に使用可能
	*/
	public byte getSak() {
		return sak;
	}

	/** Typeaカードのuid長
	 * typea_pollingの実行後に使用可能
	*/
	public int getUid_len() {
		return uid_len;
	}

	/**
	 * Only the first getUid_len() bytes belong to the card found by the last successful
	 * typea_polling.
	 */
	public byte[] getUid() {
		return uid;
	}

	public TypeaCard getTypeaCard() {
		return mTypeaCard;
	}

	public TypebCard getTypebCard() {
		return mTypebCard;
	}

	/**
	 * Registered without a Handler, so onReceive runs on the main thread, and a granted permission
	 * therefore opens and initializes the reader there.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A missing extra counts as a denial; on a grant the device is opened and
					// initialized before allowedPermission is called.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						setDevice(device);
						if(callback!=null)callback.allowedPermission();
					}
					else {
						if(callback!=null)callback.deniedPermission();
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// Finds and opens the plugged reader as onCreate does, asking permission if needed.
				enumerate();
				if(callback!=null)callback.inserted();
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Only the reader's own removal releases the connection; mDevice and the
				// TargetDevice fields keep their old values.
				if (mDevice != null && mDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
					close();
					if(callback!=null)callback.removed();
				}
			}
		}
	};

	/**
	 * True only for a concrete, non-interface class that is behavior or a subtype of it; an
	 * Activity subclass implementing USBFelicaListener passes, while an abstract class or a null
	 * argument fails.
	 */
	private static boolean isImplemented(Class<?> klass, Class<?> behavior) {
		if(klass == null)
			return false;
		if(behavior == null)
			return false;
		if(klass.isInterface())
			return false;
		if (! behavior.isAssignableFrom(klass))
			return false;
		if (Modifier.isAbstract(klass.getModifiers()))
			return false;
		return true;
	}

	/**
	 * The first call keeps the context, picks the listener and registers mUsbReceiver; later calls
	 * skip all that, even with another context, and only rerun enumerate, whose result is
	 * returned. True can mean permission was only requested, with the device opened later by the
	 * receiver.
	 */
	public boolean onCreate(Context context) {
		if (mContext == null) {
			mContext = context;

			// The cast happens only when the context's own class implements USBFelicaListener, so
			// it cannot throw ClassCastException; otherwise no events reach a listener.
			if(isImplemented(mContext.getClass(), USBFelicaListener.class))
				callback = (USBFelicaListener)mContext;
			else
				callback = null;

			mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

			IntentFilter filter = new IntentFilter();
			filter.setPriority(1000);
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(mUsbReceiver, filter);
		}
		return enumerate();
	}

	/**
	 * Swallows the exception unregisterReceiver throws for a receiver that is not registered.
	 * mContext stays set, so a later onCreate on this object does not register the receiver again.
	 */
	public void onDestroy(Context context) {
		close();
		try {context.unregisterReceiver(mUsbReceiver);} catch (Exception e) {}
	}

	/**
	 * Nulls mConnection after closing, so a second call does nothing; mDevice, the endpoints and
	 * mDeviceType are left as they are.
	 */
	private void close() {
		if(mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
	}

	/**
	 * True when a supported reader was found and either opened or sent a permission request; an
	 * RCS956 match ends the scan at once, while NFC100 matches let it continue.
	 */
	private boolean enumerate() {
		boolean hasDevice = false;
		// Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE; the system adds the device
		// and the user's answer to this intent, so it is mutable.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION),
				Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
		// getDeviceList returns a HashMap, so with several readers attached the one chosen depends
		// on its iteration order.
		HashMap<String, UsbDevice> enumerations = mUsbManager.getDeviceList();
		for (UsbDevice device : enumerations.values()) {
			// For vendor 0x054C and product 0x02E1 this yields "054C:02E1", equal to
			// RCS956_VID_PID.
			String vid_pid = String.format("%04X:%04X",device.getVendorId(),device.getProductId());
			if (vid_pid.equals(RCS956_VID_PID)) {
				mDeviceType = IPNFCLibConstants.Common.DEVICE_TYPE_RCS956;
				if (!mUsbManager.hasPermission(device)) {
					// The device is opened later, by the receiver, if the user grants the request.
					mUsbManager.requestPermission(device,permissionIntent);
				}
				else {
					setDevice(device);
				}
			    return true;
			}
			else {
				// The break leaves only this inner loop, so the scan goes on and a later NFC100
				// device can replace hasDevice and mDeviceType.
				for(String vid_pidEx : NFC100_VID_PID) {
					if (vid_pid.equals(vid_pidEx)) {
						mDeviceType = IPNFCLibConstants.Common.DEVICE_TYPE_NFC100;
						if (!mUsbManager.hasPermission(device)) {
							mUsbManager.requestPermission(device,permissionIntent);
							hasDevice = true;
						}
						else {
							hasDevice = setDevice(device);
						}
						break;
					}
				}
			}
		}
		return hasDevice;
	}

	/**
	 * Needs exactly one interface holding a bulk IN and a bulk OUT endpoint; other shapes return
	 * false, but missing bulk endpoints throw IllegalArgumentException, which none of onCreate,
	 * enumerate or the receiver catches. Any failure after openDevice leaves mConnection null and
	 * returns false.
	 */
	private boolean setDevice(UsbDevice device) throws IllegalArgumentException {
		Log.d(TAG, "setDevice " + device);

		// For example, a device reporting two interfaces is refused here before any endpoint is
		// examined.
		if (device.getInterfaceCount() != 1) {
			Log.e(TAG, "could not find interface");
			return false;
		}
    	UsbInterface iface = device.getInterface(0);
		if (iface.getEndpointCount() < 1) {
			Log.e(TAG, "could not find endpoint");
			return false;
		}

		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;
		// With several bulk endpoints in one direction the last one in index order is kept;
		// interrupt and other endpoint types are ignored.
		for (int j = 0; j < iface.getEndpointCount(); j++) {
			UsbEndpoint ep = iface.getEndpoint(j);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					epIn = ep;
				}
				else {
					epOut = ep;
				}
			}
		}
		if (epOut == null || epIn == null) {
			throw new IllegalArgumentException("not all endpoints found");
		}

		// Stored before opening, so after a failed open mDevice still names this device and the
		// receiver's detach check can match it.
		mDevice = device;
		mEndpointOut = epOut;
		mEndpointIn = epIn;

		if (mDevice != null) {
			// A connection already open is closed before the new one replaces it.
			close();
			UsbDeviceConnection tempConnection = mUsbManager.openDevice(device);
			// force=true lets claimInterface take the interface from a kernel driver; a failed
			// claim closes the fresh connection so none is left open.
			if(tempConnection != null && tempConnection.claimInterface(iface, true)) {
				Log.d(TAG, "open SUCCESS");
				mConnection = tempConnection;
			} else {
				Log.d(TAG, "open FAIL");
				if (tempConnection != null) tempConnection.close();
				mConnection = null;
				return false;
			}

			TargetDevice.getInstance().mDeviceType = mDeviceType;
			TargetDevice.getInstance().mDevice = mDevice;
			TargetDevice.getInstance().mConnection = mConnection;
			TargetDevice.getInstance().mEndpointOut = mEndpointOut;
			TargetDevice.getInstance().mEndpointIn = mEndpointIn;

			if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
				// The RCS956 initializer reports success as a boolean, while
				// nfc100InitializeDevice returns 0 for success and another code for failure.
				if (!mRcscc.rcs956InitializeDevice()) {
					Log.d(TAG, "Initialize ERROR");
					// On failed init this closes the connection; the receiver stays registered, so
					// later attach, detach and permission events are still seen.
					close();
					return false;
				}
			}
			else {
				int retCode = mNfc100Core.nfc100InitializeDevice(timeout);
				if(retCode != 0) {
					Log.d(TAG, "Initialize ERROR");
					close();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * カードとのI/O
	 * @param cmd  発行コマンド
	 * @param cmd_length  cmdの長さ
	 * @param response  返却値格納バッファ
	 * @param response_length  返却値格納バッファの長さ
	 * @param timeout  タイムアウト(msec)
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  コマンド抽出またはカードエラー<br/>
	 */
	public int communicateThru(byte[] cmd,int cmd_length,byte[] response,int[] response_length,int timeout) {

		// On the NFC100 path response.length is passed as the buffer capacity, so response must
		// not be null there.
		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.rcs956CommunicateThru(cmd,cmd_length,response,response_length,timeout);
		}
		else {
			retCode = mFcc.felicaCommunicateThru(cmd,cmd_length,response.length, response, response_length, timeout);
		}

		return retCode;
	}


	/**
	 * 
	 * @param cmd					発行コマンド(ISO14443コマンドのうち、フレームバイト（Byte[0]）を除く部分)
	 * @param cmdOffset				cmdのオフセット
	 * @param cmdLength				コマンド長さ（フレームバイト除く）(0x00～0x0200)
	 * @param response				送信応答格納バッファ（ACK、NAKなどの値も格納される）
	 * @param response_length		送信応答格納バッファの長さ（INT値の0番目に入る）
	 * @param timeout				タイムアウト(msec)
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  コマンド抽出またはカードエラー<br/>
	 */
	public int typea_command(byte[] cmd, int cmdOffset,int cmdLength, byte[] response, int[] response_length,int timeout) {

		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			// copyOfRange takes cmdLength bytes from cmdOffset, e.g. offset 1 and length 3 over a
			// 5-byte cmd gives bytes 1 to 3; an end beyond cmd.length is padded with zeros, and an
			// offset past the end throws.
			retCode = mRcscc.rcs956TypeaCommand(Arrays.copyOfRange(cmd,cmdOffset,cmdOffset+cmdLength),cmdLength,response.length,response,response_length,timeout);
		}
		else {
			// Passing mTypeaCard makes the NFC100 command address the card from the latest NFC100
			// typea_polling.
			retCode = mAcc.nfc100TypeaCommand(mTypeaCard,Arrays.copyOfRange(cmd,cmdOffset,cmdOffset+cmdLength),cmdLength,response.length,response,response_length,null,100L,timeout);
		}

		return retCode;
	}

	/**
	 * 
	 * @param cmd					発行コマンド(ISO14443コマンドのうち、フレームバイト（Byte[0]）を除く部分)
	 * @param cmdOffset				cmdのオフセット
	 * @param cmdLength				コマンド長さ（フレームバイト除く）(0x00～0x0200)
	 * @param response				送信応答格納バッファ（ACK、NAKなどの値も格納される）
	 * @param response_length		送信応答格納バッファの長さ（INT値の0番目に入る）
	 * @param timeout				タイムアウト(msec)
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  コマンド抽出またはカードエラー<br/>
	 */
	public int typeb_command(byte[] cmd, int cmdOffset,int cmdLength, byte[] response, int[] response_length,int timeout) {

		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.rcs956TypebCommand(Arrays.copyOfRange(cmd,cmdOffset,cmdOffset+cmdLength),cmdLength,response.length,response,response_length,timeout);
		}
		else {
			// Same slicing as typea_command; the NFC100 path uses mTypebCard from the latest
			// typeb_polling.
			retCode = mBcc.nfc100TypebCommand(mTypebCard,Arrays.copyOfRange(cmd,cmdOffset,cmdOffset+cmdLength),cmdLength,response.length,response,response_length,null,100L,timeout);
		}

		return retCode;
	}

	/**
	 * IDｍｍ、PＭｍｍ、システムコードを取得するコマンド<br/>
	 * IDｍｍ、ＰＭｍｍ、システムコードの情報はリーダー／ライタライブラリ内部に保存され、モジュール固有コマンドにて随時取得可能<br/>
	 * @param syscode			ポーリング対象のシステムコード
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  コマンド抽出またはカードエラー<br/>
	 */
	public int polling(int syscode) {

		// A nonzero result returns before copying, so idm, pmm and syscode keep the previous
		// card's values.
		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.polling(syscode);
			if (retCode != 0) {
				return retCode;
			}

			System.arraycopy(mRcscc.idm,0,idm,0,8);
			System.arraycopy(mRcscc.pmm,0,pmm,0,8);
			System.arraycopy(mRcscc.syscode,0,this.syscode,0,2);
		}
		else {
			byte[] pollingParam = new byte[4];
			pollingParam[0] = (byte)0xff;
			pollingParam[1] = (byte)0xff;
			pollingParam[2] = (byte)1;

			// The system code goes big-endian into bytes 0 and 1, e.g. 0x0003 gives 0x00 then
			// 0x03; byte 2 ends as 1 and byte 3 stays 0.
			pollingParam[0] = (byte)((syscode >> 8)&0xff);
			pollingParam[1] = (byte)((syscode >> 0)&0xff);

			FelicaCard[] card = {new FelicaCard()};
			FelicaCardOption[] option = {new FelicaCardOption()};

			retCode = mFcc.felicaPolling(pollingParam, card, option, timeout);
			if(retCode != 0) {
				return retCode;
			}

			System.arraycopy(card[0].idm,0,idm,0,8);
			System.arraycopy(card[0].pmm,0,pmm,0,8);
			// The stored system code is the first two bytes of the option data that felicaPolling
			// returns.
			System.arraycopy(option[0].option,0,this.syscode,0,2);
		}

		return retCode;
	}


	public int typea_polling(byte[] resp,int timeout) {

		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			// The RCS956 call gets 0 in place of the timeout parameter; the NFC100 call below does
			// not use resp, so its results come back only through atqa, sak, uid_len and uid.
			retCode = mRcscc.typea_polling(resp,0);
			if (retCode != 0) return retCode;

			System.arraycopy(mRcscc.atqa, 0, this.atqa, 0, 2);
			sak = mRcscc.sak;
			uid_len = mRcscc.uid_len;
			System.arraycopy(mRcscc.uid, 0, this.uid, 0, mRcscc.uid_len);
		}
		else {
			retCode = mAcc.nfc100TypeaPolling(null, 0, null, mTypeaCard, null, null, timeout);
			if (retCode != 0) return retCode;

			System.arraycopy(mTypeaCard.atqa, 0, this.atqa, 0, 2);
			sak = mTypeaCard.sak;
			uid_len = mTypeaCard.uidLen;
 			System.arraycopy(mTypeaCard.uid, 0, this.uid, 0, mTypeaCard.uidLen);
		}

		return retCode;
	}


	/**
	 * resp is checked only on the NFC100 path, which returns INVALID_PARAM for null; the RCS956
	 * path hands resp and resp_attrib straight to mRcscc.
	 */
	public int typeb_polling(byte afi,Card resp,Card_attrib_t resp_attrib) {
		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.typeb_polling(afi,resp,resp_attrib);
			if (retCode != 0) return retCode;
		}
		else {
			if (resp==null) return IPNFCLibConstants.Error.INVALID_PARAM;
			TypebCardAttrib respAttrib = new TypebCardAttrib();
			TypebCardReqbParam reqbParam = new TypebCardReqbParam();
			reqbParam.afi = afi;
			reqbParam.extendedAtqb = false;
			reqbParam.advancedProtocol = false;


			Iso14443_4_Card.Iso14443_4_Param param = new Iso14443_4_Card.Iso14443_4_Param();
			param.useCid = true;
			param.cid = 0;
			param.useNad = false;
			param.fsdi = 8;
			param.drCapability = 3;
			param.dsCapability = 3;

			Iso14443_4_Info info = new Iso14443_4_Info();
			
			retCode = mBcc.nfc100TypebPolling(reqbParam,null,0,param,mTypebCard,respAttrib,info,timeout);
			if (retCode != 0) return retCode;

			// resp's pupi and application_data need at least 4 bytes and protocol_info at least 3,
			// or arraycopy throws.
			System.arraycopy(mTypebCard.pupi,0,resp.pupi,0,4);
			System.arraycopy(mTypebCard.applicationData,0,resp.application_data,0,4);
			System.arraycopy(mTypebCard.protocolInfo,0,resp.protocol_info,0,3);
			// Attribute bytes are copied only when the caller supplies resp_attrib, whose data
			// array must hold respAttrib.len bytes; it is then attached to resp.
			if (resp_attrib!=null) {
				resp_attrib.len = respAttrib.len;
				System.arraycopy(respAttrib.data,0,resp_attrib.data,0,respAttrib.len);
				resp.card_attrib_t = resp_attrib;
			}
		}

		return retCode;
	}

	/**
	 * ノード鍵バージョンを取得するコマンド
	 * @param number_of_areas_and_services_of_interest　尋ねるノード（エリア＆サービスコード）の個数
	 * @param area_service_codes		エリア＆サービス列
	 * @param node_key_versions			その属性のノード鍵バージョンを格納する領域
	 * @param timeout					タイムアウト(msec)
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  I/O エラー<br/>
	 */
	public int request_service(byte number_of_areas_and_services_of_interest,short[] area_service_codes,short[] node_key_versions,int timeout) {

		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.request_service(number_of_areas_and_services_of_interest,area_service_codes,node_key_versions,timeout);
		}
		else {
			// Each NFC100 FeliCa command builds a fresh FelicaCard carrying the IDm from the
			// latest successful polling, so it addresses that card.
			FelicaCard card = new FelicaCard();
			System.arraycopy(idm,0,card.idm,0,card.idm.length);

			retCode = mFcc.felicaRequestService(card,number_of_areas_and_services_of_interest,area_service_codes,node_key_versions, timeout);
		}

		if(retCode != 0) {
			return retCode;
		}

		return retCode;
	}

	/** 
	 * カードの制御モードを調べるコマンド
	 * @param mode						制御モード
	 * @param timeout					タイムアウト（ミリ秒）
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  I/O エラー<br/>
	 */
	public int request_response(byte[] mode, int timeout) {
		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.request_response(mode,timeout);
		}
		else {
			FelicaCard card = new FelicaCard();
			System.arraycopy(idm,0,card.idm,0,card.idm.length);

			retCode = mFcc.felicaRequestResponse(card,mode,timeout);
		}

		if(retCode != 0) {
			return retCode;
		}

		return retCode;
	}

	/** 
	 * 暗号化なしデータ読み込みコマンド
	 * 認証を経ずデータブロック読み込み
	 * @param number_of_services_blocks それぞれのサービスにアクセスするブロックの個数のリストを保持するバイト列 
	 * @param area_service_codes エリア＆サービス列
	 * @param number_of_blocks 読み出すブロックの個数
	 * @param block_list		読み込むブロック列
	 * @param status_flag1		エラーフラグ受け取り
	 * @param status_flag2		エラーフラグ受け取り
	 * @param block_data		ブロックデータを格納するバッファ
	 * @param timeout			タイムアウト（ミリ秒）
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  I/O エラー<br/>
	 */
	public int read_without_encryption(byte number_of_services_blocks, short[] area_service_codes, byte number_of_blocks, byte[] block_list, byte[] status_flag1, byte[] status_flag2, byte[] block_data, int timeout) {

		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			// Both backends take block_data before the two status flag arrays, unlike this
			// method's own parameter order.
			retCode = mRcscc.read_without_encryption(number_of_services_blocks,area_service_codes,number_of_blocks,block_list,block_data,status_flag1,status_flag2,timeout);
		}
		else {
			FelicaCard card = new FelicaCard();
			System.arraycopy(idm, 0, card.idm, 0, card.idm.length);

			retCode = mFcc.felicaReadWithoutEncryption(card, number_of_services_blocks, area_service_codes, number_of_blocks, block_list, block_data, status_flag1, status_flag2, timeout);
		}

		if(retCode != 0) {
			return retCode;
		}

		return retCode;
	}

	/**
	 * 暗号化なしデータ書き込みコマンド
	 * 暗号化を行わずにデータブロック書き込みを行う
	 * @param number_of_services_blocks それぞれのサービスにアクセスするブロックの個数のリストを保持するバイト列 
	 * @param area_service_codes		エリア＆サービス列
	 * @param number_of_blocks			書き込むブロックの個数
	 * @param block_list				書き込むブロック列
	 * @param status_flag1				エラーフラグ受け取り
	 * @param status_flag2				エラーフラグ受け取り
	 * @param block_data				ブロックデータを格納するバッファ
	 * @param timeout					タイムアウト（ミリ秒）
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  I/O エラー<br/>
	 */
	public int write_without_encryption(byte number_of_services_blocks, short[] area_service_codes, byte number_of_blocks, byte[] block_list, byte[] status_flag1, byte[] status_flag2, byte[] block_data, int timeout) {
		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			// Same reordering as in read_without_encryption: block_data goes before the status
			// flags.
			retCode = mRcscc.write_without_encryption(number_of_services_blocks,area_service_codes,number_of_blocks,block_list,block_data,status_flag1,status_flag2,timeout);
		}
		else {
			FelicaCard card = new FelicaCard();
			System.arraycopy(idm, 0, card.idm, 0, card.idm.length);

			retCode = mFcc.felicaWriteWithoutEncryption(card, number_of_services_blocks, area_service_codes, number_of_blocks, block_list, block_data, status_flag1, status_flag2, timeout);
		}

		if(retCode != 0) {
			return retCode;
		}

		return retCode;
	}

	/** 
	 * システムコード列を取得するコマンド
	 * @param mode システムコードを取得する対象
	 * @param response 応答を格納するバッファ
	 * @param system_code システムコードを格納するバッファ
	 * @param timeout タイムアウト（ミリ秒）
	 * @return
	 *   0  処理成功<br/>
	 *   1  デバイスが接続されていない<br/>
	 *   2  デバイスがアサインされていない<br/>
	 *   3  コマンド包含処理エラー<br/>
	 *   4  コマンド送信ECC計算エラー<br/>
	 *   5  USBドライバー送信エラー<br/>
	 *   6  不正な引数<br/>
	 *   7  USBドライバー受信エラー<br/>
	 *   8  デバイスからの返答のエラー<br/>
	 *   9  コマンド受信ECC計算エラー<br/>
	 *   10  I/O エラー<br/>
	 */
	public int request_system_code(byte mode, byte[] response, byte[] system_code, int timeout) {
		int retCode = 0;

		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			retCode = mRcscc.request_system_code(mode,response,system_code,timeout);
		}
		else {
			FelicaCard card = new FelicaCard();
			System.arraycopy(idm, 0, card.idm, 0, card.idm.length);		

			retCode = mFcc.felicaRequestSystemCode(card,mode,response,system_code,timeout);
		}

		if(retCode != 0) {
			return retCode;
		}

		return retCode;
	}

	/**
	 * Returns the backend's code unchanged; the NFC100 path uses the timeout field.
	 */
	public int rfOff() {
		if (mDeviceType == IPNFCLibConstants.Common.DEVICE_TYPE_RCS956) {
			return mRcscc.rfOff();
		}
		else {
			return mNfc100Core.nfc100RfOff(timeout);
		}
	}

	/**
	 * True from a successful setDevice until close() runs on detach, onDestroy or a failed
	 * initialization.
	 */
	public boolean opened() {
		return mConnection != null;
	}

	public String getVersion() {
		String vername = IPNFCLibConstants.Common.VERSION;
		vername += " - Rev" + Svn.getSvnRevision();
		return vername;
	}
}
