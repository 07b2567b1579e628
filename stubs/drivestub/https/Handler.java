// Part of the Drive server stand-in (see DriveServer): selected by -Djava.protocol.handler.pkgs=drivestub,
// it opens every https URL as plain http to the stand-in on this machine, same path and query.
package drivestub.https;

import drivestub.DriveServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Skips TLS and proxies, unlike the JDK handler.
        return new URL("http", "127.0.0.1", DriveServer.port(), url.getFile()).openConnection(Proxy.NO_PROXY);
    }
}
