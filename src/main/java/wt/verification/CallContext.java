package wt.verification;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.RMIServer;
import wt.util.WTProperties;

public final class CallContext {

    private static final Logger logger = LogR.getLogger(CallContext.class.getName());

    private static final ThreadLocal<Boolean> trustedRmiCall = new ThreadLocal<Boolean>();

    public enum TrustType {
        TrustedOnly, TrustedAndLocalhost
    }

    private CallContext() {
    }

    public static boolean isTrustedHost(String host, TrustType trustType) throws IOException {
        if (trustType == TrustType.TrustedAndLocalhost && RMIServer.isLocalHost(host)) {
            return true;
        }
        return RMIServer.isHostInList(host, WTProperties.getLocalProperties().getProperty("wt.httpgw.hostname"));
    }

    public static ObjectInput computeTrustForObjectInput(ObjectInput in) {
        boolean trusted;
        try {
            trusted = RMIServer.isLocalHost(RemoteServer.getClientHost());
        } catch (ServerNotActiveException e) {
            trusted = true;
        } catch (Exception e) {
            logger.warn("Unable to check the calling host", e);
            trusted = false;
        }
        trustedRmiCall.set(Boolean.valueOf(trusted));
        return in;
    }

    public static boolean isTrustedCall() {
        return !Boolean.FALSE.equals(trustedRmiCall.get());
    }

    public static boolean isNotInUntrustedRmiCall(boolean throwIfUntrusted) throws IOException {
        boolean trusted = isTrustedCall();
        if (!trusted && throwIfUntrusted) {
            throw new IOException("Call from an untrusted host");
        }
        return trusted;
    }

    public static void resetTrustForObjectInput(ObjectInput in) {
        trustedRmiCall.remove();
    }
}
