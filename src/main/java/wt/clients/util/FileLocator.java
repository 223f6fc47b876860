package wt.clients.util;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import wt.security.PropAccess;
import wt.util.WTProperties;

public final class FileLocator {
    private static final String LAST_PATH = "lastPath";

    private FileLocator() {
    }

    public static String getDefaultDirectory() {
        String home = PropAccess.getPropAccess().getSystemProperty("user.home");
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    public static String getDefaultFileName() {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.clients.util.defaultFileName", "untitled");
        } catch (IOException ioe) {
            return "untitled";
        }
    }

    public static String getLastPath() {
        return Preferences.userNodeForPackage(FileLocator.class).get(LAST_PATH, getDefaultDirectory());
    }

    public static String parseFilename(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(lastSeparator(path) + 1);
    }

    public static String parseDirectory(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(0, lastSeparator(path) + 1);
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }
}
