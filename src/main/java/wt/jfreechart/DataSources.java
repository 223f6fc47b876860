package wt.jfreechart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

import org.jfree.data.xy.XYDataset;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.DumperMBean;
import wt.jmx.core.mbeans.MemoryMonitor;
import wt.manager.jmx.MethodServerMProxyMBean;
import wt.method.MethodContextMonitor;
import wt.method.RemoteAccess;
import wt.util.jmx.JmxConnectUtil;
import wt.util.jmx.WDSJMXConnector;

/**
* Class providing data sources based on XYDataset. Each data source returns a fixed-single-item
* dataset that represents a single point in time.
*/
public class DataSources implements RemoteAccess {
   
   /**
    * @param args [0] - Web application context.
    * @return A SingleItemXYDataset that represents a single point in time.
    * Each item has a label that represents the number of active requests or method contexts for each servlet request.
    */
   public static XYDataset getClusterAverageActiveRequests(String[] args) throws IOException, MalformedObjectNameException {
      // Every "*" in the pattern is replaced by the web application context, and quoteReplacement
      // keeps any "$" or "\" in the context literal instead of reading it as a group reference.
      return getClusterAverageConcurrency(
         new ObjectName(
            servletRequestsMBeanPatternString.replaceAll("\\*", Matcher.quoteReplacement(args[0]))),
            "totalActiveRequestSeconds");
   }
   /**
    * @param args No args needed.
    * @return A SingleItemXYDataset that represents a single point in time.
    * Each item has a label that represents the number of active requests or method contexts for each servlet request.
    */
   public static XYDataset getClusterAverageActiveMethodContexts(String[] args) throws IOException, MalformedObjectNameException {
      // Takes no args; the method context MBean name is fixed when the class loads.
      return getClusterAverageConcurrency(methodContextsMBeanName, "totalActiveContextSeconds");
   }
   /**
    * Collects one "RawStatistics" sample per matching MBean on every method server in the cluster.
    * Returns null, not an empty dataset, when no server answered with data.
    */
   private static XYDataset getClusterAverageConcurrency(ObjectName objectName, String activeSeconds)
      throws IOException {
      Map<?, ?> mbeanServerAttributes;
      // The connector is closed as soon as the call returns; all later work uses only the returned
      // map.
      try (JMXConnector methodServerManagerClient
         = JmxConnectUtil.getDefaultServerManagerLocalConnector()) {
         //Get total results for all method servers in cluster
         mbeanServerAttributes =
            MBeanServerInvocationHandler.newProxyInstance(methodServerManagerClient.getMBeanServerConnection(),
               methodServersMBeanName, MethodServerMProxyMBean.class, false).getAttributesFromAllClusterMethodServers(
               objectName, new String[]{"RawStatistics"});
      }
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Long> times = new ArrayList<>();
      ArrayList<Number> values = new ArrayList<>();

      //Extract results
      for (Map.Entry<?, ?> mbeanServerAttributesEntry :
         mbeanServerAttributes.entrySet()) {
         Object result = mbeanServerAttributesEntry.getValue();
         // Values that are not maps are skipped, so a server that gave no usable answer adds
         // nothing.
         if (result instanceof Map) {
            Map<?, ?> perMethodServerAttributes = (Map<?, ?>) result;
            // The outer key names the server; it is passed where addConcurrencyData expects a
            // hostname, so it must contain '@'.
            String mbeanKey = (String) mbeanServerAttributesEntry.getKey();
            for (Map.Entry<?, ?> methodServerAttributeEntry :
               perMethodServerAttributes.entrySet()) {
               Object attributeResults =
                  methodServerAttributeEntry.getValue();
               // Entries whose value is not an AttributeList are skipped.
               if (attributeResults instanceof AttributeList) {
                  AttributeList attributes = (AttributeList)attributeResults;
                  addConcurrencyData(mbeanKey,
                     (String) methodServerAttributeEntry.getKey(), activeSeconds, attributes,
                     labels, times, values);
               }
            }
         }
      }
      // Each server adds two items (timeNanos and the active-seconds value), so len is always
      // even.
      int len = labels.size();
      if (len == 0) {
         //Don't return dataset if there is no data
         return null;
      }
      // Items are kept in pairs, each with its own time, because servers are sampled at different
      // moments.
      return new SingleItemXYDataset(
         labels.toArray(new String[len]),
         times.toArray(new Long[len]),
         values.toArray(new Number[len]));
   }
   /**
    * @param args [0] - Method server in cluster in which to run MBean obtain data.
    *               [1] - Web application context.
    * @return A SingleItemXYDataset that represents a single point in time.
    * Each item has a label that represents the number of active requests or method contexts for each servlet request.
    */
   public static XYDataset getSmAverageActiveRequests(String[] args) throws Exception {
      // args[0] picks the server manager host whose local method servers are queried; args[1]
      // fills the context into the pattern.
      return getSmAverageConcurrency(args[0],
         new ObjectName(
            servletRequestsMBeanPatternString.replaceAll("\\*", Matcher.quoteReplacement(args[1]))),
            "totalActiveRequestSeconds");
   }
   /**
    * @param args [0] - Method server in cluster in which to run MBean obtain data.
    * @return A SingleItemXYDataset that represents a single point in time.
    * Each item has a label that represents the number of active requests or method contexts for each servlet request.
    */
   public static XYDataset getSmAverageActiveMethodContexts(String[] args) throws Exception {
      return getSmAverageConcurrency(args[0],
         methodContextsMBeanName, "totalActiveContextSeconds");
   }
   /**
    * Same extraction as getClusterAverageConcurrency, but for one host only. The work runs inside
    * that host's server manager, so only one round trip is made.
    */
   private static XYDataset getSmAverageConcurrency(String hostname, ObjectName objectName, String activeSeconds)
      throws Exception {
      Map<?, ?> results;
      try (JMXConnector methodServerManagerClient =
         JmxConnectUtil.getDefaultServerManagerLocalConnector()) {

         //Get all results for local methodServers in one
         //getAttributesFromAllLocalMethodServers call
         results = (Map<?, ?>)
            MBeanServerInvocationHandler.newProxyInstance(methodServerManagerClient.getMBeanServerConnection(),
               methodServersMBeanName, MethodServerMProxyMBean.class, false).invokeInfoOpInServerManager(
               hostname, methodServersMBeanName,
               "getAttributesFromAllLocalMethodServers",
                  new Object[]{objectName, new String[]{"RawStatistics"}},
                  new String[]{ObjectName.class.getName(), String[].class.getName()});
      }
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Long> times = new ArrayList<>();
      ArrayList<Number> values = new ArrayList<>();
      //Extract results
      for (Map.Entry<?, ?> mbeanAttributeEntry :
         results.entrySet()) {
         Object attributeResults = mbeanAttributeEntry.getValue();
         if (attributeResults instanceof AttributeList) {
            AttributeList attributes = (AttributeList)attributeResults;
            // The hostname is passed to every entry, so it must contain '@'. The map key is the
            // per-server label.
            addConcurrencyData(hostname,
               (String) mbeanAttributeEntry.getKey(), activeSeconds, attributes,
               labels, times, values);
         }
      }
      int len = labels.size();
      if (len == 0) {
         //Don't return dataset if there is no data
         return null;
      }
      return new SingleItemXYDataset(
         labels.toArray(new String[len]),
         times.toArray(new Long[len]),
         values.toArray(new Number[len]));
   }
   /**
    * Adds two items for one MBean: "<label>:timeNanos" holding the nanosecond clock, and
    * "<label>:<activeSeconds>" holding the accumulated active seconds. Both use the sample's
    * timeMillis, so a chart can divide the change in active seconds by the change in time to get
    * average concurrency. A null or empty list adds nothing.
    */
   private static void addConcurrencyData(String hostname, String mbeanKey, String activeSeconds,
      AttributeList attributes,
      ArrayList<String> labels, ArrayList<Long> times, ArrayList<Number> values) {
      if (attributes == null || attributes.isEmpty()) {
         return;
      }
      // substring keeps the '@' and everything after it. For "ms@hostA" the label is mbeanKey +
      // "@hostA". A non-null hostname without '@' makes indexOf return -1 and substring throw.
      String machine = hostname != null 
         ? hostname.substring(hostname.indexOf('@'))
         : "";//May be null
      String label = mbeanKey + machine;
      // Only the first attribute is read; callers ask for "RawStatistics" alone.
      CompositeData stats = (CompositeData)
         attributes.asList().get(0).getValue();
      Long timeMillis = (Long)stats.get("timeMillis");
      Long timeNanos = (Long)stats.get("timeNanos");
      // The key named by activeSeconds must exist in the composite data with a Double value, or
      // the cast fails.
      Double activeRequestSeconds = (Double)stats.get(activeSeconds);
      
      labels.add(label + ':' + "timeNanos");
      times.add(timeMillis);
      values.add(timeNanos);
      
      labels.add(label + ':' + activeSeconds);
      times.add(timeMillis);
      values.add(activeRequestSeconds);
   }
   
