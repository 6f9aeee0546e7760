/*
 * A host for each test, configured through the start from the test's @ConfiguredWithCode
 * resource. With expected, a failure of that class lets the test run and no failure fails it.
 */
package io.jenkins.plugins.casc.misc;

import io.jenkins.plugins.casc.ConfigurationLoader;

import java.io.InputStream;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.jvnet.hudson.test.JenkinsRule;

public class JenkinsConfiguredWithCodeRule extends JenkinsRule {

    @Override
    public Statement apply(Statement base, Description description) {
        ConfiguredWithCode configuredWithCode = description.getAnnotation(ConfiguredWithCode.class);
        return super.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                if (configuredWithCode != null) {
                    configure(configuredWithCode, description.getTestClass());
                }
                base.evaluate();
            }
        }, description);
    }

    private static void configure(ConfiguredWithCode configuredWithCode, Class<?> testClass)
            throws Throwable {
        Class<? extends Throwable> expected = configuredWithCode.expected();
        try (InputStream yaml = Objects.requireNonNull(
                testClass.getResourceAsStream(configuredWithCode.value()),
                "No resource " + configuredWithCode.value())) {
            ConfigurationLoader.configure(yaml);
        } catch (Throwable t) {
            if (!expected.isInstance(t)) {
                throw t;
            }
            return;
        }
        if (expected != Test.None.class) {
            throw new AssertionError("Expected configuration to fail with " + expected.getName());
        }
    }
}
