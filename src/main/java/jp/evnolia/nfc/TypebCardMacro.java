package jp.evnolia.nfc;

/**
 * The macro functions of TypeB card.
 */
class TypebCardMacro {

    /**
     * Get ADD_SOF parameter.
     * The agument is passed to nfc100TypebCommand() as int[] type.
     */
    public static byte NFC100_TYPEB_RF_CONFIG_ADD_SOF(int rfConfig[]) {
        return (byte) (((rfConfig[0]) >> (0)) & 0xff); 
    }

    /**
     * Get CHECK_SOF parameter.
     * The agument is passed to nfc100TypebCommand() as int[] type.
     */
    public static byte NFC100_TYPEB_RF_CONFIG_CHECK_SOF(int rfConfig[]) {
        return (byte) (((rfConfig[0])  >> (8)) & 0xff);
    }

    /**
     * Get ADD_EOF parameter.
     * The agument is passed to nfc100TypebCommand() as int[] type.
     */
    public static byte NFC100_TYPEB_RF_CONFIG_ADD_EOF(int rfConfig[]) {
        return (byte) (((rfConfig[0]) >> (16)) & 0xff);
    }

    /**
     * Get CHECK_EOF parameter.
     * The agument is passed to nfc100TypebCommand() as int[] type.
     */
    public static byte NFC100_TYPEB_RF_CONFIG_CHECK_EOF(int rfConfig[]) {
        return (byte) (((rfConfig[0]) >> (24)) & 0xff);
    }

    /**
     * Set all default value.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_DEFAULT(int rfConfig[]) {
        NFC100_TYPEB_RF_CONFIG_SET_ADD_SOF_ON(rfConfig);
        NFC100_TYPEB_RF_CONFIG_SET_CHECK_SOF_ON(rfConfig);
        NFC100_TYPEB_RF_CONFIG_SET_ADD_EOF_ON(rfConfig);
        NFC100_TYPEB_RF_CONFIG_SET_CHECK_EOF_ON(rfConfig);
    }

    /**
     * Set "Not add" ADD_SOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_ADD_SOF_OFF(int rfConfig[]) {
        rfConfig[0] &= ~(0xff << (0));
    }

    /**
     * Set "add" ADD_SOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_ADD_SOF_ON(int rfConfig[]) {
        rfConfig[0] &= ~(0xff);
        rfConfig[0] |= (1 << (0));
    }

    /**
     * Set "Not check" CHECK_SOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_CHECK_SOF_OFF(int rfConfig[]) {
        rfConfig[0] &= ~(0xff << (8));
    }

    /**
     * Set "check" CHECK_SOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_CHECK_SOF_ON(int rfConfig[]) {
        rfConfig[0] &= ~(0xff00);
        rfConfig[0] |= (1 << (8));
    }

    /**
     * Set "Not add" ADD_EOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_ADD_EOF_OFF(int rfConfig[]) {
        rfConfig[0] &= ~(0xff << (16));
    }

    /**
    * Set "add" ADD_EOF parameter.
    * The agument is set to nfc100TypebCommand() as int[] type.
    */
    public static void NFC100_TYPEB_RF_CONFIG_SET_ADD_EOF_ON(int rfConfig[]) {
        rfConfig[0] &= ~(0xff0000);
        rfConfig[0] |= (1 << (16));
    }

    /**
     * Set "Not check" CHECK_EOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_CHECK_EOF_OFF(int rfConfig[]) {
        rfConfig[0] &= ~(0xff << (24));
    }

    /**
     * Set "check" CHECK_EOF parameter.
     * The agument is set to nfc100TypebCommand() as int[] type.
     */
    public static void NFC100_TYPEB_RF_CONFIG_SET_CHECK_EOF_ON(int rfConfig[]) {
        // In ~0xff000000 the literal is an int, so only the top byte is cleared. Shifting 1 left
        // by 24 stays within the int range.
        rfConfig[0] &= ~(0xff000000);
        rfConfig[0] |= (1 << (24));
    }

}
