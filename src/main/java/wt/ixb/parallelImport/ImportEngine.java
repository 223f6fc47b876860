package wt.ixb.parallelImport;

import java.util.concurrent.Callable;

import wt.util.WTException;

public interface ImportEngine extends Callable<Boolean> {

	public void stop() throws WTException;
}
