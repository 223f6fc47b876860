package wt.federation;

public interface LockerRole {
}
