/*
 * Stand-in for the host platform's log: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }
}
