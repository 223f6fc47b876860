/*
 * Keeps per-jar version numbers in a jar.properties file beside each archive and computes the next
 * version from the current one. updateVersionOnly loads that file, passes the stored value for the
 * archive to incrementDottedHex and writes the result back. incrementDottedHex has two encodings
 * chosen by the update version string: "1.3" packs four hex digits into sixteen bits, and "1.4"
 * packs four sixteen-bit components into a long. When no version is stored, the start value comes
 * from defaults built once, lazily and under a lock, from the first installed release id whose
 * assembly is "wnc" or "ie". Running or constructing the class as a tool always fails with
 * UnsupportedOperationException.
 */
package wt.tools.boot;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import wt.httpgw.WTContextBeanHandler;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.version.WindchillVersion;

/**
 * MakeJar tool program : utility class
 * used to generate windchill jars.
 */
public class MakeJar {
    private static final String versionID     = "$Header: /Windchill/current/wt/tools/boot/MakeJar.java 4     " +
                                                "11/18/98 5:21p Kln $";

    /**
     * Bundle from which every localized message of this class is fetched, by keys such as "15",
     * "16", "17" and "27".
     */
    private final static String RESOURCE = "wt.tools.boot.BootRB";

    private static final int EXIT_OK         = 0;

    private static final int EXIT_ERROR1     = 1;

    private static final int EXIT_ERROR2     = -1;

    /**
     * Cached value of the wt.tools.boot.updateVersion property, read and written only while
     * holding defaultUpdateVersionLock in getDefaultUpdateVersion.
     */
    private static String defaultUpdateVersion;

    /**
     * Entry point that only refuses use and never returns normally.
     */
    public static void main(String args[]) throws UnsupportedOperationException {
        throwObsoleteClassException();
    }

    public MakeJar() throws UnsupportedOperationException {
        throwObsoleteClassException();
    }

    /**
     * Builds the message from key "27" with this class name as its argument and throws it; main
     * and the constructor both end here.
     */
    private static void throwObsoleteClassException() throws UnsupportedOperationException {
        String args[] = {"wt.tools.boot.MakeJar"};
        throw new UnsupportedOperationException(WTMessage.getLocalizedMessage(RESOURCE, "27", args));
    }

    /**
     * Bump version number in specified archive's metadata file.  If the metadata
     * file does not exist, it will be created with an initial version number.
     *
     * @param  file  archive file
     * @param  updateVersion update version. e.g. "1.4"
     */
    static void updateVersionOnly(File file, String updateVersion) {
        // A null update version falls back to the local property. An IOException while reading it
        // is ignored and treated like an absent property, and in that case nothing is written.
        if (updateVersion == null) {
            try {
                updateVersion = WTProperties.getLocalProperties().getProperty(
                                "wt.tools.boot.updateVersion");
            } catch (IOException e) {
            }
            if (updateVersion == null) {
                return;
            }
        }
        String ver = null;
        try {
            Properties props = new Properties();
            // The metadata file sits next to the archive, so all archives in one directory share
            // one jar.properties, each under its own key.
            File   metadataFile = new File(file.getParentFile(), "jar.properties");
            if (metadataFile.exists()) {
                try (FileInputStream fis = new FileInputStream(metadataFile); BufferedInputStream bis = new BufferedInputStream(fis);) {
                    props.load(bis);
                }
            }
            // For app.jar the key is app.jar.version. An absent key yields null, and
            // incrementDottedHex then starts from the default jar version.
            String key = file.getName() + ".version";
            String curver = props.getProperty(key);
            ver = incrementDottedHex(curver, updateVersion);
            props.put(key, ver);
            // The whole properties file is rewritten, so the other entries survive only because
            // they were loaded into props first.
            try (FileOutputStream fos = new FileOutputStream(metadataFile); BufferedOutputStream bos = new BufferedOutputStream(fos);) {
                props.store(bos, " Jar file meta data\n"
                            + "# Version data is maintained by wt.tools.boot.MakeJar\n"
                            + "#");
            }
            System.out.println(file.getAbsolutePath() + " version: " + curver + " -> " +
                               ver);
        } catch (Exception e) {
            // Exceptions are printed and swallowed. An Error thrown by incrementDottedHex for an
            // invalid old version or an unknown update version is not an Exception, so it
            // propagates to the caller.
            e.printStackTrace();
        }
    }

