package com.welrotec.cnslibrary.parser;

/**
 * Base of the parsers that turn a server response body into a model object.
 */
public abstract class ResponseParser<T> {

    /**
     * @param response : response body
     * @return the parsed object
     */
    public abstract T parseResponse(String response);
}
