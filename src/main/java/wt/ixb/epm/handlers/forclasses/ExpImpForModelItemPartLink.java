/*
 * Exports and imports links that join a model item (role A) to a part master (role B). Export
 * writes the local id and EPM object attributes, the UFIDs of both ends, the part master's
 * container path, the short link type name and an optional as-stored name. On import, conflict
 * checking first rejects package imports unless a server property allows them, and then checks
 * each element that matches an existing link. Ends are resolved by their role tags, and
 * createLinkObject builds the link from the exported type name. The link is stored while a
 * method-context flag is set, which other code can read through
 * isIXBModelItemPartLinkOperationInProgress.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.modelitems.link.ModelItemPartLinkType;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.introspection.ClassDisplayName;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.PackageHelper;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMObjectAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.part.WTPartMaster;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Handler for ModelItemPartLink objects. Handler class name: ExpImpForModelItemPartLink
 */
@ExportableType
			(
			handlerType = "Class",
			className = ModelItemPartLink.class,
			generateCode = false,
			superClass = ExpImpForLinkObject.class,
			rootTag = "ModelItemPartLink"
		)
public class ExpImpForModelItemPartLink extends _ExpImpForModelItemPartLink
{
	/** A ModelItemPartLink logger */
	private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForModelItemPartLink.class);
	/** A flag which indicates that the import or export operation is in progress */
	private static final Object IXB_MODEL_ITEM_LINK_OPERATION = new Object();

	/** If this property is enabled, package import is allowed for the ModelItemPartLink class */
	private static final boolean MODELITEMPARTLINK_EXTENDED_SUPPORT_ENABLED;
		// Reads the server property once, when the class loads, with false as its default. If the
		// read fails, the error is rethrown as ExceptionInInitializerError, so the class cannot be
		// used at all.
		static
		{
			try
			{
				MODELITEMPARTLINK_EXTENDED_SUPPORT_ENABLED = WTProperties.getServerProperties().getProperty("wt.epm.modelitems.link.modelItemPartLink.extendedSupport.enabled", false);
			}
			catch (Exception e)
			{
				throw new ExceptionInInitializerError(e);
			}
		}

	@Override
	protected String getRootTag()
	{
		return "ModelItemPartLink";  //default
	}

	@Override
	protected void exportAttributes(Object orig, IxbElement ele, Exporter exporter) throws WTException
	{
		if (logger.isTraceEnabled()) logger.trace("Entering exportAttributes " + orig);

		ModelItemPartLink link = (ModelItemPartLink) orig;
		printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(link));
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, ele, exporter);
		String itemUFID = IxbHndHelper.getUfidString(link.getItem(), exporter);
		WTPartMaster wtPM = link.getPartMaster();
		String masterUFID = IxbHndHelper.getUfidString(wtPM, exporter);
		// The part master is cast to WTContained, so it must be a contained object or this line
		// throws ClassCastException.
		String container = IxbHndHelper.getPathOfContainer(((WTContained)wtPM).getContainerReference());
		ele.addValue("item/ObjectReference/ufid", itemUFID);
		ele.addValue("partMaster/ObjectReference/ufid", masterUFID);
		IxbHndHelper.exportContainerPathAttribute(exporter, ele, "partMaster/ObjectReference/objectContainerPath", container);

		IxbHndHelper.exportAttribute(ExpImpForEPMObjectAttr.class, link, ele, exporter);
		String linkType = link.getLinkType().getStringValue();
		// Keeps only the text after the last dot, so "x.y.Z" becomes "Z". A value with no dot
		// gives lastIndexOf -1, so the substring starts at 0 and the whole string is kept.
		// createLinkObject turns this short name back into a link type.
		ele.addValue("modelItemPartLinkType", linkType.substring(linkType.lastIndexOf(".") + 1));
		String asStoredName = link.getAsStoredName();
		// The tag is omitted when the name is null. On import, a missing or empty value leaves the
		// link's as-stored name unset.
		if (asStoredName != null)
		{
			ele.addValue("asStoredName", asStoredName);
		}
	}

	@Override
	public void checkConflicts(List<IxbElement> importElements, Importer importer) throws WTException
	{
		// Package import is allowed only when the extended-support property is true. Otherwise the
		// whole batch fails before any lookup is done.
		if (PackageHelper.isPackageImport(importer))
		{
			if(!MODELITEMPARTLINK_EXTENDED_SUPPORT_ENABLED)
			{
				throw new WTException("Internal Error - Package Import is not yet supported for ModelItemPartLink.");
			}
		}

		// Pairs each import element with the link it matches in the database. A null or empty
		// result means there is nothing to check.
		List objPair = _findAmongExistingObjects(importElements, importer);
		if (logger.isDebugEnabled())
		{
			if (objPair == null)
			{
				logger.debug("CHECKCONFLICTS NULL objPair");
			}
			else if (objPair.isEmpty())
			{
				logger.debug("CHECKCONFLICTS objPair ISEMPTY");
			}
		}
		if (objPair !=null && !objPair.isEmpty())
		{
			for (Iterator<ElementObjectPair> e = objPair.iterator(); e.hasNext();)
			{
				ElementObjectPair p = e.next();
				IxbElement importElement = p.element;
				BinaryLink existingObjects = (BinaryLink) p.object;
				if (logger.isDebugEnabled())
				{
					logger.debug("@@@ CHECKCONFLICTS existingObjects:" + existingObjects);
				}
				EPMHndHelper.checkConflictsForLink(importElement, importer, existingObjects);
			}
		}
	}

	@Override
	public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> epList, Importer importer) throws WTException
	{
		ElementObjectPair ep = null;
		// A null list counts as size 0, so the loop is skipped and null is returned.
		int size = epList == null ? 0 : epList.size();

		for (int i= 0; i<size; ++i)
		{
			ep = (ElementObjectPair) epList.get(i);
			IxbElement importElement = ep.element;
			// Links that the base class marks as ignored are passed through without their
			// as-stored name being set.
			if (!isLinkIgnored(importElement, importer))
			{
				ModelItemPartLink association = (ModelItemPartLink) ep.object;
				String asStoredName = importElement.getValue("asStoredName");
				if (asStoredName != null && asStoredName.length() > 0)
				{
					try
					{
						association.setAsStoredName(asStoredName);
					}
					catch (WTPropertyVetoException e)
					{
						// A vetoed name is rethrown as WTException, which stops processing of the
						// rest of the list.
						throw new WTException(e);
					}
				}
			}
		}
		return epList;
	}

	@Override
	public int getImportPriority() throws WTException
	{
		return 82;
	}

	/**
	 * Writes the message to the developer log and the debug log
	 */
	protected static void printout(String s)
	{
		LogHelper.devLog("ExpImpForModelItemPartLink." + s);
		if (logger.isDebugEnabled()) logger.debug(s);
	}

	@Override
	protected Class getLinkClass()
	{
		return ModelItemPartLink.class;
	}

	@Override
	protected String getLinkRoleATag()
	{
		return "item/ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag()
	{
		return "partMaster/ObjectReference";
	}

	@Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		return LinkStoreOwnershipType.ROLE_A;
	}

	@Override
	protected Map <IxbElement, Persistable> getRoleAObject (List<IxbElement> importElements, Importer importer) throws WTException
	{

		String roleATag = getLinkRoleATag();
		// Role A is looked up with false and no class filter. Role B passes true and restricts the
		// match to WTPartMaster.
		Map <IxbElement, Persistable> roleAObjMap = IxbHndHelper.getEndOftheLink (importElements, importer, roleATag, false, null);
		return roleAObjMap;
	}

	@Override
	protected Map<IxbElement, Persistable> getRoleBObject (List<IxbElement> importElements, Importer importer) throws WTException
	{
		String roleBTag = getLinkRoleBTag();
		Map <IxbElement, Persistable> roleBObjMap = IxbHndHelper.getEndOftheLink (importElements, importer, roleBTag, true, WTPartMaster.class);

		return roleBObjMap;
	}

	@Override
	protected Object createLinkObject (IxbElement element, Importer importer, Persistable roleAObj, Persistable roleBObj) throws WTException
	{
		if (logger.isDebugEnabled())
		{
		    logger.debug("Creating ModelItemPartLink ... inside createLinkObject");
		}
		// Casts the resolved ends to ModelItem and WTPartMaster. Endpoint validation has already
		// rejected null ends.
		return ModelItemPartLink.newModelItemPartLink((ModelItem)roleAObj, (WTPartMaster)roleBObj,
		ModelItemPartLinkType.toModelItemPartLinkType(element.getValue("modelItemPartLinkType")));

	}

	@Override
	protected boolean isLinkIgnored(IxbElement importElement, Importer importer) throws WTException
	{
		// Runs its checks on the element before the base class decides. Any value it returns is
		// not kept.
		EPMHndHelper.isActionSupported(importElement);

		Boolean ignored = super.isLinkIgnored(importElement, importer);

		if(logger.isDebugEnabled())
		{
		    logger.debug("inside isLinkIgnored  ... ignored = "+ ignored );
        }

		return ignored;
	}

	@Override
	public List<ElementObjectPair> persistLinkObject (List<ElementObjectPair> epList, Importer importer)
	throws WTException
	{
		if(logger.isDebugEnabled())
		{
		    logger.debug("Entering persistLinkObject");
		}
		try
		{
			// The flag is set before the base class stores the link, and the finally block clears
			// it on success, on failure and on return. Any exception is written to the developer
			// log, and null is returned instead of the exception being thrown.
			setIXBModelItemPartLinkOperationInProgress(true);
			return super.persistLinkObject(epList, importer);
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "ExpImpForModelItemPartLink.persistLinkObject: could not store an object");
			return null;
		}
		finally
		{
			setIXBModelItemPartLinkOperationInProgress(false);
		}
	}

	/**
	 * Sets the IxbModelItemLink operation status among the current context.
	 *
	 * @param inProgress true to mark the operation as in progress, false to clear it
	 **/
	private static void setIXBModelItemPartLinkOperationInProgress(boolean inProgress)
	{
		if (inProgress)
		{
			// The key is a private Object, so only this class can set the entry. The presence of
			// any value is what counts as in progress.
			MethodContext.getContext().put(IXB_MODEL_ITEM_LINK_OPERATION, Boolean.TRUE);
		}
		else
		{
			MethodContext.getContext().remove(IXB_MODEL_ITEM_LINK_OPERATION);
		}
	}

	/**
	 * Returns true if IXB import or export operation is in progress.
	 **/
	public static boolean isIXBModelItemPartLinkOperationInProgress()
	{
		return MethodContext.getContext().get(IXB_MODEL_ITEM_LINK_OPERATION) != null;
	}

    @Override
    protected boolean isDanglingLinkAllowed(IxbElement importElement, Importer importer)
    {
        // Because this always returns true, the warnings in validateEndpoints depend only on the
        // importer's ignore-missing-role setting.
        return true;
    }

    @Override
    protected boolean validateEndpoints(IxbElement importElement, Importer importer, Persistable roleAObj, Persistable roleBObj) throws WTException
    {
        printout("validateEndpoints - roleAObj: " + EPMLogHelper.toString(roleAObj));
		printout("validateEndpoints - roleBObj: " + EPMLogHelper.toString(roleBObj));
		// If either end is missing, the method returns false and no link is made. A warning is
		// logged only when both ends are missing or only role B is missing. When only role A is
		// missing, no warning is logged.
		if (roleAObj == null || roleBObj == null)
		{
			// Holds the localized display name of the link class, which is passed as an argument
			// to the warning messages.
			String number = new ClassDisplayName (ModelItemPartLink.class.getName ()).getLocalizedMessage (WTContext.getContext ().getLocale ());
			if (isDanglingLinkAllowed(importElement, importer) && importer.isIgnoreMissingRoleFailure())
			{
				if (roleAObj == null && roleBObj == null)
				{
					LogHelper.userWarning ("REL_IGNORED_BOTH_ENDS_MISSING", new Object[]{number});
				}
				else if (roleAObj != null && roleBObj == null)
				{
					LogHelper.userWarning ("REL_IGNORED_MISSING_OTHER_END", new Object[]{(IdentityFactory.getDisplayIdentity (roleAObj)).toString (), number});
				}
		    }

			return false;
		}

        return true;
    }

	@Override
	public WTList updateObjects(List<ElementObjectPair> epList, Importer importer) throws WTException
	{
		// Collects the objects already built for each pair, without changing or storing them. A
		// null list would throw NullPointerException in the for-each loop.
		WTList objectList = new WTArrayList();
		for (ElementObjectPair ep : epList)
		{
			objectList.add (ep.object);
		}

		if (logger.isDebugEnabled())
			logger.debug ("updateObjects objectList = " + objectList);
		return objectList;
	}

}
