package wt.ixb.parallelImport;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.util.WTException;

public class ImportConfigrator {

	private final IxbReadRepository repository;
	private final Importer importer;

	public ImportConfigrator(IxbReadRepository repository, Importer importer) {
		this.repository = repository;
		this.importer = importer;
	}

	public void doImport(boolean importMode) throws WTException {
		MethodContext context = MethodContext.getContext();
		Object previous = context.put(IxbHndHelper.IMPORT_CONFIGRATOR, this);
		try {
			importer.importIxbDocuments(repository, importMode);
		} finally {
			if (previous == null) {
				context.remove(IxbHndHelper.IMPORT_CONFIGRATOR);
			} else {
				context.put(IxbHndHelper.IMPORT_CONFIGRATOR, previous);
			}
		}
	}
}
