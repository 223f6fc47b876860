package wt.manager;

import java.rmi.Remote;
import java.util.Vector;

public class StandardServerSelector implements ServerSelector {

    private final Vector<Remote> servers = new Vector<Remote>();
    private int next;

    public StandardServerSelector() {
    }

    @Override
    public synchronized void registerServer(String name, Remote server) {
        if (!servers.contains(server)) {
            servers.addElement(server);
        }
    }

    @Override
    public synchronized Remote getServer(String name) {
        if (servers.isEmpty()) {
            return null;
        }
        if (next >= servers.size()) {
            next = 0;
        }
        return servers.elementAt(next++);
    }

    @Override
    public synchronized Remote getNextServer(String name, Remote currentServer) {
        int size = servers.size();
        if (size == 0) {
            return null;
        }
        int index = servers.indexOf(currentServer);
        if (index < 0) {
            return getServer(name);
        }
        return servers.elementAt((index + 1) % size);
    }

    @Override
    public synchronized Vector getAllServers() {
        return new Vector<Remote>(servers);
    }

    @Override
    public synchronized Remote get(String name, Remote server) {
        int index = servers.indexOf(server);
        return (index >= 0 ? servers.elementAt(index) : null);
    }

    @Override
    public synchronized void remove(String name, Remote server) {
        servers.removeElement(server);
    }

    @Override
    public synchronized Remote getAnyServer() {
        return (servers.isEmpty() ? null : servers.firstElement());
    }
}
