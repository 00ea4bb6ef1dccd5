package com.cysavik.sdkms.jce.provider.service;

import java.security.ProviderException;

import org.slf4j.Logger;

/**
 * Wraps the slf4j Logger of a class; logAndRaiseProviderException logs the failure and throws it
 * as a ProviderException.
 */
public class SDKMSLogger {

    private final Logger logger;

    public SDKMSLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    /** Never returns: logs the message and cause (which may be null) and throws them. */
    public void logAndRaiseProviderException(String message, Throwable cause) {
        logger.error(message, cause);
        throw new ProviderException(message, cause);
    }
}
