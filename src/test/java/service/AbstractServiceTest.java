/*
 * Tests drive the example echo service over loopback sockets: starting, stopping and restarting
 * it, failing to bind a taken port, parsing parameters, answering several commands sent in one
 * write, and holding back a connection beyond the client limit. Each test takes a free port and
 * opens the service and its clients in try-with-resources so they are closed even when an
 * assertion fails. Replies are read with AbstractService.receiveMessageBlocking.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.EchoService;

class AbstractServiceTest {

    /**
     * Binding port 0 lets the system choose an unused port; the probe is closed before the number
     * is returned, so the service can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    private static EchoService start(int port, int clientLimit) {
        EchoService service = new EchoService(new Port(port), clientLimit);
        service.start();
        return service;
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A missing reply fails the test instead of hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static Command echo(String name, String value) {
        return new EchoService.EchoCommand(List.of(new Command.Parameter(name, value)));
    }

    private static String receive(Socket socket) throws IOException {
        return AbstractService.receiveMessageBlocking(socket).getContent();
    }

    @Test
    void startsServesStopsAndStartsAgain() throws Exception {
        int port = freePort();
        try (EchoService service = new EchoService(new Port(port), 2)) {
            assertEquals(Status.STOPPED, service.getStatus());
            service.start();
            // A second start on a started service must not throw and must leave it started.
            service.start();
            assertEquals(Status.STARTED, service.getStatus());
            try (Socket client = connect(port)) {
                // The name holds a space and the value an equals sign; the expected "a b=x=y"
                // shows both must survive sending and parsing unchanged.
                AbstractService.sendCommand(echo("a b", "x=y"), client);
                assertEquals("a b=x=y", receive(client));
                service.stop();
                assertEquals(Status.STOPPED, service.getStatus());
                // Stopping drops the connected client.
                assertThrows(IOException.class, () -> receive(client));
            }
            // Stopping a stopped service must not throw, and the refused connection below shows
            // the port was released.
            service.stop();
            assertThrows(IOException.class, () -> connect(port));
            service.start();
            try (Socket client = connect(port)) {
                AbstractService.sendCommand(echo("a", "1"), client);
                assertEquals("a=1", receive(client));
            }
        }
    }

    @Test
    void portInUseFailsStart() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()); EchoService service = new EchoService(new Port(taken.getLocalPort()), 1)) {
            // The port is held by the open probe, so binding fails and the status must fall back
            // to STOPPED.
            assertThrows(UncheckedIOException.class, service::start);
            assertEquals(Status.STOPPED, service.getStatus());
        }
    }

    @Test
    void parsesParametersAndSendsNoReplyForInvalidOrEmptyResults() throws Exception {
        int port = freePort();
        try (EchoService service = start(port, 1); Socket client = connect(port)) {
            PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
            // The unknown command, the empty result and the bad escape send nothing, so the first reply is the last line's.
            writer.println("nope a=1");
            writer.println("echo");
            writer.println("echo a=%zz");
            // Expected per the reply: the double spaces are skipped, "a=" keeps an empty value,
            // "=x" with no name is dropped, "b=1=2" keeps only b=1, and both %20 and + become a
            // space.
            writer.println("echo  a= =x b=1=2  c%20d=e+f");
            assertEquals("a= b=1 c d=e f", receive(client));
        }
    }

    @Test
    void commandsInOneWriteAreAllAnswered() throws Exception {
        int port = freePort();
        try (EchoService service = start(port, 1); Socket client = connect(port)) {
            // Both lines arrive in one write, so the reader must keep the buffered second line and
            // answer it after the first.
            client.getOutputStream().write("echo a=1\necho a=2\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("a=1", receive(client));
            assertEquals("a=2", receive(client));
        }
    }

    @Test
    void connectionBeyondClientLimitWaitsForAServedOne() throws Exception {
        int port = freePort();
        try (EchoService service = start(port, 1); Socket first = connect(port); Socket second = connect(port)) {
            AbstractService.sendCommand(echo("n", "1"), first);
            assertEquals("n=1", receive(first));
            AbstractService.sendCommand(echo("n", "2"), second);
            // With one client thread still serving the first connection, the second waits in the
            // pool queue, so no reply comes within 500 ms; closing the first frees the thread.
            second.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, () -> receive(second));
            first.close();
            second.setSoTimeout(5000);
            assertEquals("n=2", receive(second));
        }
    }
}
