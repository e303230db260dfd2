/*
 * Gives read access to named job counters, which can also be walked as name and count pairs, and
 * gives progress estimates for the map and reduce phases. The string constants are counter names
 * for the map, combine, reduce, shuffle and spill stages, all sharing one prefix.
 */
package com.ibm.m3r.java;

public interface Counters extends PairIterable<String, Long> {
    /**
     * Mutable and immutable output record counts have separate names, as do local and remote byte,
     * chunk and record counts.
     */
    public static final String
        MAP_INPUT_RECORDS = "M3R/map input records",
        MAP_OUTPUT_RECORDS_MUTABLE = "M3R/map output records (mutable)",
        MAP_OUTPUT_RECORDS_IMMUTABLE = "M3R/map output records (immutable)",
        MAP_OUTPUT_REMOTE_BYTES = "M3R/map output bytes (remote)",
        MAP_OUTPUT_LOCAL_BYTES = "M3R/map output bytes (local)",
        
        COMBINE_INPUT_GROUPS = "M3R/combine input groups",
        COMBINE_INPUT_RECORDS = "M3R/combine input records",
        COMBINE_OUTPUT_RECORDS_MUTABLE = "M3R/combine output records (mutable)",
        COMBINE_OUTPUT_RECORDS_IMMUTABLE = "M3R/combine output records (immutable)",

        REDUCE_INPUT_GROUPS = "M3R/reduce input groups",
        REDUCE_INPUT_RECORDS = "M3R/reduce input records",
        REDUCE_OUTPUT_RECORDS_MUTABLE = "M3R/reduce output records (mutable)",
        REDUCE_OUTPUT_RECORDS_IMMUTABLE = "M3R/reduce output records (immutable)",
        REDUCE_INPUT_REMOTE_BYTES = "M3R/reduce input bytes (remote)",
        REDUCE_INPUT_LOCAL_BYTES = "M3R/reduce input bytes (local)",
        
        SHUFFLE_CHUNKS_LOCAL = "M3R/shuffle chunks (local)",
        SHUFFLE_RECORDS_LOCAL = "M3R/shuffle records (local)",
        SHUFFLE_CHUNKS_REMOTE = "M3R/shuffle chunks (remote)",
        SHUFFLE_RECORDS_REMOTE = "M3R/shuffle records (remote)",

        SHUFFLE_SPILL_RECORDS = "M3R/shuffle spilled records",
        SHUFFLE_SPILL_CHUNKS = "M3R/shuffle spilled chunks",
        SHUFFLE_SPILL_USER_BYTES = "M3R/shuffle spilled user bytes",
        SHUFFLE_SPILL_OVERHEAD_BYTES = "M3R/shuffle spilled overhead bytes",
        SHUFFLE_RECLAIMED_BYTES = "M3R/shuffle reclaimed by spilling bytes",
        SHUFFLE_SPILL_LARGE_CHUNKS = "M3R/shuffle spilled (large) chunks",
        SHUFFLE_SPILL_LARGE_USER_BYTES = "M3R/shuffle spilled (large) user bytes",
        SHUFFLE_SPILL_LARGE_OVERHEAD_BYTES = "M3R/shuffle spilled (large) overhead bytes";
    
    /**
     * Progress comes back as a boxed Float, which leaves room for a null result.
     */
    public Float estimateMapProgress(long N);
    public Float estimateReduceProgress();
    
    /**
     * Because get returns a primitive long, it cannot signal an absent name with null; contains
     * answers that question instead.
     */
    public boolean contains(String name);
    public long get(String name);
}
