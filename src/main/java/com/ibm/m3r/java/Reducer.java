/*
 * Defines reduce tasks that take each key with an iterator over its grouped values and write
 * results to a context.
 */
package com.ibm.m3r.java;

import java.util.Iterator;

public interface Reducer<K2, V2, K3, V3> extends Task<K3, V3> {
	public void run(PairIterator<K2, Iterator<V2>> input, Context<K3, V3> output);
	public static abstract class Base<K2, V2, K3, V3> extends Task.Base<K3, V3> implements Reducer<K2, V2, K3, V3> {
		abstract protected void reduce(K2 k2, Iterator<V2> v2s, Context<K3, V3> output);
		/**
		 * run is final, so subclasses change only reduce, which is called once per key group.
		 */
		public final void run(PairIterator<K2, Iterator<V2>> input, Context<K3, V3> output) {
			while (input.advance())
				reduce(input.getKey(), input.getValue(), output);
		}
	}
	
	public final static class Identity<K, V> extends Reducer.Base<K, V, K, V> {
		@Override protected void reduce(K k, Iterator<V> v2s, Context<K, V> output) {
			// Writes one output pair per value, repeating the key each time.
			while (v2s.hasNext())
				output.writeImmutable(k, v2s.next());
		}
	}
}
