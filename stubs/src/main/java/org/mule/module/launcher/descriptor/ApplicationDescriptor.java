// Stand-in for Mule 3's launcher, which can't run on Java 9 and later: see README.
package org.mule.module.launcher.descriptor;

import java.io.File;
import java.util.Map;

/**
 * What the launcher knows of a deployed application: its properties and its config files.
 */
public class ApplicationDescriptor {
    private final Map<String, String> appProperties;
    private final File[] configResourcesFile;

    public ApplicationDescriptor(Map<String, String> appProperties, File[] configResourcesFile) {
        this.appProperties = appProperties;
        this.configResourcesFile = configResourcesFile;
    }

    public Map<String, String> getAppProperties() {
        return appProperties;
    }

    public File[] getConfigResourcesFile() {
        return configResourcesFile;
    }

    public String[] getAbsoluteResourcePaths() {
        final String[] paths = new String[configResourcesFile.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = configResourcesFile[i].getAbsolutePath();
        }
        return paths;
    }
}
