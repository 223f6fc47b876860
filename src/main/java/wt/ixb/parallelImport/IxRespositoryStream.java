package wt.ixb.parallelImport;

import java.util.List;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.importPreprocessor.ImportBatch;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public interface IxRespositoryStream {

	public long getSize() throws WTException;

	public StatusIndicator getIndicator() throws WTException;

	public ImportBatch getCurrentImportBatch();

	public void removeImportBatch(ImportBatch batch) throws WTException;

	public boolean isEmpty() throws WTException;

	public Dispatcher getDispatcher();

	public Importer getImporter();

	public IxbReadRepository getFullRepository();

	public List<ImportBatch> getAllImportBatches();
}
