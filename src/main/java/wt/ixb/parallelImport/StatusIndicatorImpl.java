package wt.ixb.parallelImport;

import wt.util.WTException;

public class StatusIndicatorImpl implements StatusIndicator {

	private final IxRespositoryStream stream;
	private final int totalBatches;

	public StatusIndicatorImpl(IxRespositoryStream stream) {
		this.stream = stream;
		this.totalBatches = stream.getAllImportBatches().size();
	}

	@Override
	public int getPercentComplete() throws WTException {
		if (totalBatches == 0) {
			return 100;
		}
		int remaining;
		synchronized (stream.getAllImportBatches()) {
			remaining = stream.getAllImportBatches().size();
		}
		return (totalBatches - remaining) * 100 / totalBatches;
	}
}
