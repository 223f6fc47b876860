/*
 * Builds an exception for objects that are still referenced, holding a map from referencing
 * references to the query key or keys they link to. The constructor picks the single or plural
 * message key from the map size and fills the additional messages without a refresh; the
 * package-level buildAdditionalMessages repeats this after refreshing. Referencing references are
 * grouped by their registered handler service, and each handler writes into a shared message array
 * at a running index, with the standard handler as the fallback.
 */
package wt.fc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.DefaultWTRequestor;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.log4j.LogR;
import wt.pom.NewPersistedObjectListener;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.services.ac.DefaultServices;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
	Reports objects that are still referenced by other objects.  The additional
	messages are built by the registered ReferentialIntegrityExceptionHandler
	services from the link map.
*/

public class ReferentialIntegrityException extends PersistenceException
{
	private static final String RESOURCE = "wt.fc.fcResource";
	private static final StandardReferentialIntegrityExceptionHandler DEFAULT_DELEGATE = new StandardReferentialIntegrityExceptionHandler();
	private static final Logger LOGGER = LogR.getLogger("wt.fc.general");

	private WTKeyedMap linkMap = null;

	/**
	 * linkMap must be non-null, since its size is read before anything else; one
	 * additional-message slot is allocated per map entry.
	 */
	public ReferentialIntegrityException(WTKeyedMap linkMap)
	{
		// resource key 45: single reference, 46: multiple references
		super(RESOURCE, linkMap.size() == 1 ? "45" : "46", (Object[]) null, new Object[linkMap.size()]);
		this.linkMap = linkMap;

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("ReferentialIntegrityException(): linkMap=" + this.linkMap);
			Object newPersistedSet = "Not accessible";

			try
			{
				// Debug only: a failed global-map lookup is just warned, and the placeholder text
				// is logged instead.
				newPersistedSet = Transaction.getGlobalMap().get(NewPersistedObjectListener.NEW_PERSISTED_KEY);
			}
			catch (WTException wte)
			{
				LOGGER.warn(wte);
			}

			LOGGER.debug("ReferentialIntegrityException(): newPersistedSet=" + newPersistedSet);
		}

		try
		{
			// Built without a refresh; a checked failure is only logged at info, so construction
			// never fails because of it.
			buildAdditionalMessages(false);
		}
		catch (WTException wte)
		{
			LOGGER.info("ReferentialIntegrityException() exception", wte);
		}
	}

	public WTKeyedMap getLinkMap()
	{
		return linkMap;
	}

	/**
	 * Rebuilds the messages after refreshing the referencing objects, which lets BinaryLink role
	 * objects be matched below.
	 */
	void buildAdditionalMessages() throws WTException
	{
		buildAdditionalMessages(true);
	}

	private void buildAdditionalMessages(boolean refresh) throws WTException
	{
		WTSet linkedRefs = linkMap.wtKeySet();

		try
		{
			if (refresh)
			{
				CollectionsHelper.manager.refresh(linkedRefs);
			}
		}
		catch (WTException wte)
		{
			// If full refresh fails, try to do partial refresh
			try
			{
				// Reached only when the full refresh fails; errors from this second refresh
				// propagate, and a veto while setting up the spec is rethrown as WTException.
				RefreshSpec spec = new RefreshSpec();

				spec.setLinkAction(512);
				spec.setDeleteAction(2);

				CollectionsHelper.manager.refresh(linkedRefs, spec);
			}
			catch (WTPropertyVetoException wtpve)
			{
				throw new WTException(wtpve);
			}
		}

		Object[] additionalMessageArray = getAdditionalMessageArray();

		// Groups the linked references by the handler service registered under "DEFAULT"; a null
		// key stands for references with no handler.
		Map delegateRefs =
			DefaultServices.getServiceMap(
				new DefaultWTRequestor(linkedRefs),
				ReferentialIntegrityExceptionHandler.class,
				"DEFAULT");

		int index = 0;

		for (Iterator ii = delegateRefs.keySet().iterator(); ii.hasNext();)
		{
			ReferentialIntegrityExceptionHandler delegate =
				(ReferentialIntegrityExceptionHandler) ii.next();

			WTCollection delegateRefSet = (WTCollection) delegateRefs.get(delegate);
			WTValuedHashMap linkData = new WTValuedHashMap();

			// Build WTValuedHashMap with the referencing objects (or their
			// references) as keys and the objects they link to as values

			for (Iterator li = delegateRefSet.referenceIterator(); li.hasNext();)
			{
				WTReference ref = (WTReference) li.next();

				Persistable obj = null;

				try
				{
					obj = ref.getObject();
				}
				catch (WTRuntimeException ignore)
				{
				}

				Object value = linkMap.get(ref);

				// A map value is either one QueryKey or a List of them, and size lets both cases
				// run through the same loop.
				int size = value instanceof List ? ((List) value).size() : 1;

				for (int i = 0; i < size; ++i)
				{
					QueryKey objectIdentifier =
						(QueryKey) (value instanceof List ? ((List) value).get(i) : value);
					Object linkObject = null;

					// Only realized object with matching role could be a
					// linkObject, others will be object identifier

					if (refresh && obj instanceof BinaryLink)
					{
						if (((BinaryLink) obj).getRoleAObjectId().equals(objectIdentifier))
						{
							linkObject = ((BinaryLink) obj).getRoleAObject();
						}
						else if (((BinaryLink) obj).getRoleBObjectId().equals(objectIdentifier))
						{
							linkObject = ((BinaryLink) obj).getRoleBObject();
						}
					}

					// When no role object matched, an ObjectIdentifier key stands in for it; any
					// other QueryKey leaves the value null.
					if (linkObject == null && objectIdentifier instanceof ObjectIdentifier)
					{
						linkObject = objectIdentifier;
					}

					// Keyed by the realized object when getObject succeeded, otherwise by the
					// reference itself.
					linkData.put(obj == null ? ref : obj, linkObject);
				}
			}

			// Fall back to the standard handler if no handler is registered

			if (delegate == null)
			{
				delegate = DEFAULT_DELEGATE;
			}

			try
			{
				// buildMessage returns how many slots it filled starting at index, so the next
				// handler writes just after them.
				int refCount = delegate.buildMessage(
						linkData,
						additionalMessageArray,
						index);

				if (LOGGER.isDebugEnabled())
				{
					if (refCount == 0)
					{
						LOGGER.debug("buildAdditionalMessages() delegate added no messages: delegate=" + delegate.getClass().getName());
					}
					else
					{
						for (int i = index; i < index + refCount; ++i)
						{
							LOGGER.debug("buildAdditionalMessages() delegate added messages: delegate=" + delegate.getClass().getName() + " index=" + i + " message=" + additionalMessageArray[i]);
						}
					}
				}

				index += refCount;
			}
			catch (WTRuntimeException wtre)
			{
				// A failing handler is replaced by the standard handler, which writes starting at
				// the same index.
				LOGGER.warn("buildAdditionalMessages()", wtre);
				index += DEFAULT_DELEGATE.buildMessage(
							linkData,
							additionalMessageArray,
							index);
			}
			catch (WTException wte)
			{
				LOGGER.warn("buildAdditionalMessages()", wte);
				index += DEFAULT_DELEGATE.buildMessage(
							linkData,
							additionalMessageArray,
							index);
			}
		}
	}
}
