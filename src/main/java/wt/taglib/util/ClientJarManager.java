package wt.taglib.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class ClientJarManager {
    private static final Logger LOGGER = LogR.getLogger(ClientJarManager.class.getName());

    private ClientJarManager() {
    }

    public static String getVersion(File contextDir, String contextRelativeURI) {
        File jar = new File(contextDir, contextRelativeURI);
        if (!jar.isFile() || !jar.getName().endsWith(".jar")) {
            return null;
        }
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            return (manifest == null) ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        } catch (IOException e) {
            LOGGER.warn("Cannot read the manifest of " + jar, e);
            return null;
        }
    }
}
