package wt.audit.configaudit;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class AuditLoggerFactory {

    private static final String AUDIT_LOGGER = "wt.audit.configaudit";

    public static void tearDown() {
        Logger logger = LogR.getLogger(AUDIT_LOGGER);
        logger.removeAllAppenders();
    }
}
