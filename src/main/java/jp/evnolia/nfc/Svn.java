package jp.evnolia.nfc;

/**
 * This class holds the SVN revision number.
 */
class Svn {

	private static final String	REVISION	= "1361";

	public static String getSvnRevision() {
		return REVISION;
	}

}
