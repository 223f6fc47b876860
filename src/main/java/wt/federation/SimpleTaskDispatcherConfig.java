package wt.federation;

import java.io.IOException;

import wt.util.WTProperties;

public class SimpleTaskDispatcherConfig {

	private static final long DEFAULT_BIND_RETRY_INTERVAL = 60000;

	public static long getBindRetryInterval() throws IOException {
		String value = WTProperties.getLocalProperties().getProperty("wt.federation.task.bindRetryInterval");
		return value == null ? DEFAULT_BIND_RETRY_INTERVAL : Long.parseLong(value.trim());
	}

	public static String getConnectorURL() throws IOException {
		return WTProperties.getLocalProperties().getProperty("wt.federation.task.connectorURL");
	}
}
