package wt.ixb.handlers.netmarkets;

import java.io.IOException;

import wt.access.AdHocAccessKey;
import wt.facade.ixb.ImportProperties;
import wt.util.WTProperties;

public class NMImportProperties extends ImportProperties {

    public static final boolean VERBOSE;
    public static final AdHocAccessKey PROJ_MGMT_KEY = AdHocAccessKey.WNC_CONTAINER;

    static {
        try {
            VERBOSE = WTProperties.getServerProperties().getProperty("wt.ixb.verbose", false);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
