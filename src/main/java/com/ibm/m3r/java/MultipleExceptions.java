/*
 * Bundles several throwables into one unchecked exception so they can be thrown, iterated and
 * reported together. The message, string form and stack trace methods each walk the causes in
 * array order, showing a null entry as the word null or skipping its trace.
 */
package com.ibm.m3r.java;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;

public class MultipleExceptions extends RuntimeException implements Iterable<Throwable> {
    private static final long serialVersionUID = 1L;
    /**
     * The array is kept as given, not copied, and may hold null entries.
     */
    private Throwable[] exns;
    
    public MultipleExceptions(Throwable[] exns) {
        this.exns = exns;
    }
    
    @Override
    public Iterator<Throwable> iterator() {
        // Arrays.asList wraps the array without copying, so this iterator sees the live elements
        // and cannot remove any.
        return Arrays.asList(exns).iterator();
    }
    
    @Override
    public String getMessage() {
        // Joins each cause's message with commas; for example, causes with messages a and b give
        // MultipleExceptions[a, b], and an empty array gives MultipleExceptions[].
        StringBuilder sb = new StringBuilder();
        sb.append("MultipleExceptions[");
        Iterator<Throwable> it = iterator();
        if (it.hasNext()) {
            Throwable e = it.next();
            sb.append(e == null ? "null" : e.getMessage());
        }
        while (it.hasNext()) {
            sb.append(", ");
            Throwable e = it.next();
            sb.append(e == null ? "null" : e.getMessage());
        }
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultipleExceptions: [");
        Iterator<Throwable> it = iterator();
        if (it.hasNext()) {
            Throwable e = it.next();
            sb.append(e == null ? "null" : e.toString());
        }
        while (it.hasNext()) {
            sb.append(", ");
            Throwable e = it.next();
            sb.append(e == null ? "null" : e.toString());
        }
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public void printStackTrace(PrintStream s) {
        // Each cause is preceded by an index label such as MultipleExceptions[0]::, and for a null
        // entry only that label is printed, with no line break.
        for (int i=0; i < exns.length; i++) {
            s.print("MultipleExceptions["); s.print(i); s.print("]::");
            Throwable e = exns[i];
            if (e != null) {
                e.printStackTrace(s);
            }
        }
    }
    
    @Override
    public void printStackTrace(PrintWriter s) {
        for (int i=0; i < exns.length; i++) {
            s.print("MultipleExceptions["); s.print(i); s.print("]::");
            Throwable e = exns[i];
            if (e != null) {
                e.printStackTrace(s);
            }
        }
    }
    
    @Override
    public void printStackTrace() {
        for (int i=0; i < exns.length; i++) {
            System.err.print("MultipleExceptions["); System.err.print(i); System.err.print("]::");
            Throwable e = exns[i];
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
