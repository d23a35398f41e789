/*
 * Holds the numeric constants the library's NFC code shares: result codes, ISO 14443-4 defaults
 * and bounds, NFC100 frame sizes, command and response codes, mode, speed and status values, Type
 * A, Type B and FeliCa command bytes and limits, default protocol setting tables and CRC lookup
 * tables. Nested classes group the values by area. Apart from the array initializers, every value
 * is a compile-time constant. javac copies those constants into each class that reads them, so a
 * changed number reaches a caller only after that caller is recompiled.
 */
package jp.evnolia.nfc;

/**
 * The class has only static members. The nested classes are inner classes, but every member they
 * hold is a static constant, so code reads IPNFCLibConstants.Error.SUCCESS without creating any
 * instance.
 */
public class IPNFCLibConstants {
    /**
     * The Type A stub defaults 0, 8, 4 and 0 equal the Type B stub defaults below and the
     * ISO14443_4_CC defaults. Each group is written out on its own, so changing one group leaves
     * the others unchanged.
     */
    public static final int ISO14443_4_CC_STUB_TYPEA_DEFAULT_FSCI = 0;
    public static final int ISO14443_4_CC_STUB_TYPEA_DEFAULT_FSDI = 8;
    public static final int ISO14443_4_CC_STUB_TYPEA_DEFAULT_FWI = 4;
    public static final int ISO14443_4_CC_STUB_TYPEA_DEFAULT_SFGI = 0;
    /**
     * Type A uses a delta of 0 while Type B uses 20, so this is the one stub value the two types
     * do not share.
     */
    public static final int ISO14443_4_CC_STUB_TYPEA_DELTA_T = 0;
    /**
     * The Type B stub defaults are protected bytes, not public ints, so only this package and
     * subclasses see them. Assigning one to an int sign-extends it, which leaves these small
     * positive values unchanged.
     */
    protected static final byte ISO14443_4_CC_STUB_TYPEB_DEFAULT_FSCI = (byte) 0;
    protected static final byte ISO14443_4_CC_STUB_TYPEB_DEFAULT_FSDI = (byte) 8;
    protected static final byte ISO14443_4_CC_STUB_TYPEB_DEFAULT_FWI = (byte) 4;
    protected static final byte ISO14443_4_CC_STUB_TYPEB_DEFAULT_SFGI = (byte) 0;
    protected static final int ISO14443_4_CC_STUB_TYPEB_DELTA_T = 20;

    /**
     * SUCCESS is 0 and every other code is nonzero, and no two codes share a value. Comparing a
     * result with SUCCESS is therefore enough to tell success from failure, and a switch over
     * these codes has no clashing cases.
     */
    public class Error {
        public static final int BUF_OVERFLOW = 0x11;
        public static final int DEVICE = 0x26;
        public static final int FRAME_CRC = 0xE;
        public static final int INVALID_DATA = 0x20;
        public static final int INVALID_PARAM = 0x6;
        public static final int INVALID_RESPONSE = 0xF;
        public static final int IO = 0x9;
        public static final int NOT_SUPPORTED = 0x1;
        public static final int RF_OFF = 0x19;
        public static final int SEQUENCE = 0x16;
        public static final int STATUS_FLAG1 = 0x1D;
        public static final int SUCCESS = 0x0;
        public static final int TIMEOUT = 0xD;
    }

    /**
     * Each default lies inside its MIN/MAX pair. FSCI 0 and FSDI 8 sit at the bottom and top of
     * 0–8, FWI 4 and SFGI 0 fall inside 0–14, and WTXM 59 is the maximum of its 1–59 range.
     */
    class ISO14443_4_CC {
        public static final boolean DEFAULT_ADVANCED_FEATURE = false;
        public static final byte DEFAULT_CID = (byte) 0;
        public static final byte DEFAULT_DR = (byte) 0;
        public static final byte DEFAULT_DS = (byte) 0;
        public static final byte DEFAULT_FSCI = (byte) 0;
        public static final byte DEFAULT_FSDI = (byte) 8;
        /**
         * DEFAULT_FWI and DEFAULT_SFGI are ints while their bounds are bytes. A comparison
         * promotes the byte to int, so checks such as MIN_FWI <= fwi <= MAX_FWI still behave as
         * expected for 0–14.
         */
        public static final int DEFAULT_FWI = 4;
        public static final int DEFAULT_FWT_EXTRA = 0;
        public static final byte DEFAULT_NAD = (byte) 0;
        /**
         * Retry defaults are 2 for I-blocks, R(ACK), R(NAK) and S(WTX), but 0 for S(DESELECT).
         */
        public static final int DEFAULT_RETRY_I = 2;
        public static final int DEFAULT_RETRY_R_ACK = 2;
        public static final int DEFAULT_RETRY_R_NAK = 2;
        public static final int DEFAULT_RETRY_S_DESELECT = 0;
        public static final int DEFAULT_RETRY_S_WTX = 2;
        public static final boolean DEFAULT_SAME_D = false;
        public static final int DEFAULT_SFGI = 0;
        public static final boolean DEFAULT_USE_CID = true;
        public static final boolean DEFAULT_USE_NAD = false;
        public static final int DEFAULT_WTXM = 59;
        public static final int MAX_BLOCKSIZE = 256;
        public static final byte MAX_FSCI = (byte) 8;
        public static final byte MAX_FSDI = (byte) 8;
        public static final byte MAX_FWI = (byte) 14;
        public static final byte MAX_SFGI = (byte) 14;
        public static final byte MAX_WTXM = (byte) 59;
        public static final int MIN_BLOCKSIZE = 16;
        public static final byte MIN_FSCI = (byte) 0;
        public static final byte MIN_FSDI = (byte) 0;
        public static final byte MIN_FWI = (byte) 0;
        public static final byte MIN_SFGI = (byte) 0;
        public static final byte MIN_WTXM = (byte) 1;
    }

