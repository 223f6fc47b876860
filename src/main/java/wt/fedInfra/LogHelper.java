package wt.fedInfra;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class LogHelper {

    private static final Logger LOGGER = LogR.getLogger("wt.fedInfra");

    public static Logger getLogger() {
        return LOGGER;
    }
}
