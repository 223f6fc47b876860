package wt.ixb.handlers.forclasses.attr;

import wt.doc.DepartmentList;
import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTDocAttr extends AttributeExporterImporterTemplate
{
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String DEPARTMENT = "department";
	private static final String DOC_TYPE = "docType";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		WTDocument document = (WTDocument) ob;
		if (document.getTitle() != null)
			element.addValue(TITLE, document.getTitle());
		if (document.getDescription() != null)
			element.addValue(DESCRIPTION, document.getDescription());
		if (document.getDepartment() != null)
			element.addValue(DEPARTMENT, document.getDepartment().toString());
		if (document.getDocType() != null)
			element.addValue(DOC_TYPE, document.getDocType().toString());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		WTDocument document = (WTDocument) ob;
		try {
			document.setTitle(element.getValue(TITLE));
			document.setDescription(element.getValue(DESCRIPTION));
			if (element.getValue(DEPARTMENT) != null)
				document.setDepartment(DepartmentList.toDepartmentList(element.getValue(DEPARTMENT)));
			if (element.getValue(DOC_TYPE) != null && !DocumentType.toDocumentType(element.getValue(DOC_TYPE)).equals(document.getDocType()))
				document.setDocType(DocumentType.toDocumentType(element.getValue(DOC_TYPE)));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return document;
	}
}