    /**
     * Every RES_ code here is its CMD_ code plus 1; for example CMD_IN_COMM_RF 4 pairs with
     * RES_IN_COMM_RF 5, and CMD_TG_SET_RF_OFF 70 with 71. RESPONSE_CODE -41 is likewise
     * COMMAND_CODE -42 plus 1, so subtracting one from a reply code gives the request it answers.
     */
    class NFC100 {
        static final int CANCEL_COMMAND_ACK_TIMEOUT = 10;
        static final int CANCEL_COMMAND_PURGE_TIMEOUT = 5;
        /**
         * The TG_ commands use codes 64 to 81, while every other command and response code stays
         * at or below 43.
         */
        static final byte CMD_GET_COMMAND_TYPE = (byte) 40;
        static final byte CMD_GET_FIRMWARE_VERSION = (byte) 32;
        static final byte CMD_GET_PD_DATA_VERSION = (byte) 34;
        static final byte CMD_GET_PROPERTY = (byte) 36;
        static final byte CMD_IN_COMM_RF = (byte) 4;
        static final byte CMD_IN_GET_PROTOCOL = (byte) 38;
        static final byte CMD_IN_SET_PROTOCOL = (byte) 2;
        static final byte CMD_IN_SET_RF = (byte) 0;
        static final byte CMD_SET_COMMAND_TYPE = (byte) 42;
        static final byte CMD_SWITCH_RF = (byte) 6;
        static final byte CMD_TG_COMM_RF = (byte) 72;
        static final byte CMD_TG_GET_PROTOCOL = (byte) 80;
        static final byte CMD_TG_SET_AUTO = (byte) 68;
        static final byte CMD_TG_SET_PROTOCOL = (byte) 66;
        static final byte CMD_TG_SET_RF = (byte) 64;
        static final byte CMD_TG_SET_RF_OFF = (byte) 70;
        /**
         * COMMAND_BUF_LEN 1013 exceeds MAX_COMMAND_LEN 1003 by 10, and 1003 exceeds
         * MAX_TRANSMIT_DATA_LEN 1000 by 3. A buffer of this size therefore holds the longest
         * allowed command with 10 bytes to spare. USB_COMMAND_BUF_LEN has the same value but is a
         * separate constant.
         */
        static final int COMMAND_BUF_LEN = 1013;
        /**
         * As bytes, -42 is 0xD6 and RESPONSE_CODE -41 is 0xD7. Compare these with received bytes
         * as bytes, or mask the received value with 0xFF and compare against 0xD6. A received byte
         * widened without masking is -42, but after & 0xFF it is 214, which never equals -42.
         */
        static final byte COMMAND_CODE = (byte) -42;
        /**
         * COMMAND_POS and RESPONSE_POS are both 8, so one index serves outgoing and incoming
         * frames alike.
         */
        static final int COMMAND_POS = 8;
        /**
         * DEFAULT_MODE 0 equals MODE_INITIATOR. The default speed and RBT values for both
         * directions are all 1.
         */
        static final byte DEFAULT_MODE = (byte) 0;
        static final byte DEFAULT_RF_RBT_RX = (byte) 1;
        static final byte DEFAULT_RF_RBT_TX = (byte) 1;
        static final byte DEFAULT_RF_SPEED_RX = (byte) 1;
        static final byte DEFAULT_RF_SPEED_TX = (byte) 1;
        /**
         * DEFAULT_SPEED 115200 is twelve times FeliCaCcStub.NFC100_MIN_SPEED 9600.
         */
        static final int DEFAULT_SPEED = 115200;
        /**
         * Device status values use each number from 0 to 7 exactly once, with 0 as success. They
         * are plain values, unlike the RF_STATUS bit flags, so compare them with ==.
         */
        static final byte DEV_STATUS_COMMANDTYPE_ERROR = (byte) 7;
        static final byte DEV_STATUS_PARAMETER_ERROR = (byte) 1;
        static final byte DEV_STATUS_PB_ERROR = (byte) 2;
        static final byte DEV_STATUS_PWD_ERROR = (byte) 5;
        static final byte DEV_STATUS_RECEIVE_ERROR = (byte) 6;
        static final byte DEV_STATUS_RFCA_ERROR = (byte) 3;
        static final byte DEV_STATUS_SUCCESS = (byte) 0;
        static final byte DEV_STATUS_TEMPERATURE_ERROR = (byte) 4;
        /**
         * Commands and responses share the same limits in both directions: 1003 for the whole and
         * 1000 for data, a difference of 3 each way.
         */
        static final int MAX_COMMAND_LEN = 1003;
        /**
         * The FeliCa limits of 254 are reused by name in FeliCaCcStub. FeliCaCc.MAX_COMMAND_LEN
         * and MAX_RESPONSE_LEN hold the same 254 but are written separately, so editing one set
         * leaves the other unchanged.
         */
        static final int MAX_FELICA_COMMAND_LEN = 254;
        static final int MAX_FELICA_RESPONSE_LEN = 254;
        /**
         * The limit of 19 matches the 19 (number, value) pairs in each default protocol table at
         * the end of the class. The target side allows only 3.
         */
        static final int MAX_IN_SET_PROTOCOL_SETTING_NUM = 19;
        static final int MAX_RECEIVE_DATA_LEN = 1000;
        static final int MAX_RESPONSE_LEN = 1003;
        static final int MAX_RF_COMMAND_LEN = 290;
        static final int MAX_TG_SET_PROTOCOL_SETTING_NUM = 3;
        static final int MAX_TRANSMIT_DATA_LEN = 1000;
        /**
         * Each mode byte is a role combined with a protocol type. Initiator is 0 and target is 8,
         * and each typed mode equals role | type. For example, MODE_TARGET 8 | MODE_TYPEB 2 gives
         * MODE_TARGET_TYPEB 10, and 0 | MODE_TYPEF 3 gives 3. So mode & 8 gives the role and mode
         * & 7 gives the type.
         */
        static final byte MODE_INITIATOR = (byte) 0;
        static final byte MODE_INITIATOR_TYPEA = (byte) 1;
        static final byte MODE_INITIATOR_TYPEB = (byte) 2;
        static final byte MODE_INITIATOR_TYPEF = (byte) 3;
        static final byte MODE_TARGET = (byte) 8;
        static final byte MODE_TARGET_TYPEA = (byte) 9;
        static final byte MODE_TARGET_TYPEB = (byte) 10;
        static final byte MODE_TARGET_TYPEF = (byte) 11;
        static final byte MODE_TYPEA = (byte) 1;
        static final byte MODE_TYPEB = (byte) 2;
        static final byte MODE_TYPEF = (byte) 3;
        /**
         * Several RBT values repeat. All four ISO 14443B speeds map to 3 and both ISO 18092 speeds
         * map to 1, so a lookup from number back to name cannot recover the speed.
         */
        static final byte RBT_INITIATOR_ISO14443A_106K = (byte) 2;
        static final byte RBT_INITIATOR_ISO14443A_212K = (byte) 4;
        static final byte RBT_INITIATOR_ISO14443A_424K = (byte) 5;
        static final byte RBT_INITIATOR_ISO14443A_848K = (byte) 6;
        static final byte RBT_INITIATOR_ISO14443B_106K = (byte) 3;
        static final byte RBT_INITIATOR_ISO14443B_212K = (byte) 3;
        static final byte RBT_INITIATOR_ISO14443B_424K = (byte) 3;
        static final byte RBT_INITIATOR_ISO14443B_848K = (byte) 3;
        static final byte RBT_INITIATOR_ISO18092_212K = (byte) 1;
        static final byte RBT_INITIATOR_ISO18092_424K = (byte) 1;
        static final byte RESPONSE_CODE = (byte) -41;
        static final int RESPONSE_POS = 8;
        static final byte RES_GET_COMMAND_TYPE = (byte) 41;
        static final byte RES_GET_FIRMWARE_VERSION = (byte) 33;
        static final byte RES_GET_PD_DATA_VERSION = (byte) 35;
        static final byte RES_GET_PROPERTY = (byte) 37;
        static final byte RES_IN_COMM_RF = (byte) 5;
        static final byte RES_IN_GET_PROTOCOL = (byte) 39;
        static final byte RES_IN_SET_PROTOCOL = (byte) 3;
        static final byte RES_IN_SET_RF = (byte) 1;
        static final byte RES_SET_COMMAND_TYPE = (byte) 43;
        static final byte RES_SWITCH_RF = (byte) 7;
        static final byte RES_TG_COMM_RF = (byte) 73;
        static final byte RES_TG_GET_PROTOCOL = (byte) 81;
        static final byte RES_TG_SET_AUTO = (byte) 69;
        static final byte RES_TG_SET_PROTOCOL = (byte) 67;
        static final byte RES_TG_SET_RF = (byte) 65;
        static final byte RES_TG_SET_RF_OFF = (byte) 71;
        /**
         * ISO18092_106K shares 3 with ISO14443A_106K here, and in the RF_TARGET group both 106K
         * entries share 11. Every other entry in these two groups is distinct.
         */
        static final byte RF_INITIATOR_ISO14443A_106K = (byte) 3;
        static final byte RF_INITIATOR_ISO14443A_212K = (byte) 4;
        static final byte RF_INITIATOR_ISO14443A_424K = (byte) 5;
        static final byte RF_INITIATOR_ISO14443A_848K = (byte) 6;
        static final byte RF_INITIATOR_ISO14443B_106K = (byte) 7;
        static final byte RF_INITIATOR_ISO14443B_212K = (byte) 8;
        static final byte RF_INITIATOR_ISO14443B_424K = (byte) 9;
        static final byte RF_INITIATOR_ISO14443B_848K = (byte) 10;
        static final byte RF_INITIATOR_ISO18092_106K = (byte) 3;
        static final byte RF_INITIATOR_ISO18092_212K = (byte) 1;
        static final byte RF_INITIATOR_ISO18092_424K = (byte) 2;
        /**
         * RF status values are single-bit flags (1, 2, 4, 8, 16, then 64 through 2048, plus bit
         * 31), so a status can carry several at once. Test each flag with a mask: a status of 12
         * means both CRC (4) and COLLISION (8). No flag uses 32.
         */
        static final int RF_STATUS_COLLISION_ERROR = 8;
        static final int RF_STATUS_CRC_ERROR = 4;
        static final int RF_STATUS_CRYPTO1_ERROR = 256;
        static final int RF_STATUS_OVERFLOW_ERROR = 16;
        static final int RF_STATUS_PARITY_ERROR = 2;
        static final int RF_STATUS_PROTOCOL_ERROR = 1;
        /**
         * Integer.MIN_VALUE sets only bit 31, so any status carrying this flag is negative as an
         * int. Test it with (status & RF_STATUS_RECEIVELENGTH_ERROR) != 0, because a check such as
         * status > 0 would treat it as no error.
         */
        static final int RF_STATUS_RECEIVELENGTH_ERROR = Integer.MIN_VALUE;
        static final int RF_STATUS_REC_TIMEOUT_ERROR = 128;
        static final int RF_STATUS_RFCA_ERROR = 512;
        static final int RF_STATUS_RF_OFF = 1024;
        static final int RF_STATUS_SUCCESS = 0;
        static final int RF_STATUS_TEMPERATURE_ERROR = 64;
        static final int RF_STATUS_TRA_TIMEOUT_ERROR = 2048;
        static final byte RF_TARGET_ISO14443A_106K = (byte) 11;
        static final byte RF_TARGET_ISO14443A_212K = (byte) 14;
        static final byte RF_TARGET_ISO14443A_424K = (byte) 15;
        static final byte RF_TARGET_ISO14443A_848K = (byte) 16;
        static final byte RF_TARGET_ISO18092_106K = (byte) 11;
        static final byte RF_TARGET_ISO18092_212K = (byte) 12;
        static final byte RF_TARGET_ISO18092_424K = (byte) 13;
        static final int SUPPORTED_COMMAND_TYPE = 0;
        static final int USB_COMMAND_BUF_LEN = 1013;
    }

