/*
 * Raised when a configuration cannot be applied: an unknown key or attribute, a refused value, or
 * a value that cannot be set.
 */
package io.jenkins.plugins.casc;

public class ConfiguratorException extends Exception {

    public ConfiguratorException(String message) {
        super(message);
    }

    public ConfiguratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
