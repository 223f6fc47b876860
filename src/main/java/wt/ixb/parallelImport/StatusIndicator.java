package wt.ixb.parallelImport;

import wt.util.WTException;

public interface StatusIndicator {

	public int getPercentComplete() throws WTException;
}