    /**
     * As bytes, the select codes -109, -107 and -105 are 0x93, 0x95 and 0x97, rising by 2 per
     * cascade level, and PPS -48 is 0xD0. Mask a received byte with 0xFF before comparing it with
     * these hex values as an int.
     */
    public class NFC100_TYPE_A {
        /**
         * HLTA here and HLTB in NFC100_TYPE_B share the value 80, so the number alone does not say
         * which protocol's halt is meant.
         */
        public static final byte NFC100_TYPEA_CMD_HLTA = (byte) 80;
        public static final byte NFC100_TYPEA_CMD_PPS = (byte) -48;
        public static final byte NFC100_TYPEA_CMD_REQA = (byte) 38;
        public static final byte NFC100_TYPEA_CMD_SEL_CL_1 = (byte) -109;
        public static final byte NFC100_TYPEA_CMD_SEL_CL_2 = (byte) -107;
        public static final byte NFC100_TYPEA_CMD_SEL_CL_3 = (byte) -105;
        public static final byte NFC100_TYPEA_CMD_WUPA = (byte) 82;
        public static final int NFC100_TYPEA_FDT_LISTEN_MAX = 2;
        /**
         * All three Type A step timeouts are 500, as are Type B's. FeliCaCcStub uses 100 for its
         * two set steps.
         */
        public static final int NFC100_TYPEA_IN_GET_PROTOCOL_TIMEOUT = 500;
        public static final int NFC100_TYPEA_IN_SET_PROTOCOL_TIMEOUT = 500;
        public static final int NFC100_TYPEA_IN_SET_RF_TIMEOUT = 500;
        /**
         * Both adding and checking the CRC have three settings: off (0), on (1) and a separate
         * Type 1 tag value (2).
         */
        public static final byte NFC100_TYPEA_RF_CONFIG_ADD_CRC_OFF = (byte) 0;
        public static final byte NFC100_TYPEA_RF_CONFIG_ADD_CRC_ON = (byte) 1;
        public static final byte NFC100_TYPEA_RF_CONFIG_ADD_CRC_ON_TYPE1TAG = (byte) 2;
        public static final byte NFC100_TYPEA_RF_CONFIG_CHECK_CRC_OFF = (byte) 0;
        public static final byte NFC100_TYPEA_RF_CONFIG_CHECK_CRC_ON = (byte) 1;
        public static final byte NFC100_TYPEA_RF_CONFIG_CHECK_CRC_ON_TYPE1TAG = (byte) 2;
        public static final byte NFC100_TYPEA_RF_CONFIG_CRYPTO1_OFF = (byte) 0;
        public static final byte NFC100_TYPEA_RF_CONFIG_CRYPTO1_ON = (byte) 1;
        /**
         * As a short, 3072 is 0x0C00.
         */
        public static final short NFC100_TYPEA_TYPE1TAG_ATQA = (short) 3072;
        public static final byte NFC100_TYPEA_TYPE1TAG_CMD_READ = (byte) 1;
        public static final byte NFC100_TYPEA_TYPE1TAG_CMD_RID = (byte) 120;
    }

