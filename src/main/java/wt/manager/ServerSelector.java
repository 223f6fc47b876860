package wt.manager;

import java.rmi.Remote;
import java.util.Vector;

public interface ServerSelector {

    void registerServer(String name, Remote server);

    Remote getServer(String name);

    Remote getNextServer(String name, Remote currentServer);

    Vector getAllServers();

    Remote get(String name, Remote server);

    void remove(String name, Remote server);

    Remote getAnyServer();
}
