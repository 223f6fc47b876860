package wt.manager;

import java.io.IOException;
import java.rmi.RemoteException;

public class StandardServerMonitor extends AbstractServerMonitor {

    private static final long serialVersionUID = 1L;

    public StandardServerMonitor() throws RemoteException, IOException {
        super();
    }
}
