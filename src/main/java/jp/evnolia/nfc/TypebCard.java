/*
 * Holds TypebCard data; the constructor allocates four-byte pupi, applicationData and protocolInfo
 * arrays, leaving attrib and privData null.
 */
package jp.evnolia.nfc;

public class TypebCard{
	public byte[] pupi;
	public byte[] applicationData;
	public byte[] protocolInfo;
	public byte protocolInfoLen;
	public TypebCardAttrib attrib;
	public Object privData;
	public int privValue;

    public TypebCard() {
        this.pupi = new byte[4];
        this.applicationData = new byte[4];
        this.protocolInfo = new byte[4];
    }
}
