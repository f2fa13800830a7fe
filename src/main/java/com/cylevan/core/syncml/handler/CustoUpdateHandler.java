package com.cylevan.core.syncml.handler;

/**
 * Handler of remote customisation updates announced during a session.
 */
public interface CustoUpdateHandler {
}
