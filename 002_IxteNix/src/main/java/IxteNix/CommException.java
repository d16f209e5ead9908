package IxteNix;

/**
 * A failure of the server connection (connect, write, close). The message is shown as it is and
 * compared word for word by the callers.
 */
public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
