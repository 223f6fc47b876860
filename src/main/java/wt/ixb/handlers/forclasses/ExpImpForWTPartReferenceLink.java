package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.doc.WTDocumentMaster;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.part.WTPart;
import wt.part.WTPartReferenceLink;
import wt.util.WTException;

@ExportableType(handlerType = "Class", className = WTPartReferenceLink.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "WTPartReferenceLink")
public class ExpImpForWTPartReferenceLink extends ExpImpForLinkObject {

	@Override
	protected String getRootTag() {
		return "WTPartReferenceLink";
	}

	@Override
	protected Class getLinkClass() {
		return WTPartReferenceLink.class;
	}

	@Override
	protected String getLinkRoleATag() {
		return "referencedBy/ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag() {
		return "references/ObjectReference";
	}

	@Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType() {
		return LinkStoreOwnershipType.ROLE_A;
	}

	@Override
	protected void exportAttributes(Object obj, IxbDocument ixbDoc, Exporter exporter) throws WTException {
		WTPartReferenceLink link = (WTPartReferenceLink) obj;
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, ixbDoc, exporter);
		WTPart part = (WTPart) link.getRoleAObject();
		WTDocumentMaster document = (WTDocumentMaster) link.getRoleBObject();
		ixbDoc.addValue(getLinkRoleATag() + "/ufid", IxbHndHelper.getUfidString(part, exporter));
		ixbDoc.addValue(getLinkRoleATag() + "/objectContainerPath", IxbHndHelper.getPathOfContainer(part.getContainerReference()));
		ixbDoc.addValue(getLinkRoleBTag() + "/ufid", IxbHndHelper.getUfidString(document, exporter));
		ixbDoc.addValue(getLinkRoleBTag() + "/objectContainerPath",
				IxbHndHelper.getPathOfContainer(((WTContained) document).getContainerReference()));
		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, ixbDoc, exporter);
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, ixbDoc, exporter);
	}

	@Override
	protected Persistable getRoleAObject(IxbElement ixbElement, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, getLinkRoleATag(), false, null);
	}

	@Override
	protected Persistable getRoleBObject(IxbElement ixbElement, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(ixbElement, importer, getLinkRoleBTag(), false, null);
	}

	@Override
	protected Object createLinkObject(IxbElement ixbElement, Importer importer, Persistable roleAObject, Persistable roleBObject)
			throws WTException {
		try {
			return WTPartReferenceLink.newWTPartReferenceLink((WTPart) roleAObject, (WTDocumentMaster) IxbHndHelper.makeSureItIsMaster(roleBObject));
		}
		catch (Exception e) {
			LogHelper.devExc(e, "ExpImpForWTPartReferenceLink.createLinkObject: referencedBy=<" + roleAObject + ">, references=<" + roleBObject + ">");
			return null;
		}
	}

	@Override
	public Object importObjectAttributes(Object obj, IxbElement ixbElement, Importer importer) throws WTException {
		if (isLinkIgnored(ixbElement, importer)) {
			return null;
		}
		obj = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, obj, ixbElement, importer);
		return IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, obj, ixbElement, importer);
	}
}
