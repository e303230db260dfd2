/*
 * Defines map tasks that read input pairs and write output pairs to a context; Base makes one map
 * call per input pair, and Identity forwards each pair unchanged.
 */
package com.ibm.m3r.java;

public interface Mapper<K1, V1, K2, V2> extends Task<K2, V2> {
	public void run(PairIterator<K1, V1> input, Context<K2, V2> output);
	public static abstract class Base<K1, V1, K2, V2> extends Task.Base<K2, V2> implements Mapper<K1, V1, K2, V2> {
		abstract protected void map(K1 k1, V1 v1, Context<K2, V2> output);
		public void run(PairIterator<K1, V1> input, Context<K2, V2> output) {
			while (input.advance()) {
				map(input.getKey(), input.getValue(), output);
			}
		}
	}
	
	public static class Identity<K, V> extends Mapper.Base<K, V, K, V> {
		@Override protected void map(K k, V v, Context<K, V> output) {
			output.writeImmutable(k, v);
		}
	}
}
