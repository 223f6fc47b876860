package wt.access;

public interface AdHocControlled extends AccessControlled {

    AclEntrySet getEntrySet();
}
