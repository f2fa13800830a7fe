package com.cylevan.core.mobile.datatypes;

/** Fixed-size bit set (set(int) / get(int)), backed by java.util.BitSet. */
public class BitSet extends java.util.BitSet {

	public BitSet(int nbits) {
		super(nbits);
	}
}
