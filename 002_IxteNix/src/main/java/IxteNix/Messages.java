package IxteNix;

/**
 * One status message, newest first in the lists of Main, Terminal and DriverCard. The company and
 * terminal it belongs to are those of the list that keeps it.
 */
public class Messages {

    public enum MessageType {
        Success, Info, Warning, Error, Critical
    }

    private final MessageType type;
    private final String message;
    private final long timestamp = System.currentTimeMillis();

    public Messages(MessageType type, String message, Company company) {
        this(type, message, company, null);
    }

    public Messages(MessageType type, String message, Company company, Terminal terminal) {
        this.type = type;
        this.message = message;
    }

    public MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
