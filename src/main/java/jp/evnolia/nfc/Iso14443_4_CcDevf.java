package jp.evnolia.nfc;

/**
 * Each Impl flag starts false; subclasses set them for the operations they provide.
 */
abstract class Iso14443_4_CcDevf extends Nfc100Core {
	public boolean setupImpl = false;
	public boolean transceiveImpl = false;
	public boolean setRfConfigImpl = false;
	public boolean calcCrcImpl = false;

	/**
	 * Calculate CRC of argument.
	 * @param sequence byte array to calculate CRC
	 * @param length length of the array
	 * @return CRC
	 */
	abstract short calcCrc(byte[] sequence, int length);

	/**
	 * Performance of setup to use CC
	 * @param privData Private data when communicate.
	 * @param conf Parameter to setup CC
	 * @return if OK, 0.
	 */
	abstract int setup(Object privData, Iso14443_4_CcConfig conf);

	/**
	 * Send and receive RF signal.
	 * @param command byte array of command
	 * @param commandLen length of command
	 * @param maxResponseLen max length of response
	 * @param response byte array of response
	 * @param responseLen length of response
	 * @param fwt frame waiting time for the response(ms)
	 * @param timeout time out of the whole exchange(ms)
	 * @param fdt frame delay time waited before sending(ms)
	 * @return if OK, 0.
	 */
	abstract int transceive(byte[] command, 
		int commandLen, 
		int maxResponseLen, 
		byte[] response, 
		int[] responseLen, 
		long fwt, 
		long timeout, 
		long fdt);

	/**
	 * Set RF configuration.
	 * @param timeout timeout(msec)
	 * @return if OK, 0.
	 */
	abstract int setRfConfig(long timeout);
}
