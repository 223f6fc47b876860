package wt.ixb.parallelImport;

import wt.ixb.importPreprocessor.ImportBatch;
import wt.util.WTException;

public interface Dispatcher {

	public ImportBatch nextBatch() throws WTException;
}
