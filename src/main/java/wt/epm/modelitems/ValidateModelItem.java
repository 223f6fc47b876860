/*
 * Runs consistency queries over model items, their masters, links, contained-in links and
 * containers through wt.epm.query.Query, each with authorization turned off, and returns the rows
 * that break a rule; an empty list means the rule holds. Methods that take a set add an IN filter
 * only when the set is non-null and non-empty, and otherwise check the whole table.
 * ModelItemValidator calls five of these methods with the sets it collects during a transaction;
 * the methods without parameters always scan all rows.
 */
package wt.epm.modelitems;

import java.util.List;

import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.query.Query;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressState;

public class ValidateModelItem {

	/**
	 * Property path to the id of a container's root item; a value of 0 means no root item, and two
	 * queries concatenate it into their text.
	 */
	private static final String ROOT_ITEM_ID = "rootItemReference.key.id";

	public static List<ModelItem> checkModelItemUniqueIds(WTSet models) throws WTException {
		boolean empty = true;
		// Pairs two distinct model items in the same container whose masters share a uniqueId and
		// returns the second item of each pair. For example, with items A and B in one container
		// both carrying uniqueId x and a set holding only A, the result is B; if the set holds
		// both, A and B are each returned.
		String queryString = "SELECT mi_2 FROM " +
		"(  , wt.epm.modelitems.ModelItemContainedIn ci_1, wt.epm.modelitems.ModelItem mi_1), " +
		"(  , wt.epm.modelitems.ModelItemContainedIn ci_2, wt.epm.modelitems.ModelItem mi_2), " +
		"wt.epm.modelitems.ModelItemMaster master_1, " +
		"wt.epm.modelitems.ModelItemMaster master_2 " +
		"WHERE ci_1.aid = ci_2.aid "
		+ "AND mi_1.mid = master_1.id AND mi_2.mid = master_2.id "
		+ " AND master_1.uniqueId = master_2.uniqueId "
		+ "AND mi_1.id <> mi_2.id ";
		if (models != null && !models.isEmpty()) {
			empty = false;
			// The filter restricts only mi_1, so the clashing mi_2 can be any item in the
			// database.
			queryString += "AND mi_1.id IN (:models) ";
		}

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		if (!empty) {
			query.setParam("models", models);
		}
		List<ModelItem> list1 = query.executeList("mi_2");
		return list1;
	}

	public static List<ModelItemPartLink> checkDuplicateModelItemPartLinks(WTSet models) throws WTException {
		boolean empty = true;
		String queryString = "SELECT distinct mipl_2 FROM " +
		"wt.epm.modelitems.link.ModelItemPartLink mipl_1, " +
		"wt.epm.modelitems.link.ModelItemPartLink mipl_2 " +
		"WHERE mipl_1.aid = mipl_2.aid " +
		"AND mipl_1.bid = mipl_2.bid " +
		"AND mipl_1.id <> mipl_2.id ";

		if (models != null && !models.isEmpty()) {
			empty = false;
			queryString += "AND mipl_1.id IN (:links) ";
		}

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		if (!empty) {
			query.setParam("links", models);
		}
		List<ModelItemPartLink> list1 = query.executeList("mipl_2");
		return list1;
	}

	public static List<ModelItemContainedIn> checkDuplicateModelItemContainedIn() throws WTException {
		// Has no filter: every duplicate contained-in pair in the database is reported, each
		// member once per other member it duplicates.
		String queryString = "SELECT mici_2 FROM " +
		"wt.epm.modelitems.ModelItemContainedIn mici_1, " +
		"wt.epm.modelitems.ModelItemContainedIn mici_2 " +
		"WHERE " +
		"mici_1.aid = mici_2.aid " +
		"AND mici_1.bid = mici_2.bid " +
		"AND mici_1.id <> mici_2.id ";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItemContainedIn> list1 = query.executeList("mici_2");
		return list1;
	}

