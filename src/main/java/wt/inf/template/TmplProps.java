package wt.inf.template;

import java.io.IOException;

import wt.util.WTProperties;

public final class TmplProps {

    public static final boolean VERBOSE;

    static {
        try {
            VERBOSE = WTProperties.getServerProperties().getProperty("wt.inf.template.verbose", false);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TmplProps() {
    }
}
