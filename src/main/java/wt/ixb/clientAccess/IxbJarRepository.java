package wt.ixb.clientAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.facade.ixb.staging.IxbArtifactType;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

public class IxbJarRepository implements IxbReadRepository {

	private static final String DOCUMENT_EXTENSION = "xml";

	private final IXBJarReader reader;
	private final Map<IxbDocument, String> documentNames = new IdentityHashMap<IxbDocument, String>();
	private final Map<String, String> statuses = new HashMap<String, String>();

	public IxbJarRepository(IXBJarReader reader) {
		this.reader = reader;
	}

	public IxbJarRepository(File file) throws IOException {
		this(new IXBJarReader(file));
	}

	public IxbJarRepository(String path) throws IOException {
		this(new IXBJarReader(path));
	}

	public InputStream getStreamByName(String name) throws WTException {
		try {
			return reader.getStreamByName(name);
		} catch (IOException e) {
			throw new WTException(e);
		}
	}

	public String[] getFileNamesByExtension(String extension) throws WTException {
		return reader.getFileNamesByExtension(extension);
	}

	public List<String> getNonContentFileNamesByExtension(String extension) throws WTException {
		return new ArrayList<String>(Arrays.asList(reader.getNonContentFileNamesByExtension(extension)));
	}

	public String[] getDocumentNames() throws WTException {
		return reader.getNonContentFileNamesByExtension(DOCUMENT_EXTENSION);
	}

	public List<IxbDocument> getDocuments() throws WTException {
		List<IxbDocument> documents = new ArrayList<IxbDocument>();
		for (String name : getDocumentNames()) {
			documents.add(getDocumentByName(name));
		}
		return documents;
	}

	public IxbDocument getDocumentByName(String name) throws WTException {
		IxbDocument document = IxbHelper.newIxbDocument(getStreamByName(name), false);
		documentNames.put(document, name);
		return document;
	}

	public void setStatus(List<IxbDocument> documents, String status) throws WTException {
		for (IxbDocument document : documents) {
			String name = documentNames.get(document);
			if (name != null)
				statuses.put(name, status);
		}
	}

	public void setStatus(List<String> names, IxbArtifactType type, IxbArtifactIXStatus status) throws WTException {
		for (String name : names)
			statuses.put(name, status.toString());
	}

	public long getRepositorySize() throws WTException {
		return reader.getJarSize();
	}

	public String getIndentity() throws WTException {
		return reader.tmpJarFile.getName();
	}

	public void closeRepository() throws WTException {
		try {
			reader.close();
		} catch (IOException e) {
			throw new WTException(e);
		}
	}
}
