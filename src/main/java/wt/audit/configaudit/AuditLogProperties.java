package wt.audit.configaudit;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import wt.util.WTProperties;

public class AuditLogProperties {

    public static final String AUDIT_CONFIG_FILE;

    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            String codebase = props.getProperty("wt.codebase.location");
            String file = codebase + File.separator + "wt" + File.separator + "audit" + File.separator + "configAudit.xml";
            URL onClassPath = AuditLogProperties.class.getResource("/wt/audit/configAudit.xml");
            if (!new File(file).isFile() && onClassPath != null && "file".equals(onClassPath.getProtocol()))
                file = new File(onClassPath.toURI()).getPath();
            AUDIT_CONFIG_FILE = props.getProperty("wt.audit.configFile", file);
        } catch (IOException | URISyntaxException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