   /**
    * @param args [0] - method server host name
    *             [1] - method server process group
    *             [2] - method server manager host
    *             [3] - method server time out in milliseconds.
    *             [4] - Web application context.
    * @return Returns average number of active requests as a SingleItemTableXYDataset that represents a single point in time.
    */
   public static XYDataset getAverageActiveRequests(String[] args)
      throws Exception {
      // cleanupString with null as the fallback lets blank args arrive here as null.
      String hostname = MBeanUtilities.cleanupString(args[0], null);
      String processGroup = MBeanUtilities.cleanupString(args[1], null);
      String defaultProcessGroup = MBeanUtilities.cleanupString(args[2], null);
      Long timeOut;
      try {
         // Surrounding whitespace is trimmed, as in getAverageActiveMethodContexts. Any parse
         // failure means no timeout is passed.
         timeOut = Long.parseLong(args[3].trim());
      } catch (Exception ex) {
         timeOut = null;
      }
      return getAverageConcurrency(hostname, processGroup, defaultProcessGroup, timeOut,
         new ObjectName(
            servletRequestsMBeanPatternString.replaceAll("\\*", Matcher.quoteReplacement(args[4]))),
            "totalActiveRequestSeconds");
   }
   /**
    * @param args [0] - method server host name
    *             [1] - method server process group
    *             [2] - method server manager host
    *             [3] - method server time out in milliseconds.
    * @return Returns average number of active method contexts as a SingleItemTableXYDataset that represents a single point in time.
    */
   public static XYDataset getAverageActiveMethodContexts(String[] args)
      throws Exception {
      String hostname = MBeanUtilities.cleanupString(args[0], null);
      String processGroup = MBeanUtilities.cleanupString(args[1], null);
      String defaultProcessGroup = MBeanUtilities.cleanupString(args[2], null);
      Long timeOut;
      try {
         // A missing, blank or non-numeric arg[3] gives a null timeout rather than an error.
         timeOut = Long.parseLong(args[3].trim());
      } catch (Exception ex) {
         timeOut = null;
      }
      return getAverageConcurrency(hostname, processGroup, defaultProcessGroup, timeOut,
         methodContextsMBeanName, "totalActiveContextSeconds");
   }
   /**
    * Samples one MBean on one server. The process group is used as the label key.
    */
   private static XYDataset getAverageConcurrency(String hostname,
      String processGroup, String defaultProcessGroup, Long timeOut,
      ObjectName objectName, String activeSeconds)
      throws Exception {
      javax.management.AttributeList attributeList =
         JmxConnectUtil.getAttributesFromServer(hostname, processGroup, defaultProcessGroup,
         timeOut, objectName, new String[] {"RawStatistics"});
      ArrayList<String> labels = new ArrayList<>();
      ArrayList<Long> times = new ArrayList<>();
      ArrayList<Number> values = new ArrayList<>();
      // addConcurrencyData splits hostname at '@', so a non-null hostname must contain it.
      addConcurrencyData(hostname,
         processGroup, activeSeconds, attributeList,
         labels, times, values);
      int len = labels.size();
      if (len == 0) {
         //Don't return dataset if there is no data
         return null;
      }
      // A table dataset holds a single x value, so the first time stands for all items. Both items
      // from addConcurrencyData share it anyway.
      return new SingleItemTableXYDataset(
         labels.toArray(new String[len]),
         (Number) times.get(0),
         values.toArray(new Number[len]));
   }
   
