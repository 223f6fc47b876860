package com.ptc.windchill.structconf.util;

public final class Verbosity {

    public static final int QUIET = 0;
    public static final int VERBOSE = 1;

    private static volatile int verbosity = QUIET;

    private Verbosity() {
    }

    public static void setVerbosity(int level) {
        verbosity = level;
    }

    public static boolean isVerbose() {
        return verbosity >= VERBOSE;
    }
}
