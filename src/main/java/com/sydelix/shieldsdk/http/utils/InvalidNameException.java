package com.sydelix.shieldsdk.http.utils;

/**
 * An exception to indicate that the name specified is invalid
 */
public class InvalidNameException extends Exception {
    
    /**
     * Constructor to require message
     * 
     * @param message message
     */
    public InvalidNameException(String message) {
        super(message);
    }
}
