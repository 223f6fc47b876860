package wt.util.jmx;

import java.io.IOException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import wt.manager.RemoteServerManager;
import wt.method.jmx.JmxConnectInfo;

public final class JmxConnectUtil {

	private JmxConnectUtil() {
	}

	public static JMXConnector getLocalConnector(JmxConnectInfo info) throws IOException {
		final String url = (info == null) ? null : (info.getLocalJmxUrl() != null) ? info.getLocalJmxUrl() : info.getRemoteJmxUrl();
		if (url == null)
			throw new IOException(String.valueOf(info));
		return JMXConnectorFactory.connect(new JMXServiceURL(url));
	}

	public static JMXConnector getLocalConnector(RemoteServerManager serverManager) throws IOException {
		return getLocalConnector((JmxConnectInfo) serverManager.getInfo().jmxConnectInfo);
	}

	public static JMXConnector getDefaultServerManagerLocalConnector() throws IOException {
		return getLocalConnector(RemoteServerManager.getDefault());
	}
}
