package wt.clients.scheduler;

import java.util.Vector;

public class RefreshService {

    private static final RefreshService serv = new RefreshService();
    private final Vector listeners = new Vector();

    public static RefreshService getRefreshService() {
        return serv;
    }

    public void addRefreshListener(RefreshListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void dispatchRefresh() {
        Object[] current = listeners.toArray();
        for (int i = 0; i < current.length; i++)
            ((RefreshListener) current[i]).refreshList();
    }
}
