/*
 * Carries one submitted job through its whole life inside the JVM, on the thread the engine starts
 * for it. execute gives each place a job object, then runs setup, a map phase, a reduce phase and
 * cleanup, and finish settles the final state and fires the completion callbacks. Each phase
 * starts one pool per place and waits for every pool to end, so all map tasks finish before any
 * reduce task reads the chunks grid. Map task m fills only row m, and reduce task r reads only
 * column r, loading spilled chunks back first. A failure from any hook is added to exceptions and
 * sets the shared cancelled flag, which stops queued tasks and skips the reduce phase.
 */
package com.ibm.m3r.java;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * A job submitted to a LocalEngine. Its own thread runs the job's hooks: setup at place 0, the
 * map tasks, the shuffle of their output to the reduce tasks, the reduce tasks, and cleanup.
 */
class LocalRunningJob<K1, V1, K2, V2, K3, V3> implements RunningJob {
	/**
	 * getStateString indexes this array by state minus one, so the STATE_ constants must run from
	 * 1 in this order; isComplete also relies on the last three being the final states.
	 */
	private static final String[] STATES =
		{ "NOT_STARTED", "SETUP", "RUNNING", "CLEANUP", "SUCCEEDED", "FAILED", "KILLED" };
	
	private final LocalEngine engine;
	private final Job<K1, V1, K2, V2, K3, V3> job;
	/**
	 * One job object per place: slot 0 holds the submitted job, and execute fills the other slots.
	 */
	private final Job<K1, V1, K2, V2, K3, V3>[] jobs;
	/**
	 * Copied from the engine when the job is created, so a later setNativeThreadsPerPlace call
	 * leaves this job's pools as they are.
	 */
	private final int threads;
	private final long start = System.currentTimeMillis();
	private final LocalCounters counters = new LocalCounters();
	/**
	 * Worker threads at every place add to these lists at the same time, which is why they are
	 * copy-on-write lists.
	 */
	private final List<LocalTaskInfo> infos = new CopyOnWriteArrayList<>();
	private final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
	/**
	 * Guarded by its own monitor, together with the final state change in finish.
	 */
	private final List<CompletionCallback> callbacks = new ArrayList<>();
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile int state = STATE_NOT_STARTED;
	/**
	 * Set by fail or kill. Each task checks it before it starts, execute checks it before the
	 * reduce phase, and contexts report it through isCancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * mappersPerPlace turns a global map rank back into its place when reduce counts local and
	 * remote chunks.
	 */
	private int flags, mappersPerPlace;
	/* chunks[m][r] holds map task m's output for reducer r, or null where it wrote none */
	private Chunk<K2, V2>[][] chunks;
	
	@SuppressWarnings("unchecked")
	LocalRunningJob(LocalEngine engine, Job<K1, V1, K2, V2, K3, V3> job) {
		this.engine = engine;
		this.job = job;
		this.jobs = new Job[engine.places];
		this.threads = engine.threads;
	}
	
	@SuppressWarnings("unchecked")
	void execute() {
		try {
			flags = job.getFlags();
			mappersPerPlace = job.getMappersPerPlace();
			// Rows are global map ranks and columns are global reducer ranks. With 2 places, 2
			// mappers and 2 reducers per place, this is a 4 by 4 grid.
			chunks = new Chunk[mappersPerPlace * jobs.length][job.getReducersPerPlace() * jobs.length];
			jobs[0] = job;
			byte[] data = job.serializeJob();
			// When serializeJob gives null, every place shares the submitted object. Otherwise
			// places 1 and up each get their own deserialized copy, made before setup runs.
			for (int p = 1; p < jobs.length; p++)
				jobs[p] = data == null ? job : job.getJobDeserializer().deserializeJob(data);
			enter(STATE_SETUP);
			// A failure in setup or in either phase is recorded here, and the job still goes on to
			// cleanup below.
			try {
				job.setupJob();
				enter(STATE_RUNNING);
				phase(TaskInfo.TASK_TYPE_MAP, mappersPerPlace, job.getConcurrentMapTasksPerPlace());
				// After a failure or a kill, the map output may be incomplete, so the reduce phase
				// is skipped.
				if (!cancelled)
					phase(TaskInfo.TASK_TYPE_REDUCE, job.getReducersPerPlace(),
						job.getConcurrentReduceTasksPerPlace());
			} catch (Throwable t) {
				fail(t);
			}
			// The outer catch also covers failures in job serialization and in cleanupJob; finish
			// runs after either catch.
			enter(STATE_CLEANUP);
			job.cleanupJob();
		} catch (Throwable t) {
			fail(t);
		}
		finish();
	}
	
