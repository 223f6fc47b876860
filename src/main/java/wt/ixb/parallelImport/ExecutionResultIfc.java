package wt.ixb.parallelImport;

import java.util.List;

public interface ExecutionResultIfc {

	public boolean isSuccessful();

	public List<Throwable> getFailures();
}
