package wt.ixb.lock;

public interface LockScopeIfc extends AutoCloseable {

	@Override
	public void close();
}
