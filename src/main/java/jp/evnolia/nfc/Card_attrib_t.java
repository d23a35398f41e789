package jp.evnolia.nfc;

/**
 * カードの属性を保持するクラスです。
 */
public class Card_attrib_t {
	/**
	 * Holds how many bytes of data are valid, out of at most 256.
	 */
	public int len; // カード属性長です。
	public byte[] data = new byte[256]; // カード属性です。
}
