/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework.service;

import javacard.framework.APDU;

public interface Service {
    boolean processCommand(APDU apdu);
}
