package com.cylevan.core.syncml.handler;

/**
 * Encoding and digest functions used for credentials and binary item data.
 */
public interface CryptoHandler {
    public String base64encode(byte[] data, int offset, int length);
    public byte[] base64decode(String encoded);
    public byte[] md5encode(String value);
}
