/*
 * Stand-in for the host's root object. A new instance becomes the current one, returned by get().
 */
package jenkins.model;

import org.kohsuke.accmod.Restricted;

public class Jenkins {

    private static volatile Jenkins current;

    private String rawBuildsDir;

    public Jenkins() {
        current = this;
    }

    public static Jenkins get() {
        Jenkins jenkins = current;
        if (jenkins == null) {
            throw new IllegalStateException("The host has not been started.");
        }
        return jenkins;
    }

    public String getRawBuildsDir() {
        return rawBuildsDir;
    }

    @Restricted
    public void setRawBuildsDir(String rawBuildsDir) {
        this.rawBuildsDir = rawBuildsDir;
    }
}
