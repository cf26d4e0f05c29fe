// Stand-in for Mule 3's launcher, which can't run on Java 9 and later: see README.
package org.mule.module.launcher;

import java.io.IOException;

import org.mule.module.launcher.descriptor.ApplicationDescriptor;

/**
 * Finds the descriptor of a deployed application by its name.
 */
public interface AppBloodhound {
    ApplicationDescriptor fetch(String appName) throws IOException;
}
