package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;

public final class JmxVisitorUtilities {

    private JmxVisitorUtilities() {
    }

    public interface JmxConnectionVisitor<T> {
        T visit(MBeanServerConnection connection) throws Exception;
    }

    public static final class NamedResult<T> {
        private final String name;
        private final T result;

        public NamedResult(String name, T result) {
            this.name = name;
            this.result = result;
        }

        public String getName() { return name; }
        public T getResult() { return result; }
    }

    public interface NamedResultCallable<T> extends Callable<NamedResult<T>> {
        NamedResult<T> call();
    }

    public static <T> Map<String,Object> getTaskResults(Collection<? extends Callable<NamedResult<T>>> callables,
                                                       ExecutorService executor) {
        final List<Future<NamedResult<T>>> futures = new ArrayList<Future<NamedResult<T>>>(callables.size());
        for (Callable<NamedResult<T>> callable : callables)
            futures.add(executor.submit(callable));
        final Map<String,Object> results = new LinkedHashMap<String,Object>();
        for (Future<NamedResult<T>> future : futures) {
            try {
                final NamedResult<T> namedResult = future.get();
                if (namedResult != null)
                    results.put(namedResult.getName(), namedResult.getResult());
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            catch (ExecutionException e) {
                results.put(String.valueOf(results.size()), e.getCause());
            }
        }
        return results;
    }

    public static final class GetAttributesVisitor implements JmxConnectionVisitor<AttributeList> {
        private final ObjectName mbeanName;
        private final String[] attributeNames;

        public GetAttributesVisitor(ObjectName mbeanName, String[] attributeNames) {
            this.mbeanName = mbeanName;
            this.attributeNames = attributeNames;
        }

        public AttributeList visit(MBeanServerConnection connection) throws Exception {
            return connection.getAttributes(mbeanName, attributeNames);
        }
    }

    public static final class SetAttributesVisitor implements JmxConnectionVisitor<AttributeList> {
        private final ObjectName mbeanName;
        private final AttributeList attributes;

        public SetAttributesVisitor(ObjectName mbeanName, AttributeList attributes) {
            this.mbeanName = mbeanName;
            this.attributes = attributes;
        }

        public AttributeList visit(MBeanServerConnection connection) throws Exception {
            return connection.setAttributes(mbeanName, attributes);
        }
    }

    public static final class InvokeVisitor implements JmxConnectionVisitor<Object> {
        private final ObjectName mbeanName;
        private final String operation;
        private final Object[] params;
        private final String[] signature;

        public InvokeVisitor(ObjectName mbeanName, String operation, Object[] params, String[] signature) {
            this.mbeanName = mbeanName;
            this.operation = operation;
            this.params = params;
            this.signature = signature;
        }

        public Object visit(MBeanServerConnection connection) throws Exception {
            return connection.invoke(mbeanName, operation, params, signature);
        }
    }

    public static final class InvokeInfoOpVisitor implements JmxConnectionVisitor<Object> {
        private final ObjectName dumperName;
        private final ObjectName mbeanName;
        private final String operation;
        private final Object[] params;
        private final String[] signature;

        public InvokeInfoOpVisitor(ObjectName mbeanName, String operation, Object[] params, String[] signature) {
            this(MBeanRegistry.createObjectName(Dumper.OBJECT_NAME_POSTFIX), mbeanName, operation, params, signature);
        }

        public InvokeInfoOpVisitor(ObjectName dumperName, ObjectName mbeanName, String operation, Object[] params,
                                   String[] signature) {
            this.dumperName = dumperName;
            this.mbeanName = mbeanName;
            this.operation = operation;
            this.params = params;
            this.signature = signature;
        }

        public Object visit(MBeanServerConnection connection) throws Exception {
            return connection.invoke(dumperName, "invokeInfoOperation",
                                     new Object[] {mbeanName, operation, params, signature},
                                     new String[] {ObjectName.class.getName(), String.class.getName(),
                                                   Object[].class.getName(), String[].class.getName()});
        }
    }
}
