/*
 * Rebuilds a job object from a byte array holding its serialized form.
 */
package com.ibm.m3r.java;

public interface JobDeserializer<K1, V1, K2, V2, K3, V3> {
	public Job<K1, V1, K2, V2, K3, V3> deserializeJob(byte[] jobData);
}
