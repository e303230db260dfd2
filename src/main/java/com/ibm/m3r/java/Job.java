package com.ibm.m3r.java;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

/**
 * A base interface for M3R jobs. Jobs may be serialised with serializeJob()
 * and deserialised on another place, so implementations of this interface
 * should be small, and work consistently when deserialised on a new place.
 */
public interface Job<K1, V1, K2, V2, K3, V3> {
    /**
     * Bit flags, combined with OR in getFlags().
     */
    public static final int
        FLAG_DEBUG = 0x01, //increase X10 runtime debug level, debug console output
        FLAG_DEBUG_MESSAGES = 0x02, //per-message logging, implies X10 and M3R debug logs
        FLAG_PROFILE = 0x04, //per-job overall profiling info
        FLAG_PROFILE_FINE = 0x08, //per-task profiling info, implies per-job profiling
        FLAG_ENABLE_SPILL = 0x10; // Allow shuffle buffers to be spilled to temporary files
    
    /*
     * Configuration stuff
     */
    public int getFlags();
    public int getMappersPerPlace();
    public int getReducersPerPlace();
    
    /*
     * Job setup and cleanup
     */
    public void setupJob();
    public void cleanupJob();
    
    /*
     * Map/reduce job inputs and outputs
     */
    public PairIterator<K1, V1> openMapInput(int mapNumber);
    public Mapper<K1, V1, K2, V2> getMapper(int mapNumber);
    public void closeMapInput(int mapNumber);
    
    public Comparator<K2> getComparator();
    public Comparator<K2> getGroupingComparator();
    public Reducer<K2, V2, K2, V2> getCombiner();
    public int partitionK2(K2 k2, V2 v2, int numReducers);

    public void openReduceOutput(int reduceNumber);
    public Reducer<K2, V2, K3, V3> getReducer(int reduceNumber);
    public void writeReduceOutput(int reduceNumber, K3 k3, V3 v3);
    public void closeReduceOutput(int reduceNumber);
    
    /*
     * Allows interaction with the sorter / spiller
     */
    public SortingParameters getSortingParameters(int reduceNumber);
    
    /*
     * Job memory management
     */
    public long memoryBudget(); // The maximum number of bytes that can be used across all tasks
    public long mapOutputBufferSize(); // The amount of the total memory budget used per mapper-reducer pair
    public int getConcurrentMapTasksPerPlace(); // The number of mappers which can produce map output simultaneously
    public int getConcurrentReduceTasksPerPlace(); // The number of reducers which can consume input simultaneously
    
    /*
     * Optional use of non-Java reducers
     */
    public Converter<K2, V2> getConverter(boolean combine, int reduceNumber);
    
    /*
     * Methods which serialise and deserialise jobs.
     */
    public byte[] serializeJob();
    public JobDeserializer<K1, V1, K2, V2, K3, V3> getJobDeserializer();
    
    /**
     * Defaults for jobs: four mappers and four reducers per place, no combiner, no input, no
     * memory budget, and no serialization.
     */
    abstract class Base<K1, V1, K2, V2, K3, V3> implements Job<K1, V1, K2, V2, K3, V3> {
        public int getFlags() {
            return 0;
        }
        
        public int getMappersPerPlace() {
            return 4;
        }
        
        public int getReducersPerPlace() {
            return 4;
        }
        
        public void setupJob() { }
        public void cleanupJob() { }
        
        public PairIterator<K1, V1> openMapInput(int mapNumber) {
            return new PairIterator<K1, V1>() {
                public boolean advance() {
                    return false;
                }
                
                public K1 getKey() {
                    return null;
                }
                
                public V1 getValue() {
                    return null;
                }
            };
        }
        
        /**
         * Subclasses must supply the mapper for each split.
         */
        public abstract Mapper<K1, V1, K2, V2> getMapper(int split);
        
        public void closeMapInput(int mapNumber) { }
        
        public Comparator<K2> getComparator() {
            return new Comparator<K2>() {
                public int compare(K2 x, K2 y) {
                    // Default ordering needs K2 to implement Comparable; any other key type throws
                    // ClassCastException here.
                    return ((Comparable<K2>)x).compareTo(y);
                }
            };
        }
        
        public Comparator<K2> getGroupingComparator() {
            // Grouping uses the sort order unless overridden, so equal keys form one reduce group.
            return getComparator();
        }
        
        public Reducer<K2, V2, K2, V2> getCombiner() {
            return null;
        }
        
        public int partitionK2(K2 k2, V2 v2, int numReducers) {
            // The mask clears the sign bit so a negative hash still gives a partition in
            // 0..numReducers-1; for example, -7 & MAX_VALUE is 2147483641, and that mod 4 is 1.
            // numReducers must not be zero.
            return (k2.hashCode() & Integer.MAX_VALUE) % numReducers;
        }
        
        public void openReduceOutput(int partition) { }
        
        public abstract Reducer<K2, V2, K3, V3> getReducer(int partition);
        
        public void writeReduceOutput(int partition, K3 k3, V3 v3) { }
        
        public void closeReduceOutput(int partition) { }
        
        public SortingParameters getSortingParameters(int partition) {
            return new SortingParameters() {
                public File tmpFile(String suffix) {
                    try {
                        // Any failure to create the file is rethrown unchecked, since tmpFile
                        // declares no checked exception.
                        File f = File.createTempFile("m3r_sorting_tmp", suffix);
                        // Also removed on JVM exit, in case deleteTmpFile is never called.
                        f.deleteOnExit();
                        return f;
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                
                public void deleteTmpFile(File f) {
                    // The boolean result of delete is ignored.
                    f.delete();
                }
            };
        }
        
        public long memoryBudget() {
            return 0;
        }
        
        public long mapOutputBufferSize() {
            // One tenth of the total budget; with the default budget of 0 this is 0 too.
            return memoryBudget() / 10L;
        }
        
        public int getConcurrentMapTasksPerPlace() {
            // No limit on concurrent tasks by default.
            return Integer.MAX_VALUE;
        }
        
        public int getConcurrentReduceTasksPerPlace() {
            return Integer.MAX_VALUE;
        }
        
        public Converter<K2, V2> getConverter(boolean combine, int partition) {
            return null;
        }
        
        public byte[] serializeJob() {
            // Null means the job cannot be sent to another place unless this and
            // getJobDeserializer are overridden.
            return null;
        }
        
        public JobDeserializer<K1, V1, K2, V2, K3, V3> getJobDeserializer() {
            return null;
        }
    }
}
