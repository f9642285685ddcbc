/* Stand-in Java Card API (stubs/): not the real API; only the members that the plug-in and its applet wizard use, to compile applets against. */
package javacard.framework.service;

import javacard.framework.APDU;
import javacard.framework.ISOException;

public class Dispatcher {
    public static final byte PROCESS_COMMAND = 2;

    private Service[] services;
    private short count;

    public Dispatcher(short maxServices) {
        services = new Service[maxServices];
    }

    public void addService(Service service, byte phase) {
        services[count++] = service;
    }

    public void process(APDU command) throws ISOException {
        for (short i = 0; i < count; i++) {
            if (services[i].processCommand(command))
                return;
        }
        ISOException.throwIt((short) 0x6D00);
    }
}
