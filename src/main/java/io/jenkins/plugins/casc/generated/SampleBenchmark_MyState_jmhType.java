/*
 * Concrete end of the state class chain; adds nothing to SampleBenchmark_MyState_jmhType_B3.
 */
package io.jenkins.plugins.casc.generated;

public class SampleBenchmark_MyState_jmhType extends SampleBenchmark_MyState_jmhType_B3 {
}
