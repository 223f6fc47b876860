package wt.servlet;

import java.io.Serializable;
import java.util.UUID;

public final class RequestId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public RequestId() {
        this(UUID.randomUUID().toString());
    }

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RequestId) && id.equals(((RequestId) o).id);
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
