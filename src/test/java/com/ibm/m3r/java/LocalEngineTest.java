/*
 * Runs the Words job on 2 places and checks the hooks it calls, its counters, and a secondary
 * sort. The shared input is 5 lines with 11 words, 4 of them distinct.
 */
package com.ibm.m3r.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class LocalEngineTest {
	@Test public void wordCountOnTwoPlacesRunsEachHookOnceAndCounts() {
		Words job = new Words() {
			// A non-null serialized form makes the engine build a copy for place 1. The
			// deserializer ignores its data and returns a copy that logs into the same list.
			@Override public byte[] serializeJob() {
				return new byte[0];
			}
			
			@Override public JobDeserializer<Integer, String, String, Long, String, Long> getJobDeserializer() {
				return data -> new Words(this);
			}
		};
		RunningJob running = new LocalEngine(2).run(job);
		assertEquals("SUCCEEDED", running.getStateString());
		assertEquals(Words.COUNTS, job.output);
		
		List<String> log = new ArrayList<>(job.log);
		Set<String> expected = new HashSet<>(List.of("setup", "cleanup",
				"mapper 0", "mapper 1", "mapper 2 copy", "mapper 3 copy"));
		for (int task = 0; task < 4; task++)
			for (String hook : List.of("open map ", "close map ", "open reduce ", "close reduce "))
				expected.add(hook + task);
		assertEquals(expected, new HashSet<>(log));
		// Equal sizes show that no hook ran twice.
		assertEquals(expected.size(), log.size());
		assertEquals("setup", log.get(0));
		assertEquals("cleanup", log.get(log.size() - 1));
		
		Counters counters = running.getCounters();
		assertEquals(5, counters.get(Counters.MAP_INPUT_RECORDS));
		assertEquals(11, counters.get(Counters.MAP_OUTPUT_RECORDS_IMMUTABLE));
		assertEquals(11, counters.get(Counters.SHUFFLE_RECORDS_LOCAL) + counters.get(Counters.SHUFFLE_RECORDS_REMOTE));
		assertEquals(11, counters.get(Counters.REDUCE_INPUT_RECORDS));
		assertEquals(4, counters.get(Counters.REDUCE_INPUT_GROUPS));
		assertEquals(4, counters.get(Counters.REDUCE_OUTPUT_RECORDS_IMMUTABLE));
		// The Words mapper writes only immutable pairs, so the mutable counter was never created.
		assertFalse(counters.contains(Counters.MAP_OUTPUT_RECORDS_MUTABLE));
	}
	
	/**
	 * Keys are "word line", sorted by word and then by line from last to first, and grouped by
	 * word; the reducer writes the lines it sees as the digits of one number.
	 */
	@Test public void secondarySortHandsEachGroupItsValuesInSortOrder() {
		Words job = new Words() {
			@Override public Mapper<Integer, String, String, Long> getMapper(int split) {
				return new Mapper.Base<Integer, String, String, Long>() {
					@Override protected void map(Integer line, String text, Context<String, Long> output) {
						for (String word : text.split(" "))
							output.writeMutable(word + " " + line, (long) line);
					}
				};
			}
			
			@Override public Comparator<String> getComparator() {
				// Orders keys by their first letter, then by the whole key in descending order.
				// With one-digit line numbers, that puts the lines of a word from last to first.
				return (x, y) -> x.charAt(0) != y.charAt(0) ? x.charAt(0) - y.charAt(0) : y.compareTo(x);
			}
			
			@Override public Comparator<String> getGroupingComparator() {
				return Comparator.comparing(key -> key.charAt(0));
			}
			
			@Override public int partitionK2(String key, Long line, int numReducers) {
				// Every key of a word goes to one reducer, so no group is split. With 4 reducers,
				// a goes to 1, b to 2, c to 3 and d to 0.
				return key.charAt(0) % numReducers;
			}
			
			@Override public Reducer<String, Long, String, Long> getReducer(int partition) {
				return new Reducer.Base<String, Long, String, Long>() {
					@Override protected void reduce(String key, Iterator<Long> lines, Context<String, Long> output) {
						long digits = 0;
						while (lines.hasNext())
							digits = digits * 10 + lines.next();
						output.writeImmutable(key, digits);
					}
				};
			}
		};
		new LocalEngine(2).run(job);
		assertEquals(Map.of("a 4", 42210L, "b 4", 410L, "c 2", 20L, "d 3", 3L), job.output);
	}
}
