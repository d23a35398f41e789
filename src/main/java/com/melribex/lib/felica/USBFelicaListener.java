/*
 * Empty subinterface of the base USB FeliCa listener, declaring no methods.
 */
package com.melribex.lib.felica;

public interface USBFelicaListener extends jp.evnolia.nfc.USBFelicaListener {

}
