/*
 * Turns keys and values into byte arrays and back, separately.
 */
package com.ibm.m3r.java;

public interface Converter<K, V> {
	public byte[] serializeKey(K key);
	public byte[] serializeValue(V value);
	public K deserializeKey(byte[] data);
	public V deserializeValue(byte[] data);
}