    /**
     * Each Type B SOF and EOF option is a two-state switch, 0 for off and 1 for on, for adding and
     * for checking alike.
     */
    public class NFC100_TYPE_B {
        public static final byte NFC100_TYPEB_CMD_ATTRIB = (byte) 29;
        public static final byte NFC100_TYPEB_CMD_HLTB = (byte) 80;
        public static final int NFC100_TYPEB_IN_GET_PROTOCOL_TIMEOUT = 500;
        public static final int NFC100_TYPEB_IN_SET_PROTOCOL_TIMEOUT = 500;
        public static final int NFC100_TYPEB_IN_SET_RF_TIMEOUT = 500;
        public static final byte NFC100_TYPEB_RF_CONFIG_ADD_EOF_OFF = (byte) 0;
        public static final byte NFC100_TYPEB_RF_CONFIG_ADD_EOF_ON = (byte) 1;
        public static final byte NFC100_TYPEB_RF_CONFIG_ADD_SOF_OFF = (byte) 0;
        public static final byte NFC100_TYPEB_RF_CONFIG_ADD_SOF_ON = (byte) 1;
        public static final byte NFC100_TYPEB_RF_CONFIG_CHECK_EOF_OFF = (byte) 0;
        public static final byte NFC100_TYPEB_RF_CONFIG_CHECK_EOF_ON = (byte) 1;
        public static final byte NFC100_TYPEB_RF_CONFIG_CHECK_SOF_OFF = (byte) 0;
        public static final byte NFC100_TYPEB_RF_CONFIG_CHECK_SOF_ON = (byte) 1;
    }

