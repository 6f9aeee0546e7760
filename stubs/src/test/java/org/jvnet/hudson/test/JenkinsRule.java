/*
 * Stand-in for the host's test harness: gives each test a fresh host in the field jenkins.
 */
package org.jvnet.hudson.test;

import jenkins.model.Jenkins;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class JenkinsRule implements TestRule {

    public Jenkins jenkins;

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                jenkins = new Jenkins();
                base.evaluate();
            }
        };
    }
}