	public static List<ModelItemLink> checkModelItemLinkUniqueIds(WTSet modelitemLinks) throws WTException {
		boolean empty = true;
		// Two links clash when they share a uniqueId and the same role A object; links under
		// different parents may reuse an id.
		String queryString = "SELECT link_2 FROM "
		+ "wt.epm.modelitems.ModelItemLink link_1, " + "wt.epm.modelitems.ModelItemLink link_2 " + "WHERE "
		+ "link_1.uniqueId = link_2.uniqueId AND " + "link_1.aid = link_2.aid "
		+ "AND link_1.id <> link_2.id ";

		if (modelitemLinks != null && !modelitemLinks.isEmpty()) {
			empty = false;
			queryString += "AND link_1.id IN (:links) ";
		}

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		if (!empty) {
			query.setParam("links", modelitemLinks);
		}
		List<ModelItemLink> list1 = query.executeList("link_2");
		return list1;
	}

	public static List<ModelItemLink> checkModelItemLinkChildren(WTValuedMap modelItemMasterToContainer) throws WTException {
		// Returns links whose parent item is contained in one of the given containers and whose
		// child is one of the given masters. There is no empty guard here, so the map must hold
		// entries; ModelItemValidator checks this before calling.
		String queryString = "SELECT link "
		+ "FROM wt.epm.modelitems.ModelItemLink link, wt.epm.modelitems.ModelItemContainedIn ci "
		+ "WHERE "
		+ "link.aid = ci.bid AND link.bid IN (:masters) "
		+ "AND ci.aid IN (:containers) ";
		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		query.setParam("masters", modelItemMasterToContainer.wtKeySet());
		query.setParam("containers", modelItemMasterToContainer.wtValues());
		List<ModelItemLink> list = query.executeList("link");
		return list;
	}

	/**
	 * Finds the model item links whose child master has no model item in the
	 * container of the link's parent model item.
	 * 
	 * @throws WTException
	 */
	public static List<ModelItemLink> checkModelItemChildren() throws WTException {
		// A link is returned when no version of its child master is contained in the same
		// container as the link's parent item.
		String queryString = "SELECT link "
		+ "FROM wt.epm.modelitems.ModelItemLink link, wt.epm.modelitems.ModelItemContainedIn ci_1 "
		+ "WHERE ci_1.bid = link.aid "
		+ "AND NOT EXISTS (SELECT 1 FROM wt.epm.modelitems.ModelItemContainedIn ci_2, wt.epm.modelitems.ModelItem childMI_2 "
		+ "		WHERE link.bid = childMI_2.mid " + "		AND ci_2.bid = childMI_2.id "
		+ "        AND ci_2.aid = ci_1.aid)";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItemLink> list1 = query.executeList("link");
		return list1;
	}

	public static List<ModelItemContainer> checkRootModelItemReferences(WTSet modelItemContainers) throws WTException {
		boolean empty = true;
		// finds containers with a root item that is not contained in that
		// container.

		String queryString = "SELECT container FROM wt.epm.modelitems.ModelItemContainer container "
		+ "WHERE "
		+ "container." + ROOT_ITEM_ID + " != 0 " + "  AND NOT EXISTS ( SELECT 1 FROM wt.epm.modelitems.ModelItemContainedIn link "
		+ "                   WHERE link.aid = container.id " + "                     AND link.bid = "
		+ "container." + ROOT_ITEM_ID + "                  )";

		
		if (modelItemContainers != null && !modelItemContainers.isEmpty()) {
			empty = false;
			// Appended after the closing parenthesis, so this AND joins the outer WHERE and limits
			// the containers, not the subquery.
			queryString += "  AND container.id IN (:containers)";
		}

		Query query = new Query(queryString);
		query.setUseAuthorization(false);

		if (!empty) {
			query.setParam("containers", modelItemContainers);
		}
		List<ModelItemContainer> list1 = query.executeList("container");
		return list1;
	}

