/*
 * Runs a line-based text service. Start opens a Server on the configured port, and each connection
 * is handed to ClientHandler, which reads one line at a time, splits it into a URL-decoded command
 * name and name=value parameters, passes them to the subclass's buildCommand, runs the command and
 * writes any result back as one URL-encoded line. Status moves STOPPED, STARTING, STARTED and back
 * through STOPPING by compare-and-set, so only one of several concurrent start or stop calls goes
 * ahead. The static sendCommand and receiveMessageBlocking are the client side of the same
 * encoding.
 */
package service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import socket.Code;
import socket.Server;

public abstract class AbstractService implements Service, AutoCloseable {

    public static class InvalidCommandException extends Exception {

        public InvalidCommandException(String message) {
            super(message);
        }
    }

    public static class InvalidFormatException extends Exception {

        public InvalidFormatException(String message) {
            super(message);
        }
    }

    private class ClientHandler implements Code {

        private final Logger LOGGER = LoggerFactory.getLogger(ClientHandler.class);
        private final Service service;

        public ClientHandler(Service service) {
            assert service != null;
            this.service = service;
        }

        @Override
        public void execute(Socket socket) {
            // The loop ends when the socket is closed or on an IOException. A malformed line is
            // only logged, and the next line is read on the same connection.
            while (!socket.isClosed()) {
                try {
                    Command command = receiveCommandBlocking(socket);
                    Optional<String> message = command.execute();
                    // An empty Optional sends nothing back, so the client must not wait for a
                    // reply to such a command.
                    if (message.isPresent()) sendMessageBlocking(new Message(message.get()), socket);
                } catch(IOException e) {
                    LOGGER.warn(String.format("IOException occured: %s", e.getMessage()));
                    LOGGER.warn("Closing socket connection");
                    break;
                } catch(InvalidCommandException | InvalidFormatException | IllegalArgumentException e) {
                    // URLDecoder throws IllegalArgumentException for a bad escape such as "%zz".
                    LOGGER.info(e.getMessage());
                }
            }
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractService.class);

    private final Server server;
    private final int portNumber;
    private final int clientLimit;
    private final Code onConnection;

    /**
     * Read and changed from whichever threads call start, stop and getStatus, so transitions use
     * compareAndSet rather than a plain check and set.
     */
    private AtomicReference<Status> status;

    public AbstractService(Port port, int clientLimit) {
        this.server = new Server();
        this.status = new AtomicReference<>(Status.STOPPED);
        this.portNumber = port.getNumber();
        this.clientLimit = clientLimit;
        this.onConnection = new ClientHandler(this);
    }

    @Override
    public void start() {
        // Only a STOPPED service can start. A second caller racing this one sees STARTING and
        // returns without opening a second server.
        if (!status.compareAndSet(Status.STOPPED, Status.STARTING)) {
            LOGGER.info(String.format("Service is already running on port %d.", portNumber));
            return;
        }
        try {
            server.open(portNumber, clientLimit, onConnection);
        } catch(RuntimeException e) {
            // A failed open leaves the service stopped, so start can be called again.
            status.set(Status.STOPPED);
            throw e;
        }
        // Set only after open returns, so getStatus reports STARTING while the port is being
        // opened.
        status.set(Status.STARTED);
        LOGGER.info(String.format("Service started at port %d.", portNumber));
    }

    @Override
    public void stop() {
        // Only STARTED can stop. A call made while the service is still STARTING logs "not
        // running" and returns.
        if (!status.compareAndSet(Status.STARTED, Status.STOPPING)) {
            LOGGER.info(String.format("Service at port %d is not running.", portNumber));
            return;
        }
        server.close();
        status.set(Status.STOPPED);
        LOGGER.info(String.format("Service at port %d stopped.", portNumber));
    }

    @Override
    public Status getStatus() {
        return this.status.get();
    }

