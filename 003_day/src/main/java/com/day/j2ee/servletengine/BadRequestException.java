package com.day.j2ee.servletengine;

/**
 * Thrown when the request line or the headers of a request cannot be parsed.
 */
class BadRequestException extends Exception {

    public BadRequestException(String message) {
        super(message);
    }
}
