package wt.ixb.parallelImport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.facade.ixb.staging.IxbArtifactType;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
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
			TreeMap<Integer, List<IxbDocument>> byPriority = new TreeMap<Integer, List<IxbDocument>>();
			for (IxbDocument document : repository.getDocuments()) {
				ElementImporter handler = importer.getImportHandler(document.getTag());
				Integer priority = Integer.valueOf(handler == null ? Integer.MAX_VALUE : handler.getImportPriority());
				if (!byPriority.containsKey(priority))
					byPriority.put(priority, new ArrayList<IxbDocument>());
				byPriority.get(priority).add(document);
			}
			for (List<IxbDocument> documents : byPriority.values())
				importer.importIxbDocuments(new PriorityGroup(repository, documents), importMode);
		} finally {
			if (previous == null) {
				context.remove(IxbHndHelper.IMPORT_CONFIGRATOR);
			} else {
				context.put(IxbHndHelper.IMPORT_CONFIGRATOR, previous);
			}
		}
	}

	private static final class PriorityGroup implements IxbReadRepository {

		private final IxbReadRepository repository;
		private final List<IxbDocument> documents;

		PriorityGroup(IxbReadRepository repository, List<IxbDocument> documents) {
			this.repository = repository;
			this.documents = documents;
		}

		public List<IxbDocument> getDocuments() {
			return documents;
		}

		public InputStream getStreamByName(String name) throws IOException, WTException {
			return repository.getStreamByName(name);
		}

		public String[] getFileNamesByExtension(String extension) throws WTException {
			return repository.getFileNamesByExtension(extension);
		}

		public List<String> getNonContentFileNamesByExtension(String extension) throws WTException {
			return repository.getNonContentFileNamesByExtension(extension);
		}

		public String[] getDocumentNames() throws WTException {
			return repository.getDocumentNames();
		}

		public IxbDocument getDocumentByName(String name) throws WTException {
			return repository.getDocumentByName(name);
		}

		public void setStatus(List<IxbDocument> documents, String status) throws WTException {
			repository.setStatus(documents, status);
		}

		public void setStatus(List<String> names, IxbArtifactType type, IxbArtifactIXStatus status) throws WTException {
			repository.setStatus(names, type, status);
		}

		public long getRepositorySize() throws WTException {
			return repository.getRepositorySize();
		}

		public void closeRepository() throws WTException {
			repository.closeRepository();
		}

		public String getIndentity() throws WTException {
			return repository.getIndentity();
		}
	}
}
