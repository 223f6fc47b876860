package wt.access;

import java.io.Serializable;

import wt.org.WTPrincipalReference;

public class AccessTableRowPrincipal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final WTPrincipalReference principalReference;
    private final boolean excluded;

    public AccessTableRowPrincipal(WTPrincipalReference principalReference, boolean excluded) {
        this.principalReference = principalReference;
        this.excluded = excluded;
    }

    public WTPrincipalReference getPrincipalReference() {
        return principalReference;
    }

    public boolean isExcluded() {
        return excluded;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AccessTableRowPrincipal)) {
            return false;
        }
        AccessTableRowPrincipal row = (AccessTableRowPrincipal) other;
        return excluded == row.excluded
                && (principalReference == null ? row.principalReference == null : principalReference.equals(row.principalReference));
    }

    @Override
    public int hashCode() {
        return (principalReference == null ? 0 : principalReference.hashCode()) * 2 + (excluded ? 1 : 0);
    }
}
