/*
 * The settings of one configuration run, read from the top-level configuration-as-code block:
 * the policy for restricted attributes and the decryption settings. Warnings about values are
 * reported through java.util.logging.
 */
package io.jenkins.plugins.casc;

import io.jenkins.plugins.casc.model.Scalar;

import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;

public class ConfigurationContext {
    private static final Logger LOGGER = Logger.getLogger(ConfigurationContext.class.getName());

    private final Decryption decryption = new Decryption();
    private boolean rejectRestricted;

    public ConfigurationContext(Map<String, Object> settings) throws ConfiguratorException {
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            switch (entry.getKey()) {
                case "restricted" -> {
                    String value = String.valueOf(entry.getValue());
                    if (!value.equals("reject") && !value.equals("warn")) {
                        throw new ConfiguratorException(
                                "Invalid value for 'restricted': " + value + ". Expected reject or warn.");
                    }
                    rejectRestricted = value.equals("reject");
                }
                case "decryption" -> {
                    Map<String, Object> decryptionSettings = mapping("decryption", entry.getValue());
                    if (decryptionSettings.containsKey("jwe")) {
                        Object keyFile = mapping("jwe", decryptionSettings.get("jwe")).get("keyFile");
                        decryption.jwe = new JweConfiguration(keyFile == null ? null : keyFile.toString());
                    }
                }
                default -> throw new ConfiguratorException(
                        "No configurator for 'configuration-as-code." + entry.getKey() + "'");
            }
        }
    }

    /**
     * The value of a YAML mapping as a Java map; an empty value gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapping(String key, Object value) throws ConfiguratorException {
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map)) {
            throw new ConfiguratorException("'" + key + "' must be a mapping");
        }
        return (Map<String, Object>) value;
    }

    public Decryption getDecryption() {
        return decryption;
    }

    public boolean isRejectRestricted() {
        return rejectRestricted;
    }

    /**
     * Replaces each ${decrypt:engineId:payload} in the value with its plaintext; errors of the
     * lookup or the engine propagate.
     */
    public String resolve(String value) {
        return new StringSubstitutor(StringLookupFactory.INSTANCE.interpolatorStringLookup(
                Map.of("decrypt", new DecryptLookup(this)), null, false)).replace(value);
    }

    public void warning(Scalar value, String message) {
        LOGGER.warning(message + " (value: " + value + ")");
    }

    public static class Decryption {
        private JweConfiguration jwe;

        public JweConfiguration getJwe() {
            return jwe;
        }
    }

    public static class JweConfiguration {
        private final String keyFile;

        JweConfiguration(String keyFile) {
            this.keyFile = keyFile;
        }

        public String getKeyFile() {
            return keyFile;
        }
    }
}
