package wt.jmx.core.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import wt.jmx.core.MBeanRegistry;
import wt.util.JvmIdUtils;

public final class ConnectorBootstrapUtil {

    private static final String REMOTE_PORT_PROPERTY = "com.sun.management.jmxremote.port";

    private static JMXConnectorServer localConnectorServer;

    private ConnectorBootstrapUtil() {
    }

    public static synchronized JMXServiceURL getLocalJmxUrl() throws IOException {
        if (localConnectorServer == null) {
            final InetAddress loopback = InetAddress.getLoopbackAddress();
            final Map<String,Object> env = new HashMap<String,Object>();
            env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, (RMIServerSocketFactory) port -> new ServerSocket(port, 0, loopback));
            final JMXConnectorServer server =
                JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("rmi", loopback.getHostAddress(), 0), env,
                                                               MBeanRegistry.getMBeanServer());
            server.start();
            localConnectorServer = server;
        }
        return localConnectorServer.getAddress();
    }

    public static JMXServiceURL getRemoteJmxUrl() throws MalformedURLException {
        final String port = System.getProperty(REMOTE_PORT_PROPERTY);
        if (port == null || port.trim().length() == 0)
            return null;
        return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + JvmIdUtils.getCanonicalHostname() + ':' + port.trim() + "/jmxrmi");
    }
}
