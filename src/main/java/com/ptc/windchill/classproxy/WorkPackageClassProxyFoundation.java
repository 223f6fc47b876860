package com.ptc.windchill.classproxy;

import java.io.IOException;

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
}
