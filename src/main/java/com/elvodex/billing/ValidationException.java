package com.elvodex.billing;

/**
 * Thrown when an obfuscated value was not made by this obfuscator's key.
 */
public class ValidationException extends Exception {

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
