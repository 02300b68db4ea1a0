/*
 * Immutable error of an integer code and a message. toString joins them, so code 3 with message
 * "failed" gives "3: failed".
 */
package com.milatro.exception;

public class MilatroError {
    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
