package com.ibm.m3r.java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Runs jobs on a number of places that all live inside this JVM, standing in for a cluster of
 * processes; each place runs its tasks on a pool of worker threads of its own.
 */
public class LocalEngine implements Engine {
	/**
	 * Read once, when a job is created; each job keeps its own copy, so a later change reaches
	 * only jobs submitted after it.
	 */
	final int places;
	int threads = Runtime.getRuntime().availableProcessors();
	
	public LocalEngine(int places) {
		this.places = places;
	}
	
	public <K1, V1, K2, V2, K3, V3> RunningJob run(Job<K1, V1, K2, V2, K3, V3> job) {
		RunningJob running = submit(job);
		running.waitForCompletion();
		return running;
	}
	
	/**
	 * Starts the job on a thread of its own and returns at once.
	 */
	public <K1, V1, K2, V2, K3, V3> RunningJob submit(Job<K1, V1, K2, V2, K3, V3> job) {
		LocalRunningJob<K1, V1, K2, V2, K3, V3> running = new LocalRunningJob<>(this, job);
		// The job runs on this new thread; callers wait through waitForCompletion or a completion
		// callback.
		new Thread(running::execute).start();
		return running;
	}
	
	/**
	 * Turns keys and values into bytes and back with Java serialization.
	 */
	public <K, V> Converter<K, V> getX10Converter() {
		return new Converter<K, V>() {
			public byte[] serializeKey(K key) {
				return toBytes(key);
			}
			
			public byte[] serializeValue(V value) {
				return toBytes(value);
			}
			
			@SuppressWarnings("unchecked")
			public K deserializeKey(byte[] data) {
				return (K) fromBytes(data);
			}
			
			@SuppressWarnings("unchecked")
			public V deserializeValue(byte[] data) {
				return (V) fromBytes(data);
			}
		};
	}
	
	/**
	 * Sets the threads per place for the jobs submitted after it.
	 */
	public void setNativeThreadsPerPlace(int n) {
		// A positive n sets the count, THREADS_DEFAULT restores the processor count, and any other
		// value leaves it unchanged.
		if (n > 0)
			threads = n;
		else if (n == THREADS_DEFAULT)
			threads = Runtime.getRuntime().availableProcessors();
	}
	
	private static byte[] toBytes(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the object stream flushes its buffered data before toByteArray reads the bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}
	
	private static Object fromBytes(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
