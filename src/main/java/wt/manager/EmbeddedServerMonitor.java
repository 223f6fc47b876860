package wt.manager;

import java.io.IOException;
import java.rmi.RemoteException;

import wt.util.WTProperties;

public class EmbeddedServerMonitor extends AbstractServerMonitor {

    private static final long serialVersionUID = 1L;

    public EmbeddedServerMonitor() throws RemoteException, IOException {
        super();
    }

    @Override
    protected boolean isMonitored(String serviceName) {
        try {
            return !serviceName.equals(WTProperties.getLocalProperties().getProperty("wt.method.serviceName", "MethodServer"));
        } catch (IOException e) {
            logger.error("Failed to read wt.method.serviceName", e);
            return true;
        }
    }
}
