package io.jenkins.plugins.casc;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.openjdk.jmh.results.RunResult;
import org.openjdk.jmh.runner.Runner;
import org.openjdk.jmh.runner.options.OptionsBuilder;
import org.openjdk.jmh.runner.options.TimeValue;

public class SampleBenchmarkTest {

    @Test
    public void runs_through_jmh() throws Exception {
        Collection<RunResult> results = new Runner(new OptionsBuilder()
                .include(SampleBenchmark.class.getSimpleName())
                .forks(0)
                .warmupIterations(0)
                .measurementIterations(1)
                .measurementTime(TimeValue.milliseconds(200))
                .build()).run();
        Assert.assertEquals(1, results.size());
        Assert.assertTrue(results.iterator().next().getPrimaryResult().getScore() > 0);
    }
}
