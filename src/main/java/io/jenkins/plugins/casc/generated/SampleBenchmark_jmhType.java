/*
 * Concrete end of the benchmark class chain; adds nothing to SampleBenchmark_jmhType_B3.
 */
package io.jenkins.plugins.casc.generated;

public class SampleBenchmark_jmhType extends SampleBenchmark_jmhType_B3 {
}
