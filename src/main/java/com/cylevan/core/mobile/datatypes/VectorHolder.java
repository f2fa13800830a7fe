package com.cylevan.core.mobile.datatypes;

/** Mutable holder used for out-parameters. */
public class VectorHolder {
	public java.util.Vector value;
}