    @Override
    public void close() throws Exception {
        // Lets try-with-resources stop the service. On a service that is not running it only logs.
        stop();
    }

    /**
     * Gets the decoded name and the parameters with non-empty names. A thrown exception drops that
     * line but keeps the connection.
     */
    protected abstract Command buildCommand(String name, List<Command.Parameter> parameters) throws InvalidCommandException, InvalidFormatException;

    private Command receiveCommandBlocking(Socket socket) throws IOException, InvalidCommandException, InvalidFormatException {
        InputStream inputStream = socket.getInputStream();
        String command = readLine(inputStream);
        // Null means the peer closed the stream. The IOException ends the handler loop.
        if (command == null) throw new IOException("No data available in sockets input stream");

        // Runs of spaces give empty pieces, which are dropped, so "get  a=1 " yields ["get",
        // "a=1"]. collect keeps this order even on a parallel stream.
        List<String> parts = Arrays.asList(command.split(" ")).parallelStream().filter(s -> s != null && !s.isEmpty()).collect(Collectors.toList());
        if (parts.isEmpty()) throw new InvalidFormatException("Empty command received");

        String name = URLDecoder.decode(parts.get(0), StandardCharsets.UTF_8);

        // "a=1" becomes ("a","1"), "flag" becomes ("flag",""), and "a=1=2" keeps only "1". A token
        // with an empty name, such as "=x", is filtered out.
        List<Command.Parameter> parameters = parts.parallelStream().skip(1).map(s -> {
            List<String> part = Arrays.asList(s.split("="));

            // Case: no name
            String parameterName = "";
            if (part.size() > 0) parameterName = URLDecoder.decode(part.get(0), StandardCharsets.UTF_8);

            // Case: default value is no value
            String value = "";
            if (part.size() > 1) value = URLDecoder.decode(part.get(1), StandardCharsets.UTF_8);

            return new Command.Parameter(parameterName, value);
        }).filter(p -> !p.getName().isEmpty()).collect(Collectors.toList());

        return buildCommand(name, parameters);
    }

    /**
     * Reads one line a byte at a time, so nothing past its end is taken from the stream and the
     * next read finds the next line. Returns null at end of stream, like BufferedReader.readLine.
     */
    private static String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != -1 && b != '\n') line.write(b);
        // A final line with no newline before end of stream is still returned, and null is
        // returned only when no bytes were read.
        if (b == -1 && line.size() == 0) return null;
        // Drops the "\r" of a "\r\n" ending.
        return line.toString().replaceFirst("\r$", "");
    }

    private void sendMessageBlocking(Message message, Socket socket) throws IOException {
        // autoflush is on.
        PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
        // Encoding keeps a newline in the content from ending the line early: "a\nb" is sent as
        // "a%0Ab".
        writer.println(URLEncoder.encode(message.getContent(), StandardCharsets.UTF_8));
    }

    public static void sendCommand(Command command, Socket socket) throws IOException {
        PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
        StringBuilder serializedCommand = new StringBuilder();

        // URLEncoder turns spaces into "+" and "=" into "%3D", so names and values cannot split
        // tokens or pairs on the receiving side. The trailing space is harmless because empty
        // pieces are dropped.
        serializedCommand.append(String.format("%s ", URLEncoder.encode(command.getName(), StandardCharsets.UTF_8)));
        command.getParameters().forEach(p -> serializedCommand.append(String.format("%s=%s ",
                URLEncoder.encode(p.getName(), StandardCharsets.UTF_8),
                URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8))));
        writer.println(serializedCommand.toString());
    }

    public static Message receiveMessageBlocking(Socket socket) throws IOException {
        InputStream inputStream = socket.getInputStream();
        String message = readLine(inputStream);
        if (message == null) throw new IOException("No data available in sockets input stream");
        // Undoes the encoding done by sendMessageBlocking.
        return new Message(URLDecoder.decode(message, StandardCharsets.UTF_8));
    }
}
