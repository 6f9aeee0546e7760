/*
 * Names the YAML resource, beside the test class, that JenkinsConfiguredWithCodeRule applies
 * before the test, and the exception class that applying it must fail with, if any.
 */
package io.jenkins.plugins.casc.misc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.Test;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfiguredWithCode {
    String value();

    Class<? extends Throwable> expected() default Test.None.class;
}