    /**
     * DEBUG and TRIAL are compile-time false, so javac drops any block guarded by if (DEBUG) or if
     * (TRIAL). Turning either on takes effect only in classes recompiled afterwards.
     */
    class Common {
        static final boolean DEBUG = false;
        static final int DEVICE_TYPE_NFC100 = 1;
        static final int DEVICE_TYPE_RCS956 = 2;
        static final int DEVICE_TYPE_UNKNOWN = 0;
        static final boolean TRIAL = false;
        static final String VERSION = "2.0.0";
    }

    /**
     * Each FeliCa RES_ code is its CMD_ code plus 1, and every CMD_ code is even; for example,
     * Request System Code 12 pairs with 13. The low bit therefore separates responses from
     * commands.
     */
    class FeliCaCc {
        static final int MAX_CARD_OPTION_LEN = 2;
        static final int MAX_COMMAND_LEN = 254;
        static final int MAX_RESPONSE_LEN = 254;
        /**
         * PMM_REQUEST_RESPONSE and PMM_REQUEST_SYSTEM_CODE share the value 3.
         */
        static final int PMM_READ_WITHOUT_ENCRYPTION = 5;
        static final int PMM_REQUEST_RESPONSE = 3;
        static final int PMM_REQUEST_SERVICE = 2;
        static final int PMM_REQUEST_SYSTEM_CODE = 3;
        static final int PMM_WRITE_WITHOUT_ENCRYPTION = 6;
        static final byte CMD_POLLING = (byte) 0;
        static final byte RES_POLLING = (byte) 1;
        static final byte CMD_REQUEST_SERVICE = (byte) 2;
        static final byte RES_REQUEST_SERVICE = (byte) 3;
        static final byte CMD_REQUEST_RESPONSE = (byte) 4;
        static final byte RES_REQUEST_RESPONSE = (byte) 5;
        static final byte CMD_READ_WITHOUT_ENCRYPTION = (byte) 6;
        static final byte RES_READ_WITHOUT_ENCRYPTION = (byte) 7;
        static final byte CMD_WRITE_WITHOUT_ENCRYPTION = (byte) 8;
        static final byte RES_WRITE_WITHOUT_ENCRYPTION = (byte) 9;
        static final byte CMD_REQUEST_SYSTEM_CODE = (byte) 12;
        static final byte RES_REQUEST_SYSTEM_CODE = (byte) 13;
        /**
         * Read accepts 1–15 blocks but write only 1–13, and both accept 1–16 services. Request
         * Service takes 1–32 nodes.
         */
        static final int READ_WE_NUM_OF_BLOCKS_MAX = 15;
        static final int READ_WE_NUM_OF_BLOCKS_MIN = 1;
        static final int READ_WE_NUM_OF_SERVICES_MAX = 16;
        static final int READ_WE_NUM_OF_SERVICES_MIN = 1;
        static final int REQUEST_SERVICE_NUM_OF_NODES_MAX = 32;
        static final int REQUEST_SERVICE_NUM_OF_NODES_MIN = 1;
        static final int REQUEST_SYSTEM_CODE_MAX_NUM_OF_SYSTEM_CODES_MAX = 32;
        static final int WRITE_WE_NUM_OF_BLOCKS_MAX = 13;
        static final int WRITE_WE_NUM_OF_BLOCKS_MIN = 1;
        static final int WRITE_WE_NUM_OF_SERVICES_MAX = 16;
        static final int WRITE_WE_NUM_OF_SERVICES_MIN = 1;
    }

