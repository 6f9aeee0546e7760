/*
 * Stand-in for the host's part of a start: creates the host, hands it the YAML file named on the
 * command line and prints the resulting rawBuildsDir.
 */
package jenkins.model;

import io.jenkins.plugins.casc.ConfigurationLoader;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class HostExample {

    public static void main(String[] args) throws Exception {
        Jenkins jenkins = new Jenkins();
        try (InputStream yaml = Files.newInputStream(Path.of(args[0]))) {
            ConfigurationLoader.configure(yaml);
        }
        System.out.println("rawBuildsDir: " + jenkins.getRawBuildsDir());
    }
}
