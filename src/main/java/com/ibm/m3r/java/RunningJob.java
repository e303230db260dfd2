package com.ibm.m3r.java;

import java.util.List;

public interface RunningJob {
	/**
	 * Job lifecycle states, numbered in order; 5 to 7 are the final states.
	 */
	public static final int
		STATE_NOT_STARTED = 1,
		STATE_SETUP = 2,
		STATE_RUNNING = 3,
		STATE_CLEANUP = 4,
		STATE_SUCCEEDED = 5,
		STATE_FAILED = 6,
		STATE_KILLED = 7;
	
	public int getState();
	public String getStateString();
	
	public boolean isComplete();
	public boolean isSuccessful();
	
	public void waitForCompletion();
	
	public static interface CompletionCallback {
	    public void notify(RunningJob job);
	}
	public void notifyOnCompletion(CompletionCallback cb);
	
	/**
	 * If the job has failed, throws the exception. Otherwise does nothing.
	 * @throws Throwable 
	 */
	public void throwIfFailed() throws Throwable;
	
	/**
     * If the job has failed, throws the exception, cast to a
     * RuntimeException if checked. Otherwise does nothing.
     */
    public void throwUncheckedIfFailed();
    
    /**
     * Returns the exception thrown by the job if it has failed, or null otherwise.
     *
     */
    public Throwable getException();
	
	public Counters getCounters();
	
	public void kill();
	
	/**
	 * type is a TaskInfo type mask such as TASK_TYPE_ALL.
	 */
	public List<TaskInfo> getTaskInfos(int type);
}
