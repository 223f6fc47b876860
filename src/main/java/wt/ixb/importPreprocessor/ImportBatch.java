package wt.ixb.importPreprocessor;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.util.WTException;

public interface ImportBatch {

	public IxbReadRepository getRepository() throws WTException;
}
