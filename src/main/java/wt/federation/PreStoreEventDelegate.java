/*
 * Reacts to a vetoable multi-object persistence event by selecting the FederatedLink members of
 * the event's target collection. It loads the class named by each link's FTI, and if that class is
 * an iterated reference, usage or describe link type, gathers the link's local object. The
 * gathered objects are prepared for modification together in a single call before the event is
 * passed on via propagateEvent.
 */
package wt.federation;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.struct.IteratedDescribeLink;
import wt.vc.struct.IteratedReferenceLink;
import wt.vc.struct.IteratedUsageLink;

public class PreStoreEventDelegate extends BasicEventDelegate implements Serializable {

	private static final String RESOURCE = "wt.federation.federationResource";
	private static final String CLASSNAME = PreStoreEventDelegate.class.getName();

	public PreStoreEventDelegate(String aDelegateName) {
		super(aDelegateName);
	}

	public static PreStoreEventDelegate newInstance(String aDelegateName) {
		return new PreStoreEventDelegate(aDelegateName);
	}

	@Override
	public String generateEventKey(String s) throws WTException {
		return PersistenceManagerEvent.generateEventKey(s);
	}

	@Override
	public void notifyVetoableMultiObjectEvent(Object eventObject) throws Exception {

		// look for references in persisted collection
		PersistenceManagerEvent event = (PersistenceManagerEvent) eventObject;
		WTCollection persistedCollection = (WTCollection) event.getEventTarget();
		WTCollection hasLinks = persistedCollection.subCollection(FederatedLink.class, true);

		// if number of refs > 0 then prepare their local objects to be modified in db
		if (hasLinks.size() > 0) {
			FederatedLink[] refs = (FederatedLink[]) hasLinks.toArray(new FederatedLink[hasLinks.size()]);
			WTArrayList localList = new WTArrayList(refs.length);
			for (int i = 0; i < refs.length; i++) {
				FederatedLink ref = refs[i];
				String fti = ref.getFti();
				try {
					// Loading by name and checking with isAssignableFrom also matches subclasses
					// of the three types. A class that cannot be found raises an exception caught
					// below.
					Class linkClass = Class.forName(fti);
					if (IteratedReferenceLink.class.isAssignableFrom(linkClass) ||
							IteratedUsageLink.class.isAssignableFrom(linkClass) ||
							IteratedDescribeLink.class.isAssignableFrom(linkClass)) {
						localList.add(ref.getLocal());
					}
				} catch (Exception ex) {
					// The error is only printed, so one bad FTI does not stop the loop or veto the
					// event.
					System.out.println(CLASSNAME + " unable to process FederatedLink with FTI=\"" + fti + "\"");
					ex.printStackTrace();
				}
			}
			if (localList.size() > 0) {
				// Skipped when no link matched, so no empty batch reaches the persistence manager.
				PersistenceHelper.manager.prepareForModification(localList);
			}
		}
		// Reached after the batch preparation, or directly when there are no links, unless an
		// earlier call throws.
		propagateEvent(eventObject);
	}

}
