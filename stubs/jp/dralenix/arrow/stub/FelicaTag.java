/*
 * Stand-in for a FeliCa card in the reader's field: IDm, PMm, system codes, services with key
 * versions and 16-byte blocks. It answers FeliCa frames (LEN, command code, parameters) as a card
 * does: Polling, Request Service, Request Response, Read and Write Without Encryption, Request
 * System Code. Writes change its blocks, reads return them.
 */
package jp.dralenix.arrow.stub;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class FelicaTag implements Tag {
    public final byte[] idm;
    public final byte[] pmm;
    public final int[] systemCodes;
    /** service code -> key version */
    public final Map<Integer, Integer> keyVersions = new LinkedHashMap<>();
    /** service code -> its blocks */
    public final Map<Integer, byte[][]> blocks = new LinkedHashMap<>();

    public FelicaTag(String idm, String pmm, int... systemCodes) {
        this.idm = Bytes.hex(idm);
        this.pmm = Bytes.hex(pmm);
        this.systemCodes = systemCodes;
    }

    /** A card with the given IDm, system code 0003, a read/write service 0009 and a read-only 000B. */
    public static FelicaTag withIdm(String idm) {
        return new FelicaTag(idm, "100B4B428485D0FF", 0x0003)
                .service(0x0009, 0x0001, 8)
                .service(0x000B, 0x0002, 8);
    }

    public FelicaTag service(int code, int keyVersion, int blockCount) {
        keyVersions.put(code, keyVersion);
        blocks.put(code, new byte[blockCount][16]);
        return this;
    }

    @Override
    public int technology() {
        return 1;
    }

    public byte[] block(int service, int number) {
        return blocks.get(service)[number];
    }

    /** The answer to one FeliCa frame (LEN first), LEN first, or null when the card stays silent. */
    @Override
    public byte[] answer(byte[] frame) {
        int code = frame[1] & 0xff;
        if (code == 0x00) return polling(frame);
        if (frame.length < 10 || !Arrays.equals(Arrays.copyOfRange(frame, 2, 10), idm)) return null;
        Bytes out = new Bytes().add(code + 1).add(idm);
        switch (code) {
            case 0x02: {
                int n = frame[10] & 0xff;
                out.add(n);
                for (int i = 0; i < n; i++) {
                    Integer version = keyVersions.get(le(frame, 11 + 2 * i));
                    int v = version == null ? 0xFFFF : version;
                    out.add(v & 0xff).add(v >> 8);
                }
                break;
            }
            case 0x04:
                out.add(0);
                break;
            case 0x06:
            case 0x08:
                readOrWrite(frame, code == 0x08, out);
                break;
            case 0x0C:
                out.add(systemCodes.length);
                for (int sc : systemCodes) out.add(sc >> 8).add(sc & 0xff);
                break;
            default:
                return null;
        }
        return out.withLength();
    }

    private byte[] polling(byte[] frame) {
        int hi = frame[2] & 0xff, lo = frame[3] & 0xff;
        for (int sc : systemCodes) {
            if ((hi == 0xff || hi == sc >> 8) && (lo == 0xff || lo == (sc & 0xff))) {
                Bytes out = new Bytes().add(0x01).add(idm).add(pmm);
                if (frame[4] == 0x01) out.add(sc >> 8).add(sc & 0xff);
                return out.withLength();
            }
        }
        return null;
    }

    private void readOrWrite(byte[] frame, boolean write, Bytes out) {
        int n = frame[10] & 0xff;
        int[] services = new int[n];
        for (int i = 0; i < n; i++) services[i] = le(frame, 11 + 2 * i);
        int p = 11 + 2 * n;
        int m = frame[p++] & 0xff;
        byte[][] targets = new byte[m][];
        for (int i = 0; i < m; i++) {
            int head = frame[p] & 0xff;
            int number = (head & 0x80) != 0 ? frame[p + 1] & 0xff : le(frame, p + 1);
            p += (head & 0x80) != 0 ? 2 : 3;
            int index = head & 0x0f;
            byte[][] serviceBlocks = index < n ? blocks.get(services[index]) : null;
            int error = serviceBlocks == null ? 0xA6
                    : number >= serviceBlocks.length ? 0xA8
                    : write && (services[index] & 0x3f) != 0x09 ? 0xA5 : 0;
            if (error != 0) {
                out.add(i + 1).add(error);
                return;
            }
            targets[i] = serviceBlocks[number];
        }
        out.add(0).add(0);
        for (int i = 0; i < m; i++) {
            if (write) {
                System.arraycopy(frame, p + 16 * i, targets[i], 0, 16);
            } else {
                if (i == 0) out.add(m);
                out.add(targets[i]);
            }
        }
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }
}
