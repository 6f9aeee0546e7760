/*
 * Measures one start: applying a small YAML file to a host created once per trial.
 */
package io.jenkins.plugins.casc;

import java.io.InputStream;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.TearDown;

public class SampleBenchmark {

    @State(Scope.Benchmark)
    public static class MyState {
        // Held here so that the level set below stays with the logger.
        private final Logger contextLogger = Logger.getLogger(ConfigurationContext.class.getName());

        @Setup(Level.Trial)
        public void setup() {
            new Jenkins();
            // Each run warns that rawBuildsDir is restricted; silenced so that the log is not measured.
            contextLogger.setLevel(java.util.logging.Level.OFF);
        }

        @TearDown(Level.Trial)
        public void tearDown() {
            contextLogger.setLevel(null);
        }
    }

    @Benchmark
    public void configure(MyState state) throws Exception {
        try (InputStream yaml = SampleBenchmark.class.getResourceAsStream("SampleBenchmark.yml")) {
            ConfigurationLoader.configure(yaml);
        }
    }
}
