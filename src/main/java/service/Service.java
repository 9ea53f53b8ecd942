package service;

/**
 * A service that can be started, stopped and asked for its status.
 */
public interface Service {

    void start();

    void stop();

    Status getStatus();
}
