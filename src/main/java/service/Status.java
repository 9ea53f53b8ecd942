package service;

/**
 * The states of a service; STARTING and STOPPING hold while the server opens or closes.
 */
public enum Status {
    STOPPED, STARTING, STARTED, STOPPING
}
