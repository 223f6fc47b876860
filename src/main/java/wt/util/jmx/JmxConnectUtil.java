package wt.util.jmx;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeList;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.mbeans.Dumper;
import wt.manager.RemoteServerManager;
import wt.manager.jmx.MethodServerMProxy;
import wt.manager.jmx.MethodServerMProxyMBean;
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

	public static AttributeList getAttributesFromServer(String serverManager, String methodServer, String defaultServerManager, Long timeOut,
			final ObjectName mbeanName, final String[] attributes) throws Exception {
		if (methodServer == null)
			return (AttributeList) fromServerManager(timeOut, proxy -> proxy.getAttributesFromServerManager(defaultServerManager, mbeanName, attributes));
		return (AttributeList) fromMethodServer(serverManager, methodServer, timeOut, proxy -> proxy.invokeInfoOpInServerManager(serverManager,
				methodServersName(), "getAttributesFromAllLocalMethodServers", new Object[] { mbeanName, attributes },
				new String[] { ObjectName.class.getName(), String[].class.getName() }));
	}

	@SuppressWarnings("unchecked")
	public static Map<ObjectName, AttributeList>[] getAttributesFromServer(String serverManager, String methodServer, String defaultServerManager,
			Long timeOut, ObjectName[] mbeanNames, QueryExp[] queries, String[][] attributes) throws Exception {
		final Object[] params = { mbeanNames, queries, attributes };
		final String[] signature = { ObjectName[].class.getName(), QueryExp[].class.getName(), String[][].class.getName() };
		final ObjectName dumper = new ObjectName(MBeanRegistry.DOMAIN + ':' + MBeanRegistry.getPropString(Dumper.OBJECT_NAME_POSTFIX));
		if (methodServer == null)
			return (Map<ObjectName, AttributeList>[]) fromServerManager(timeOut,
					proxy -> proxy.invokeInfoOpInServerManager(defaultServerManager, dumper, "getAttributes", params, signature));
		return (Map<ObjectName, AttributeList>[]) fromMethodServer(serverManager, methodServer, timeOut, proxy -> proxy.invokeInfoOpInServerManager(
				serverManager, methodServersName(), "invokeInfoOpInAllLocalMethodServers", new Object[] { dumper, "getAttributes", params, signature },
				MethodServerMProxy.JMX_INVOKE_SIGNATURE));
	}

	private interface ProxyCall {
		Object call(MethodServerMProxyMBean proxy) throws Exception;
	}

	private static ObjectName methodServersName() throws Exception {
		return new ObjectName(MBeanRegistry.DOMAIN + ':' + MBeanRegistry.getPropString(MethodServerMProxy.OBJECT_NAME_PROPS));
	}

	private static Object fromServerManager(Long timeOut, final ProxyCall call) throws Exception {
		final Callable<Object> task = () -> {
			try (JMXConnector connector = getDefaultServerManagerLocalConnector()) {
				return call.call(MBeanServerInvocationHandler.newProxyInstance(connector.getMBeanServerConnection(), methodServersName(),
						MethodServerMProxyMBean.class, false));
			}
		};
		if (timeOut == null)
			return task.call();
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(task).get(timeOut.longValue(), TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		} finally {
			executor.shutdownNow();
		}
	}

	private static Object fromMethodServer(String serverManager, String methodServer, Long timeOut, ProxyCall call) throws Exception {
		final Map<?, ?> results = (Map<?, ?>) fromServerManager(timeOut, call);
		for (Map.Entry<?, ?> entry : results.entrySet()) {
			final String name = String.valueOf(entry.getKey());
			if (name.equals(methodServer) || name.startsWith(methodServer + '.')) {
				if (entry.getValue() instanceof Exception)
					throw (Exception) entry.getValue();
				return entry.getValue();
			}
		}
		throw new IOException(methodServer + " is not a method server of " + serverManager + ": " + results.keySet());
	}
}
