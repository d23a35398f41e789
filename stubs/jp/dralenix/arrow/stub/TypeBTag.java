/*
 * Stand-in for an ISO 14443 Type B card in the reader's field: PUPI, application data (its first
 * byte the AFI) and protocol info, answering REQB / WUPB and ATTRIB, then ISO 14443-4 I-blocks. The
 * application it holds answers SELECT by its AID (90 00, or 6A 82 for another AID) and nothing else
 * (6D 00). CRC is the reader's part.
 */
package jp.dralenix.arrow.stub;

import java.util.Arrays;

public class TypeBTag implements Tag {
    public final byte[] pupi;
    public final byte[] applicationData;
    public final byte[] protocolInfo;
    public final byte[] aid;

    public TypeBTag(String pupi, String applicationData, String protocolInfo, String aid) {
        this.pupi = Bytes.hex(pupi);
        this.applicationData = Bytes.hex(applicationData);
        this.protocolInfo = Bytes.hex(protocolInfo);
        this.aid = Bytes.hex(aid);
    }

    @Override
    public int technology() {
        return 3;
    }

    /** ATQB: 50, PUPI, application data, protocol info. */
    byte[] atqb() {
        return new Bytes().add(0x50).add(pupi).add(applicationData).add(protocolInfo).get();
    }

    @Override
    public byte[] answer(byte[] frame) {
        int code = frame[0] & 0xff;
        if (code == 0x05 && frame.length == 3) {
            int afi = frame[1] & 0xff;
            return afi == 0 || afi == (applicationData[0] & 0xff) ? atqb() : null;
        }
        if (code == 0x1D && frame.length >= 9) {
            // ATTRIB for this PUPI: the answer is MBLI 0 with the CID given in param 4.
            return Arrays.equals(Arrays.copyOfRange(frame, 1, 5), pupi) ? new byte[] {(byte) (frame[8] & 0x0f)} : null;
        }
        if ((code & 0xE2) == 0x02) {
            // I-block: the answer carries the same block number and CID.
            int header = (code & 0x08) != 0 ? 2 : 1;
            Bytes out = new Bytes().add(0x02 | (code & 0x09));
            if (header == 2) out.add(frame[1]);
            return out.add(apdu(Arrays.copyOfRange(frame, header, frame.length))).get();
        }
        return null;
    }

    /** The application's answer to one command APDU. */
    byte[] apdu(byte[] command) {
        if (command.length >= 5 && command[1] == (byte) 0xA4 && command[2] == 0x04) {
            byte[] name = Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xff)));
            return Arrays.equals(name, aid) ? new byte[] {(byte) 0x90, 0} : new byte[] {0x6A, (byte) 0x82};
        }
        return new byte[] {0x6D, 0};
    }
}
