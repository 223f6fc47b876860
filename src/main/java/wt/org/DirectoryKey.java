package wt.org;

import java.io.Serializable;
import java.util.Locale;

public class DirectoryKey implements Serializable {

    static final long serialVersionUID = 1;

    private final String dn;
    private final String service;

    public DirectoryKey(String dn, String service) {
        this.dn = dn;
        this.service = service;
    }

    public String getDn() {
        return dn;
    }

    public String getService() {
        return service;
    }

    private static String normalize(String value) {
        return value == null ? null : value.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DirectoryKey)) {
            return false;
        }
        DirectoryKey other = (DirectoryKey) obj;
        return java.util.Objects.equals(normalize(dn), normalize(other.dn))
                && java.util.Objects.equals(normalize(service), normalize(other.service));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(normalize(dn), normalize(service));
    }

    @Override
    public String toString() {
        return "DirectoryKey<" + dn + ", " + service + ">";
    }
}
