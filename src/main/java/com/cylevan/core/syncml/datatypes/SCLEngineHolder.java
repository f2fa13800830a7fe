package com.cylevan.core.syncml.datatypes;

/** Mutable holder used for out-parameters. */
public class SCLEngineHolder {
	public SCLEngine value;
}
