package socket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts connections on a port and runs a {@link Code} for each, at most a client limit at once.
 * It can be opened again after it was closed.
 */
public class Server {

    private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

    private ServerSocket serverSocket;
    private ExecutorService clients;
    private Thread acceptor;
    // Accepted sockets, kept so close() can end the connections that are served or waiting.
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    /**
     * Binds the port before it returns, so a port in use fails here, then accepts in the
     * background. A connection beyond the client limit waits until a served one ends. The system
     * property socket.address names the one address to listen on; unset, it listens on all.
     */
    public void open(int port, int clientLimit, Code onConnection) {
        try {
            String address = System.getProperty("socket.address");
            serverSocket = new ServerSocket(port, 0, address == null ? null : InetAddress.getByName(address));
        } catch(IOException e) {
            throw new UncheckedIOException(String.format("Could not open port %d", port), e);
        }
        clients = Executors.newFixedThreadPool(clientLimit);
        // The accept loop keeps its own references, so a later open cannot swap them under it.
        ServerSocket listening = serverSocket;
        ExecutorService served = clients;
        acceptor = new Thread(() -> {
            // Ends when close() closes the server socket and accept throws.
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    sockets.add(socket);
                    served.execute(() -> serve(socket, onConnection));
                } catch(IOException e) {
                    LOGGER.debug(String.format("Accept on port %d ended: %s", port, e.getMessage()));
                }
            }
        });
        acceptor.start();
    }

    private void serve(Socket socket, Code onConnection) {
        try (socket) {
            onConnection.execute(socket);
        } catch(IOException e) {
            LOGGER.warn(String.format("Could not close socket: %s", e.getMessage()));
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * Stops accepting and closes every client socket, so their handlers end and the threads with
     * them.
     */
    public void close() {
        try {
            serverSocket.close();
            // The port is only let go once the blocked accept returns, and a connection it still
            // took must be in sockets before they are closed.
            acceptor.join();
            for (Socket socket : sockets) socket.close();
        } catch(IOException e) {
            LOGGER.warn(String.format("IOException on close: %s", e.getMessage()));
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        clients.shutdownNow();
    }
}
