package it.torsavia.servlet;

// the outcome of a git or repository action, with the message shown to the user
public class GitMessage {
    private final boolean success;
    private final String message;

    /**
     * Neither argument is checked, so a null message is stored and returned as given.
     */
    public GitMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
