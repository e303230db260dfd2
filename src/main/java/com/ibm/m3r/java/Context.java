package com.ibm.m3r.java;

/**
 * Output sink handed to mapper and reducer tasks.
 */
public interface Context<K, V> {
	/* May be called on unspecified threads (not X10 worker threads) */
	public void incrCounter(String name, long increment);
	/* Transfers ownership of K and V values, must not be accessed once passed to writer */
	public void writeMutable(K key, V value);
	/* Writes immutable K and V values */
	public void writeImmutable(K key, V value);
	/* Returns true if the job is in the process of being cancelled */
	public boolean isCancelled();
	/* Yields a token to another X10 worker thread if possible */
	public void yield();
}
