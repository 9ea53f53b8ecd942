package service;

import java.util.List;
import java.util.Optional;

/**
 * A named command with its parameters in the order they were given; a concrete command says what
 * executing it replies.
 */
public abstract class Command {

    public static class Parameter {

        private final String name;
        private final String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
    }

    private final String name;
    private final List<Parameter> parameters;

    public Command(String name, List<Parameter> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return this.name;
    }

    public List<Parameter> getParameters() {
        return this.parameters;
    }

    /**
     * Returns the reply to send, or an empty result when no reply is sent.
     */
    public abstract Optional<String> execute();
}
