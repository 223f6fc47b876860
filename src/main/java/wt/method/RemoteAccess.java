package wt.method;

public interface RemoteAccess {
}
