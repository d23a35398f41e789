package com.melribex.lib.felica;

/**
 * USBFelicaクラスは、FeliCaカードを操作するためのクラスです。
 */
public class USBFelica extends jp.evnolia.nfc.USBFelica {

	/**
	 * 親クラスのtypeb_pollingでカードを検出します。<br>
	 * 属性構造体が渡された場合は、その構造体をカードのcard_attrib_tに設定します。
	 * 
	 * @param afi ポーリングに渡すAFI
	 * @param type_card ポーリング結果のカード情報が格納されるオブジェクト
	 * @param type_card_atr 属性構造体。不要な場合はnull
	 * @return 親クラスのtypeb_pollingの戻り値
	 */
	public int typeb_polling(byte afi, Card type_card, Card_attrib_t type_card_atr) {
		// The parent fills the inherited fields; the subclass field is updated only below.
		int r = super.typeb_polling(afi, type_card, type_card_atr);
		if (type_card_atr != null) {
			// This sets the hiding field in the subclass, not the inherited card_attrib_t field.
			type_card.card_attrib_t = type_card_atr;
		}
		return r;
	}
}
