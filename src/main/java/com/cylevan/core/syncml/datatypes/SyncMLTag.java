/*
 * Pairs a SyncML tag name with its integer token code.
 */
package com.cylevan.core.syncml.datatypes;

public class SyncMLTag
{
    public int token;
    public String tagName;

    public SyncMLTag(String name, int tokenCode)
    {
	this.token = tokenCode;
	this.tagName = name; 
    }
    
}
