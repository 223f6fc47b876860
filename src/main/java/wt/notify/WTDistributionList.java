package wt.notify;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

public class WTDistributionList implements Serializable {

    static final long serialVersionUID = 1;

    private final Vector<WTPrincipalReference> principals = new Vector<WTPrincipalReference>();

    public WTDistributionList() {
    }

    public WTDistributionList(WTPrincipal principal) throws WTException {
        addPrincipal(WTPrincipalReference.newWTPrincipalReference(principal));
    }

    public void addPrincipal(WTPrincipalReference principal) {
        if (!principals.contains(principal)) {
            principals.addElement(principal);
        }
    }

    public Enumeration<WTPrincipalReference> getPrincipals() {
        return principals.elements();
    }
}