   /**
    * @param args [0] - method server host name
    *             [1] - method server process group
    *             [2] - method server manager host
    *             [3] - method server time out in milliseconds.
    * @return Returns gc counts and time as SingleItemTableXYDataset that represents a single point in time.
    */
   public static XYDataset getGCTimeData(String[] args) throws Exception {
      final String hostname = MBeanUtilities.cleanupString(args[0], null);
      final String processGroup = MBeanUtilities.cleanupString(args[1], null);
      final String defaultProcessGroup = MBeanUtilities.cleanupString(args[2], null);
      // Unlike the concurrency readers, a missing or bad timeout here throws
      // NumberFormatException.
      final long timeOut = Long.parseLong(args[3].trim());
      return getGCTimeData(hostname, processGroup, defaultProcessGroup, timeOut);
   }

   private static XYDataset getGCTimeData(String hostname,
                                          String processGroup, String defaultProcessGroup, long timeOut)
         throws Exception {
      // The order of nameArray fixes the order of the result maps: index 0 holds the GC beans and
      // index 1 holds Runtime.
      final ObjectName[] nameArray = {gcMBeanPattern, runtimeMBeanName};
      final String[][] attributes = {{"Name", "CollectionTime"}, {"Uptime"}};
      final Map<ObjectName, javax.management.AttributeList>[] attributesData =
            JmxConnectUtil.getAttributesFromServer(hostname, processGroup, defaultProcessGroup, Long.valueOf(timeOut), nameArray, null, attributes);
      // The timeout is also passed on as the time offset added to Uptime.
      return getGCTimeData(attributesData, timeOut);
   }
   
