package wt.ixb.epm.handlers;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMMemberLink;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DesignAssemblyHelper
{
	public static Map getAttributeParameters(Object holder) throws WTException
	{
		Map parameters = new HashMap();
		if (!(holder instanceof IBAHolder) || !PersistenceHelper.isPersistent((IBAHolder) holder))
			return parameters;
		try {
			IBAHolder refreshed = IBAValueHelper.service.refreshAttributeContainer((IBAHolder) holder, null, null, null);
			DefaultAttributeContainer container = (DefaultAttributeContainer) refreshed.getAttributeContainer();
			AbstractValueView[] values = (container == null) ? null : container.getAttributeValues();
			for (int i = 0; values != null && i < values.length; i++)
				parameters.put(values[i].getDefinition().getName(), values[i].getLocalizedDisplayString());
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
		return parameters;
	}

	public static EPMDocument newEPMDocument(EPMDocument document, IxbElement element, Importer importer) throws WTException
	{
		return (EPMDocument) PersistenceHelper.manager.store(document);
	}

	public static EPMMemberLink newEPMMemberLink(EPMDocument usedBy, EPMDocumentMaster uses, IxbElement element, Importer importer) throws WTException
	{
		EPMMemberLink link = EPMMemberLink.newEPMMemberLink(usedBy, uses);
		try {
			link.setName(element.getValue("name"));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}

	public static Object save(EPMMemberLink link, IxbElement element, Importer importer) throws WTException
	{
		return PersistenceHelper.manager.save(link);
	}

	public static void annotateOrDelete(Map<EPMDocument, Collection<EPMMemberLink>> links, Importer importer) throws WTException
	{
		WTHashSet unused = new WTHashSet();
		for (Collection<EPMMemberLink> documentLinks : links.values())
			unused.addAll(documentLinks);
		if (!unused.isEmpty())
			PersistenceHelper.manager.delete(unused);
	}
}
