/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework.service;

import java.rmi.Remote;
import javacard.framework.APDU;

public class RMIService implements Service {
    private Remote initialObject;

    public RMIService(Remote initialObject) {
        this.initialObject = initialObject;
    }

    public boolean processCommand(APDU apdu) {
        return false;
    }
}