   /**
    * attributesData[1] must hold exactly one Runtime entry whose first attribute is a Long. One
    * item is added per collector plus a final "Total" item.
    */
   private static XYDataset getGCTimeData(Map<ObjectName, javax.management.AttributeList>[] attributesData, long timeOut) {
      ArrayList<String> names = new ArrayList<String>();
      // The x value is the offset plus Uptime. For example, an offset of 1000 and an Uptime of 500
      // give 1500. When called from getDSGCTimeData the offset is StartTime, so the sum is the
      // wall-clock sample time.
      Long timeMillis = timeOut +
         (Long)attributesData[1].values().iterator().next().asList().get(0).getValue();
      ArrayList<Long> times = new ArrayList<Long>();
      long total = 0;
      int len = 0;
      
      for (javax.management.AttributeList attributeList :
         attributesData[0].values()) {
         List<Attribute> attributes = attributeList.asList();
         // The order of attributes within a returned list is not assumed. The name check decides
         // which slot holds the collector name and which holds CollectionTime.
         boolean isName = "Name".equals(attributes.get(0).getName());
         names.add((String)attributes.get(isName ? 0 : 1).getValue());
         Long value = (Long)attributes.get(isName ? 1 : 0).getValue();
         times.add(value);
         // total is the sum of all collectors' CollectionTime. With collectors at 120 ms and 30 ms
         // the "Total" item is 150.
         total += value;
         ++len;
      }
      //Add total
      names.add("Total");
      times.add(total);
      ++len;
      
      return new SingleItemTableXYDataset(
         names.toArray(new String[len]),
         timeMillis,
         times.toArray(new Number[len]));
   }
   
   /**
    * @param args No args needed.
    * @return Returns gc counts and time as SingleItemTableXYDataset that represents a single point in time.
    */
   public static XYDataset getDSGCTimeData(String[] args) throws Exception {
      return getDSGCTimeData();
   }

   private static XYDataset getDSGCTimeData() throws Exception {
      final ObjectName[] nameArray = {gcMBeanPattern, runtimeMBeanName};
      // StartTime is requested as a second Runtime attribute so that it can serve as the time
      // offset.
      final String[][] attributes = {{"Name", "CollectionTime"}, {"Uptime", "StartTime"}};
      final Map<ObjectName, javax.management.AttributeList>[] attributesData;
      try (JMXConnector jmxConnector = WDSJMXConnector.getWDSJMXConnector()) {
         final DumperMBean wtDumper = MBeanServerInvocationHandler.newProxyInstance(
               jmxConnector.getMBeanServerConnection(), dumperMBeanName, DumperMBean.class, false);
         attributesData = wtDumper.getAttributes(nameArray, null, attributes);
      }
      // get(1) relies on StartTime coming back after Uptime in the list.
      return getGCTimeData(attributesData,
                           (Long) attributesData[1].values().iterator().next().asList().get(1).getValue());
   }
   
