// Stand-in for Mule 3's launcher, which can't run on Java 9 and later: see README.
package org.mule.module.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.mule.module.launcher.descriptor.ApplicationDescriptor;

/**
 * Reads an application's descriptor from its folder {@code <mule.home>/apps/<app>}.
 */
public class DefaultAppBloodhound implements AppBloodhound {
    private static final String DEFAULT_CONFIG = "mule-config.xml";

    public ApplicationDescriptor fetch(String appName) throws IOException {
        final File appDir = new File(new File(System.getProperty("mule.home"), "apps"), appName);
        final Map<String, String> deploy = read(new File(appDir, "mule-deploy.properties"));
        final String resources = deploy.containsKey("config.resources") ? deploy.get("config.resources") : DEFAULT_CONFIG;
        final String[] names = resources.split(",");
        final File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(appDir, names[i].trim());
        }
        return new ApplicationDescriptor(read(new File(appDir, "mule-app.properties")), files);
    }

    private static Map<String, String> read(File file) throws IOException {
        final Map<String, String> result = new HashMap<String, String>();
        if (file.isFile()) {
            final Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            for (String key : properties.stringPropertyNames()) {
                result.put(key, properties.getProperty(key));
            }
        }
        return result;
    }
}