    // Jar versions

    private static final Object defaultUpdateVersionLock = new Object();
    /**
     * Four string components of the default version for each scheme, filled by
     * initDefaultJarVersionData. The "1.3" array is cloned before use, so the shared array is not
     * changed.
     */
    private static volatile String[] default13VersionComponents;
    private static volatile String[] default14VersionComponents;
    /**
     * Joined forms of the component arrays. default14VersionString is assigned last, so a non-null
     * value means all four default fields are ready.
     */
    private static volatile String default13VersionString;
    private static volatile String default14VersionString;

    /**
     * Gets the default update version for jar files.
     * @return default update version (1.3, or 1.4)
     */
    public static String getDefaultUpdateVersion() {
        // Only a found property is cached. When it is missing or reading fails, the field stays
        // null, "1.4" is returned, and the property is read again on the next call.
        synchronized(defaultUpdateVersionLock) {
            if (defaultUpdateVersion == null) {
                try {
                    defaultUpdateVersion = WTProperties
                                           .getLocalProperties()
                                           .getProperty("wt.tools.boot.updateVersion");
                } catch ( IOException e) {
                    e.printStackTrace();
                }
            }
            return (defaultUpdateVersion != null) ? defaultUpdateVersion : "1.4";
        }
    }

    private static final Object defaultVersionComponentsLock = new Object();

    /**
     * Build value used when a release has a service pack above zero. In the "1.3" scheme it
     * exceeds fifteen and becomes "f"; in the "1.4" scheme it appears as "200".
     */
    private static final int LARGE_ENOUGH_BUILD_NUMBER = 200;

