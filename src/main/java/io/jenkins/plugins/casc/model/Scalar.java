/*
 * A single YAML scalar value.
 */
package io.jenkins.plugins.casc.model;

public final class Scalar {
    private final String value;

    public Scalar(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
