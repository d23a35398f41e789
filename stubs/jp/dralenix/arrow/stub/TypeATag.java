/*
 * Stand-in for an ISO 14443 Type A card in the reader's field: a UID of 4 or 7 bytes, ATQA and SAK,
 * answering REQA / WUPA, anticollision and select by cascade level, then READ (30 page) from its
 * memory of 4-byte pages, whose first bytes hold the UID. CRC is the reader's part.
 */
package jp.dralenix.arrow.stub;

import java.util.Arrays;

public class TypeATag implements Tag {
    public final byte[] uid;
    /** ATQA as the card sends it, first byte first */
    public final byte[] atqa;
    public final int sak;
    public final byte[] memory = new byte[64];

    public TypeATag(String uid, String atqa, int sak) {
        this.uid = Bytes.hex(uid);
        this.atqa = Bytes.hex(atqa);
        this.sak = sak;
        System.arraycopy(this.uid, 0, memory, 0, this.uid.length);
    }

    @Override
    public int technology() {
        return 2;
    }

    /** The UID part (with a cascade tag where another level follows) and BCC of cascade level 1 or 2. */
    byte[] level(int level) {
        byte[] part = uid.length == 4 ? uid
                : level == 1 ? new Bytes().add(0x88).add(Arrays.copyOf(uid, 3)).get()
                : Arrays.copyOfRange(uid, 3, 7);
        int bcc = 0;
        for (byte b : part) bcc ^= b;
        return new Bytes().add(part).add(bcc & 0xff).get();
    }

    /** SAK after selecting a level: the cascade bit while the UID goes on. */
    int sak(int level) {
        return uid.length == 7 && level == 1 ? 0x04 : sak;
    }

    @Override
    public byte[] answer(byte[] frame) {
        int code = frame[0] & 0xff;
        int level = code == 0x93 ? 1 : code == 0x95 ? 2 : 0;
        if (frame.length == 1 && (code == 0x26 || code == 0x52)) return atqa;
        if (level == 2 && uid.length == 4) return null;
        if (level > 0 && frame.length == 2 && frame[1] == 0x20) return level(level);
        if (level > 0 && frame.length == 7 && frame[1] == 0x70
                && Arrays.equals(Arrays.copyOfRange(frame, 2, 7), level(level))) return new byte[] {(byte) sak(level)};
        if (code == 0x30 && frame.length == 2) {
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) out[i] = memory[((frame[1] & 0xff) * 4 + i) % memory.length];
            return out;
        }
        return null;
    }
}
