/*
 * Checks how job options change a LocalEngine run on 2 places over the shared Words input: a
 * combiner, spilling to files, a limit on concurrent map tasks, and the profile flag. Each check
 * compares job output or counters with known totals for that input.
 */
package com.ibm.m3r.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import com.ibm.m3r.java.examples.WordCount;

public class JobOptionsTest {
	/**
	 * Sums the shuffled records, whether local or remote.
	 */
	private static long shuffled(Counters counters) {
		return counters.get(Counters.SHUFFLE_RECORDS_LOCAL) + counters.get(Counters.SHUFFLE_RECORDS_REMOTE);
	}
	
	@Test public void combinerCutsTheRecordsShuffledAndKeepsTheOutput() {
		Words job = new Words() {
			@Override public Reducer<String, Long, String, Long> getCombiner() {
				return new WordCount.Sum();
			}
		};
		Counters counters = new LocalEngine(2).run(job).getCounters();
		assertEquals(Words.COUNTS, job.output);
		// The 11 mapped words reach the combiners, which leave 8 records, one for each distinct
		// word in each map task's output. Only those 8 are shuffled.
		assertEquals(11, counters.get(Counters.COMBINE_INPUT_RECORDS));
		assertEquals(8, counters.get(Counters.COMBINE_OUTPUT_RECORDS_IMMUTABLE));
		assertEquals(8, shuffled(counters));
	}
	
	@Test public void spillingKeepsTheOutputAndDeletesEachFile() {
		Set<File> got = ConcurrentHashMap.newKeySet(), deleted = ConcurrentHashMap.newKeySet();
		Words job = new Words() {
			@Override public int getFlags() {
				return FLAG_ENABLE_SPILL;
			}
			
			// With spilling enabled, this small budget makes every chunk spill, as the next
			// assertions show.
			@Override public long memoryBudget() {
				return 10;
			}
			
			@Override public SortingParameters getSortingParameters(int partition) {
				SortingParameters files = super.getSortingParameters(partition);
				return new SortingParameters() {
					public File tmpFile(String suffix) {
						File f = files.tmpFile(suffix);
						got.add(f);
						return f;
					}
					
					public void deleteTmpFile(File f) {
						deleted.add(f);
						files.deleteTmpFile(f);
					}
				};
			}
		};
		Counters counters = new LocalEngine(2).run(job).getCounters();
		assertEquals(Words.COUNTS, job.output);
		// Every shuffled chunk was a spilled one, and all 11 mapped records went through files.
		assertEquals(counters.get(Counters.SHUFFLE_CHUNKS_LOCAL) + counters.get(Counters.SHUFFLE_CHUNKS_REMOTE),
				counters.get(Counters.SHUFFLE_SPILL_CHUNKS));
		assertEquals(11, counters.get(Counters.SHUFFLE_SPILL_RECORDS));
		assertEquals(got.size(), counters.get(Counters.SHUFFLE_SPILL_CHUNKS));
		// Each temporary file handed out was deleted through the same sorting parameters and no
		// longer exists.
		assertEquals(got, deleted);
		for (File f : got)
			assertFalse(f.exists());
	}
	
	@Test public void concurrencyLimitOfOneRunsOneMapTaskAtATimeInAPlace() {
		// One counter per place: with 2 mappers per place, split / 2 is the place of map task
		// split.
		AtomicInteger[] running = { new AtomicInteger(), new AtomicInteger() };
		AtomicInteger most = new AtomicInteger();
		Words job = new Words() {
			@Override public int getConcurrentMapTasksPerPlace() {
				return 1;
			}
			
			@Override public Mapper<Integer, String, String, Long> getMapper(int split) {
				return new Mapper.Base<Integer, String, String, Long>() {
					@Override public void setup(Context<String, Long> context) {
						// The task stays inside setup for 50 ms, so if two tasks at one place
						// overlapped, most would reach 2.
						most.accumulateAndGet(running[split / 2].incrementAndGet(), Math::max);
						LockSupport.parkNanos(50_000_000);
					}
					
					@Override protected void map(Integer line, String text, Context<String, Long> output) { }
					
					@Override public void commit(Context<String, Long> context) {
						running[split / 2].decrementAndGet();
					}
				};
			}
		};
		new LocalEngine(2).run(job);
		assertEquals(1, most.get());
	}
	
	@Test public void profileFlagPrintsTheCounters() {
		// System.err is swapped for a buffer to capture the profile output, and restored in
		// finally even when the run throws.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			new LocalEngine(2).run(new Words() {
				@Override public int getFlags() {
					return FLAG_PROFILE;
				}
			});
		} finally {
			System.setErr(err);
		}
		// Each counter is printed as name = value, and the input has 5 lines.
		assertTrue(printed.toString().contains(Counters.MAP_INPUT_RECORDS + " = 5"));
	}
}
