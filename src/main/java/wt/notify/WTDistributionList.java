package wt.notify;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.org.WTPrincipal;

public class WTDistributionList implements Serializable {

    static final long serialVersionUID = 1;

    private final Vector<WTPrincipal> principals = new Vector<WTPrincipal>();

    public WTDistributionList() {
    }

    public WTDistributionList(WTPrincipal principal) {
        addPrincipal(principal);
    }

    public void addPrincipal(WTPrincipal principal) {
        if (!principals.contains(principal)) {
            principals.addElement(principal);
        }
    }

    public Enumeration<WTPrincipal> getPrincipals() {
        return principals.elements();
    }
}
