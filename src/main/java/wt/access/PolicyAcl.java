package wt.access;

import java.util.Locale;

import wt.fc.WTObject;
import wt.util.WTException;

public class PolicyAcl extends WTObject implements AccessControlList {

    static final long serialVersionUID = 1;

    AccessSelector selector;
    AclEntrySet entrySet;

    public static PolicyAcl newPolicyAcl(AccessSelector selector) throws WTException {
        PolicyAcl acl = new PolicyAcl();
        acl.selector = selector;
        return acl;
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

    public String getDisplay() {
        return selector + " " + (entrySet == null ? "[]" : entrySet.getDisplay(Locale.getDefault()));
    }
}
