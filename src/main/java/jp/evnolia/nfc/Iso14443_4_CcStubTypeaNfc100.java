/*
 * Implements the Type A flavour of the ISO 14443-4 connection controller for the NFC100 device by
 * overriding the four Iso14443_4_CcDevf hooks, each of which calls a longer helper method. setup
 * reads the card's ATS and writes frame size, timing, bit-rate and CID/NAD settings into the
 * shared Iso14443_4_CcConfig. transceive sleeps for the frame delay and then exchanges one block
 * through nfc100RfCommand. calcCrc computes the Type A CRC with a lookup table, and setRfConfig
 * loads a patched copy of the default Type A protocol table into the device.
 */
package jp.evnolia.nfc;

// ISO/IEC 14443-4 connection controller stub for NFC100 (Type A)
/*package*/ class Iso14443_4_CcStubTypeaNfc100 extends Iso14443_4_CcDevf {

    int iso14443_4_CcStubTypeaNfc100Initialize() {
        return 0;
    }
    /**
     * Walks the ATS as TL, T0, TA, TB, TC, reading each optional byte only when its T0 bit is set,
     * and writes the results into p_conf only when every check passes, so any error leaves p_conf
     * untouched.
     */
    int iso14443_4_CcStubTypeaSetup(Object card, Iso14443_4_CcConfig p_conf) {
        int st = 0;

        byte fsdi, fsci;
        byte fwi;
        byte sfgi;
        Iso14443_4_Card.Iso14443_4_Ats ats;
        byte len;
        byte ptr;
        byte t0;
        byte ta;
        byte tb;
        byte tc;

        ats = null;
        len = 0;
        ptr = 1;
        // These defaults stand in for missing interface bytes; for example, when the ATS has no
        // TB, 0x40 gives sfgi 0 and fwi 4.
        t0 = (byte)0x02;
        ta = (byte)0x00;
        tb = (byte)0x40;
        tc = (byte)0x00;

        if (card == null || p_conf == null) {
            st = IPNFCLibConstants.Error.INVALID_PARAM;
        } else {
            ats = ((TypeaCard) card).ats;
            if (ats == null) {
                // ATS is not present.
                st = IPNFCLibConstants.Error.INVALID_PARAM;
            } else if (ats.len[0] < 1 || ats.len[0] > 254) {
                // (ATS length < 1) and (254 < ATS length) is reserved.
                st = IPNFCLibConstants.Error.INVALID_PARAM;
            }
        }

        if (st == 0) {
            // The first ATS byte must equal the length recorded in ats.len[0], otherwise parsing
            // stops with INVALID_DATA.
            len = ats.data[ptr-1];
            if (len != ats.len[0]) {
                // different length between ats.data[0] and ats.len.
                st = IPNFCLibConstants.Error.INVALID_DATA;
            } else {
                if (len >= ptr+1) {
                    // T0 is present; otherwise the default is kept.
                    t0 = ats.data[ptr];
                    ptr += 1;
                }
            }
        }

        if (st == 0) {
            // Each optional byte needs index ptr to lie inside the ATS length. For example, ATS
            // {0x05,0x78,0x80,0x70,0x02} sets all three bits and reads TA=0x80, TB=0x70 and
            // TC=0x02 from indexes 2, 3 and 4.
            if ((t0 & 0x10) != 0) {
                if (len < ptr+1) {
                    st = IPNFCLibConstants.Error.INVALID_DATA;
                } else {
                    ta = ats.data[ptr];
                    ptr += 1;
                }
            }
        }

        if (st == 0) {
            if ((t0 & 0x20) != 0) {
                if (len < ptr+1) {
                    st = IPNFCLibConstants.Error.INVALID_DATA;
                } else {
                    tb = ats.data[ptr];
                    ptr += 1;
                }
            }
        }

        if (st == 0) {
            if ((t0 & 0x40) != 0) {
                if (len < ptr+1) {
                    st = IPNFCLibConstants.Error.INVALID_DATA;
                } else {
                    // TC is the last byte read, so ptr is not advanced.
                    tc = ats.data[ptr];
                }
            }
        }

        if (st == 0) {
            // The code only clears these flags, so a flag keeps the caller's value when the card
            // supports the feature. With TC=0x02, CID stays as it was and NAD becomes false.
            if ((tc & 0x02) == 0) {
                // CID is not supported
                p_conf.useCid = false;
            }
            if ((tc & 0x01) == 0) {
                // NAD is not supported
                p_conf.useNad = false;
            }

            fsci = (byte)(((t0) >> 0) & 0x0F);
            // Bit rates change only when bit 0x08 of TA is clear; otherwise dr, ds and sameD keep
            // their earlier values. TA=0x80 gives dr 0, ds 0 and sameD true.
            if ((ta & 0x08) == 0) {
               p_conf.dr = (byte)(((ta) >> 0) & 0x07);
               p_conf.ds = (byte)(((ta) >> 4) & 0x07);
               if ((ta & 0x80) != 0) {
                   p_conf.sameD = true;
               } else {
                   p_conf.sameD = false;
               }
            }
            sfgi = (byte)(((tb) >> 0) & 0x0F);
            fwi = (byte)(((tb) >> 4) & 0x0F);

            // Values above the limit fall back to the default, so an FSCI of 9..15 becomes 8, an
            // SFGI of 15 becomes 0 and an FWI of 15 becomes 4. TB=0x70 gives sfgi 0 and fwi 7.
            fsci = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(fsci, (byte) 8, (byte) 8);
            fsdi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(p_conf.fsdi, (byte) 8, (byte) 8);
            sfgi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(sfgi, (byte) 14, (byte) 0);
            fwi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(fwi, (byte) 14, (byte) 4);
            // Set up the parameters.
            p_conf.fsci = fsci;
            p_conf.fsdi = fsdi;
            p_conf.sfgi = sfgi;
            p_conf.fwi = fwi;
            p_conf.fwtExtra = 0;
            // (6780 + 13559) / 13560 rounds up to 1 ms.
            p_conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
            p_conf.advancedFeature = false;
        }

        return st;
    }

    /**
     * Table-driven CRC that starts from 0x6363 with no final inversion. When p_data is null the
     * method returns the error code cast to short instead of a CRC. len must not exceed
     * p_data.length.
     */
    short iso14443_4_CcStubTypeaCalcCrc(byte p_data[], int len) {
        int st = 0;
        short crc;

        crc = (short) 0x6363;
        if (p_data == null) {
            st = IPNFCLibConstants.Error.INVALID_PARAM;
        } else {
            for (int i=0; i < len; i++) {
                // Each step indexes the table with the low byte of crc XOR the data byte, then
                // XORs the result with crc shifted right by 8.
                crc = (short)(IPNFCLibConstants.sIso14443_4_CcStubTypeaCrcTable[((crc ^ p_data[i]) & 0xff)] ^ ((crc & 0xffff) >> 8));
            }
        }
        if (st != 0) {
            // Indicates an error.
            crc = (short) st;
        }
        return crc;
    }

    // Transmits a C-APDU that is specified by p_data to the Card and receives an R-APDU from the Card.
    int
    iso14443_4_CcStubTypeaNfc100Transceive(byte p_data[], int len,
                                           int max_rxlen, byte p_data_rx[],
                                           int p_rxlen[], long fwt, long timeout, long fdt) {
        int st = 0;

        // When a buffer is null the method returns at once without sleeping or sending anything.
        if (p_data == null || p_data_rx == null) {
            st = IPNFCLibConstants.Error.INVALID_PARAM;
        }

        if (st == 0) {
            // Waits fdt before every exchange, so a delay is added to each transceive.
            utlMsleep(fdt);
            // Exchange the APDU using the NFC100 protocol.
            st = nfc100RfCommand(p_data, len, max_rxlen, p_data_rx, p_rxlen,
                                 null, null, false,
                                 fwt, timeout);
        }

        return st;
    }
    /**
     * Does the same work as setRfConfig, but takes an int timeout.
     */
    int iso14443_4_CcStubTypeaNfc100SetRfConfig(int timeout) {
        int st = 0;
        byte []p_data = new byte[38];
        int len;

        if (0 == st) {
            // The default table is copied into a fresh 38-byte array, so the patches below never
            // change the shared constant; a default longer than 38 bytes would throw.
            System.arraycopy(IPNFCLibConstants.nfc100TypeaDefaultProtocol, 0, p_data, 0, IPNFCLibConstants.nfc100TypeaDefaultProtocol.length);
            len = IPNFCLibConstants.nfc100TypeaDefaultProtocol.length;

            p_data[3] = 0x01;
            p_data[5] = 0x01;
            st = nfc100SetProtocol(p_data, len, timeout);
        }

        return st;
    }

    // Virtual define
    @Override
    /*package*/ int setup(Object card, Iso14443_4_CcConfig conf) {
        // Delegates to the ATS parser above.
        return iso14443_4_CcStubTypeaSetup(card, conf);
    }
    @Override
    /*package*/ int transceive(byte []tx_buffer, int tx_length, int rx_buffer_length, byte []rx_buffer, int[] rx_len, long fwt, long timeout, long fdt) {
        return iso14443_4_CcStubTypeaNfc100Transceive(tx_buffer, tx_length, rx_buffer_length, rx_buffer, rx_len, fwt, timeout, fdt);
    }
    @Override
    /*package*/ int setRfConfig(long timeout) {
        byte []p_data = new byte[38];
        int len = IPNFCLibConstants.nfc100TypeaDefaultProtocol.length;

        // Bytes 3 and 5 of the copy are overwritten with 0x01 before only the default table's
        // length is sent.
        System.arraycopy(IPNFCLibConstants.nfc100TypeaDefaultProtocol, 0, p_data, 0, len);
        p_data[3] = 0x01;
        p_data[5] = 0x01;
        return nfc100SetProtocol(p_data, len, timeout);
    }
    @Override
    /*package*/ short calcCrc(byte []data, int data_size) {
        return iso14443_4_CcStubTypeaCalcCrc(data, data_size);
    }
}
