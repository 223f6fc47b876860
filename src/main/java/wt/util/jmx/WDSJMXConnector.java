package wt.util.jmx;

import java.io.IOException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import wt.util.WTProperties;

public final class WDSJMXConnector {

	public static final String SERVICE_URL_PROPERTY = "wt.jmx.wds.serviceURL";

	private WDSJMXConnector() {
	}

	public static JMXConnector getWDSJMXConnector() throws IOException {
		final String url = WTProperties.getLocalProperties().getProperty(SERVICE_URL_PROPERTY);
		if (url == null || url.trim().length() == 0)
			throw new IOException(SERVICE_URL_PROPERTY + " names no JMX service URL of the directory server");
		return JMXConnectorFactory.connect(new JMXServiceURL(url.trim()));
	}
}
