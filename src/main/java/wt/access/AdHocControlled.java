package wt.access;

public interface AdHocControlled extends AccessControlled, AccessControlList {

    AclEntrySet getEntrySet();

    void setEntrySet(AclEntrySet entrySet);
}
