/*
 * Stand-in for the phone's MMS protocol handler, written for this project (host side).
 * MicroEmulator handler of the "mms" scheme, registered by com.siemens.mp.Device (through
 * ImplFactory.registerGCF) so that the connection class is the one the MIDlet's class loader
 * sees; it opens an org.microemu.cldc.mms.Connection.
 */
package org.microemu.cldc.mms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectorAdapter;

public class MmsConnector extends ConnectorAdapter {

    public javax.microedition.io.Connection open(String name, int mode, boolean timeouts)
            throws IOException {
        return new Connection().open(name);
    }
}