	public static List<ModelItem> checkModelItemRootChild() throws WTException {
		// Finds root items whose master is also the child of a link whose parent item is contained
		// in the same container.
		String queryString = "SELECT mi_1 "
		+ "FROM wt.epm.modelitems.ModelItemContainer d_1, wt.epm.modelitems.ModelItem mi_1 "
		+ "WHERE mi_1.id = d_1." + ROOT_ITEM_ID + "    "
		+ "and EXISTS (select 1 " +
		"          from wt.epm.modelitems.ModelItemContainedIn ci," +
		"               wt.epm.modelitems.ModelItemLink l " +
		"          WHERE d_1.id = ci.aid and ci.bid = l.aid and l.bid = mi_1.mid" +
		"     )";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItem> list1 = query.executeList("mi_1");
		return list1;
	}

	public static List<ModelItem> checkModelItemContainedIn() throws WTException {
		// Finds model items that have no contained-in link at all.
		String queryString = "SELECT mi_1 "
		+ "FROM wt.epm.modelitems.ModelItem mi_1 "
		+ "WHERE NOT EXISTS ( SELECT 1 "
		+ "FROM wt.epm.modelitems.ModelItemContainedIn link "
		+ "                  WHERE link.bid = mi_1.id "
		+ "                  )";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItem> list2 = query.executeList("mi_1");
		return list2;
	}

	public static List<ModelItem> checkModelItemContainers() throws WTException {
		// Finds items sharing a master with another item whose container has a different container
		// master; distinct removes repeats, and both items of each such pair appear.
		String queryString = "SELECT distinct mi_1 "
		+ "FROM "
		+ "wt.epm.modelitems.ModelItem mi_1, "
		+ "wt.epm.modelitems.ModelItem mi_2, "
		+ "wt.epm.modelitems.ModelItemContainer container_1, "
		+ "wt.epm.modelitems.ModelItemContainer container_2, "
		+ "wt.epm.modelitems.ModelItemContainedIn ci_1, "
		+ "wt.epm.modelitems.ModelItemContainedIn ci_2 "
		+ "WHERE mi_1.mid = mi_2.mid "
		+ "AND mi_1.id != mi_2.id "
		+ "AND ci_1.bid = mi_1.id AND ci_1.aid = container_1.id "
		+ "AND ci_2.bid = mi_2.id AND ci_2.aid = container_2.id "
		+ "AND container_1.mid != container_2.mid";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItem> list2 = query.executeList("mi_1");
		return list2;
	}

	public static List<ModelItem> checkModelItemWorkingContextIsNew() throws WTException {
		// Finds items whose working context container is in neither the WORKING nor the
		// PRIVATE_WORKING state and is not named as the new object of any initial checkin record.
		String queryString = "SELECT mi_1 FROM "
		+ "wt.epm.modelitems.ModelItem mi_1, "
		+ "wt.epm.modelitems.ModelItemContainer container_1 "
		+ "WHERE "
		+ "mi_1.workingContext.key.id = container_1.id "
		+ "AND container_1.checkoutInfo.state != '" + WorkInProgressState.WORKING + "' "
		+ " AND container_1.checkoutInfo.state != '" + WorkInProgressState.PRIVATE_WORKING + "' "
		+ " AND NOT EXISTS ( SELECT init.id "
		+ "FROM wt.epm.workspaces.EPMInitialCheckinData init "
		+ "WHERE container_1.id = init.newObjectReference.key.id )";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItem> list2 = query.executeList("mi_1");
		return list2;
	}

	public static List<ModelItemContainedIn> checkModelItemWorkingContainedIn() throws WTException {
		// Finds contained-in links whose item has a working context set (id not 0) that differs
		// from the container on the link's role A side.
		String queryString = "Select ci_1 FROM " +
		"wt.epm.modelitems.ModelItemContainedIn ci_1, " +
		"wt.epm.modelitems.ModelItem mi_1 " +
		"WHERE mi_1.id = ci_1.bid " +
		" AND mi_1.workingContext.key.id != 0 " +
		"AND mi_1.workingContext.key.id != ci_1.aid";

		Query query = new Query(queryString);
		query.setUseAuthorization(false);
		List<ModelItemContainedIn> list2 = query.executeList("ci_1");
		return list2;
	}

}
