package wt.method;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTMessage;
import wt.util.WTProperties;

public final class MethodInterruptor implements RemoteAccess {

    private static final String RESOURCE = "wt.method.methodResource";
    private static final Logger logger = LogR.getLogger("wt.method.server");

    private static volatile boolean enabled;

    private MethodInterruptor() {}

    static void init() {
        try {
            enabled = WTProperties.getLocalProperties().getProperty("wt.method.remoteInterrupt", true);
        } catch (Exception e) {
            logger.error("Failed to read wt.method.remoteInterrupt", e);
            enabled = false;
        }
    }

    public static void interrupt(MethodContextId methodContextId) {
        if (!enabled) {
            throw new SecurityException(WTMessage.getLocalizedMessage(RESOURCE, methodResource.INTERRUPT_ACCESS_DENIED, null));
        }
        MethodContext.interrupt(methodContextId);
    }
}
