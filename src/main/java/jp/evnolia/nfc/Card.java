/*
 * Plain data holder for card fields: fixed-size PUPI, application-data and protocol-info arrays,
 * private lower-protocol slots and an attribute object.
 */
package jp.evnolia.nfc;

/**
 * Cardクラスは、下位プロトコルやNFCフォーラムデバイス固有のカードの情報を保持します。
 */
public class Card {
	public byte[] pupi = new byte[4];
	public byte[] application_data = new byte[4];
	public byte[] protocol_info = new byte[3];
	public int priv_value; // 下位プロトコルが利用するための変数です。通常はアプリケーションでは使用しません。
	public byte[][] priv_data; // 下位プロトコルが利用するための変数です。通常はアプリケーションでは使用しません。
	public Card_attrib_t card_attrib_t; // 属性構造体です。
}
