package com.cylevan.core.syncml.handler;

import java.io.ByteArrayOutputStream;

/**
 * Writes debug dumps of the exchanged messages.
 */
public interface FileHandler {
    public boolean writeFile(String name, ByteArrayOutputStream data);
}
