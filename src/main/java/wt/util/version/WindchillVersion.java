package wt.util.version;

import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public final class WindchillVersion {

    private static final String INSTALLED_ASSEMBLIES = "wt.util.version.installedAssemblies";
    private static final String RELEASE_ID_PREFIX = "wt.util.version.releaseId.";

    private static Set<String> installedAssemblies;

    private WindchillVersion() {
    }

    public static boolean isAssemblyInstalled(String assemblyId) {
        return getInstalledAssemblies().contains(assemblyId);
    }

    public static ReleaseId[] getInstalledAssemblyReleaseIds() throws ReleaseIdException {
        List<ReleaseId> ids = new ArrayList<ReleaseId>();
        try {
            WTProperties props = WTProperties.getLocalProperties();
            for (String assemblyId : getInstalledAssemblies()) {
                String version = props.getProperty(RELEASE_ID_PREFIX + assemblyId);
                if (version != null) {
                    ids.add(ReleaseId.createFrom(assemblyId, version));
                }
            }
        }
        catch (IOException e) {
            throw new WTRuntimeException(e);
        }
        return ids.toArray(new ReleaseId[ids.size()]);
    }

    public static ReleaseId getInstalledAssemblyReleaseIdFor(String assemblyId) throws ReleaseIdException {
        for (ReleaseId id : getInstalledAssemblyReleaseIds()) {
            if (id.getAssemblyId().equals(assemblyId)) {
                return id;
            }
        }
        throw new ReleaseIdException("No release id installed for assembly " + assemblyId);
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
