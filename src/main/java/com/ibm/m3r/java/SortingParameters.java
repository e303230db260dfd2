/*
 * Creates temporary files with a given suffix and deletes them afterwards.
 */
package com.ibm.m3r.java;

import java.io.File;

public interface SortingParameters
{
    public File tmpFile(String suffix);
    public void deleteTmpFile(File f);
}
