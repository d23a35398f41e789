/*
 * Helpers that render ints and byte arrays as lowercase hex strings.
 */
package jp.evnolia.nfc;

public class Util {
	/**
	 * Values 0 to 15 get a leading zero and others keep only their low 8 bits, so 10 gives "0a"
	 * and -1 gives "ff".
	 */
	public static String toHex2String(int n) {
		String s;
		if(0 <= n && n < 0x10) {
			s = "0" + Integer.toHexString(n);
		} else {
			s = Integer.toHexString(n & 0xff);
		}
		return s;
	}
	public static String toHexNString(int n, int size) {
		String s;
		s = Integer.toHexString(n);
		while (s.length() < size) s="0"+s;
		return s;
	}
	
	public static String toHexString(byte[] array) {
		String outStr = "";
		
		for(int i=0;i<array.length;i++) {
			outStr += toHex2String(array[i]);
		}
		return outStr;
	}
	
	public static String toHexByteDividString(byte[] array)
	{
		StringBuffer outStr = new StringBuffer();
		String str = "";
		for (int i=0; i < array.length; i++) {
			outStr.append(str+toHex2String(array[i]));
			str = " ";
		}
		return outStr.toString();
	}
}
