package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlServerHelper;

/**
 * SummaryEvent for content modification events, including addition and removal.
 */
public class ModifyContentSummaryEvent extends StandardSummaryEvent implements
		Serializable {

	public ModifyContentSummaryEvent(String event) {
		super(event);
	}

	/** use log4j api */
	private static final Logger logger = LogR.getLogger("wt.events.summary");

	/** content modification info collected per target object id */
	private HashMap contentItemNameMap = new HashMap();
    public HashMap getContentItemNameMap() {
		return contentItemNameMap;
	}

	public void setContentItemNameMap(HashMap contentItemNameMap) {
		this.contentItemNameMap = contentItemNameMap;
	}
	public ArrayList getTransactionStack() {
		return transactionStack;
	}

	public void setTransactionStack(ArrayList aList) {
		transactionStack = aList;
	}

	public WTHashSet getTargetIDs() {
		return targetIDs;
	}

	public void setTargetIDs(final WTHashSet value) {
		targetIDs = value;
	}

	/** constant to indicate content has been added */
	public static final String ADD_CONTENT_ITEM = "ADD_CONTENT_ITEM";

	/** constant to indicate content has been removed */
	public static final String REMOVE_CONTENT_ITEM = "REMOVE_CONTENT_ITEM";

	/** keep track of each transaction activity */
	private ArrayList transactionStack = new ArrayList();

	/** keep track of objects involved (based on oid) */
	private WTHashSet targetIDs = new WTHashSet();


	/**
	 * Returns the Summary Event that tracks modify of content items as important
	 * events.
	 * 
	 * @exception WTException
	 */
    public static ModifyContentSummaryEvent getSummaryEvent() throws WTException{
        return(ModifyContentSummaryEvent)StandardSummaryEvent.getSummaryEvent(ModifyContentSummaryEvent.class);
    }

	/**
	 * Adds an object to be processed to the contributor queue.
	 * 
	 * @param object the notifiable target object
	 * @param content_item_name the content item name
	 * @param opcode ADD_CONTENT_ITEM or REMOVE_CONTENT_ITEM
	 * @exception WTException
	 */
	public void contribute(Notifiable object, String content_item_name,
			String opcode) throws WTException {
		// The key is the target object's id, so all content names of one target gather in one info
		// object.
		ObjectIdentifier content_item_name_oid = getTargetID(object);
		boolean newObject = PersistenceServerHelper
				.isPersistedInTransaction(content_item_name_oid);
		// For iterated objects the control branch decides whether the object counts as new, so a
		// new iteration of an existing branch is still recorded.
		if (newObject) {
			if (object instanceof Iterated) {
				newObject = PersistenceServerHelper
						.isPersistedInTransaction(getTargetID(VersionControlServerHelper
								.getControlBranch((Iterated) object)));
				logger.debug("       ... notifiable object is iterated, a new object and object's control branch's object is new: "
						+ newObject);
			} else {
				logger.debug("       ... notifiable object is not iterated");
			}
		}
		WTHashSet collectedIDs = getTargetIDs();
		// A null id set, a null target id or a new object only produces debug output and records
		// nothing.
		if (collectedIDs == null || content_item_name_oid == null || newObject) {
			printErrorDebug(this, object, collectedIDs, newObject);
		} else {
			boolean existingObject = false;
			if (collectedIDs != null && content_item_name_oid != null) {
				// Checked before super.contribute adds the id, so true means this target was
				// contributed earlier in this event.
				existingObject = collectedIDs
						.contains(content_item_name_oid);
			}
			super.contribute(object, false);
			int addOpcode = 0;
			int removeOpcode = 0;
			// Matching ignores case, so "add_content_item" also counts; any other opcode sets
			// neither flag, and a null opcode throws NullPointerException.
			if (0 == opcode
					.compareToIgnoreCase(ModifyContentSummaryEvent.ADD_CONTENT_ITEM)) {
				addOpcode = 1;
			} else if (0 == opcode
					.compareToIgnoreCase(ModifyContentSummaryEvent.REMOVE_CONTENT_ITEM)) {
				removeOpcode = 1;
			}
			if (!existingObject) {
				ArrayList temp2 = new ArrayList();
				temp2.add((Object) content_item_name);
				// first create the ModifyContent info object
				ModifyContentSummaryInfo modInfo = new ModifyContentSummaryInfo();
				// With an unrecognised opcode the info object is stored with neither list set, but
				// the target is still contributed.
				if (addOpcode != 0) {
					modInfo.setContentAdded(temp2);
				} else if (removeOpcode != 0) {
					modInfo.setContentRemoved(temp2);
				}
				contentItemNameMap.put(content_item_name_oid, modInfo);
			} else {
				// Assumes an info object was stored when the id first entered the set; if not,
				// modInfo is null and the next step fails.
				ModifyContentSummaryInfo modInfo = (ModifyContentSummaryInfo) contentItemNameMap
						.get(content_item_name_oid);
				ArrayList temp2 = null;
				if (addOpcode != 0) {
					temp2 = modInfo.getContentAdded();
				} else if (removeOpcode != 0) {
					temp2 = modInfo.getContentRemoved();
				}
				// The first add after a first remove, or the reverse, finds no list yet and starts
				// one.
				if (null == temp2) {
					temp2 = new ArrayList();
				}
				// Each content name is kept once per list, though the same name may appear in both
				// the added and removed lists.
				if (!temp2.contains(content_item_name)) {
					temp2.add((Object) content_item_name);
					if (addOpcode != 0) {
						modInfo.setContentAdded(temp2);
					} else if (removeOpcode != 0) {
						modInfo.setContentRemoved(temp2);
					}
					// put the updated info object back into the map
					contentItemNameMap.remove(content_item_name_oid);
					contentItemNameMap.put(content_item_name_oid, modInfo);
				}
			}
			logger.debug("       ...with content_item_name: "
					+ content_item_name);
			logger.debug("       ...and opcode: " + opcode);
		}
	}

	/**
	 * Not supported; this event requires additional attributes.
	 */
	public void contribute(Notifiable object) throws WTException {
		// This overload only writes debug output and never records the object, since the content
		// name and opcode are required.
		if (logger.isDebugEnabled()) {
			logger
					.debug("    *** The contribute( Notifiable object ) method signature cannot");
			logger
					.debug("        be used here because the "
							+ getClass().getSimpleName());
			logger.debug("        requires the following additional attributes:");
			logger.debug("           Attribute 1: content_item_name (String)");
			logger.debug("           Attribute 2: opcode (String)");
			logger
					.debug("        Use the following stack trace to determine where the error occurred:");
			Thread.dumpStack();
		}
	}

	/**
	 * Not supported; this event has no multi-object version.
	 */
	public void contribute(WTCollection objects) throws WTException {
		// Batches are not accepted; with debug logging off the call does nothing at all.
		if (logger.isDebugEnabled()) {
			logger
					.debug("    *** The contribute( WTCollection objects ) method signature cannot");
			logger
					.debug("        be used here because the "
							+ getClass().getSimpleName());
			logger
					.debug("        does not have a multi-object version of this method.");
			logger
					.debug("        Use the following stack trace to determine where the error occurred:");
			Thread.dumpStack();
		}
	}
}