    class FeliCaCcStub {
        static final int NFC100_ADD_TIMEOUT = 10;
        static final int NFC100_IN_SET_PROTOCOL_TIMEOUT = 100;
        static final int NFC100_IN_SET_RF_TIMEOUT = 100;
        /**
         * These alias NFC100.MAX_FELICA_COMMAND_LEN and MAX_FELICA_RESPONSE_LEN (254) and are
         * themselves compile-time constants. Changing the NFC100 value changes both names once
         * every user is rebuilt.
         */
        static final int NFC100_MAX_COMMAND_LEN = IPNFCLibConstants.NFC100.MAX_FELICA_COMMAND_LEN;
        static final int NFC100_MAX_RESPONSE_LEN = IPNFCLibConstants.NFC100.MAX_FELICA_RESPONSE_LEN;
        static final int NFC100_MIN_SPEED = 9600;
        static final byte NFC100_RBT = (byte) 1;
        static final byte NFC100_SPEED = (byte) 1;
        static final int T_DELAY = 3;
        static final int T_TIMESLOT = 2;
    }

    class RCS956 {
    }

    class TypeaCC {
    }

    class TypebCC {
    }

    // Default protocol settings, laid out as (setting number, value) pairs
    public static final byte[] nfc100TypeaDefaultProtocol = new byte[]{(byte) 0, (byte) 6, (byte) 1, (byte) 1, (byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 4, (byte) 1, (byte) 5, (byte) 1, (byte) 6, (byte) 0, (byte) 7, (byte) 8, (byte) 8, (byte) 0, (byte) 9, (byte) 0, (byte) 10, (byte) 0, (byte) 11, (byte) 0, (byte) 12, (byte) 0, (byte) 14, (byte) 4, (byte) 15, (byte) 0, (byte) 16, (byte) 0, (byte) 17, (byte) 0, (byte) 18, (byte) 0, (byte) 19, (byte) 6};

    /**
     * Like the Type A table, this has 38 bytes: setting numbers 0–12 then 14–19, with 13 absent,
     * each followed by its value. It differs from Type A in four places: settings 1 and 2 are 2
     * instead of 1, setting 4 is 0 instead of 1, and setting 17 is 1 instead of 0.
     */
    public static final byte[] nfc100Type1tagDefaultProtocol = new byte[]{(byte) 0, (byte) 6, (byte) 1, (byte) 2, (byte) 2, (byte) 2, (byte) 3, (byte) 0, (byte) 4, (byte) 0, (byte) 5, (byte) 1, (byte) 6, (byte) 0, (byte) 7, (byte) 8, (byte) 8, (byte) 0, (byte) 9, (byte) 0, (byte) 10, (byte) 0, (byte) 11, (byte) 0, (byte) 12, (byte) 0, (byte) 14, (byte) 4, (byte) 15, (byte) 0, (byte) 16, (byte) 0, (byte) 17, (byte) 1, (byte) 18, (byte) 0, (byte) 19, (byte) 6};

    /**
     * Compared with Type A, setting 0 is 32 instead of 6, settings 4 and 5 are 0 instead of 1, and
     * settings 9 through 12 are 1 instead of 0.
     */
    public static final byte[] nfc100TypebDefaultProtocol = new byte[]{(byte) 0, (byte) 32, (byte) 1, (byte) 1, (byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 4, (byte) 0, (byte) 5, (byte) 0, (byte) 6, (byte) 0, (byte) 7, (byte) 8, (byte) 8, (byte) 0, (byte) 9, (byte) 1, (byte) 10, (byte) 1, (byte) 11, (byte) 1, (byte) 12, (byte) 1, (byte) 14, (byte) 4, (byte) 15, (byte) 0, (byte) 16, (byte) 0, (byte) 17, (byte) 0, (byte) 18, (byte) 0, (byte) 19, (byte) 6};

    /**
     * Compared with Type A, setting 0 is 21 and settings 4 and 5 are 0. All four tables share
     * setting 7 = 8, setting 14 = 4 and setting 19 = 6. To walk a table, read the setting number
     * at each even index i and its value at i + 1.
     */
    public static final byte[] nfc100FelicaDefaultProtocol = new byte[]{(byte) 0, (byte) 21, (byte) 1, (byte) 1, (byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 4, (byte) 0, (byte) 5, (byte) 0, (byte) 6, (byte) 0, (byte) 7, (byte) 8, (byte) 8, (byte) 0, (byte) 9, (byte) 0, (byte) 10, (byte) 0, (byte) 11, (byte) 0, (byte) 12, (byte) 0, (byte) 14, (byte) 4, (byte) 15, (byte) 0, (byte) 16, (byte) 0, (byte) 17, (byte) 0, (byte) 18, (byte) 0, (byte) 19, (byte) 6};

    // CRC lookup tables (reflected polynomial 0x8408)
    public static final short[] sIso14443_4_CcStubTypeaCrcTable = new short[]{(short) 0, (short) 4489, (short) 8978, (short) 12955, (short) 17956, (short) 22445, (short) 25910, (short) 29887, (short) -29624, (short) -25151, (short) -20646, (short) -16685, (short) -13716, (short) -9243, (short) -5762, (short) -1801, (short) 4225, (short) 264, (short) 13203, (short) 8730, (short) 22181, (short) 18220, (short) 30135, (short) 25662, (short) -25399, (short) -29376, (short) -16421, (short) -20910, (short) -9491, (short) -13468, (short) -1537, (short) -6026, (short) 8450, (short) 12427, (short) 528, (short) 5017, (short) 26406, (short) 30383, (short) 17460, (short) 21949, (short) -21174, (short) -17213, (short) -29096, (short) -24623, (short) -5266, (short) -1305, (short) -14212, (short) -9739, (short) 12675, (short) 8202, (short) 4753, (short) 792, (short) 30631, (short) 26158, (short) 21685, (short) 17724, (short) -16949, (short) -21438, (short) -24871, (short) -28848, (short) -1041, (short) -5530, (short) -9987, (short) -13964, (short) 16900, (short) 21389, (short) 24854, (short) 28831, (short) 1056, (short) 5545, (short) 10034, (short) 14011, (short) -12724, (short) -8251, (short) -4770, (short) -809, (short) -30616, (short) -26143, (short) -21638, (short) -17677, (short) 21125, (short) 17164, (short) 29079, (short) 24606, (short) 5281, (short) 1320, (short) 14259, (short) 9786, (short) -8499, (short) -12476, (short) -545, (short) -5034, (short) -26391, (short) -30368, (short) -17413, (short) -21902, (short) 25350, (short) 29327, (short) 16404, (short) 20893, (short) 9506, (short) 13483, (short) 1584, (short) 6073, (short) -4274, (short) -313, (short) -13220, (short) -8747, (short) -22166, (short) -18205, (short) -30088, (short) -25615, (short) 29575, (short) 25102, (short) 20629, (short) 16668, (short) 13731, (short) 9258, (short) 5809, (short) 1848, (short) -49, (short) -4538, (short) -8995, (short) -12972, (short) -17941, (short) -22430, (short) -25863, (short) -29840, (short) -31736, (short) -27263, (short) -22758, (short) -18797, (short) -15828, (short) -11355, (short) -7874, (short) -3913, (short) 2112, (short) 6601, (short) 11090, (short) 15067, (short) 20068, (short) 24557, (short) 28022, (short) 31999, (short) -27511, (short) -31488, (short) -18533, (short) -23022, (short) -11603, (short) -15580, (short) -3649, (short) -8138, (short) 6337, (short) 2376, (short) 15315, (short) 10842, (short) 24293, (short) 20332, (short) 32247, (short) 27774, (short) -23286, (short) -19325, (short) -31208, (short) -26735, (short) -7378, (short) -3417, (short) -16324, (short) -11851, (short) 10562, (short) 14539, (short) 2640, (short) 7129, (short) 28518, (short) 32495, (short) 19572, (short) 24061, (short) -19061, (short) -23550, (short) -26983, (short) -30960, (short) -3153, (short) -7642, (short) -12099, (short) -16076, (short) 14787, (short) 10314, (short) 6865, (short) 2904, (short) 32743, (short) 28270, (short) 23797, (short) 19836, (short) -14836, (short) -10363, (short) -6882, (short) -2921, (short) -32728, (short) -28255, (short) -23750, (short) -19789, (short) 19012, (short) 23501, (short) 26966, (short) 30943, (short) 3168, (short) 7657, (short) 12146, (short) 16123, (short) -10611, (short) -14588, (short) -2657, (short) -7146, (short) -28503, (short) -32480, (short) -19525, (short) -24014, (short) 23237, (short) 19276, (short) 31191, (short) 26718, (short) 7393, (short) 3432, (short) 16371, (short) 11898, (short) -6386, (short) -2425, (short) -15332, (short) -10859, (short) -24278, (short) -20317, (short) -32200, (short) -27727, (short) 27462, (short) 31439, (short) 18516, (short) 23005, (short) 11618, (short) 15595, (short) 3696, (short) 8185, (short) -2161, (short) -6650, (short) -11107, (short) -15084, (short) -20053, (short) -24542, (short) -27975, (short) -31952, (short) 31687, (short) 27214, (short) 22741, (short) 18780, (short) 15843, (short) 11370, (short) 7921, (short) 3960};

    /**
     * Unlike the public Type A table, this one is package-private. Its entries are signed shorts,
     * so widening one to an int needs & 0xFFFF to keep the 16-bit value unsigned.
     */
    static final short[] sIso14443_4_CcStubTypebCrcTable = new short[]{(short) 0, (short) 4489, (short) 8978, (short) 12955, (short) 17956, (short) 22445, (short) 25910, (short) 29887, (short) -29624, (short) -25151, (short) -20646, (short) -16685, (short) -13716, (short) -9243, (short) -5762, (short) -1801, (short) 4225, (short) 264, (short) 13203, (short) 8730, (short) 22181, (short) 18220, (short) 30135, (short) 25662, (short) -25399, (short) -29376, (short) -16421, (short) -20910, (short) -9491, (short) -13468, (short) -1537, (short) -6026, (short) 8450, (short) 12427, (short) 528, (short) 5017, (short) 26406, (short) 30383, (short) 17460, (short) 21949, (short) -21174, (short) -17213, (short) -29096, (short) -24623, (short) -5266, (short) -1305, (short) -14212, (short) -9739, (short) 12675, (short) 8202, (short) 4753, (short) 792, (short) 30631, (short) 26158, (short) 21685, (short) 17724, (short) -16949, (short) -21438, (short) -24871, (short) -28848, (short) -1041, (short) -5530, (short) -9987, (short) -13964, (short) 16900, (short) 21389, (short) 24854, (short) 28831, (short) 1056, (short) 5545, (short) 10034, (short) 14011, (short) -12724, (short) -8251, (short) -4770, (short) -809, (short) -30616, (short) -26143, (short) -21638, (short) -17677, (short) 21125, (short) 17164, (short) 29079, (short) 24606, (short) 5281, (short) 1320, (short) 14259, (short) 9786, (short) -8499, (short) -12476, (short) -545, (short) -5034, (short) -26391, (short) -30368, (short) -17413, (short) -21902, (short) 25350, (short) 29327, (short) 16404, (short) 20893, (short) 9506, (short) 13483, (short) 1584, (short) 6073, (short) -4274, (short) -313, (short) -13220, (short) -8747, (short) -22166, (short) -18205, (short) -30088, (short) -25615, (short) 29575, (short) 25102, (short) 20629, (short) 16668, (short) 13731, (short) 9258, (short) 5809, (short) 1848, (short) -49, (short) -4538, (short) -8995, (short) -12972, (short) -17941, (short) -22430, (short) -25863, (short) -29840, (short) -31736, (short) -27263, (short) -22758, (short) -18797, (short) -15828, (short) -11355, (short) -7874, (short) -3913, (short) 2112, (short) 6601, (short) 11090, (short) 15067, (short) 20068, (short) 24557, (short) 28022, (short) 31999, (short) -27511, (short) -31488, (short) -18533, (short) -23022, (short) -11603, (short) -15580, (short) -3649, (short) -8138, (short) 6337, (short) 2376, (short) 15315, (short) 10842, (short) 24293, (short) 20332, (short) 32247, (short) 27774, (short) -23286, (short) -19325, (short) -31208, (short) -26735, (short) -7378, (short) -3417, (short) -16324, (short) -11851, (short) 10562, (short) 14539, (short) 2640, (short) 7129, (short) 28518, (short) 32495, (short) 19572, (short) 24061, (short) -19061, (short) -23550, (short) -26983, (short) -30960, (short) -3153, (short) -7642, (short) -12099, (short) -16076, (short) 14787, (short) 10314, (short) 6865, (short) 2904, (short) 32743, (short) 28270, (short) 23797, (short) 19836, (short) -14836, (short) -10363, (short) -6882, (short) -2921, (short) -32728, (short) -28255, (short) -23750, (short) -19789, (short) 19012, (short) 23501, (short) 26966, (short) 30943, (short) 3168, (short) 7657, (short) 12146, (short) 16123, (short) -10611, (short) -14588, (short) -2657, (short) -7146, (short) -28503, (short) -32480, (short) -19525, (short) -24014, (short) 23237, (short) 19276, (short) 31191, (short) 26718, (short) 7393, (short) 3432, (short) 16371, (short) 11898, (short) -6386, (short) -2425, (short) -15332, (short) -10859, (short) -24278, (short) -20317, (short) -32200, (short) -27727, (short) 27462, (short) 31439, (short) 18516, (short) 23005, (short) 11618, (short) 15595, (short) 3696, (short) 8185, (short) -2161, (short) -6650, (short) -11107, (short) -15084, (short) -20053, (short) -24542, (short) -27975, (short) -31952, (short) 31687, (short) 27214, (short) 22741, (short) 18780, (short) 15843, (short) 11370, (short) 7921, (short) 3960};
}
