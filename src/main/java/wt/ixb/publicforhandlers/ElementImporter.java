package wt.ixb.publicforhandlers;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.util.WTException;

public interface ElementImporter {

	public void checkConflicts(IxbElement element, Importer importer) throws WTException;

	public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException;

	public void _checkConflicts(IxbElement element, Importer importer) throws WTException;

	public void _checkConflicts(List<IxbElement> elements, Importer importer, String type, String namespace) throws WTException;

	public void prepareForCheckConflicts(List<IxbElement> elements, Importer importer) throws WTException;

	public void finalizeCheckConflicts(Importer importer) throws WTException;

	public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException;

	public void previewElement(IxbElement element, Importer importer) throws WTException;

	public Object importElement(IxbElement element, Importer importer) throws WTException;

	public List<ElementObjectPair> importElements(List<IxbElement> elements, Importer importer, String type, String namespace) throws WTException;

	public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> pairs, Importer importer) throws WTException;

	public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> pairs, Importer importer) throws WTException;

	public default List<ElementObjectPair> updateObjectsAttributes(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		return pairs;
	}

	public void finalizeImport(Importer importer) throws WTException;

	public void outputLog(Object object, Importer importer) throws WTException;

	public int getImportPriority() throws WTException;

	public int getAdditionalImportPriority(IxbElement element) throws WTException;

	public String getObjectClassName();

	public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException;
}
