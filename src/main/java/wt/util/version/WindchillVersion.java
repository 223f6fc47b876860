package wt.util.version;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public final class WindchillVersion {

    private static final String INSTALLED_ASSEMBLIES = "wt.util.version.installedAssemblies";

    private static Set<String> installedAssemblies;

    private WindchillVersion() {
    }

    public static boolean isAssemblyInstalled(String assemblyId) {
        return getInstalledAssemblies().contains(assemblyId);
    }

    private static synchronized Set<String> getInstalledAssemblies() {
        if (installedAssemblies == null) {
            try {
                String list = WTProperties.getLocalProperties().getProperty(INSTALLED_ASSEMBLIES, "wnc");
                installedAssemblies = new HashSet<String>(Arrays.asList(list.trim().split("\\s*,\\s*")));
            }
            catch (IOException e) {
                throw new WTRuntimeException(e);
            }
        }
        return installedAssemblies;
    }
}
