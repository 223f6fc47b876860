package wt.method;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.SelfAwareMBean;

public final class MethodContextSet extends SelfAwareMBean implements MethodContextSetMBean {

    private final long id;
    private final Timestamp creationTime = new Timestamp(System.currentTimeMillis());
    private final Map<MethodContext, ObjectName> contexts = new LinkedHashMap<MethodContext, ObjectName>();

    private MethodContextSet(long id, MethodContext[] contexts) throws NotCompliantMBeanException {
        super(MethodContextSetMBean.class);
        this.id = id;
        for (MethodContext context : contexts) {
            this.contexts.put(context, null);
        }
    }

    static MethodContextSet newMethodContextSet(MethodContextMonitor monitor, long id, MethodContext[] contexts) {
        try {
            MethodContextSet set = new MethodContextSet(id, contexts);
            set.setOwnerMBean(monitor);
            return set;
        } catch (NotCompliantMBeanException e) {
            throw new RuntimeException(e);
        }
    }

    ObjectName register(MethodContextMonitor monitor) {
        setOwnerMBean(monitor);
        return register();
    }

    @Override
    public String[][] getObjectNameSuffix() {
        return new String[][] { { "MethodContextSet", String.valueOf(id) } };
    }

    @Override
    protected synchronized void onStart() {
        ObjectName setName = getObjectName();
        for (Map.Entry<MethodContext, ObjectName> entry : contexts.entrySet()) {
            MethodContext context = entry.getKey();
            String name = MBeanRegistry.getPostfixedObjectNameString(setName,
                new String[][] { { "MethodContext", context.getId().toString() } });
            entry.setValue(MBeanRegistry.registerMBean(context.mbean, name));
        }
    }

    @Override
    protected synchronized void onStop() {
        for (ObjectName name : contexts.values()) {
            if (name != null) {
                MBeanRegistry.unregisterMBean(name);
            }
        }
        contexts.clear();
    }

    private synchronized List<MethodContextMBean> mbeans() {
        List<MethodContextMBean> list = new ArrayList<MethodContextMBean>(contexts.size());
        for (MethodContext context : contexts.keySet()) {
            list.add(context.mbean);
        }
        return list;
    }

    public long getId() {
        return id;
    }

    public Timestamp getCreationTime() {
        return creationTime;
    }

    public synchronized int getContextCount() {
        return contexts.size();
    }

    public synchronized int getCompletedContextCount() {
        int n = 0;
        for (MethodContext context : contexts.keySet()) {
            if (context.completed) {
                n++;
            }
        }
        return n;
    }

    public int getErrorCount() {
        int n = 0;
        for (MethodContextMBean mbean : mbeans()) {
            if (mbean.isError()) {
                n++;
            }
        }
        return n;
    }

    private double average(ToDoubleFunction<MethodContextMBean> f) {
        List<MethodContextMBean> list = mbeans();
        if (list.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (MethodContextMBean mbean : list) {
            sum += f.applyAsDouble(mbean);
        }
        return sum / list.size();
    }

    private double max(ToDoubleFunction<MethodContextMBean> f) {
        double max = 0.0;
        for (MethodContextMBean mbean : mbeans()) {
            max = Math.max(max, f.applyAsDouble(mbean));
        }
        return max;
    }

    private String[] idsByDecreasing(ToDoubleFunction<MethodContextMBean> f) {
        MethodContextMBean[] array = mbeans().toArray(new MethodContextMBean[0]);
        Arrays.sort(array, Comparator.comparingDouble(f).reversed());
        String[] ids = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            ids[i] = array[i].getId();
        }
        return ids;
    }

    public double getAverageContextSeconds() {
        return average(MethodContextMBean::getElapsedTotalSeconds);
    }

    public double getLongestContextSeconds() {
        return max(MethodContextMBean::getElapsedTotalSeconds);
    }

    public double getAverageContextCpuSeconds() {
        return average(MethodContextMBean::getElapsedTotalCpuSeconds);
    }

    public double getLongestContextCpuSeconds() {
        return max(MethodContextMBean::getElapsedTotalCpuSeconds);
    }

    public String[] getContextIdsByContextTime() {
        return idsByDecreasing(MethodContextMBean::getElapsedTotalSeconds);
    }

    public String[] getContextIdsByCpuTime() {
        return idsByDecreasing(MethodContextMBean::getElapsedTotalCpuSeconds);
    }

    public String[] getContextIdsByJDBCTime() {
        return idsByDecreasing(MethodContextMBean::getElapsedJDBCSeconds);
    }

    public String[] getContextIdsByPercentageCpuTime() {
        return idsByDecreasing(MethodContextMBean::getPercentageOfTotalCpuTime);
    }

    public String[] getSynopses() {
        List<String> list = new ArrayList<String>();
        for (MethodContextMBean mbean : mbeans()) {
            list.add(mbean.getSynopsis());
        }
        return list.toArray(new String[list.size()]);
    }

    public String[] getUsersNames() {
        List<String> list = new ArrayList<String>();
        for (MethodContextMBean mbean : mbeans()) {
            list.add(mbean.getUserName());
        }
        return list.toArray(new String[list.size()]);
    }

    public synchronized void removeCompletedContexts() {
        Iterator<Map.Entry<MethodContext, ObjectName>> it = contexts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MethodContext, ObjectName> entry = it.next();
            if (entry.getKey().completed) {
                if (entry.getValue() != null) {
                    MBeanRegistry.unregisterMBean(entry.getValue());
                }
                it.remove();
            }
        }
    }

    public void remove() {
        deregister();
    }
}
