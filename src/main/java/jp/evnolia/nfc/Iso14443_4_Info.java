package jp.evnolia.nfc;

/**
 * Represents the connection and configuration information for an ISO 14443-4 connection.
 */
public class Iso14443_4_Info {
    /** The connection information. */
    public Iso14443_4_CcConnection conn;

    /** The configuration information. */
    public Iso14443_4_CcConfig conf;

    /** Internal connection controller. */
    public Iso14443_4_CcDevf devf;

    /** NFC status. */
    public int status;

    /** Internal private data. */
    public Object privData;
    /**
     * Used alongside privData; its meaning is left to the controller.
     */
    public int privValue;

    /**
     * Initializes a new instance of the {@link Iso14443_4_Info} class.
     */
    public Iso14443_4_Info() {
        // conn and conf are created here, but devf stays null until it is assigned.
        conn = new Iso14443_4_CcConnection();
        conf = new Iso14443_4_CcConfig();
    }
}
