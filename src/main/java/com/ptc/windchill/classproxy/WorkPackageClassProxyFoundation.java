package com.ptc.windchill.classproxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.Map;

import wt.util.WTException;
import wt.util.WTProperties;

public final class WorkPackageClassProxyFoundation {

    private WorkPackageClassProxyFoundation() {
    }

    public static boolean isFullWithIncrementalManifestEnabled() throws WTException {
        try {
            return WTProperties.getLocalProperties().getProperty("com.ptc.windchill.wp.fullWithIncrementalManifest", false);
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    public static FileSystem getZipFileSystem(File file, Map<String, String> env) throws IOException {
        return FileSystems.newFileSystem(file.toPath(), env);
    }
}