	/**
	 * Runs the tasks of one type, perPlace of them at each place, all places at once.
	 */
	private void phase(int type, int perPlace, int concurrentTasks) throws InterruptedException {
		List<ExecutorService> pools = new ArrayList<>();
		for (int p = 0; p < jobs.length; p++) {
			// The pool size is the smaller of the engine's thread count and the job's concurrency
			// limit, so a limit of 1 runs that place's tasks one at a time.
			ExecutorService pool = Executors.newFixedThreadPool(Math.min(threads, concurrentTasks));
			pools.add(pool);
			// Place p owns ranks p*perPlace up to (p+1)*perPlace - 1, so rank / perPlace gives the
			// place back. With perPlace 2, place 1 runs ranks 2 and 3.
			for (int rank = p * perPlace; rank < (p + 1) * perPlace; rank++) {
				LocalTaskInfo info = new LocalTaskInfo(p, rank, type);
				pool.execute(() -> {
					// A task still queued when the job is cancelled returns here without adding a
					// task info, so infos lists only tasks that started.
					if (cancelled)
						return;
					info.start = System.currentTimeMillis();
					infos.add(info);
					try {
						if (type == TaskInfo.TASK_TYPE_MAP)
							map(info, jobs[info.place]);
						else
							reduce(info, jobs[info.place]);
					} catch (Throwable t) {
						// Catches what escapes the task outside run, such as a failure while
						// opening or closing its input or output.
						fail(t);
					}
					info.end = System.currentTimeMillis();
				});
			}
			pool.shutdown();
		}
		// Awaiting every pool makes each phase a barrier across all places.
		for (ExecutorService pool : pools)
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}
	
	private void map(LocalTaskInfo info, Job<K1, V1, K2, V2, K3, V3> j) throws IOException {
		int m = info.rank;
		// Only this task writes row m, so its chunks need no locking. out.length is the total
		// number of reducers across all places.
		Chunk<K2, V2>[] out = chunks[m];
		PairIterator<K1, V1> input = j.openMapInput(m);
		try {
			Mapper<K1, V1, K2, V2> mapper = j.getMapper(m);
			Context<K2, V2> ctx = new Output<K2, V2>(info, Counters.MAP_OUTPUT_RECORDS_MUTABLE,
					Counters.MAP_OUTPUT_RECORDS_IMMUTABLE, (k, v) -> {
				// The job's partitioner picks a global reducer index from 0 to out.length - 1. A
				// chunk is created only for a reducer that receives at least one pair.
				int r = j.partitionK2(k, v, out.length);
				if (out[r] == null)
					out[r] = new Chunk<>();
				out[r].put(k, v);
			});
			PairIterator<K1, V1> counted = new PairIterator<K1, V1>() {
				public boolean advance() {
					if (!input.advance())
						return false;
					count(info, Counters.MAP_INPUT_RECORDS, 1);
					return true;
				}
				
				public K1 getKey() {
					return input.getKey();
				}
				
				public V1 getValue() {
					return input.getValue();
				}
			};
			// When run returns false it has already recorded the failure and aborted the mapper,
			// so nothing is combined or spilled; the finally block still closes the input.
			if (!run(mapper, ctx, () -> mapper.run(counted, ctx)))
				return;
			for (int r = 0; r < out.length; r++) {
				Reducer<K2, V2, K2, V2> combiner;
				if (out[r] != null && (combiner = j.getCombiner()) != null) {
					Chunk<K2, V2> combined = new Chunk<>();
					Context<K2, V2> cctx = new Output<K2, V2>(info, Counters.COMBINE_OUTPUT_RECORDS_MUTABLE,
							Counters.COMBINE_OUTPUT_RECORDS_IMMUTABLE, combined::put);
					// The combiner sees the chunk sorted and grouped just as a reducer's input is,
					// and its output replaces the whole chunk.
					PairIterator<K2, Iterator<V2>> groups = groups(j, out[r], info,
							Counters.COMBINE_INPUT_GROUPS, Counters.COMBINE_INPUT_RECORDS);
					if (!run(combiner, cctx, () -> combiner.run(groups, cctx)))
						return;
					out[r] = combined;
				}
				if (out[r] != null && (flags & Job.FLAG_ENABLE_SPILL) != 0 && j.mapOutputBufferSize() > 0)
					spill(info, j, r, out[r]);
			}
		} finally {
			j.closeMapInput(m);
		}
	}
	
