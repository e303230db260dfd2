package com.ibm.m3r.java;

/**
 * Used to denote a collection of key-value pairs. Starts conceptually pointing
 * at the place before the first pair, so that advance() should be used to move
 * onto the first pair.
 */
public interface PairIterator<K, V> {
	/**
	 * Moves the pointer to point to the next pair. Returns false without
	 * modifying anything if there is no next pair.
	 */
	public boolean advance();

	/**
	 * Lets a client observe the key of the current pair of KV pairs.
	 */
	public K getKey();

	/**
	 * Lets a client observe the value of the current pair of KV pairs.
	 */
	public V getValue();
}
