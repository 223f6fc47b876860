package wt.access;

public interface IdentityAccessControlled extends AccessControlled {
}