   /**
    * @param args [0] - method server host name
    *             [1] - method server process group
    *             [2] - method server manager host
    *             [3] - method server time out in milliseconds.
    * @return SingleItemTableXYDataset that represents a single point in time
    * that has JVM cpu time.
    */
   public static XYDataset getCpuTimeData(String[] args) throws Exception {
      String hostname = MBeanUtilities.cleanupString(args[0], null);
      String processGroup = MBeanUtilities.cleanupString(args[1], null);
      String defaultProcessGroup = MBeanUtilities.cleanupString(args[2], null);
      // A missing or malformed timeout throws here.
      long timeout = Long.parseLong(args[3].trim());
      return getCpuTimeData(hostname, processGroup, defaultProcessGroup,
               timeout);
   }

   private static XYDataset getCpuTimeData(String hostname,
                                           String processGroup, String defaultProcessGroup,
                                           long timeOut)
         throws Exception {
      // Index 0 holds the OperatingSystem attributes, and index 1 holds Runtime, from which Uptime
      // is taken.
      final ObjectName[] nameArray = {osMBeanName, runtimeMBeanName};
      final String[][] attributes = {{"AvailableProcessors", "ProcessCpuTime"}, {"Uptime"}};
      final Map<ObjectName, javax.management.AttributeList>[] attributesData =
            JmxConnectUtil.getAttributesFromServer(hostname, processGroup, defaultProcessGroup,
               Long.valueOf(timeOut), nameArray, null, attributes);
      final String prefix;
      if (processGroup != null) {
         // With a process group, the prefix is "<group>@<host part>:", which requires hostname to
         // contain '@'. Without one, the default process group alone names the series.
         prefix = processGroup + hostname.substring(hostname.indexOf('@')) + ':';
      } else {
         prefix = defaultProcessGroup + ':';
      }
      return getCpuTimeData(attributesData, prefix, timeOut);
   }
   private static XYDataset getCpuTimeData(Map<ObjectName, javax.management.AttributeList>[] attributesData,
                                           String prefix,
                                           long timeOut) {
      // The x value is the timeout plus Uptime, the same rule as in getGCTimeData.
      Long timeMillis = timeOut +
         (Long)attributesData[1].values().iterator().next().asList().get(0).getValue();
      List<Attribute> attributes = attributesData[0].values().iterator().next().asList();
      // The attribute order is assumed to match the request: AvailableProcessors first (Integer),
      // then ProcessCpuTime (Long).
      Integer procs = (Integer)attributes.get(0).getValue();
      Long cpuTime = (Long)attributes.get(1).getValue();
      
      return new SingleItemTableXYDataset(
         new String[]{prefix + "Procs", prefix + "CpuTime"},
         timeMillis,
         new Number[] {procs, cpuTime}
      );
   }
   
   /**
    * @param args No args needed.
    * @return SingleItemTableXYDataset that represents a single point in time
    * that has JVM cpu time.
    */
   public static XYDataset getDSCpuTimeData(String[] args) throws Exception {
      return getDSCpuTimeData();
   }

   private static XYDataset getDSCpuTimeData() throws Exception {
      final ObjectName[] nameArray = {osMBeanName, runtimeMBeanName};
      final String[][] attributes = {{"AvailableProcessors", "ProcessCpuTime"}, {"Uptime", "StartTime"}};
      final Map<ObjectName, javax.management.AttributeList>[] attributesData;
      try (JMXConnector jmxConnector = WDSJMXConnector.getWDSJMXConnector()) {
         final DumperMBean wtDumper = MBeanServerInvocationHandler.newProxyInstance(
               jmxConnector.getMBeanServerConnection(), dumperMBeanName, DumperMBean.class, false);
         attributesData = wtDumper.getAttributes(nameArray, null, attributes);
      }
      // get(1) is StartTime, so the x value becomes StartTime + Uptime.
      return getCpuTimeData(attributesData, "WindchillDS:",
                            (Long) attributesData[1].values().iterator().next().asList().get(1).getValue());
   }
   
   /**
    * @param args [0] - method server host name
    * @return SingleItemXYDataset that represents a single point in time
    * that has JVM cpu time.
    */
   public static XYDataset getSmMethodServersCpuTime(String[] args) throws Exception {
      String hostname = MBeanUtilities.cleanupString(args[0], null);
      return getSmMethodServersCpuTime(hostname);
   }

