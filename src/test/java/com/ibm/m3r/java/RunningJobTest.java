/*
 * Drives the RunningJob interface of LocalEngine jobs. It covers asynchronous submit with
 * completion callbacks, kill during the map phase, failing map tasks with one or several
 * exceptions, and task infos and progress estimates after a run. Latches hold tasks at known
 * points, so the checks do not depend on thread timing.
 */
package com.ibm.m3r.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class RunningJobTest {
	@Test public void submitReturnsAtOnceAndCallbacksFollowCompletion() {
		CountDownLatch release = new CountDownLatch(1);
		Words job = new Words() {
			@Override public void setupJob() {
				// Holds the job in setup, so it is still incomplete when checked and when the
				// first callback is registered.
				Words.await(release);
			}
		};
		List<RunningJob> notified = new CopyOnWriteArrayList<>();
		RunningJob running = new LocalEngine(2).submit(job);
		assertFalse(running.isComplete());
		running.notifyOnCompletion(notified::add);
		assertTrue(notified.isEmpty());
		release.countDown();
		running.waitForCompletion();
		assertEquals(List.of(running), notified);
		// A callback registered after completion is called at once.
		running.notifyOnCompletion(notified::add);
		assertEquals(2, notified.size());
		// Killing a finished job leaves it SUCCEEDED.
		running.kill();
		assertTrue(running.isSuccessful());
	}
	
	@Test public void killCancelsRunningTasksAndSkipsTheReducePhase() {
		CountDownLatch started = new CountDownLatch(1);
		Words job = new Words() {
			@Override public Mapper<Integer, String, String, Long> getMapper(int split) {
				return new Mapper.Base<Integer, String, String, Long>() {
					@Override public void run(PairIterator<Integer, String> input, Context<String, Long> output) {
						started.countDown();
						// This mapper ends only when it sees the kill, so the map phase cannot
						// finish on its own.
						while (!output.isCancelled())
							output.yield();
					}
					
					@Override protected void map(Integer line, String text, Context<String, Long> output) { }
				};
			}
		};
		RunningJob running = new LocalEngine(2).submit(job);
		Words.await(started);
		running.kill();
		running.waitForCompletion();
		assertEquals("KILLED", running.getStateString());
		assertTrue(job.log.contains("cleanup"));
		assertFalse(job.log.contains("open reduce 0"));
		assertTrue(running.getTaskInfos(TaskInfo.TASK_TYPE_REDUCE).isEmpty());
		// A kill with no failure reports no exception and ends KILLED rather than FAILED.
		assertNull(running.getException());
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		// The cast is erased, so a checked exception can be thrown from a method that does not
		// declare it.
		throw (T) t;
	}
	
	/**
	 * The first map task of the first throwingTasks places throws t, once all of them have
	 * started; aborted gets what each abort is handed.
	 */
	private static Words failing(int throwingTasks, Throwable t, List<Throwable> aborted) {
		CountDownLatch throwers = new CountDownLatch(throwingTasks);
		return new Words() {
			@Override public Mapper<Integer, String, String, Long> getMapper(int split) {
				return new Mapper.Base<Integer, String, String, Long>() {
					@Override protected void map(Integer line, String text, Context<String, Long> output) {
						// Split 0 at place 0 and, with two throwers, split 2 at place 1. Each
						// waits until all throwers have started, so that the first throw cannot
						// cancel the other before it runs.
						if (split % 2 == 0 && split / 2 < throwingTasks) {
							throwers.countDown();
							Words.await(throwers);
							RunningJobTest.<RuntimeException>sneakyThrow(t);
						}
					}
					
					@Override public void abort(Context<String, Long> context, Throwable e) {
						aborted.add(e);
					}
				};
			}
		};
	}
	
	@Test public void failingTasksAreAbortedAndFailTheJob() throws Throwable {
		IOException checked = new IOException("checked");
		List<Throwable> aborted = new CopyOnWriteArrayList<>();
		Words job = failing(1, checked, aborted);
		RunningJob one = new LocalEngine(2).run(job);
		assertEquals(RunningJob.STATE_FAILED, one.getState());
		// Only the failing task is aborted, and it gets the exact throwable that was thrown.
		assertEquals(List.of(checked), aborted);
		assertTrue(job.log.contains("cleanup"));
		assertSame(checked, assertThrows(Throwable.class, one::throwIfFailed));
		// The checked exception comes back wrapped as the cause of a RuntimeException.
		assertSame(checked, assertThrows(RuntimeException.class, one::throwUncheckedIfFailed).getCause());
		
		RunningJob two = new LocalEngine(2).run(failing(2, new IllegalStateException("twice"), aborted));
		MultipleExceptions both = assertThrows(MultipleExceptions.class, two::throwUncheckedIfFailed);
		// Both throws are reported together, as one MultipleExceptions.
		assertEquals("MultipleExceptions[twice, twice]", both.getMessage());
		// One abort from the first job and two from the second.
		assertEquals(3, aborted.size());
	}
	
	@Test public void taskInfosOfAFinishedJobAreSelectedByType() {
		RunningJob running = new LocalEngine(2).run(new Words());
		List<TaskInfo> maps = running.getTaskInfos(TaskInfo.TASK_TYPE_MAP);
		Set<Integer> ranks = new HashSet<>();
		long input = 0;
		for (TaskInfo info : maps) {
			assertTrue(info.isType(TaskInfo.TASK_TYPE_MAP) && !info.isType(TaskInfo.TASK_TYPE_REDUCE));
			// With 2 mappers per place, ranks 0 and 1 ran at place 0 and ranks 2 and 3 at place 1.
			assertEquals(info.rank() / 2, info.place());
			assertTrue(info.startTime() <= info.endTime());
			ranks.add(info.rank());
			input += info.counters().get(Counters.MAP_INPUT_RECORDS);
		}
		assertEquals(Set.of(0, 1, 2, 3), ranks);
		assertEquals(5, input);
		// A map task's own counters hold no shuffle counts, so there is no reduce estimate.
		assertNull(maps.get(0).counters().estimateReduceProgress());
		for (TaskInfo info : running.getTaskInfos(TaskInfo.TASK_TYPE_REDUCE))
			assertEquals(TaskInfo.TASK_TYPE_REDUCE, info.taskType());
		assertEquals(8, running.getTaskInfos(TaskInfo.TASK_TYPE_ALL).size());
		
		Counters counters = running.getCounters();
		assertEquals(0.5f, counters.estimateMapProgress(10), 0f);
		// 5 records read against 2 expected would be 2.5, so the estimate is capped at 1.
		assertEquals(1f, counters.estimateMapProgress(2), 0f);
		assertNull(counters.estimateMapProgress(0));
		assertEquals(1f, counters.estimateReduceProgress(), 0f);
	}
}
