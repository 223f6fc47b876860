package wt.audit.configaudit;

import java.io.File;
import java.io.IOException;

import wt.util.WTProperties;

public class AuditLogProperties {

    public static final String AUDIT_CONFIG_FILE;

    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            String codebase = props.getProperty("wt.codebase.location");
            AUDIT_CONFIG_FILE = props.getProperty("wt.audit.configFile",
                    codebase + File.separator + "wt" + File.separator + "audit" + File.separator + "configAudit.xml");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
