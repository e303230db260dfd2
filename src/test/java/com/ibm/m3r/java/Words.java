/*
 * Runs a fixed word count whose hooks append tagged entries to one queue, so tests can check which
 * hooks ran and in what order, while reduce results go into a sorted map to compare with COUNTS.
 * Map input is split by line index with a stride of four, each mapper emits 1 per space-separated
 * word, and the summing reducer folds those into totals. Both collections are concurrent so tasks
 * can write to them in parallel.
 */
package com.ibm.m3r.java;

import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

import com.ibm.m3r.java.examples.WordCount;

/**
 * The tests' job: a word count of LINES with two map and two reduce tasks a place, which logs
 * its hooks. A copy made with Words(original) shares the original's log and output.
 */
class Words extends Job.Base<Integer, String, String, Long, String, Long> {
	static final String[] LINES = { "b a c", "a b", "c a a", "d", "b a" };
	/**
	 * Expected totals for LINES, e.g. a is 1 + 1 + 2 + 0 + 1 = 5.
	 */
	static final Map<String, Long> COUNTS = Map.of("a", 5L, "b", 3L, "c", 2L, "d", 1L);
	final Map<String, Long> output;
	final Queue<String> log;
	/**
	 * True only for instances built by the copying constructor; getMapper adds it to its log entry
	 * so tests can tell which instance made a mapper.
	 */
	final boolean copy;
	
	Words() {
		output = new ConcurrentSkipListMap<>();
		log = new ConcurrentLinkedQueue<>();
		copy = false;
	}
	
	Words(Words original) {
		output = original.output;
		log = original.log;
		copy = true;
	}
	
	/**
	 * Turns an interrupt into an unchecked exception so callers need not declare
	 * InterruptedException.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override public int getMappersPerPlace() {
		return 2;
	}
	
	@Override public int getReducersPerPlace() {
		return 2;
	}
	
	@Override public void setupJob() {
		log.add("setup");
	}
	
	@Override public void cleanupJob() {
		log.add("cleanup");
	}
	
	/**
	 * Map task m reads lines m and m + 4.
	 */
	@Override public PairIterator<Integer, String> openMapInput(int mapNumber) {
		log.add("open map " + mapNumber);
		Map<Integer, String> lines = new TreeMap<>();
		for (int i = mapNumber; i < LINES.length; i += 4)
			lines.put(i, LINES[i]);
		return LocalRunningJob.pairs(lines.entrySet().iterator());
	}
	
	@Override public Mapper<Integer, String, String, Long> getMapper(int split) {
		log.add("mapper " + split + (copy ? " copy" : ""));
		return new Mapper.Base<Integer, String, String, Long>() {
			@Override protected void map(Integer line, String text, Context<String, Long> output) {
				// Splits on single spaces only, emitting 1 per occurrence and leaving the totals
				// to the reducer.
				for (String word : text.split(" "))
					output.writeImmutable(word, 1L);
			}
		};
	}
	
	@Override public void closeMapInput(int mapNumber) {
		log.add("close map " + mapNumber);
	}
	
	@Override public void openReduceOutput(int partition) {
		log.add("open reduce " + partition);
	}
	
	@Override public Reducer<String, Long, String, Long> getReducer(int partition) {
		return new WordCount.Sum();
	}
	
	@Override public void writeReduceOutput(int partition, String word, Long count) {
		// Keyed by word alone, so all partitions write into the same map.
		output.put(word, count);
	}
	
	@Override public void closeReduceOutput(int partition) {
		log.add("close reduce " + partition);
	}
}
