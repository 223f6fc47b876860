package wt.ixb.epm.facade;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import wt.epm.EPMDocConfigSpec;
import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.util.WTException;

public class EPMHndFacade
{
	private static final String NAVIGATOR = "wt.ixb.objectset.handlers.navigator.EPMProductStructureNavigator";

	private EPMHndFacade()
	{
	}

	public static EPMDocConfigSpec newDocConfigSpec(WTContainerRef containerRef) throws WTException
	{
		return EPMHndHelper.newDocConfigSpec(containerRef);
	}

	public static Enumeration navigateFromEPMDocumentToCompatibleFamily(Persistable document) throws WTException
	{
		return navigate("navigateFromEPMDocumentToCompatibleFamily", new Class[] { Persistable.class }, document);
	}

	public static Enumeration navigateFromEPMDocumentToModelItems(Persistable document) throws WTException
	{
		return navigate("navigateFromEPMDocumentToModelItems", new Class[] { Persistable.class }, document);
	}

	public static Enumeration navigateFromModelItemToPartMaster(Persistable modelItem) throws WTException
	{
		return navigate("navigateFromModelItemToPartMaster", new Class[] { Persistable.class }, modelItem);
	}

	public static Enumeration navigateFromPartToBuildObjects(WTContainerRef containerRef, Persistable part) throws WTException
	{
		return navigate("navigateFromPartToBuildObjects", new Class[] { WTContainerRef.class, Persistable.class }, containerRef, part);
	}

	private static Enumeration navigate(String method, Class[] types, Object... args) throws WTException
	{
		try {
			return (Enumeration) Class.forName(NAVIGATOR).getMethod(method, types).invoke(null, args);
		}
		catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof WTException)
				throw (WTException) e.getTargetException();
			throw new WTException(e.getTargetException());
		}
		catch (ReflectiveOperationException e) {
			throw new WTException(e);
		}
	}
}
