/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * MicroEmulator handler of the "file" scheme (registered by com.siemens.mp.Device through
 * ImplFactory.registerGCF): maps the drive names of the URL (see Drives), opens the file
 * with MicroEmulator's JSR-75 implementation and wraps it in a DriveFileConnection, which
 * serves both the Siemens and the JSR-75 FileConnection interfaces.
 */
package emu.host;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class DriveConnector extends ConnectorAdapter {

    private final ConnectorDelegate files;

    public DriveConnector(ConnectorDelegate files) {
        this.files = files;
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        Connection c = files.open(Drives.toHostUrl(name), mode, timeouts);
        if (c instanceof javax.microedition.io.file.FileConnection) {
            return new DriveFileConnection((javax.microedition.io.file.FileConnection) c);
        }
        return c;
    }
}
