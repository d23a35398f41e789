package jp.evnolia.nfc;

/**
 * The structure to hold the parameter attributes of TypeB card.
 */
public class TypebCardAttrib {

    /** Maximum parametor length. */
    public static final int TYPEB_CARD_MAX_ATTRIB_LEN = 256;

    /** Parameter length */
    public int  len;

    /** Parameter */
    public byte data[] = new byte[TYPEB_CARD_MAX_ATTRIB_LEN];
}
