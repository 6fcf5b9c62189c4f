package com.evdenor.manager;

/**
 * What a context provider is asked to describe.
 */
public enum PIOContextType {
    REGISTER, CRASH_REPORT
}