   /**
    * Runs the Dumper's getAttributes in every local method server on the given host through that
    * host's server manager. The nested signature arrays must match their argument arrays exactly.
    */
   private static XYDataset getSmMethodServersCpuTime(String hostname) throws Exception {
      final Map<?, ?> dataMap;
      try (JMXConnector jmxConnector = JmxConnectUtil.getDefaultServerManagerLocalConnector()) {
         final MethodServerMProxyMBean managerMBean = MBeanServerInvocationHandler.newProxyInstance(
               jmxConnector.getMBeanServerConnection(), methodServersMBeanName, MethodServerMProxyMBean.class, false);
         dataMap = (Map<?, ?>) managerMBean.invokeInfoOpInServerManager(
                  hostname,
                  methodServersMBeanName,
                  "invokeInfoOpInAllLocalMethodServers",
                  new Object[]{dumperMBeanName,
                               "getAttributes",
                               new Object[]{
                                  new ObjectName[]{osMBeanName, runtimeMBeanName},
                                  null,
                                  new String[][]{{"AvailableProcessors", "ProcessCpuTime"},
                                                 {"Uptime", "StartTime"}}},
                               new String[]{ObjectName[].class.getName(),
                                            QueryExp[].class.getName(),
                                            String[][].class.getName()}},
                  new String[]{ObjectName.class.getName(),
                               String.class.getName(),
                               Object[].class.getName(),
                               String[].class.getName()});
      }
      
      final ArrayList<String> names = new ArrayList<>();
      final ArrayList<Long> times = new ArrayList<>();
      final ArrayList<Number> values = new ArrayList<>();
      
      // hostname must be non-null and contain '@'; the part from '@' onward is appended to each
      // server key.
      final String hostname2 = hostname.substring(hostname.indexOf('@'));
      
      for (Map.Entry<?, ?> ps : dataMap.entrySet()) {
         final Object value = ps.getValue();
         // Servers whose answer is not a Map[] are skipped.
         if (!(value instanceof Map[])) {continue;}
         final Map<?, ?>[] data = (Map<?, ?>[]) value;
         final String prefix = (String) ps.getKey() + hostname2 + ':';
         // get data for ProcessorsAndCpuTime
         {
            // Only the first value of each map is used, so each map is expected to hold one MBean.
            final List<Attribute> attributes = ((AttributeList) data[0].values().iterator().next()).asList();
            final Integer procs = (Integer) attributes.get(0).getValue();
            final Long cpuTime = (Long) attributes.get(1).getValue();
            // get data for UptimeAndStartTime
            final Long timeMillis;
            {
               final List<Attribute> attributes2 = ((AttributeList) data[1].values().iterator().next()).asList();
               // Uptime + StartTime gives the wall-clock sample time; for example, 500 + 1000 =
               // 1500.
               timeMillis = (Long) attributes2.get(0).getValue() + (Long) attributes2.get(1).getValue();
            }
            // Each server adds a Procs item and a CpuTime item with the same time, so a chart can
            // take the change in CpuTime per change in time across servers.
            names.add(prefix + "Procs");
            times.add(timeMillis);
            values.add(procs);
            names.add(prefix + "CpuTime");
            times.add(timeMillis);
            values.add(cpuTime);
         }
      }
      int len = names.size();
      if (len == 0) {
         //Don't return dataset if there is no data
         return null;
      }
      return new SingleItemXYDataset(
         names.toArray(new String[len]),
         times.toArray(new Long[len]),
         values.toArray(new Number[len]));
   }
   
   /**
    * Memory usage as a percentage of maximum heap or perm gen size.
    * @param args [0] - method server host name
    *             [1] - method server process group
    *             [2] - method server manager host
    *             [3] - method server time out in milliseconds.
    *             [4] - The space to report on: permGen for perm gen, anything else for heap.
    * @return SingleItemTableXYDataset that represents a single point in time
    * that has heap memory usage.
    */
   public static XYDataset getPercMemUsage(String[] args)
      throws Exception {
      String hostname = MBeanUtilities.cleanupString(args[0], null);
      String processGroup = MBeanUtilities.cleanupString(args[1], null);
      String defaultProcessGroup = MBeanUtilities.cleanupString(args[2], null);
      long timeout = Long.parseLong(args[3].trim());
      // Only the exact string "permGen" selects perm gen; any other value, including null, selects
      // heap.
      boolean isPermGen = "permGen".equals(args[4]);
      return getPercMemUsage(hostname, processGroup, defaultProcessGroup,
               timeout, isPermGen);
   }

