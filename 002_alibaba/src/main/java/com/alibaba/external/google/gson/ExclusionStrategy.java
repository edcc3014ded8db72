/*
 * Lets callers choose which fields and whole classes are skipped.
 */
package com.alibaba.external.google.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes f);
    
    boolean shouldSkipClass(Class<?> clazz);
}
