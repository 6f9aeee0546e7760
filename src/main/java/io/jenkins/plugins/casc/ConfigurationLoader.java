/*
 * The start: reads one YAML file and applies it to the current host. The configuration-as-code
 * block configures the run's ConfigurationContext first, then the jenkins block goes to
 * SelfConfigurator; any other top-level key fails.
 */
package io.jenkins.plugins.casc;

import io.jenkins.plugins.casc.impl.configurators.SelfConfigurator;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class ConfigurationLoader {

    private ConfigurationLoader() {}

    public static void configure(InputStream yaml) throws ConfiguratorException {
        Map<String, Object> entries = new LinkedHashMap<>(
                ConfigurationContext.mapping("(root)", new Yaml().load(yaml)));
        ConfigurationContext context = new ConfigurationContext(
                ConfigurationContext.mapping("configuration-as-code", entries.remove("configuration-as-code")));
        Map<String, Object> jenkins = ConfigurationContext.mapping("jenkins", entries.remove("jenkins"));
        if (!entries.isEmpty()) {
            throw new ConfiguratorException("No configurator for top-level key(s) " + entries.keySet());
        }
        new SelfConfigurator().configure(jenkins, context);
    }
}
