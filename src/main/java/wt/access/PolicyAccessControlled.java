package wt.access;

public interface PolicyAccessControlled extends AccessControlled {
}
