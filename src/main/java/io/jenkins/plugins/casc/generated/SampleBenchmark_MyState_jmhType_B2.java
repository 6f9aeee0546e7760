/*
 * Holds per-instance coordination flags for one shared state object: six volatile int fields, for
 * setup and teardown at trial, iteration and invocation level, and three volatile ready booleans,
 * one per level. Each int has a static AtomicIntegerFieldUpdater, so callers can change it
 * atomically, for example with compareAndSet from 0 to 1, without wrapping it in an AtomicInteger.
 * No logic lives here; callers outside this class read and write every field.
 */
package io.jenkins.plugins.casc.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class SampleBenchmark_MyState_jmhType_B2 extends SampleBenchmark_MyState_jmhType_B1 {

    /**
     * newUpdater resolves the field by its exact name and needs it to be a volatile int, so
     * renaming a field or dropping volatile makes class initialisation throw.
     */
    public volatile int setupTrialMutex;
    public final static AtomicIntegerFieldUpdater<SampleBenchmark_MyState_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SampleBenchmark_MyState_jmhType_B2.class, "setupTrialMutex");
    public volatile int tearTrialMutex;
    public final static AtomicIntegerFieldUpdater<SampleBenchmark_MyState_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SampleBenchmark_MyState_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public final static AtomicIntegerFieldUpdater<SampleBenchmark_MyState_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SampleBenchmark_MyState_jmhType_B2.class, "setupIterationMutex");
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<SampleBenchmark_MyState_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SampleBenchmark_MyState_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public final static AtomicIntegerFieldUpdater<SampleBenchmark_MyState_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SampleBenchmark_MyState_jmhType_B2.class, "setupInvocationMutex");
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<SampleBenchmark_MyState_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(SampleBenchmark_MyState_jmhType_B2.class, "tearInvocationMutex");


    /**
     * Being volatile, a write to any of these flags is seen at once by other threads that read it.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
