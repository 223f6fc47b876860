package wt.method;

public class MethodLocal<T> {

    public interface Scope {

        <T> void registerMethodLocal(MethodLocal<T> local, ValueHolder<T> valueHolder);

        <T> ValueHolder<T> getMethodLocalValueHolder(MethodLocal<T> local);

        void unregisterMethodLocal(MethodLocal<?> local);
    }

    public static final class ValueHolder<T> {
        public T value;

        public ValueHolder(T value) {
            this.value = value;
        }
    }

    private final boolean inheritable;

    public MethodLocal() {
        this(false);
    }

    public MethodLocal(boolean inheritable) {
        this.inheritable = inheritable;
    }

    public final boolean isInheritable() {
        return inheritable;
    }

    protected T initialValue() {
        return null;
    }

    protected T childValue(T parentValue) {
        return parentValue;
    }

    protected Scope getScope() {
        if (!RemoteMethodServer.ServerFlag && MethodContext.getContext(Thread.currentThread()) == null) {
            return CLIENT_SCOPE.get();
        }
        return MethodContext.getContext();
    }

    private static final ThreadLocal<Scope> CLIENT_SCOPE = ThreadLocal.withInitial(ClientScope::new);

    private static final class ClientScope implements Scope {
        private final java.util.Map<MethodLocal<?>, ValueHolder<?>> values = new java.util.WeakHashMap<>();

        public <T> void registerMethodLocal(MethodLocal<T> local, ValueHolder<T> valueHolder) {
            values.put(local, valueHolder);
        }

        @SuppressWarnings("unchecked")
        public <T> ValueHolder<T> getMethodLocalValueHolder(MethodLocal<T> local) {
            return (ValueHolder<T>) values.get(local);
        }

        public void unregisterMethodLocal(MethodLocal<?> local) {
            values.remove(local);
        }
    }

    public T get() {
        Scope scope = getScope();
        ValueHolder<T> holder = scope.getMethodLocalValueHolder(this);
        if (holder == null) {
            holder = new ValueHolder<T>(initialValue());
            scope.registerMethodLocal(this, holder);
        }
        return holder.value;
    }

    public void set(T value) {
        Scope scope = getScope();
        ValueHolder<T> holder = scope.getMethodLocalValueHolder(this);
        if (holder == null) {
            scope.registerMethodLocal(this, new ValueHolder<T>(value));
        } else {
            holder.value = value;
        }
    }

    public void remove() {
        getScope().unregisterMethodLocal(this);
    }
}
