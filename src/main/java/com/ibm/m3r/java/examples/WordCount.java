/*
 * Counts words with in-memory input. Each map task reads an interleaved share of the loaded lines
 * and writes each word with a count of 1. Sum adds these counts up, first as the combiner and then
 * as the reducer, and the reduce output lands in a sorted concurrent map.
 */
package com.ibm.m3r.java.examples;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.ibm.m3r.java.Context;
import com.ibm.m3r.java.Job;
import com.ibm.m3r.java.LocalEngine;
import com.ibm.m3r.java.Mapper;
import com.ibm.m3r.java.PairIterator;
import com.ibm.m3r.java.Reducer;
import com.ibm.m3r.java.RunningJob;

/**
 * Counts the words of the text files named on the command line on two places, then prints each
 * word with its count in word order, and the job's counters.
 */
public class WordCount extends Job.Base<Integer, String, String, Long, String, Long> {
	/**
	 * main fills this before the job runs, and the map tasks only read it.
	 */
	private final List<String> lines = new ArrayList<>();
	/**
	 * Reduce tasks write here at the same time, and the skip-list map keeps the words sorted for
	 * printing.
	 */
	private final Map<String, Long> counts = new ConcurrentSkipListMap<>();
	/**
	 * Must match the place count given to the engine, as main does with 2 and 2. A smaller value
	 * makes lines be read more than once, and a larger one skips lines.
	 */
	private final int mapTasks;
	
	public WordCount(int places) {
		mapTasks = places * getMappersPerPlace();
	}
	
	/**
	 * Map task m reads the lines whose numbers are m modulo the number of map tasks.
	 */
	@Override public PairIterator<Integer, String> openMapInput(int mapNumber) {
		return new PairIterator<Integer, String>() {
			private int line = mapNumber - mapTasks;
			
			public boolean advance() {
				line += mapTasks;
				return line < lines.size();
			}
			
			public Integer getKey() {
				return line;
			}
			
			public String getValue() {
				return lines.get(line);
			}
		};
	}
	
	@Override public Mapper<Integer, String, String, Long> getMapper(int split) {
		return new Mapper.Base<Integer, String, String, Long>() {
			@Override protected void map(Integer line, String text, Context<String, Long> output) {
				// Leading whitespace yields an empty first token, which is skipped.
				for (String word : text.split("\\s+"))
					if (!word.isEmpty())
						output.writeImmutable(word, 1L);
			}
		};
	}
	
	@Override public Reducer<String, Long, String, Long> getCombiner() {
		// Sum works as a combiner because adding partial counts gives the same total, and its
		// input and output types match.
		return new Sum();
	}
	
	@Override public Reducer<String, Long, String, Long> getReducer(int partition) {
		return new Sum();
	}
	
	@Override public void writeReduceOutput(int partition, String word, Long count) {
		counts.put(word, count);
	}
	
	public static class Sum extends Reducer.Base<String, Long, String, Long> {
		@Override protected void reduce(String word, Iterator<Long> counts, Context<String, Long> output) {
			long sum = 0;
			while (counts.hasNext())
				sum += counts.next();
			output.writeImmutable(word, sum);
		}
	}
	
	public static void main(String[] args) throws Throwable {
		WordCount job = new WordCount(2);
		for (String file : args)
			job.lines.addAll(Files.readAllLines(Paths.get(file)));
		RunningJob running = new LocalEngine(2).run(job);
		// Rethrows any task failure before the possibly partial counts are printed.
		running.throwIfFailed();
		job.counts.forEach((word, count) -> System.out.println(word + "\t" + count));
		for (PairIterator<String, Long> c = running.getCounters().pairIterator(); c.advance(); )
			System.out.println(c.getKey() + "\t" + c.getValue());
	}
}
