package com.cylevan.core.syncml.handler;

/**
 * Handler of client software updates announced during a session.
 */
public interface AutoUpdateHandler {
}
