package wt.method;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class MethodContextId implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String VM_PREFIX = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
    private static final AtomicLong counter = new AtomicLong();

    private final String id;

    public MethodContextId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id");
        }
        this.id = id;
    }

    public static MethodContextId newMethodContextId() {
        return new MethodContextId(VM_PREFIX + ';' + Long.toString(counter.incrementAndGet(), 36));
    }

    public static MethodContextId parse(String idString) {
        return (idString != null ? new MethodContextId(idString.trim()) : null);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof MethodContextId) && id.equals(((MethodContextId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
