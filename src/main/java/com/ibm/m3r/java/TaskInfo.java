/*
 * Describes one task by place, rank, type, counters and timing; type codes are bit flags, and -1
 * sets every bit.
 */
package com.ibm.m3r.java;

public interface TaskInfo {
    public static final int
        TASK_TYPE_MAP = 0x01,
        TASK_TYPE_REDUCE = 0x02,
        TASK_TYPE_ALL = -1;
    
    public long place();
    
    public int rank();
    
    public int taskType();
    
    public boolean isType(int mask);
    
    public Counters counters();
    
    public long startTime();
    
    public long endTime();
}
