package wt.manager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.RMIServer;
import wt.util.WTProperties;

public abstract class AbstractServerMonitor extends UnicastRemoteObject implements ServerMonitors, Runnable {

    private static final long serialVersionUID = 1L;

    public static final String SERVICE_NAME = "ServerMonitor";

    protected static final Logger logger = LogR.getLogger("wt.manager.monitor");

    private static volatile boolean ready;
    private static final Object readyLock = new Object();

    private final Map<String, ServiceStat> stats = new LinkedHashMap<String, ServiceStat>();
    private final long intervalMillis;
    private volatile boolean stopped;

    protected AbstractServerMonitor() throws RemoteException, IOException {
        super(RMIServer.getPort(), RMIServer.getClientSocketFactory(), RMIServer.getServerSocketFactory());
        WTProperties props = WTProperties.getLocalProperties();
        intervalMillis = props.getProperty("wt.manager.monitor.interval", 60) * 1000L;
        String services = props.getProperty("wt.manager.monitor.services", "");
        StringTokenizer st = new StringTokenizer(services, " ,\t\n\r");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            ServiceStat stat = new ServiceStat();
            stat.setInstances(props.getProperty("wt.manager.monitor.start." + name, 1));
            stats.put(name, stat);
        }
        RemoteServerManager.getDefault().registerServer(SERVICE_NAME, this);
        Thread thread = new Thread(this, SERVICE_NAME);
        thread.setDaemon(true);
        thread.start();
    }

    public static void waitUntilReady() {
        synchronized (readyLock) {
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void signalReady() {
        synchronized (readyLock) {
            ready = true;
            readyLock.notifyAll();
        }
    }

    @Override
    public synchronized Vector getServicesStarted() {
        return new Vector<String>(stats.keySet());
    }

    @Override
    public synchronized ServiceStat getServiceStats(String serviceName) {
        return stats.get(serviceName);
    }

    public void stop() {
        stopped = true;
    }

    protected boolean isMonitored(String serviceName) {
        return true;
    }

    @Override
    public void run() {
        String[] names;
        synchronized (this) {
            names = stats.keySet().toArray(new String[stats.size()]);
        }
        signalReady();
        while (!stopped) {
            for (String name : names) {
                if (stopped) {
                    break;
                }
                checkService(name);
            }
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void checkService(String name) {
        ServiceStat stat;
        synchronized (this) {
            stat = stats.get(name);
        }
        int wanted = stat.getInstances();
        try {
            RemoteServerManager rsm = RemoteServerManager.getDefault();
            if (isMonitored(name)) {
                int running = rsm.getAllServers(name).size();
                while (running < wanted && !stopped) {
                    logger.info("Starting " + name + " (" + (running + 1) + " of " + wanted + ")");
                    rsm.getServer(name, running + 1);
                    running = rsm.getAllServers(name).size();
                }
            }
            synchronized (this) {
                stat.setStartup(rsm.getAllServers(name).size() >= wanted);
            }
        } catch (Exception e) {
            logger.error("Failed to start " + name, e);
        }
    }
}
