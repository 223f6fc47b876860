package wt.ixb.handlers.netmarkets;

import java.util.Enumeration;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class OrgStructureIXHandler {

	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";

	public static void importDomainStructure(IxbElement orgStructure, Importer importer) throws WTException {
		WTContainerRef ref = importer.getTargetContainerRef();
		Enumeration domains = orgStructure.getElements("AdminDomain");
		while (domains != null && domains.hasMoreElements()) {
			IxbElement domain = (IxbElement) domains.nextElement();
			String name = domain.getValue("domainName");
			String parentPath = domain.getValue("parentDomain");
			AdminDomainRef parent = parentPath == null ? ref.getReferencedContainer().getDefaultDomainReference()
					: ProjectIXUtils.getAdminDomainRefFromRelativePath(ref, parentPath);
			if (AdministrativeDomainHelper.manager.getDomain(AdministrativeDomainHelper.manager.getDomainPath(parent) + "/" + name, ref) != null)
				continue;
			try {
				AdministrativeDomainHelper.manager.createDomain(parent, name, domain.getValue("description"), ref);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
	}

	public static void importOrgGroups(IxbElement orgStructure, Importer importer) throws WTException {
		importAll(orgStructure, "OrgGroup", "groupName", importer);
	}

	public static void importFolderStructure(IxbElement orgStructure, Importer importer) throws WTException {
		importAll(orgStructure, "FolderStructure", "cabinet", importer);
	}

	private static void importAll(IxbElement orgStructure, String tag, String nameTag, Importer importer) throws WTException {
		Enumeration elements = orgStructure.getElements(tag);
		if (elements == null || !elements.hasMoreElements())
			return;
		ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { tag }, 1);
		while (elements.hasMoreElements()) {
			IxbElement element = (IxbElement) elements.nextElement();
			Object[] args = new Object[] { tag, element.getValue(nameTag) };
			ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, args, 2);
			importer.importElement(element);
			ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, args, 2);
		}
		ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { tag }, 1);
	}
}
