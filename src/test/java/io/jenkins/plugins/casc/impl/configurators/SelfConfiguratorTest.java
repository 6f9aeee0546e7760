/*
 * Loads YAML configuration into a test Jenkins instance through the rule and checks how the raw
 * builds directory setting is applied. One case accepts the setting; the other must fail with a
 * ConfiguratorException.
 */
package io.jenkins.plugins.casc.impl.configurators;

import io.jenkins.plugins.casc.ConfiguratorException;
import io.jenkins.plugins.casc.misc.ConfiguredWithCode;
import io.jenkins.plugins.casc.misc.JenkinsConfiguredWithCodeRule;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;

public class SelfConfiguratorTest {

    @Rule
    public JenkinsConfiguredWithCodeRule j = new JenkinsConfiguredWithCodeRule();

    @Test
    @ConfiguredWithCode("SelfConfiguratorTest.yml")
    public void self_configure() {
        // The YAML must have set the raw builds directory to exactly "/tmp".
        Assert.assertThat(j.jenkins.getRawBuildsDir(), Matchers.is("/tmp"));
    }

    @Test
    @ConfiguredWithCode(value = "SelfConfiguratorRestrictedTest.yml", expected = ConfiguratorException.class)
    public void self_configure_restricted() {
        // The rejected configuration must not leave "/tmp" as the builds directory.
        Assert.assertThat(j.jenkins.getRawBuildsDir(), Matchers.is(Matchers.not("/tmp")));
    }

}
