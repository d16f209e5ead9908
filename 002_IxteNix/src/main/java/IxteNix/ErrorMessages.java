package IxteNix;

/**
 * Error texts of the Language bundle.
 */
public class ErrorMessages {

    public static class Error {

        /**
         * The bundle's text for key, its placeholders filled with args. Placeholders without an
         * argument stay as they are, so the result can be formatted again.
         */
        public static String fromMessage(String key, Object... args) {
            return Globals.Stringformat(Main.messages.getString(key), args);
        }
    }
}
