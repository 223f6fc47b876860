package wt.ixb.epm.facade;

import java.util.Enumeration;

import wt.epm.EPMDocConfigSpec;
import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.objectset.handlers.navigator.EPMProductStructureNavigator;
import wt.util.WTException;

public class EPMHndFacade
{
	private EPMHndFacade()
	{
	}

	public static EPMDocConfigSpec newDocConfigSpec(WTContainerRef containerRef) throws WTException
	{
		return EPMHndHelper.newDocConfigSpec(containerRef);
	}

	public static Enumeration navigateFromEPMDocumentToCompatibleFamily(Persistable document) throws WTException
	{
		return EPMProductStructureNavigator.navigateFromEPMDocumentToCompatibleFamily(document);
	}

	public static Enumeration navigateFromEPMDocumentToModelItems(Persistable document) throws WTException
	{
		return EPMProductStructureNavigator.navigateFromEPMDocumentToModelItems(document);
	}

	public static Enumeration navigateFromModelItemToPartMaster(Persistable modelItem) throws WTException
	{
		return EPMProductStructureNavigator.navigateFromModelItemToPartMaster(modelItem);
	}

	public static Enumeration navigateFromPartToBuildObjects(WTContainerRef containerRef, Persistable part) throws WTException
	{
		return EPMProductStructureNavigator.navigateFromPartToBuildObjects(containerRef, part);
	}
}
