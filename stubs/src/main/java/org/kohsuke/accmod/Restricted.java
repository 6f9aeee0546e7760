/*
 * Stand-in for the host's access-modifier annotation: marks a member that configuration should not
 * set freely.
 */
package org.kohsuke.accmod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Restricted {
}
