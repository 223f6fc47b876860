package wt.jmx.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;

import wt.jmx.annotations.MBeanOperationImpact;

public class StandardMBean extends javax.management.StandardMBean {

    private volatile MBeanInfo mbeanInfo;
    private List<ResourceBundle> resources;

    protected StandardMBean(Class<?> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
    }

    protected <T> StandardMBean(T implementation, Class<T> mbeanInterface) throws NotCompliantMBeanException {
        super(implementation, mbeanInterface);
    }

    protected StandardMBean(Class<?> mbeanInterface, boolean isMXBean) {
        super(mbeanInterface, isMXBean);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanInfo info = mbeanInfo;
        if (info == null) {
            info = createMBeanInfo(super.getMBeanInfo());
            mbeanInfo = info;
        }
        return info;
    }

    protected MBeanInfo createMBeanInfo(MBeanInfo beanInfo) {
        return beanInfo;
    }

    private synchronized List<ResourceBundle> getResourceBundles() {
        if (resources == null) {
            resources = new ArrayList<ResourceBundle>();
            addResourceBundles(getMBeanInterface());
        }
        return resources;
    }

    private void addResourceBundles(Class<?> mbeanInterface) {
        try {
            resources.add(ResourceBundle.getBundle(mbeanInterface.getName() + "Resource", Locale.getDefault(),
                                                   mbeanInterface.getClassLoader()));
        }
        catch (MissingResourceException e) {
        }
        for (Class<?> superInterface : mbeanInterface.getInterfaces())
            addResourceBundles(superInterface);
    }

    private String lookup(String key, String defaultValue) {
        for (ResourceBundle bundle : getResourceBundles()) {
            try {
                return bundle.getString(key);
            }
            catch (MissingResourceException e) {
            }
        }
        return defaultValue;
    }

    private static String signatureKey(MBeanOperationInfo op) {
        final StringBuilder sb = new StringBuilder(op.getName());
        for (MBeanParameterInfo param : op.getSignature())
            sb.append("__").append(param.getType().replace('.', '_').replace('[', '_').replace(';', '_'));
        return sb.toString();
    }

    @Override
    protected String getDescription(MBeanInfo info) {
        return lookup(getMBeanInterface().getSimpleName() + "__descr", super.getDescription(info));
    }

    @Override
    protected String getDescription(MBeanAttributeInfo info) {
        final String defaultValue = super.getDescription(info);
        String description = lookup("get" + info.getName() + "__descr", null);
        if (description == null)
            description = lookup("is" + info.getName() + "__descr", null);
        if (description == null)
            description = lookup("set" + info.getName() + "__descr", defaultValue);
        return description;
    }

    @Override
    protected String getDescription(MBeanOperationInfo info) {
        return lookup(signatureKey(info) + "__descr", lookup(info.getName() + "__descr", super.getDescription(info)));
    }

    @Override
    protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        return lookup(signatureKey(op) + "__param_" + sequence + "__descr", super.getDescription(op, param, sequence));
    }

    @Override
    protected int getImpact(MBeanOperationInfo info) {
        final MBeanParameterInfo[] signature = info.getSignature();
        for (Method method : getMBeanInterface().getMethods()) {
            if (!method.getName().equals(info.getName()) || method.getParameterCount() != signature.length)
                continue;
            final Class<?>[] paramTypes = method.getParameterTypes();
            boolean matches = true;
            for (int i = 0; i < paramTypes.length && matches; ++i)
                matches = paramTypes[i].getName().equals(signature[i].getType());
            final MBeanOperationImpact impact = (matches ? method.getAnnotation(MBeanOperationImpact.class) : null);
            if (impact != null)
                return impact.value();
        }
        return super.getImpact(info);
    }

    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        return lookup(signatureKey(op) + "__param_" + sequence + "__name", super.getParameterName(op, param, sequence));
    }
}
