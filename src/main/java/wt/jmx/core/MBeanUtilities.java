package wt.jmx.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import wt.util.WTProperties;

public final class MBeanUtilities {

    public static final long VM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();
    public static final ThreadMXBean THREAD_MBEAN = ManagementFactory.getThreadMXBean();
    public static final boolean THREAD_CONTENTION_MONITORING_SUPPORTED = THREAD_MBEAN.isThreadContentionMonitoringSupported();
    public static final boolean CURRENT_THREAD_CPU_TIME_SUPPORTED = THREAD_MBEAN.isCurrentThreadCpuTimeSupported();
    public static final boolean NON_CURRENT_THREAD_CPU_TIME_SUPPORTED = THREAD_MBEAN.isThreadCpuTimeSupported();

    private static final OperatingSystemMXBean OS_MBEAN = ManagementFactory.getOperatingSystemMXBean();
    private static final AtomicLong NOTIFICATION_SEQUENCE = new AtomicLong();

    private MBeanUtilities() {
    }

    public static Properties getProperties() {
        try {
            return WTProperties.getLocalProperties();
        }
        catch (IOException e) {
            return System.getProperties();
        }
    }

    public static JMXServiceURL getLocalJMXServiceURL(String localJmxUrl, int jvmId, Logger logger) throws IOException {
        if (localJmxUrl != null)
            return new JMXServiceURL(localJmxUrl);
        if (logger.isDebugEnabled())
            logger.debug("No local JMX URL given; attaching to process " + jvmId);
        try {
            final VirtualMachine vm = VirtualMachine.attach(String.valueOf(jvmId));
            try {
                return new JMXServiceURL(vm.startLocalManagementAgent());
            }
            finally {
                vm.detach();
            }
        }
        catch (AttachNotSupportedException e) {
            throw new IOException(e);
        }
    }

    public static String cleanupString(String string, String defaultValue) {
        if (string == null)
            return defaultValue;
        final String trimmed = string.trim();
        return (trimmed.length() == 0 ? defaultValue : trimmed);
    }

