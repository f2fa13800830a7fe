package com.cylevan.core.mobile.datatypes;

/** Mutable holder used for out-parameters. */
public class ByteArrayHolder {
	public byte[] value;
}
