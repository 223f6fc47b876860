package wt.access;

import java.util.Locale;

import wt.admin.AdminDomainRef;
import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AccessPolicyRule extends WTObject implements AccessControlList {

    static final long serialVersionUID = 1;

    AccessSelector selector;
    AclEntrySet entrySet;
    AdminDomainRef domainRef;

    public static AccessPolicyRule newAccessPolicyRule(AccessSelector selector) throws WTException {
        AccessPolicyRule rule = new AccessPolicyRule();
        rule.selector = selector;
        return rule;
    }

    public AccessSelector getSelector() {
        return selector;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public String getDisplay() {
        return selector + " " + (entrySet == null ? "[]" : entrySet.getDisplay(Locale.getDefault()));
    }
}
