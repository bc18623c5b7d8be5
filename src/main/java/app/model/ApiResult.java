/*
 * Plain mutable holder: code and message are public fields set directly, and the getters just
 * return them.
 */
package app.model;

/**
 * The outcome of a chat operation: a numeric code (see ChatStore's class comment for the ranges)
 * and the text the screens show.
 */
public class ApiResult {
    public int code;
    public String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
