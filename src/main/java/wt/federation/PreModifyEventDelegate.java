/*
 * Handles a vetoable multi-object persistence event by picking out the FederatedLink objects in
 * the event's target collection. Each link's FTI string is resolved as a class name, and when that
 * class is an iterated reference, usage or describe link, the link's local object is collected.
 * All collected objects go to prepareForModification in one batch call, and the event is then
 * handed on through propagateEvent.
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

public class PreModifyEventDelegate extends BasicEventDelegate implements Serializable {

	private static final String RESOURCE = "wt.federation.federationResource";
	private static final String CLASSNAME = PreModifyEventDelegate.class.getName();

	public PreModifyEventDelegate(String aDelegateName) {
		super(aDelegateName);
	}

	public static PreModifyEventDelegate newInstance(String aDelegateName) {
		return new PreModifyEventDelegate(aDelegateName);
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
					// isAssignableFrom also accepts subclasses of the three link types. A name
					// that cannot be loaded, or a failing getLocal, lands in the catch below.
					Class linkClass = Class.forName(fti);
					if (IteratedReferenceLink.class.isAssignableFrom(linkClass) ||
							IteratedUsageLink.class.isAssignableFrom(linkClass) ||
							IteratedDescribeLink.class.isAssignableFrom(linkClass)) {
						localList.add(ref.getLocal());
					}
				} catch (Exception ex) {
					// A failing link is printed and skipped, so the remaining links are still
					// processed.
					System.out.println(CLASSNAME + " unable to process FederatedLink with FTI=\"" + fti + "\"");
					ex.printStackTrace();
				}
			}
			if (localList.size() > 0) {
				// Only called when at least one link matched, so no empty batch is sent.
				PersistenceHelper.manager.prepareForModification(localList);
			}
		}
		// Runs whether or not any links were found, unless prepareForModification throws first.
		propagateEvent(eventObject);
	}

}
