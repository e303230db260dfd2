package com.ibm.m3r.java;

/**
 * The methods in this interface are called once for each task (a
 * subcollection of the input to the whole Job) of a Mapper or Reducer on the
 * place corresponding to that task.
 * 
 * @param <K>
 *            the output key type of the Mapper or Reducer to implement.
 * @param <V>
 *            the output value type of the Mapper or Reducer to implement.
 */
public interface Task<K, V> {
    /**
     * Called once per task before its input is processed.
     */
    public void setup(Context<K, V> context);
    public void commit(Context<K, V> context);
    /**
     * Receives the failure that ended the task.
     */
    public void abort(Context<K, V> context, Throwable t);
    
    /**
     * No-op lifecycle hooks, to be overridden as needed.
     */
    public static class Base<K, V> implements Task<K, V> {
        @Override public void setup(Context<K, V> context) {}
        @Override public void commit(Context<K, V> context) {}
        @Override public void abort(Context<K, V> context, Throwable t) {}
    }
}
