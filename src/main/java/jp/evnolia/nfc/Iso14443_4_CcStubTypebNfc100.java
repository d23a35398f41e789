/*
 * Implements the Type B flavour of the ISO 14443-4 connection controller for the NFC100 device by
 * overriding the four Iso14443_4_CcDevf hooks. setup reads the 3- or 4-byte protocol info from the
 * ATQB and fills the shared Iso14443_4_CcConfig, including an extra FWT margin and an FDT that
 * depends on advancedFeature. transceive sleeps for fdt and then exchanges a block through
 * nfc100RfCommand. calcCrc computes the inverted CRC-B, and setRfConfig loads a patched copy of
 * the default Type B protocol table.
 */
package jp.evnolia.nfc;

// ISO/IEC 14443-4 connection controller stub for NFC100 (Type B)
/*package*/ class Iso14443_4_CcStubTypebNfc100 extends Iso14443_4_CcDevf {

    /**
     * Writes to p_conf only after the null and length checks pass, so a rejected card leaves the
     * configuration unchanged.
     */
    @Override
    /*package*/ int setup(
                            Object card, Iso14443_4_CcConfig p_conf)
    {
        int st = 0;

        TypebCard p_card;
        byte p_protocol_info[];
        byte protocol_info_len;
        TypebCardAttrib p_attrib;

        byte fsdi;
        byte fsci;
        byte fwi;
        byte sfgi;

        p_card = null;
        p_protocol_info = null;
        protocol_info_len = 0;

        if (card == null || p_conf == null) {
            st = IPNFCLibConstants.Error.INVALID_PARAM;
        }
        if (st == 0) {
            p_card = (TypebCard) card;
            p_protocol_info = p_card.protocolInfo;
            protocol_info_len = p_card.protocolInfoLen;
            p_attrib = p_card.attrib;

            if (p_protocol_info == null) {
                st = IPNFCLibConstants.Error.INVALID_PARAM;
            } else if (protocol_info_len < 3 || protocol_info_len > 4) {
                st = IPNFCLibConstants.Error.INVALID_PARAM;
            }
        }
        if (st == 0) {
            // Bit 0x01 of byte 2 controls CID and bit 0x02 controls NAD, the reverse of the Type A
            // TC bits. The flags are only ever cleared. With protocol info {0x00,0x81,0x71}, CID
            // is kept and NAD becomes false.
            if ((p_protocol_info[2] & 0x01) == 0) {
                // CID is not supported
                p_conf.useCid = false;
            }
            if ((p_protocol_info[2] & 0x02) == 0) {
                // NAD is not supported
                p_conf.useNad = false;
            }
            // The mask drops sign extension from the signed byte, so the nibble is always 0..15;
            // 0x81 gives fsci 8.
            fsci = (byte) (((p_protocol_info[1]) >> 4) & 0x0F);
            sfgi = 0x00;
            // As with Type A, dr, ds and sameD are overwritten only when bit 0x08 is clear.
            if ((p_protocol_info[0] & 0x08) == 0) {
                p_conf.dr = (byte) (((p_protocol_info[0]) >> 0) & 0x07);
                p_conf.ds = (byte) (((p_protocol_info[0]) >> 4) & 0x07);
                if ((p_protocol_info[0] & 0x80) != 0) {
                    p_conf.sameD = true;
                } else {
                    p_conf.sameD = false;
                }
            }
            fwi = (byte) (((p_protocol_info[2]) >> 4) & 0x0F);
            // With only three bytes, sfgi stays 0.
            if (protocol_info_len >= 4) {
                sfgi = (byte) (((p_protocol_info[3]) >> 4) & 0x0F);
            }

            // Values above the limit fall back to the default: FSCI 9..15 becomes 8, SFGI 15
            // becomes 0 and FWI 15 becomes 4.
            fsci = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(fsci, (byte)8, (byte)8);
            fsdi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(p_conf.fsdi, (byte)8, (byte)8);
            sfgi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(sfgi, (byte)14, (byte)0);
            fwi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(fwi, (byte)14, (byte)4);

            // Set up the parameters.
            p_conf.fsci = fsci;
            p_conf.fsdi = fsdi;
            p_conf.sfgi = sfgi;
            p_conf.fwi = fwi;
            // Type B adds 20 as an extra frame waiting time, where Type A sets 0.
            p_conf.fwtExtra = 20;
            {
                // (p_protocol_info[1] & 0x06) >> 1
                byte fdt_tmp;
                // The mask limits fdt_tmp to 0..3, so one of the four branches below always runs.
                fdt_tmp = (byte) ((p_protocol_info[1] & 0x06) >> 1);

                // advancedFeature is read here but not set, so its value comes from the caller's
                // configuration.
                if (p_conf.advancedFeature == false) {
                    p_conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
                }
                else {
                    // Every tick count here is below 13560, so after rounding up each branch
                    // yields 1 ms, the same as the default.
                    if (fdt_tmp == 0) {
                        p_conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(1720);
                    }
                    else if (fdt_tmp == 1) {
                        p_conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(3328);
                    }
                    else if (fdt_tmp == 2) {
                        p_conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(5376);
                    }
                    else if (fdt_tmp == 3) {
                        p_conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(9472);
                    }
                }
            }
        }

        return st;
    }

    @Override
    /*package*/ short
    calcCrc(
            byte p_data[],
            int len
    )
    {
        int st = 0;
        short crc;

        // CRC-B starts from 0xFFFF and is complemented at the end, unlike the Type A routine.
        crc = (short) 0xFFFF;

        if (p_data == null) {
            st = IPNFCLibConstants.Error.INVALID_PARAM;
        } else {
            for (int i = 0; i < len; i++) {
                /* CRC-B LSB */
                crc = (short) (((crc & 0xffff) >> 8) ^ IPNFCLibConstants.sIso14443_4_CcStubTypebCrcTable[(crc ^ p_data[i]) & 0xff]);
            }
        }
        if (st == 0) {
            // The complement is applied only on success; on a null buffer the error code is
            // returned as the short value instead.
            crc = (short) (~crc & 0xffff);
        } else {
            // Indicates an error.
            crc = (short) st;
        }
        return crc;
    }

    // Virtual define
    @Override
    /*package*/ int transceive(byte []tx_buffer, int tx_length, int rx_buffer_length, byte []rx_buffer, int[] rx_len, long fwt, long timeout, long fdt) {
        int st = 0;

        // When a buffer is null the method returns INVALID_PARAM without sleeping.
        if (tx_buffer == null || rx_buffer == null) {
            st = IPNFCLibConstants.Error.INVALID_PARAM;
        }

        if (st == 0) {
            // The frame delay passed in, normally p_conf.fdt, is waited out before every exchange.
            utlMsleep(fdt);
            // Exchange the APDU using the NFC100 protocol.
            st = nfc100RfCommand(tx_buffer,
                                    tx_length,
                                    rx_buffer_length,
                                    rx_buffer,
                                    rx_len,
                                    null,
                                    null,
                                    false,
                                    fwt,
                                    timeout);
        }

        return st;
    }

    @Override
    /*package*/ int
    setRfConfig(long timeout)
    {
        int st = 0;
        byte []p_data = new byte[38];
        int len;

        if (0 == st) {
            int i;
            byte def[] = IPNFCLibConstants.nfc100TypebDefaultProtocol;
            // After the loop, i equals the default table's length, which becomes the number of
            // bytes sent; a table longer than 38 bytes would throw.
            for (i = 0; i < def.length; i++) {
                p_data[i] = def[i];
            }
            len = i;
            // Only the copy is patched, so the shared default table stays unchanged.
            p_data[3] = (byte) 0x01;
            p_data[5] = (byte) 0x01;
            st = nfc100SetProtocol(p_data, len, timeout);
        }

        return st;
    }
}