	/**
	 * Writes the chunk to a file, and empties it, where its key and value bytes pass the map
	 * output buffer size.
	 */
	private void spill(LocalTaskInfo info, Job<K1, V1, K2, V2, K3, V3> j, int r, Chunk<K2, V2> chunk)
			throws IOException {
		Converter<K2, V2> converter = converter(j, r);
		// Every pair is serialized before anything else, because the choice to spill rests on the
		// total size. Keys and values alternate in this list.
		List<byte[]> data = new ArrayList<>();
		long userBytes = 0;
		for (Map.Entry<K2, V2> pair : chunk) {
			byte[] k = converter.serializeKey(pair.getKey()), v = converter.serializeValue(pair.getValue());
			data.add(k);
			data.add(v);
			userBytes += k.length + v.length;
		}
		// A chunk at or under the buffer size stays in memory, and its serialized bytes are
		// dropped.
		if (userBytes <= j.mapOutputBufferSize())
			return;
		chunk.file = j.getSortingParameters(r).tmpFile(".spill");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(chunk.file)))) {
			// Each array is written as a 4-byte length and then its bytes, the format that read
			// expects.
			for (byte[] bytes : data) {
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		count(info, Counters.SHUFFLE_SPILL_CHUNKS, 1);
		count(info, Counters.SHUFFLE_SPILL_RECORDS, chunk.size());
		count(info, Counters.SHUFFLE_SPILL_USER_BYTES, userBytes);
		// The overhead is the length prefixes, 8 bytes per pair. For example, 3 pairs with 40 user
		// bytes make a 64-byte file, and 24 is counted here.
		count(info, Counters.SHUFFLE_SPILL_OVERHEAD_BYTES, chunk.file.length() - userBytes);
		// The pair count is kept because the chunk is emptied next; readBack reads exactly this
		// many pairs.
		chunk.records = chunk.size();
		chunk.clear();
	}
	
	private void reduce(LocalTaskInfo info, Job<K1, V1, K2, V2, K3, V3> j) throws IOException {
		int r = info.rank;
		List<PairIterator<K2, V2>> chunkInputs = new ArrayList<>();
		// Walks column r over every map row in rank order, so the concatenated input starts with
		// map 0's pairs.
		for (int m = 0; m < chunks.length; m++) {
			Chunk<K2, V2> chunk = chunks[m][r];
			if (chunk == null)
				continue;
			if (chunk.file != null)
				readBack(j, r, chunk);
			// Map rank m ran at place m / mappersPerPlace. The chunk counts as local when that
			// place is the reducer's own.
			boolean local = m / mappersPerPlace == info.place;
			count(info, local ? Counters.SHUFFLE_CHUNKS_LOCAL : Counters.SHUFFLE_CHUNKS_REMOTE, 1);
			count(info, local ? Counters.SHUFFLE_RECORDS_LOCAL : Counters.SHUFFLE_RECORDS_REMOTE, chunk.size());
			if ((flags & Job.FLAG_DEBUG_MESSAGES) != 0)
				System.err.println("chunk from map " + m + " at place " + m / mappersPerPlace + " to reduce " + r
						+ " at place " + info.place + ": " + chunk.size() + " records");
			chunkInputs.add(pairs(chunk.iterator()));
		}
		// All chunks are copied into one list so that groups can sort them together.
		Chunk<K2, V2> input = new Chunk<>();
		for (PairIterator<K2, V2> in = new ConcatPairIterator<>(chunkInputs.iterator()); in.advance(); )
			input.put(in.getKey(), in.getValue());
		// The output is opened before the reducer is built and closed in finally, even when the
		// reducer fails. run has already recorded any failure, so its result is not needed here.
		j.openReduceOutput(r);
		try {
			Reducer<K2, V2, K3, V3> reducer = j.getReducer(r);
			Context<K3, V3> ctx = new Output<K3, V3>(info, Counters.REDUCE_OUTPUT_RECORDS_MUTABLE,
					Counters.REDUCE_OUTPUT_RECORDS_IMMUTABLE, (k, v) -> j.writeReduceOutput(r, k, v));
			PairIterator<K2, Iterator<V2>> groups = groups(j, input, info,
					Counters.REDUCE_INPUT_GROUPS, Counters.REDUCE_INPUT_RECORDS);
			run(reducer, ctx, () -> reducer.run(groups, ctx));
		} finally {
			j.closeReduceOutput(r);
		}
	}
	
	private void readBack(Job<K1, V1, K2, V2, K3, V3> j, int r, Chunk<K2, V2> chunk) throws IOException {
		Converter<K2, V2> converter = converter(j, r);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(chunk.file)))) {
			// Pairs are read back key first, then value, in the order spill wrote them, and added
			// to the emptied chunk.
			for (int i = 0; i < chunk.records; i++)
				chunk.put(converter.deserializeKey(read(in)), converter.deserializeValue(read(in)));
		}
		// Deleted through the same sorting parameters that created it. Clearing file marks the
		// chunk as in memory again.
		j.getSortingParameters(r).deleteTmpFile(chunk.file);
		chunk.file = null;
	}
	
	private static byte[] read(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
	
	private Converter<K2, V2> converter(Job<K1, V1, K2, V2, K3, V3> j, int r) {
		// Falls back to the engine's Java-serialization converter when the job gives none for
		// reducer r. spill and readBack both call this with the same r, so the bytes round-trip.
		Converter<K2, V2> converter = j.getConverter(false, r);
		return converter != null ? converter : engine.getX10Converter();
	}
	
	/**
	 * Sorts the pairs stably with the job's comparator and hands them on as groups of neighbours
	 * that its grouping comparator calls equal.
	 */
	private PairIterator<K2, Iterator<V2>> groups(Job<K1, V1, K2, V2, K3, V3> j, List<Map.Entry<K2, V2>> pairs,
			LocalTaskInfo info, String groupsCounter, String recordsCounter) {
		Comparator<K2> order = j.getComparator(), grouping = j.getGroupingComparator();
		// Sorts the caller's list in place. List.sort is stable, so pairs whose keys compare equal
		// keep their arrival order.
		pairs.sort((a, b) -> order.compare(a.getKey(), b.getKey()));
		return new PairIterator<K2, Iterator<V2>>() {
			private int first, end;
			
			public boolean advance() {
				// Each group starts where the last one ended, and end moves forward while each key
				// equals the key before it under the grouping comparator. For sorted keys a, a, b,
				// the groups are [0,2) and then [2,3), and the third advance returns false.
				first = end;
				if (first == pairs.size())
					return false;
				while (++end < pairs.size() && grouping.compare(pairs.get(end - 1).getKey(), pairs.get(end).getKey()) == 0);
				count(info, groupsCounter, 1);
				count(info, recordsCounter, end - first);
				return true;
			}
			
			public K2 getKey() {
				return pairs.get(first).getKey();
			}
			
			public Iterator<V2> getValue() {
				return pairs.subList(first, end).stream().map(Map.Entry::getValue).iterator();
			}
		};
	}
	
	/**
	 * Runs a task's hooks; where one throws, the job fails and the task is aborted.
	 */
	private <K, V> boolean run(Task<K, V> task, Context<K, V> ctx, Runnable body) {
		// setup, body and commit run in that order. A throw at any of these steps is recorded
		// before abort is called, so the job is already cancelled when abort runs. An exception
		// thrown by abort itself leaves this method.
		try {
			task.setup(ctx);
			body.run();
			task.commit(ctx);
			return true;
		} catch (Throwable t) {
			fail(t);
			task.abort(ctx, t);
			return false;
		}
	}
	
	private void count(LocalTaskInfo info, String name, long increment) {
		// Every count goes both to the task's own counters and to the job's totals.
		info.counters.add(name, increment);
		counters.add(name, increment);
	}
	
	private void fail(Throwable t) {
		exceptions.add(t);
		cancelled = true;
	}
	
	private void enter(int newState) {
		state = newState;
		if ((flags & (Job.FLAG_DEBUG | Job.FLAG_DEBUG_MESSAGES)) != 0)
			System.err.println("job state " + getStateString());
	}
	
	private void finish() {
		if ((flags & (Job.FLAG_PROFILE | Job.FLAG_PROFILE_FINE)) != 0) {
			System.err.println("job elapsed " + (System.currentTimeMillis() - start) + " ms");
			for (PairIterator<String, Long> c = counters.pairIterator(); c.advance(); )
				System.err.println(c.getKey() + " = " + c.getValue());
			if ((flags & Job.FLAG_PROFILE_FINE) != 0)
				for (LocalTaskInfo info : infos)
					System.err.println((info.type == TaskInfo.TASK_TYPE_MAP ? "map" : "reduce") + " task at place "
							+ info.place + " rank " + info.rank + ": " + (info.end - info.start) + " ms");
		}
		synchronized (callbacks) {
			// The state is set under the callbacks lock, so notifyOnCompletion either queues a
			// callback before this point or sees the job complete and calls the callback itself.
			// Any exception gives FAILED, even after a kill; a kill with no exceptions gives
			// KILLED.
			enter(!exceptions.isEmpty() ? STATE_FAILED : cancelled ? STATE_KILLED : STATE_SUCCEEDED);
		}
		try {
			// No callback is added once the state is final, so the list is iterated outside the
			// lock.
			for (CompletionCallback cb : callbacks)
				cb.notify(this);
		} finally {
			// Counted down in finally, so waitForCompletion returns even when a callback throws.
			done.countDown();
		}
	}
	
	public int getState() {
		return state;
	}
	
	public String getStateString() {
		return STATES[state - 1];
	}
	
	public boolean isComplete() {
		return state >= STATE_SUCCEEDED;
	}
	
	public boolean isSuccessful() {
		return state == STATE_SUCCEEDED;
	}
	
	public void waitForCompletion() {
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void notifyOnCompletion(CompletionCallback cb) {
		synchronized (callbacks) {
			// A callback given to a job that is already complete is called at once, on the
			// caller's thread and outside the lock.
			if (!isComplete()) {
				callbacks.add(cb);
				return;
			}
		}
		cb.notify(this);
	}
	
	public void throwIfFailed() throws Throwable {
		Throwable t = getException();
		if (t != null)
			throw t;
	}
	
	public void throwUncheckedIfFailed() {
		Throwable t = getException();
		// Unchecked throwables are rethrown as they are; a checked one is wrapped in a
		// RuntimeException with it as the cause.
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		if (t != null)
			throw new RuntimeException(t);
	}
	
	public Throwable getException() {
		if (exceptions.isEmpty())
			return null;
		// Each call with several exceptions builds a new MultipleExceptions from all of them.
		return exceptions.size() == 1 ? exceptions.get(0) : new MultipleExceptions(exceptions.toArray(new Throwable[0]));
	}
	
	public Counters getCounters() {
		return counters;
	}
	
	/**
	 * Cancels the running tasks and starts no more; a complete job is left as it is.
	 */
	public void kill() {
		// Only sets the flag. A running task stops only if it polls isCancelled, and setup or
		// cleanup already in progress carries on.
		if (!isComplete())
			cancelled = true;
	}
	
	public List<TaskInfo> getTaskInfos(int type) {
		List<TaskInfo> selected = new ArrayList<>();
		// The type works as a mask, so a mask that combines types selects tasks of each of them.
		for (LocalTaskInfo info : infos)
			if (info.isType(type))
				selected.add(info);
		return selected;
	}
	
	static <K, V> PairIterator<K, V> pairs(Iterator<? extends Map.Entry<K, V>> entries) {
		return new PairIterator<K, V>() {
			private Map.Entry<K, V> current;
			
			public boolean advance() {
				if (!entries.hasNext())
					return false;
				current = entries.next();
				return true;
			}
			
			public K getKey() {
				return current.getKey();
			}
			
			public V getValue() {
				return current.getValue();
			}
		};
	}
	
	/**
	 * One map task's output for one reducer; while spilled, its records are in the file.
	 */
	private static class Chunk<K, V> extends ArrayList<Map.Entry<K, V>> {
		/**
		 * file is set only while the chunk is spilled, and records then holds the number of pairs
		 * the file contains.
		 */
		private static final long serialVersionUID = 1L;
		File file;
		int records;
		
		void put(K key, V value) {
			add(new AbstractMap.SimpleImmutableEntry<>(key, value));
		}
	}
	
	/**
	 * The context of one task: counts what it writes, and hands it to the sink.
	 */
	private class Output<K, V> implements Context<K, V> {
		private final LocalTaskInfo info;
		/**
		 * The counter names for the two kinds of write. Both kinds go to the same sink and differ
		 * only in which counter they raise.
		 */
		private final String mutableCounter, immutableCounter;
		private final BiConsumer<K, V> sink;
		
		Output(LocalTaskInfo info, String mutableCounter, String immutableCounter, BiConsumer<K, V> sink) {
			this.info = info;
			this.mutableCounter = mutableCounter;
			this.immutableCounter = immutableCounter;
			this.sink = sink;
		}
		
		public void incrCounter(String name, long increment) {
			count(info, name, increment);
		}
		
		public void writeMutable(K key, V value) {
			count(info, mutableCounter, 1);
			sink.accept(key, value);
		}
		
		public void writeImmutable(K key, V value) {
			count(info, immutableCounter, 1);
			sink.accept(key, value);
		}
		
		public boolean isCancelled() {
			return cancelled;
		}
		
		public void yield() {
			Thread.yield();
		}
	}
	
	static class LocalCounters implements Counters {
		/**
		 * Tasks at every place count at the same time. The map's sorted keys make pairIterator
		 * list the counters by name.
		 */
		private final ConcurrentSkipListMap<String, Long> counts = new ConcurrentSkipListMap<>();
		
		void add(String name, long increment) {
			// merge creates a counter on its first add, so contains is false for a counter that
			// was never raised.
			counts.merge(name, increment, Long::sum);
		}
		
		public Float estimateMapProgress(long N) {
			// The share of N input records read so far, capped at 1. With 5 records read, N of 10
			// gives 0.5 and N of 2 gives 1. There is no estimate when N is 0 or less.
			return N > 0 ? Math.min(1f, (float) get(MAP_INPUT_RECORDS) / N) : null;
		}
		
		public Float estimateReduceProgress() {
			long shuffled = get(SHUFFLE_RECORDS_LOCAL) + get(SHUFFLE_RECORDS_REMOTE);
			// Reduce input records divided by records shuffled. It is null until anything is
			// shuffled, as in a map task's own counters.
			return shuffled > 0 ? (float) get(REDUCE_INPUT_RECORDS) / shuffled : null;
		}
		
		public boolean contains(String name) {
			return counts.containsKey(name);
		}
		
		public long get(String name) {
			return counts.getOrDefault(name, 0L);
		}
		
		public PairIterator<String, Long> pairIterator() {
			return pairs(counts.entrySet().iterator());
		}
	}
	
	static class LocalTaskInfo implements TaskInfo {
		final int place, rank, type;
		final LocalCounters counters = new LocalCounters();
		/**
		 * Written by the worker thread that runs the task and read from other threads. end stays 0
		 * while the task is running.
		 */
		volatile long start, end;
		
		LocalTaskInfo(int place, int rank, int type) {
			this.place = place;
			this.rank = rank;
			this.type = type;
		}
		
		public long place() {
			return place;
		}
		
		public int rank() {
			return rank;
		}
		
		public int taskType() {
			return type;
		}
		
		public boolean isType(int mask) {
			return (mask & type) != 0;
		}
		
		public Counters counters() {
			return counters;
		}
		
		public long startTime() {
			return start;
		}
		
		public long endTime() {
			return end;
		}
	}
}