   private static XYDataset getPercMemUsage(String hostname,
                                            String processGroup, String defaultProcessGroup,
                                            long timeOut, boolean isPermGen)
         throws Exception {
      final String memAttrib = isPermGen ? "PermGenPercentUsage" : "HeapPercentUsage";
      final javax.management.AttributeList attributes = JmxConnectUtil.getAttributesFromServer(
            hostname, processGroup, defaultProcessGroup, Long.valueOf(timeOut), memoryMonitorMBeanName, new String[]{memAttrib});
      // The single requested attribute is expected to come back first, as a Double.
      final Double memUsage = (Double) attributes.asList().get(0).getValue();
      final String hostname2;
      if (processGroup != null) {
         // This label form requires hostname to contain '@' whenever a process group is given.
         hostname2 = processGroup + hostname.substring(hostname.indexOf('@'));
      } else {
         hostname2 = defaultProcessGroup;
      }
      // Uses the local clock, not a remote uptime, as the x value.
      return new SingleItemTableXYDataset(
         new String[]{hostname2},
         System.currentTimeMillis(),
         new Double[]{memUsage}
      );
   }

   /**
    * Memory usage as a percentage of maximum heap or perm gen size.
    * @param args [0] - The space to report on: permGen for perm gen, anything else for heap.
    * @return SingleItemTableXYDataset that represents a single point in time
    * that has heap memory usage.
    */
   public static XYDataset getDSPercMemUsage(String[] args) throws Exception {
      // args[0] must be present; only "permGen" selects perm gen.
      return getDSPercMemUsage("permGen".equals(args[0]));
   }

   private static XYDataset getDSPercMemUsage(boolean isPermGen) throws Exception {
      final Double memUsage;
      try (JMXConnector jmxConnector = WDSJMXConnector.getWDSJMXConnector()) {
         memUsage = (Double) jmxConnector.getMBeanServerConnection()
                                         .getAttribute(memoryMonitorMBeanName,
                                                                (isPermGen ? "PermGenPercentUsage" : "HeapPercentUsage"));
      }
      return new SingleItemTableXYDataset(new String[]{"WindchillDS " + (isPermGen ? "Perm Gen" : "Heap") + " Memory Usage"},
                                          System.currentTimeMillis(), new Double[]{memUsage});
   }

   /**
    * Memory usage as a percentage of maximum heap or perm gen size for all
    * method servers.
    * @param args [0] - Method server host name that runs MBean server to which local
    *                   method server MBean servers register.
    *             [1] - The space to report on: permGen for perm gen, anything else for heap.
    * @return SingleItemTableXYDataset that represents a single point in time
    * that has heap memory usage.
    */
   public static XYDataset getSmMethodServersPercMemUsage(String[] args)
      throws Exception {
      return getSmMethodServersPercMemUsage(MBeanUtilities.cleanupString(args[0], null), "permGen".equals(args[1]));
   }

   /**
    * Reads one memory percentage from every local method server on the host, all labeled with one
    * local timestamp.
    */
   private static XYDataset getSmMethodServersPercMemUsage(String hostname, boolean isPermGen)
         throws Exception {
      final String memAttribName = isPermGen ? "PermGenPercentUsage" : "HeapPercentUsage";
      final Map<?, ?> dataMap;
      try (JMXConnector jmxConnector = JmxConnectUtil.getDefaultServerManagerLocalConnector()) {
         final MethodServerMProxyMBean managerMBean = MBeanServerInvocationHandler.newProxyInstance(
               jmxConnector.getMBeanServerConnection(), methodServersMBeanName, MethodServerMProxyMBean.class, false);
         dataMap = (Map<?, ?>) managerMBean.invokeInfoOpInServerManager(
            hostname,
            methodServersMBeanName,
            "getAttributesFromAllLocalMethodServers",
            new Object[]{memoryMonitorMBeanName, new String[]{memAttribName}},
              new String[]{ObjectName.class.getName(), String[].class.getName()});
      }
      final long currTime = System.currentTimeMillis();
      final ArrayList<String> mbeanKeys = new ArrayList<>();
      final ArrayList<Double> memUsages = new ArrayList<>();
      // Throws if hostname is null or lacks '@'.
      final String machine = hostname.substring(hostname.indexOf('@'));
      for (Map.Entry<?, ?> mbeanAttributeEntry :
         dataMap.entrySet()) {
         Object attributeResults = mbeanAttributeEntry.getValue();
         // Entries without an AttributeList are skipped.
         if (attributeResults instanceof javax.management.AttributeList) {
            javax.management.AttributeList attributes = (javax.management.AttributeList) attributeResults;
            String mbeanKey = (String) mbeanAttributeEntry.getKey() + machine;
            Double memUsage = (Double)attributes.asList().get(0).getValue();
            mbeanKeys.add(mbeanKey);
            memUsages.add(memUsage);
         }
      }
      final int len = mbeanKeys.size();
      if (len == 0) {
         //Don't return dataset if there is no data
         return null;
      }
      return new SingleItemTableXYDataset(
         mbeanKeys.toArray(new String[len]),
         currTime,
         memUsages.toArray(new Number[len])
      );
   }

