package wt.ixb.epm.handlers.forclasses;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMVariantLink;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMDependencyLinkAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ufid.Federatable;
import wt.util.WTException;

public class ExpImpForEPMVariantLink extends ExpImpForLinkObject
{
	@Override
	protected String getRootTag()
	{
		return "EPMVariantLink";
	}

	@Override
	protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException
	{
		EPMVariantLink link = (EPMVariantLink) object;
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, link, element, exporter);
		EPMDocument variant = (EPMDocument) link.getRoleAObject();
		Federatable generic = (Federatable) link.getRoleBObject();
		element.addValue("variant/ObjectReference/ufid", IxbHndHelper.getUfidString(variant, exporter));
		IxbHndHelper.exportContainerPathAttribute(exporter, element, "variant/ObjectReference/objectContainerPath",
				IxbHndHelper.getPathOfContainer(variant.getContainerReference()));
		element.addValue("generic/ObjectReference/ufid", IxbHndHelper.getUfidString(generic, exporter));
		IxbHndHelper.exportContainerPathAttribute(exporter, element, "generic/ObjectReference/objectContainerPath",
				IxbHndHelper.getPathOfContainer(((WTContained) generic).getContainerReference()));
		IxbHndHelper.exportAttribute(ExpImpForEPMDependencyLinkAttr.class, link, element, exporter);
	}

	@Override
	protected boolean isLinkIgnored(IxbElement element, Importer importer) throws WTException
	{
		EPMHndHelper.isActionSupported(element);
		return super.isLinkIgnored(element, importer);
	}

	@Override
	protected Object createLinkObject(IxbElement element, Importer importer, Persistable roleA, Persistable roleB) throws WTException
	{
		EPMVariantLink link = EPMVariantLink.newEPMVariantLink((EPMDocument) roleA, (EPMDocumentMaster) IxbHndHelper.makeSureItIsMaster(roleB));
		return IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, link, element, importer);
	}

	@Override
	public Object importObjectAttributes(Object object, IxbElement element, Importer importer) throws WTException
	{
		if (isLinkIgnored(element, importer))
			return null;
		return IxbHndHelper.importAttribute(ExpImpForEPMDependencyLinkAttr.class, object, element, importer);
	}

	@Override
	public Object storeObject(Object object, IxbElement element, Importer importer) throws WTException
	{
		return isLinkIgnored(element, importer) ? null : persistLinkObject(object, element, importer);
	}

	@Override
	public Object importObjectAttributesAfterStore(Object object, IxbElement element, Importer importer) throws WTException
	{
		storeObjectsBirthUfid(object, element, importer);
		return object;
	}

	@Override
	protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException
	{
		LogHelper.userError("90", new Object[0]);
	}

	@Override
	protected Class getLinkClass()
	{
		return EPMVariantLink.class;
	}

	@Override
	protected String getLinkRoleATag()
	{
		return "variant/ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag()
	{
		return "generic/ObjectReference";
	}

	@Override
	protected Persistable getRoleAObject(IxbElement element, Importer importer) throws WTException
	{
		return IxbHndHelper.getEndOftheLink(element, importer, getLinkRoleATag(), false, null);
	}

	@Override
	protected Persistable getRoleBObject(IxbElement element, Importer importer) throws WTException
	{
		return IxbHndHelper.getEndOftheLink(element, importer, getLinkRoleBTag(), true, EPMDocumentMaster.class);
	}

	@Override
	protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		return ExpImpForLinkObject.LinkStoreOwnershipType.ROLE_A;
	}
}
