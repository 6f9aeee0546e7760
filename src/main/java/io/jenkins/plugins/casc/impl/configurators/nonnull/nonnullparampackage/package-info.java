/**
 * Treats parameters in this package as non-null unless they are annotated otherwise.
 */
@ParametersAreNonnullByDefault
package io.jenkins.plugins.casc.impl.configurators.nonnull.nonnullparampackage;

import javax.annotation.ParametersAreNonnullByDefault;
