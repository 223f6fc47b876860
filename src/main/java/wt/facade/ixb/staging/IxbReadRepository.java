package wt.facade.ixb.staging;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.util.WTException;

public interface IxbReadRepository {

    public InputStream getStreamByName(String name) throws IOException, WTException;

    public String[] getFileNamesByExtension(String extension) throws WTException;

    public List<String> getNonContentFileNamesByExtension(String extension) throws WTException;

    public String[] getDocumentNames() throws WTException;

    public List<IxbDocument> getDocuments() throws WTException;

    public IxbDocument getDocumentByName(String name) throws WTException;

    public void setStatus(List<IxbDocument> documents, String status) throws WTException;

    public void setStatus(List<String> names, IxbArtifactType type, IxbArtifactIXStatus status) throws WTException;

    public long getRepositorySize() throws WTException;

    public void closeRepository() throws WTException;

    public String getIndentity() throws WTException;
}
