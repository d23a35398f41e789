package jp.evnolia.nfc;

/**
 * The structure to set parameter attributes of Type B cards.
 */
public class TypebCardReqbParam {

    /** Application type identifier */
    public byte afi;

    /** Extended ATQB */
    public boolean extendedAtqb;
  
    /** Advanced protocol support */
    public boolean advancedProtocol;
}
