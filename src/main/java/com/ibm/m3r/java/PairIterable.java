/*
 * Supplies a pair iterator over the key and value pairs it holds.
 */
package com.ibm.m3r.java;

public interface PairIterable<K, V> {
	public PairIterator<K, V> pairIterator();
}
