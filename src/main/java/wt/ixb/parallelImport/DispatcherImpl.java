package wt.ixb.parallelImport;

import wt.ixb.importPreprocessor.ImportBatch;
import wt.util.WTException;

public class DispatcherImpl implements Dispatcher {

	private final IxRespositoryStream stream;

	public DispatcherImpl(IxRespositoryStream stream) {
		this.stream = stream;
	}

	@Override
	public ImportBatch nextBatch() throws WTException {
		synchronized (stream.getAllImportBatches()) {
			ImportBatch batch = stream.getCurrentImportBatch();
			if (batch != null) {
				stream.removeImportBatch(batch);
			}
			return batch;
		}
	}
}
