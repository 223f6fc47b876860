package com.ptc.windchill.structconf.xconf;

import java.io.File;

public final class Paths {

    private static final ThreadLocal<File> HOME = new ThreadLocal<File>();

    private Paths() {
    }

    public static void initThreadLocal(File home) {
        HOME.set(home);
    }

    public static File getHome() {
        File home = HOME.get();
        return home != null ? home : new File(System.getProperty("wt.home", "."));
    }
}
