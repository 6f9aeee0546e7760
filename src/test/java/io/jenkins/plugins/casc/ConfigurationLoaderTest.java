package io.jenkins.plugins.casc;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import jenkins.model.Jenkins;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class ConfigurationLoaderTest {

    private static String failure(String yaml) {
        new Jenkins();
        ConfiguratorException e = Assert.assertThrows(ConfiguratorException.class, () ->
                ConfigurationLoader.configure(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))));
        return e.getMessage();
    }

    @Test
    public void refuses_what_nothing_configures() {
        Assert.assertThat(failure("jenkins:\n  rawBuildsDir: /a\nunknown: 1\n"), Matchers.containsString("unknown"));
        Assert.assertThat(failure("jenkins:\n  noSuchAttribute: 1\n"), Matchers.containsString("jenkins.noSuchAttribute"));
        Assert.assertThat(failure("configuration-as-code:\n  restricted: maybe\n"), Matchers.containsString("maybe"));
    }
}