   /**
    * @param args [0] - Method server host name that runs MBean server to which local
    *                   method server MBean servers register.
    * @return SingleItemTableXYDataset that represents a single point in time.
    * Has constant label called "SystemLoadAverage".
    */
   public static XYDataset getSmSystemLoadAverage(String[] args) throws Exception {
      String hostname = MBeanUtilities.cleanupString(args[0], null);
      return getSmSystemLoadAverage(hostname);
   }

   private static XYDataset getSmSystemLoadAverage(String hostname) throws Exception {
      // Passes no process group and uses the hostname as the default group, so the server manager
      // itself is queried. A null timeout is passed.
      final Double loadAverage = (Double) JmxConnectUtil.getAttributesFromServer(
         hostname, null, hostname, null, osMBeanName, new String[]{"SystemLoadAverage"})
                                                        .asList().get(0).getValue();
      return new SingleItemTableXYDataset(new String[]{"SystemLoadAverage"}, System.currentTimeMillis(), new Double[]{loadAverage});
   }

   /**
    * The "*" is replaced by the context before this string is turned into an ObjectName; used
    * as-is it would be a wildcard pattern.
    */
   private static final String servletRequestsMBeanPatternString =
      "com.ptc:wt.servlet.system=WebAppContexts,wt.webAppContext=" +
      "*,wt.subsystem=Monitors,wt.servlet.subsystem=ServletRequests";
   private static final ObjectName methodServersMBeanName;
   static {
      // A malformed name here makes class loading fail with ExceptionInInitializerError, and every
      // later use of the class then fails with NoClassDefFoundError.
      try {
         methodServersMBeanName =
            new ObjectName("com.ptc:" + MBeanRegistry.getPropString(new String[][]{{ "wt.processGroup", "MethodServers" }}));
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
   private static final ObjectName dumperMBeanName;
   static {
      try {
         dumperMBeanName = new ObjectName("com.ptc:" + MBeanRegistry.getPropString(Dumper.OBJECT_NAME_POSTFIX));
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
   private static final ObjectName methodContextsMBeanName;
   static {
      try {
         methodContextsMBeanName =
            new ObjectName("com.ptc:" + MBeanRegistry.getPropString(MethodContextMonitor.OBJECT_NAME_POSTFIX));
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
   private static final ObjectName gcMBeanPattern;
   static {
      try {
         // A wildcard pattern, so one query returns every garbage collector bean.
         gcMBeanPattern = new ObjectName("java.lang:type=GarbageCollector,name=*");
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
   private static final ObjectName runtimeMBeanName;
   static {
      try {
         runtimeMBeanName = new ObjectName("java.lang:type=Runtime");
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
   private static final ObjectName osMBeanName;
   static {
      try {
         osMBeanName = new ObjectName("java.lang:type=OperatingSystem");
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
   private static final ObjectName memoryMonitorMBeanName;
   static {
      try {
         memoryMonitorMBeanName =
            new ObjectName("com.ptc:" + MBeanRegistry.getPropString(MemoryMonitor.OBJECT_NAME_POSTFIX));
      } catch (MalformedObjectNameException ex) {
         throw new ExceptionInInitializerError(ex);
      }
   }
}
