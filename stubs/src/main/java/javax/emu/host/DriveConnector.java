/*
 * Part of the Siemens phone stand-ins, written for this project (host side, not phone API).
 * MicroEmulator handler of the "file" scheme (installed by Host.installFileSystem): maps the
 * drive names of the URL (see Drives), opens the file with MicroEmulator's JSR-75
 * implementation and lets the wrapper turn it into the connection the application gets
 * (emu.siemens.DriveFileConnection, which serves both the Siemens and the JSR-75
 * FileConnection interfaces).
 */
package javax.emu.host;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class DriveConnector extends ConnectorAdapter {

    private final ConnectorDelegate files;
    private final Host.FileWrapper wrapper;

    DriveConnector(ConnectorDelegate files, Host.FileWrapper wrapper) {
        this.files = files;
        this.wrapper = wrapper;
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        Connection c = files.open(Drives.toHostUrl(name), mode, timeouts);
        if (c instanceof javax.microedition.io.file.FileConnection) {
            return wrapper.wrap((javax.microedition.io.file.FileConnection) c);
        }
        return c;
    }
}
