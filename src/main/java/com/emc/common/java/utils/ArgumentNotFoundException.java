package com.emc.common.java.utils;

/**
 * Thrown when a required argument is missing from an ArgumentParser.
 */
public class ArgumentNotFoundException extends IllegalArgumentException {

    public ArgumentNotFoundException(final String message) {
        super(message);
    }
}
