package wt.ixb.lock;

public interface LockScopeIfc extends AutoCloseable {

	public void hold();

	public void release();

	@Override
	public void close();
}
