package wt.notify;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.WTReference;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;

public class WTDistributionList implements DistributionList, Serializable {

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

    public void addPrincipal(WTPrincipal principal) throws WTException {
        addPrincipal(WTPrincipalReference.newWTPrincipalReference(principal));
    }

    public void addRecipient(WTReference recipient) {
        addPrincipal((WTPrincipalReference) recipient);
    }

    public Enumeration<WTPrincipalReference> getPrincipals() {
        return principals.elements();
    }

    public void addUser(WTUser user) throws WTException {
        addPrincipal(WTPrincipalReference.newWTPrincipalReference(user));
    }

    public Enumeration<WTPrincipalReference> getResolvedUsers() throws WTException {
        Vector<WTPrincipalReference> users = new Vector<WTPrincipalReference>();
        for (WTPrincipalReference reference : principals) {
            WTPrincipal principal = reference.getPrincipal();
            if (principal instanceof WTGroup) {
                Enumeration members = ((WTGroup) principal).members();
                while (members.hasMoreElements()) {
                    Object member = members.nextElement();
                    if (member instanceof WTUser) {
                        WTPrincipalReference memberReference = WTPrincipalReference.newWTPrincipalReference((WTUser) member);
                        if (!users.contains(memberReference)) {
                            users.addElement(memberReference);
                        }
                    }
                }
            } else if (!users.contains(reference)) {
                users.addElement(reference);
            }
        }
        return users.elements();
    }
}
