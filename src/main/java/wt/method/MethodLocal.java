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
        return MethodContext.getContext();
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
