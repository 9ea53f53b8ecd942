package example;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import service.AbstractService;
import service.Command;
import service.Port;

/**
 * Example service: "echo a=1 b=2" replies "a=1 b=2"; "echo" without parameters sends no reply;
 * any other name is invalid. Run with a port number; it stops when standard input ends.
 */
public class EchoService extends AbstractService {

    public static class EchoCommand extends Command {

        public EchoCommand(List<Parameter> parameters) {
            super("echo", parameters);
        }

        @Override
        public Optional<String> execute() {
            if (getParameters().isEmpty()) return Optional.empty();
            return Optional.of(getParameters().stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(" ")));
        }
    }

    public EchoService(Port port, int clientLimit) {
        super(port, clientLimit);
    }

    @Override
    protected Command buildCommand(String name, List<Command.Parameter> parameters) throws InvalidCommandException {
        if (!name.equals("echo")) throw new InvalidCommandException(String.format("Unknown command: %s", name));
        return new EchoCommand(parameters);
    }

    public static void main(String[] args) throws Exception {
        try (EchoService service = new EchoService(new Port(Integer.parseInt(args[0])), 4)) {
            service.start();
            while (System.in.read() != -1) {
                // Serves until standard input ends.
            }
        }
    }
}
