/*
 * Chains several pair iterators into one stream of pairs, draining each in turn; the key and value
 * come from whichever iterator last advanced successfully.
 */
package com.ibm.m3r.java;

import java.util.Iterator;

public class ConcatPairIterator<K, V> implements PairIterator<K, V> {
	private final Iterator<? extends PairIterator<K, V>> iters;
	private PairIterator<K, V> cur;
	
	public ConcatPairIterator(Iterator<? extends PairIterator<K, V>> iters) {
		this.iters = iters;
	}
	
	@Override
	public boolean advance() {
		if (cur != null && cur.advance())
			return true;
		while (iters.hasNext()) {
			cur = iters.next();
			// Null and empty iterators are skipped here.
			if (cur != null && cur.advance())
				return true;
		}
		return false;
	}

	@Override
	public K getKey() {
		return cur.getKey();
	}

	@Override
	public V getValue() {
		return cur.getValue();
	}
}
