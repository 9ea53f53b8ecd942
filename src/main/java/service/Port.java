package service;

/**
 * The TCP port a service listens on.
 */
public class Port {

    private final int number;

    public Port(int number) {
        this.number = number;
    }

    public int getNumber() {
        return this.number;
    }
}
