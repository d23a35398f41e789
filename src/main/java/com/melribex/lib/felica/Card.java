package com.melribex.lib.felica;

/**
 * This subclass adds a second card_attrib_t field that hides the one inherited from
 * jp.evnolia.nfc.Card.
 */
public class Card extends jp.evnolia.nfc.Card {

	public Card_attrib_t card_attrib_t;
	
	public Card(){
		super();
		// This copies the subclass field, which is still null at this point, so the inherited
		// field starts out null too.
		super.card_attrib_t = card_attrib_t;
	}
}
