/*
 * Empty subclass of the base card-attribute class, adding no fields.
 */
package com.melribex.lib.felica;

public class Card_attrib_t extends jp.evnolia.nfc.Card_attrib_t {

}
