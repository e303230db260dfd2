package com.ibm.m3r.java;

public interface Engine {
    /**
     * Zero and negative values are special settings, not real thread counts.
     */
    public int THREADS_DEFAULT = 0; // Configures the engine to use the default number of threads
    public int THREADS_CURRENT = -1; // Configures the engine to use the same number of
                                // threads it currently has
    
    public <K1, V1, K2, V2, K3, V3> RunningJob run(Job<K1, V1, K2, V2, K3, V3> job);
    public <K1, V1, K2, V2, K3, V3> RunningJob submit(Job<K1, V1, K2, V2, K3, V3> job);
    
    /**
     * Converter for the X10 side, typed by the caller.
     */
    public <K, V> Converter<K, V> getX10Converter();
    
    public void setNativeThreadsPerPlace(int n);
}
