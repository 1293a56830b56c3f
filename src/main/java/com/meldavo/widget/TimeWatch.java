/*
 * Measures wall-clock time in milliseconds since creation or the last reset, and prints it to
 * standard output. start() is the only way to obtain an instance.
 */
package com.meldavo.widget;

import java.util.concurrent.TimeUnit;

//to measure the speed
public class TimeWatch {
    long starts;
    
    public static TimeWatch start() {
        return new TimeWatch();
    }

    private TimeWatch() {
        reset();
    }
    
    public TimeWatch reset() {
        starts = System.currentTimeMillis();
        return this;
    }

    public long elapsedTimeInMillis() {
        long ends = System.currentTimeMillis();
        return (ends - starts);
    }
    
    /**
     * Converts by truncation, so 1500 ms reads as 1 in SECONDS. MICROSECONDS and NANOSECONDS are
     * plain multiples of the millisecond value and add no precision.
     */
    public long elapsedTime(TimeUnit unit) {
        return unit.convert(elapsedTimeInMillis(), TimeUnit.MILLISECONDS);
    }
    
    public void printTime(String msg) {
    	// Each call reads the clock again, so the five printed figures can describe slightly
    	// different instants.
    	long time_MIN = elapsedTime(TimeUnit.MINUTES);
    	long time_SEC = elapsedTime(TimeUnit.SECONDS);
    	long time_MS = elapsedTimeInMillis();
    	long time_MIRCO = elapsedTime(TimeUnit.MICROSECONDS);
    	long time_NANO = elapsedTime(TimeUnit.NANOSECONDS);
    	
    	System.out.println("\n\n Estimated Time in MIN: " + time_MIN);
    	System.out.println("\n\n Estimated Time in SEC: " + time_SEC);
    	System.out.println("\n\n Estimated Time in MS : " + time_MS);
    	System.out.println("\n\n Estimated Time in MICRO: " + time_MIRCO);
    	System.out.println("\n\n Estimated Time in NANO: " + time_NANO);
    	System.out.println("\n\n " + msg);
    }
    
    public void printMillis(String msg) {
    	long time_MS = elapsedTimeInMillis();
    	
    	System.out.println("\n\n Estimated Time in MS : " + time_MS);
    	System.out.println("\n\n " + msg);
    }
}
