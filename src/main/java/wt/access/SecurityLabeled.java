package wt.access;

public interface SecurityLabeled extends AccessControlled {
}
