/*
 * A card in the reader stand-in's field: the RF technology it answers on (1 FeliCa, 2 Type A,
 * 3 Type B, as InSetRF names them) and its answer to one RF frame, or null when it stays silent.
 */
package jp.dralenix.arrow.stub;

public interface Tag {
    int technology();

    byte[] answer(byte[] frame);
}
