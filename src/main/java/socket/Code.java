package socket;

import java.net.Socket;

/**
 * What a server runs for each connection; the server closes the socket once this returns.
 */
public interface Code {

    void execute(Socket socket);
}