    /**
     * Double-checked initialisation: the unlocked check on the volatile default14VersionString
     * avoids taking the lock once the defaults exist.
     */
    private static void initDefaultJarVersionData() {
        if (default14VersionString == null) {
            synchronized (defaultVersionComponentsLock) {
                // See if another thread initialised whilst we waited for the lock
                if (default14VersionString == null) {
                    Throwable failure = null;
                    // Created before the work and destroyed in the finally block, where it
                    // receives the throwable that ended the work, or null when the work succeeded.
                    WTContextBeanHandler context = new WTContextBeanHandler();
                    try {
                        default13VersionComponents = new String[4];
                        default14VersionComponents = new String[4];

                        int defaultLastComp = 0;
                        try {
                            String lastVerStr = WTProperties.getLocalProperties()
                                .getProperty("wt.tools.boot.defaultLastJarVersionComp");
                            if (lastVerStr != null) {
                                try {
                                    // The last-component property is read as hex, so "1a" gives
                                    // 26; an unparsable value leaves zero.
                                    defaultLastComp = Integer.parseInt(lastVerStr,16);
                                } catch (NumberFormatException e) {
                                    /* ignore */
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Default values of 10.0.0.0, used if no matching release id is installed
                        default13VersionComponents[0] = "10";
                        default13VersionComponents[1] = "0";
                        default13VersionComponents[2] = "0";
                        default13VersionComponents[3] = "0";
                        default14VersionComponents[0] = "10";
                        default14VersionComponents[1] = "0";
                        default14VersionComponents[2] = "0";
                        default14VersionComponents[3] = "0";
                        try {

                        ReleaseId[] rids = WindchillVersion.getInstalledAssemblyReleaseIds();
                        if (rids != null) {
                            int revision;
                            int build;
                            int major;
                            int minor;
                            loop: for (int i = 0; i < rids.length; i++) {
                                String assemblyId = rids[i].getAssemblyId();
                                // Only the first release id with assembly "wnc" or "ie" is used;
                                // if none matches, the defaults stay 10.0.0.0.
                                if ("wnc".equals(assemblyId) || "ie".equals(assemblyId)) {
                                    if (rids[i].getServicePack() > 0) {
                                        build = LARGE_ENOUGH_BUILD_NUMBER;
                                    } else {
                                        build = rids[i].getBuild();
                                    }
                                    revision = defaultLastComp;
                                    major = rids[i].getMajor();
                                    minor = rids[i].getMinor();
                                    int[] components = new int[4];
                                    components[0] = major;
                                    components[1] = minor;
                                    components[2] = build;
                                    components[3] = revision;
                                    for (int jarIdx = 0; jarIdx < components.length; jarIdx++) {
                                        int component = components[jarIdx];
                                        default13VersionComponents[jarIdx] = (component < 16 ? Integer
                                            .toString(component, 16) : "f");
                                        default14VersionComponents[jarIdx] = Integer
                                            .toString(component, (jarIdx == 3) ? 16 : 10);
                                    }
                                    break loop; // We only require the first one so break out of the loop
                                }
                            }
                        }
                        } catch (ReleaseIdException e) {
                            e.printStackTrace();
                        }

                        default13VersionString = getVersionStringFromComponents(default13VersionComponents);
                        default14VersionString = getVersionStringFromComponents(default14VersionComponents);
                    } catch (Throwable t) {
                        failure = t;
                        // Rethrows after recording the failure so the finally block can pass it to
                        // destroy.
                        throw t;
                    } finally {
                        context.destroy(failure);
                    }
                }
            }
        }
    }

    private static String getVersionStringFromComponents(String[] components) {
        StringBuilder jarVersionBuffer = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            jarVersionBuffer.append(components[i]);
            if (i < components.length - 1) {
                jarVersionBuffer.append('.');
            }
        }
        return jarVersionBuffer.toString();
    }

    private static String[] getDefaultJarVersionComponents(String updateVersion) {
        initDefaultJarVersionData();
        // Any value other than "1.3", including null, selects the "1.4" data; getDefaultJarVersion
        // below uses the same rule.
        return "1.3".equals(updateVersion) ? default13VersionComponents : default14VersionComponents;
    }

    /**
     * Gets the default version for jar files for the default vm version.
     * @return version string ("a.b.c.d")
     */
    public static String getDefaultJarVersion() {
        // Uses the configured update version, or "1.4" when none is set.
        return getDefaultJarVersion(getDefaultUpdateVersion());
    }

    /**
     * Gets the default version for jar files for the given vm version.
     * @param  updateVersion vm version ("1.3" or "1.4")
     * @return                 version string ("a.b.c.d")
     */
    public static String getDefaultJarVersion(String updateVersion) {
        initDefaultJarVersionData();
        return "1.3".equals(updateVersion) ? default13VersionString : default14VersionString ;
    }

    /**
     * returns a "." separated string representation -- such as "0.0.0.0".
     * Uses the single hex digit per component scheme if vmVersion is "1.3".
     * Uses the 16 bit per component scheme if vmVersion is "1.4".
     *
     * @param  string  old version (of the form "[0-9a-fF]+\.[0-9a-fF]+\.[0-9a-fF]+\.[0-9a-fF]+"
     * @param  vmVersion version of vm, either "1.3" or "1.4"
     * @return new version (of the form "[0-9a-fF]+\.[0-9a-fF]+\.[0-9a-fF]+\.[0-9a-fF]+"
     *
     */
    public static String incrementDottedHex(String string, String vmVersion) {
        // The scheme is chosen by exact match. A null vmVersion throws NullPointerException from
        // the String switch, and any other unknown value reaches the Error in the default branch.
        String rval= "";
        switch(vmVersion){
            case "1.3":
                // Starts from a copy of the default components, so positions not given by the old
                // version keep their defaults. With fewer than four tokens, only the leading
                // positions are replaced.
                String[] jarVersionComponents = getDefaultJarVersionComponents(vmVersion).clone();
                if (string != null) {
                    StringTokenizer stok = new StringTokenizer(string, ".", false);
                    int numNumbers = stok.countTokens();
                    if (numNumbers > 4) {
                        numNumbers = 4;

                        // Jar version string "{0}" has more than four decimals,
                        // the rest will be ignored.
                        System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "15",
                                new Object[] { string }));
                    }

                    for (int i = 0; i < numNumbers; ++i) {
                        jarVersionComponents[i] = stok.nextToken().trim();
                        // Each component must be a single hex digit. "a" is accepted, "10" parses
                        // as 16 and is rejected with an Error, and a non-hex token throws
                        // NumberFormatException.
                        if (Integer.parseInt(jarVersionComponents[i], 16) >= 16) {

                            // Invalid old version "{0}".
                            throw new Error(WTMessage
                                    .getLocalizedMessage(RESOURCE, "17", new Object[] { string }));
                        }
                    }
                }

                // Packs the four digits into sixteen bits; for example, "1.2.3.f" becomes 0x123f.
                long val = ((Integer.parseInt(jarVersionComponents[0], 16) << 12)
                        + (Integer.parseInt(jarVersionComponents[1], 16) << 8)
                        + (Integer.parseInt(jarVersionComponents[2], 16) << 4) + Integer
                        .parseInt(jarVersionComponents[3], 16));

                // At 0xffff ("f.f.f.f") the version is left unchanged and only a message is
                // printed.
                if (val == 0xffff) {

                    // Longest possible (Version) value reached for "{0}".
                    System.out.println(WTMessage
                            .getLocalizedMessage(RESOURCE, "16", new Object[] { string }));
                } else {
                    val++;
                    jarVersionComponents[0] = Long.toString((val >> 12), 16);
                    jarVersionComponents[1] = Long.toString(((val >> 8) & 0xf), 16);
                    jarVersionComponents[2] = Long.toString(((val >> 4) & 0xf), 16);
                    jarVersionComponents[3] = Long.toString((val & 0xf), 16);
                }
                rval = jarVersionComponents[0] + "." + jarVersionComponents[1] + "."
                        + jarVersionComponents[2] + "." + jarVersionComponents[3];
                break;
            case "1.4":
                val = 0;
                int numDecimals = 0;
                if (string == null) {
                    // A missing old version starts from the default for vmVersion.
                    string = getDefaultJarVersion(vmVersion);
                }
                StringTokenizer stok = new StringTokenizer(string, ".", false);
                while ( stok.hasMoreTokens() ) {
                    if (numDecimals == 4) {
                        // Jar version string "{0}" has more than four decimals,
                        // the rest will be ignored.
                        System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "15",
                                new Object[] { string }));
                        break;
                    }

                    String currDecimalStr = stok.nextToken().trim();
                    // Each token is read as hex and shifted into the next sixteen bits, so fewer
                    // than four tokens end up right-aligned; "1.2" gives 0x10002.
                    val = ( (val << 16) + Integer.parseInt(currDecimalStr, 16));
                    if (!stok.hasMoreTokens()) {
                        // When the last component is already 0xffff or more, the decrement cancels
                        // the increment below, so that value is kept instead of carried.
                        if (Integer.parseInt(currDecimalStr, 16) >= 0xffff) {
                            // Longest possible (Version) value reached for "{0}".
                            System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "16",
                                                                             new Object[] { string }));
                            val--;
                        }
                    }

                    ++numDecimals;
                }
                // For example, "a.0.1e.5" packs to 0x000a0000001e0005 and becomes
                // 0x000a0000001e0006.
                val++;
                for (int i = 0; i < 4; i++) {
                    long currVal = ((val >> 48) & 0xffff);
                    val = val << 16;
                    rval = rval + Long.toString(currVal, 16);
                    if (i != 3) {
                        rval = rval + ".";
                    }
                }
                break;
            default:throw new Error("Invalid vm version: " + vmVersion);
        }
        return rval;
    }
}
