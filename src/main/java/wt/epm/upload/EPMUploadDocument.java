package wt.epm.upload;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.util.EPMException;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;

public abstract class EPMUploadDocument {

    private final EPMUpload upload;
    private final EPMNDDocument nddocument;
    private CacheDocument cachedDocument;

    protected EPMUploadDocument(EPMUpload upload, EPMNDDocument nddocument) throws WTException {
        if (upload == null) {
            throw new EPMException("NDI ERROR: upload object has no upload.");
        }
        this.upload = upload;
        this.nddocument = nddocument;
        checkNDDocument();
    }

    protected void checkNDDocument() throws WTException {
        if (nddocument == null) {
            throw new EPMException("NDI ERROR: upload object does not have neutral data.");
        }
    }

    public EPMUpload getUpload() {
        return upload;
    }

    public EPMNDDocument getNDDocument() {
        return nddocument;
    }

    public String getNDCADName() throws WTException {
        return nddocument == null ? null : nddocument.getCadName();
    }

    public CacheDocument getCachedDocument() throws WTException {
        return getCachedDocument(false, true);
    }

    public CacheDocument getCachedDocument(boolean lookup, boolean allowMissing) throws WTException {
        if (cachedDocument == null && lookup) {
            String cadName = getNDCADName();
            if (cadName != null) {
                cachedDocument = upload.getCache().getCacheDocumentByCADName(cadName);
            }
        }
        if (cachedDocument == null && !allowMissing) {
            throw new EPMException("NDI ERROR: no cached document for \"" + getNDCADName() + "\".");
        }
        return cachedDocument;
    }

    public boolean isPersistent() throws WTException {
        return cachedDocument != null && PersistenceHelper.isPersistent(cachedDocument.getDocument());
    }

    public CacheDocument resolveDocument() throws WTException {
        if (getCachedDocument(true, true) == null && nddocument != null) {
            EPMDocument document = upload.createNewEPMDocument(nddocument.getNumber(), nddocument.getCadName(),
                    nddocument.getName(), nddocument.getType(), nddocument.getSubType(), 0, true,
                    null, null, nddocument.getOrganization(), EPMUpload.DEFAULT_QUANTITY_UNIT,
                    getTypeDefinitionReference(), nddocument.isDerived(), null, nddocument.getVersion(),
                    nddocument.getLengthScale(), nddocument.getMinimumRequired(), nddocument.getMaximumAllowed(),
                    nddocument.isCollapsible(), nddocument.getGenericType(), null);
            cachedDocument = upload.createCacheDocument(document);
        }
        return cachedDocument;
    }

    private TypeDefinitionReference getTypeDefinitionReference() throws WTException {
        return nddocument.getSoftType() == null ? null : nddocument.getSoftType().getTypeDefinitionReference();
    }

    public abstract void preUpload() throws WTException;

    public abstract void upload() throws WTException;

    public abstract void postUpload() throws WTException;

    protected abstract void populateChoiceInfo(WTCollection choices, Map<String, Collection<List<String>>> type2NameList)
            throws WTException;

    @Override
    public String toString() {
        try {
            return getClass().getName() + "[" + getNDCADName() + "]";
        } catch (WTException e) {
            return getClass().getName();
        }
    }
}
