package wt.jfreechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.jfree.data.xy.XYDataset;
import org.junit.Test;

import wt.ChildJvm;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.MemoryMonitor;
import wt.method.RemoteMethodServer;
import wt.util.WTProperties;
import wt.util.jmx.WDSJMXConnector;

/**
 * The directory server's chart data sources of the chart applet, read over JMX from this JVM (its JMX service URL set as
 * the directory server's): the processor count and CPU time, and the collection time of each garbage collector with
 * their total, at the server's start time plus its uptime; and a method server's processor count and CPU time, which
 * the method server reads through the method server proxy of its server manager (port 5627), as the chart applet asks it;
 * and the heap's percent usage of the memory monitor, of the directory server and of the method server.
 */
public class DataSourcesTest {

	@Test
	public void directoryServerCpuAndCollectorTotals() throws Exception {
		Dumper.getInstance(null, true);
		new MemoryMonitor().register();
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("rmi", null, 0), null,
				ManagementFactory.getPlatformMBeanServer());
		server.start();
		WTProperties properties = WTProperties.getLocalProperties();
		properties.setProperty(WDSJMXConnector.SERVICE_URL_PROPERTY, server.getAddress().toString());
		try {
			long before = System.currentTimeMillis();
			XYDataset cpu = DataSources.getDSCpuTimeData(new String[0]);
			assertEquals("WindchillDS:Procs", cpu.getSeriesKey(0));
			assertEquals(Runtime.getRuntime().availableProcessors(), cpu.getY(0, 0).intValue());
			assertTrue(cpu.getX(0, 0).longValue() >= before - 1000 && cpu.getX(0, 0).longValue() <= System.currentTimeMillis() + 1000);

			XYDataset gc = DataSources.getDSGCTimeData(new String[0]);
			int last = gc.getSeriesCount() - 1;
			assertEquals("Total", gc.getSeriesKey(last));
			long total = 0;
			for (int i = 0; i < last; i++)
				total += gc.getY(i, 0).longValue();
			assertEquals(total, gc.getY(last, 0).longValue());

			double heap = DataSources.getDSPercMemUsage(new String[] { "heap" }).getYValue(0, 0);
			assertTrue(String.valueOf(heap), heap > 0 && heap <= 100);
		}
		finally {
			properties.remove(WDSJMXConnector.SERVICE_URL_PROPERTY);
			server.stop();
		}
	}

	@Test
	public void methodServerCpuThroughTheServerManager() throws Exception {
		ChildJvm jvm = new ChildJvm("5627");
		Process serverManager = jvm.startServerManager();
		try {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			String out = "";
			for (long deadline = System.currentTimeMillis() + 240_000L; !out.startsWith("0\nMethodServer@") && System.currentTimeMillis() < deadline;) {
				Thread.sleep(3000L);
				out = jvm.client(CpuFetch.class.getName(), serverManager.pid() + name.substring(name.indexOf('@')));
			}
			assertTrue(out, out.startsWith("0\nMethodServer" + name.substring(name.indexOf('@')) + ":Procs " + Runtime.getRuntime().availableProcessors() + "\n"));
			Matcher heap = Pattern.compile("\nMethodServer" + Pattern.quote(name.substring(name.indexOf('@'))) + " ([0-9.E-]+)\n").matcher(out);
			assertTrue(out, heap.find() && Double.parseDouble(heap.group(1)) > 0 && Double.parseDouble(heap.group(1)) <= 100);
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
			}
		}
	}

	public static class CpuFetch {
		public static void main(String[] args) throws Exception {
			XYDataset cpu = (XYDataset) RemoteMethodServer.getDefault().invoke("getCpuTimeData", DataSources.class.getName(), null,
					new Class[] { String[].class }, new Object[] { new String[] { args[0], "MethodServer", "", "10000" } });
			for (int i = 0; i < cpu.getSeriesCount(); i++)
				System.out.println(cpu.getSeriesKey(i) + " " + cpu.getY(i, 0));
			XYDataset heap = (XYDataset) RemoteMethodServer.getDefault().invoke("getPercMemUsage", DataSources.class.getName(), null,
					new Class[] { String[].class }, new Object[] { new String[] { args[0], "MethodServer", "", "10000", "heap" } });
			System.out.println(heap.getSeriesKey(0) + " " + heap.getY(0, 0));
			System.exit(0);
		}
	}
}
