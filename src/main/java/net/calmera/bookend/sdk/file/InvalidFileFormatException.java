package net.calmera.bookend.sdk.file;

/**
 * A content file is not of the format its type says.
 */
public class InvalidFileFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFileFormatException(String message) {
        super(message);
    }
}
