/*
 * Holds one Type A card's identity, its ATS and data attached to it.
 */
package jp.evnolia.nfc;

public class TypeaCard {

	public byte[] atqa;
	public byte sak;
	public byte[] uid;
	public int uidLen;

    public Iso14443_4_Card.Iso14443_4_Ats ats;
	public Object privData;
	public int privValue;

	public TypeaCard() {
		atqa = new byte[2];
		uid = new byte[10];
	}
}