    public static String capitalizeString(String string) {
        if (string == null || string.length() == 0)
            return string;
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    public static int getInitialHashCapacity(int size, float loadFactor) {
        return Math.max((int) (size / loadFactor) + 1, 1);
    }

    public static <K,V> HashMap<K,V> newHashMap(int size, float loadFactor) {
        return new HashMap<K,V>(getInitialHashCapacity(size, loadFactor), loadFactor);
    }

    public static <K,V> LinkedHashMap<K,V> newLinkedHashMap(int size, float loadFactor) {
        return new LinkedHashMap<K,V>(getInitialHashCapacity(size, loadFactor), loadFactor);
    }

    public static <E> HashSet<E> newHashSet(int size, float loadFactor) {
        return new HashSet<E>(getInitialHashCapacity(size, loadFactor), loadFactor);
    }

    public static TabularDataSupport newTabularDataSupport(TabularType type, int size, float loadFactor) {
        return new TabularDataSupport(type, getInitialHashCapacity(size, loadFactor), loadFactor);
    }

    public static String formatMessage(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    public static long getNotificationSequenceNumber() {
        return NOTIFICATION_SEQUENCE.incrementAndGet();
    }

    public static long getMidnightTomorrowMorning(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static String renderAsTimestampPlusTimeZone(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z").format(date);
    }

    @SuppressWarnings("rawtypes")
    public static MBeanInfo fixOpenMBeanAttrInfo(MBeanInfo info, Map<String,? extends OpenType> replacements) {
        final MBeanAttributeInfo[] attrs = info.getAttributes().clone();
        for (int i = 0; i < attrs.length; ++i) {
            final OpenType<?> openType = replacements.get(attrs[i].getName());
            if (openType != null) {
                final MBeanAttributeInfo attr = attrs[i];
                attrs[i] = new OpenMBeanAttributeInfoSupport(attr.getName(), attr.getDescription(), openType,
                                                             attr.isReadable(), attr.isWritable(), attr.isIs());
            }
        }
        final Descriptor descriptor = info.getDescriptor();
        return new MBeanInfo(info.getClassName(), info.getDescription(), attrs, info.getConstructors(),
                             info.getOperations(), info.getNotifications(), descriptor);
    }

    public static String xmlEscape(String string) {
        if (string == null)
            return null;
        final StringBuilder sb = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); ++i) {
            final char c = string.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isThreadCpuTimeEnabled() {
        return THREAD_MBEAN.isThreadCpuTimeEnabled();
    }

    public static long getElapsedCpuTime(long threadId, boolean userTime, long startNanos) {
        final long nanos = (userTime ? THREAD_MBEAN.getThreadUserTime(threadId) : THREAD_MBEAN.getThreadCpuTime(threadId));
        return (nanos < 0L ? 0L : nanos - startNanos);
    }

    public static long getProcessCpuTime() {
        if (OS_MBEAN instanceof com.sun.management.OperatingSystemMXBean)
            return ((com.sun.management.OperatingSystemMXBean) OS_MBEAN).getProcessCpuTime();
        return -1L;
    }

    public static boolean isThreadAllocatedMemoryMonitoringEnabled() {
        return (THREAD_MBEAN instanceof com.sun.management.ThreadMXBean) &&
               ((com.sun.management.ThreadMXBean) THREAD_MBEAN).isThreadAllocatedMemorySupported() &&
               ((com.sun.management.ThreadMXBean) THREAD_MBEAN).isThreadAllocatedMemoryEnabled();
    }

    public static long getThreadAllocatedBytes(long threadId) {
        if (isThreadAllocatedMemoryMonitoringEnabled())
            return ((com.sun.management.ThreadMXBean) THREAD_MBEAN).getThreadAllocatedBytes(threadId);
        return -1L;
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause != null && cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        return cause;
    }

    public static String[] getExceptionStackTrace(Throwable throwable) {
        if (throwable == null)
            return null;
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString().split("\\r?\\n");
    }

    public static String[] getThreadInfoAsStringArray(long threadId) {
        final ThreadInfo info = THREAD_MBEAN.getThreadInfo(threadId, Integer.MAX_VALUE);
        if (info == null)
            return null;
        final StackTraceElement[] stack = info.getStackTrace();
        final String[] result = new String[stack.length];
        for (int i = 0; i < stack.length; ++i)
            result[i] = stack[i].toString();
        return result;
    }

    public static String[] getThreadInfoAsStringArray(String className, String methodName) {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        final List<String> result = new ArrayList<String>(stack.length);
        boolean found = false;
        for (StackTraceElement element : stack) {
            if (!found && className.equals(element.getClassName()) && methodName.equals(element.getMethodName()))
                found = true;
            if (found)
                result.add(element.toString());
        }
        return result.toArray(new String[result.size()]);
    }

    public static String getFullStackTraceAsString() {
        final StringBuilder sb = new StringBuilder(8192);
        sb.append("Full thread dump:\n");
        for (ThreadInfo info : THREAD_MBEAN.dumpAllThreads(THREAD_MBEAN.isObjectMonitorUsageSupported(),
                                                            THREAD_MBEAN.isSynchronizerUsageSupported())) {
            sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId())
              .append(' ').append(info.getThreadState());
            if (info.getLockName() != null)
                sb.append(" on ").append(info.getLockName());
            sb.append('\n');
            for (StackTraceElement element : info.getStackTrace())
                sb.append("\tat ").append(element).append('\n');
            sb.append('\n');
        }
        return sb.toString();
    }

    public static String getStringArrayAsString(String[] strings) {
        if (strings == null)
            return null;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.length; ++i) {
            if (i > 0)
                sb.append(',');
            sb.append(strings[i]);
        }
        return sb.toString();
    }

    public static String getStringArrayAsMultilineString(String[] strings) {
        if (strings == null)
            return null;
        final StringBuilder sb = new StringBuilder();
        for (String string : strings)
            sb.append(string).append(System.lineSeparator());
        return sb.toString();
    }

    public static String[] getStringArrayFromString(String string, String[] defaultValue) {
        string = cleanupString(string, null);
        if (string == null)
            return defaultValue;
        final List<String> result = new ArrayList<String>();
        for (String part : string.split(",")) {
            part = part.trim();
            if (part.length() > 0)
                result.add(part);
        }
        return result.toArray(new String[result.size()]);
    }

    public static HashSet<String> getStringSetFromString(String string, float loadFactor) {
        final String[] strings = getStringArrayFromString(string, new String[0]);
        final HashSet<String> set = newHashSet(strings.length, loadFactor);
        set.addAll(Arrays.asList(strings));
        return set;
    }

    public static boolean insertEntryIfNotPresent(AtomicReference<String[]> arrayRef, String entry) {
        final String[] array = arrayRef.get();
        if (array != null && Arrays.asList(array).contains(entry))
            return true;
        final String[] newArray = (array == null ? new String[1] : Arrays.copyOf(array, array.length + 1));
        newArray[newArray.length - 1] = entry;
        arrayRef.set(newArray);
        return false;
    }

    public static URL getAppropriateURL(String path) {
        final String location = cleanupString(path, null);
        if (location == null)
            return null;
        try {
            return new URL(location);
        }
        catch (java.net.MalformedURLException e) {
        }
        File file = new File(location);
        if (!file.isAbsolute() && !file.exists()) {
            final String home = getProperties().getProperty("wt.home");
            if (home != null && new File(home, location).exists())
                file = new File(home, location);
        }
        if (file.exists()) {
            try {
                return file.toURI().toURL();
            }
            catch (java.net.MalformedURLException e) {
                return null;
            }
        }
        final ClassLoader loader = MBeanUtilities.class.getClassLoader();
        return loader.getResource(location.startsWith("/") ? location.substring(1) : location);
    }

    public static long getLastModified(URL url) throws IOException {
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).lastModified();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        URLConnection connection = url.openConnection();
        try {
            return connection.getLastModified();
        } finally {
            connection.getInputStream().close();
        }
    }

    public static Object removeAttribute(AttributeList attrList, String name) {
        for (Iterator<Object> iter = attrList.iterator(); iter.hasNext();) {
            final Attribute attr = (Attribute) iter.next();
            if (name.equals(attr.getName())) {
                iter.remove();
                return attr.getValue();
            }
        }
        return null;
    }
}
