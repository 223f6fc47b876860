package wt.org;

import java.io.Serializable;

public class AuthNameKey implements Serializable {

    static final long serialVersionUID = 1;

    private final String name;

    public AuthNameKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AuthNameKey && java.util.Objects.equals(name, ((AuthNameKey) obj).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "AuthNameKey<" + name + ">";
    }
}
