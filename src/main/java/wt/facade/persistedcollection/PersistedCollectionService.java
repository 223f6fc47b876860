package wt.facade.persistedcollection;

import com.ptc.core.meta.common.TypeIdentifier;

import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * Remote service interface: arguments and results cross the method-server boundary, so they must
 * be serializable.
 */
@RemoteInterface
public abstract interface PersistedCollectionService {
	/**
	 * The two-holder overloads take a second PersistedCollectionHolder alongside the first; what
	 * that second holder does is set by the implementation.
	 */
	public abstract int countDirectMembers(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract int countDirectMembers(PersistedCollectionHolder paramPersistedCollectionHolder1,
			PersistedCollectionHolder paramPersistedCollectionHolder2) throws WTException;

	public abstract int countAllMembers(PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException;

	public abstract boolean hasMembers(PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException;

	public abstract boolean hasMembers(PersistedCollectionHolder paramPersistedCollectionHolder1,
			PersistedCollectionHolder paramPersistedCollectionHolder2) throws WTException;

	public abstract boolean hasDirectMemberAccess(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract boolean hasAllMemberAccess(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract int countSeeds(PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException;

	public abstract boolean hasSeeds(PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException;

	public abstract boolean hasSeedAccess(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	/**
	 * The getCheckedOut* variants declare PersistedCollectionException in addition to WTException,
	 * which the plain getters do not.
	 */
	public abstract PersistedCollectionRecipe getRecipe(PersistedCollectableHolder paramPersistedCollectableHolder)
			throws WTException;

	public abstract PersistedCollectionRecipe getCheckedOutRecipe(
			PersistedCollectableHolder paramPersistedCollectableHolder) throws WTException,
			PersistedCollectionException;

	/**
	 * Two ways to get a default recipe: from an existing holder, or from a type and container
	 * before any holder exists.
	 */
	public abstract PersistedCollectionRecipe getDefaultRecipe(
			PersistedCollectableHolder paramPersistedCollectableHolder, String paramString,
			WTCollection paramWTCollection) throws WTException;

	public abstract PersistedCollectionRecipe getDefaultRecipe(TypeIdentifier paramTypeIdentifier,
			WTContainerRef paramWTContainerRef, String paramString, WTCollection paramWTCollection)
			throws WTException;

	public abstract void setRecipe(PersistedCollectableHolder paramPersistedCollectableHolder,
			PersistedCollectionRecipe paramPersistedCollectionRecipe) throws WTException,
			PersistedCollectionException;

	public abstract NavigationCriteria getExpansionCriteria(PersistedCollectableHolder paramPersistedCollectableHolder)
			throws WTException;

	public abstract NavigationCriteria getCheckedOutExpansionCriteria(
			PersistedCollectableHolder paramPersistedCollectableHolder) throws WTException,
			PersistedCollectionException;

	public abstract WTSet getSeeds(PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException;

	/**
	 * Overloads with a Boolean argument take a boxed flag, so null can be passed; how null is read
	 * is left to the implementation.
	 */
	public abstract WTSet getSeeds(PersistedCollectionHolder paramPersistedCollectionHolder, Boolean paramBoolean)
			throws WTException;

	public abstract WTSet getCheckedOutSeeds(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract WTSet getCheckedOutSeeds(PersistedCollectionHolder paramPersistedCollectionHolder,
			Boolean paramBoolean) throws WTException, PersistedCollectionException;

	public abstract WTSet getDirectMembers(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	/**
	 * Selector overloads let callers pick which members are returned, instead of passing just a
	 * holder.
	 */
	public abstract WTSet getDirectMembers(PersistedCollectionMemberSelector paramPersistedCollectionMemberSelector)
			throws WTException;

	public abstract WTKeyedMap getDirectMemberAttributes(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract WTKeyedMap getDirectMemberAttributes(PersistedCollectionHolder paramPersistedCollectionHolder,
			Boolean paramBoolean) throws WTException;

	public abstract WTSet getAllMembers(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract WTSet getAllMembers(PersistedCollectionMemberSelector paramPersistedCollectionMemberSelector)
			throws WTException;

	public abstract WTKeyedMap getNestedMemberMap(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract WTKeyedMap getNestedMemberMap(PersistedCollectionMemberSelector paramPersistedCollectionMemberSelector)
			throws WTException;

	public abstract PersistedCollectionMembership getMemberOf(Persistable paramPersistable) throws WTException;

	/**
	 * The bulk form returns a keyed map built from the given collection, standing in for a
	 * separate getMemberOf call per object.
	 */
	public abstract WTKeyedMap getMemberOf(WTCollection paramWTCollection) throws WTException;

	public abstract WTSet getNestedCollections(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract WTSet getNestedCollections(PersistedCollectionHolder paramPersistedCollectionHolder,
			Boolean paramBoolean) throws WTException;

	public abstract WTSet getNestingCollections(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract WTSet getNestingCollections(PersistedCollectionHolder paramPersistedCollectionHolder,
			Boolean paramBoolean) throws WTException;

	public abstract WTSet getCheckedOutMembers(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract WTSet getCheckedOutMembers(PersistedCollectionHolder paramPersistedCollectionHolder,
			Boolean paramBoolean) throws WTException, PersistedCollectionException;

	public abstract WTKeyedMap getCheckedOutMemberAttributes(
			PersistedCollectionHolder paramPersistedCollectionHolder, Boolean paramBoolean) throws WTException,
			PersistedCollectionException;

	public abstract WTKeyedMap getCheckedOutMemberAttributes(
			PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException,
			PersistedCollectionException;

	public abstract boolean hasNestedCollection(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException;

	public abstract WTSet haveNestedCollections(WTCollection paramWTCollection) throws WTException;

	/**
	 * Checkout, checkin and undoCheckout each come in a single-holder form and a bulk WTCollection
	 * form; the bulk form returns a WTCollection.
	 */
	public abstract PersistedCollectionHolder checkout(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract WTCollection checkout(WTCollection paramWTCollection) throws WTException,
			PersistedCollectionException;

	public abstract WTPrincipal getCheckoutPrincipal(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract PersistedCollectionHolder checkin(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract WTCollection checkin(WTCollection paramWTCollection) throws WTException,
			PersistedCollectionException;

	public abstract PersistedCollectionHolder undoCheckout(
			PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException,
			PersistedCollectionException;

	public abstract WTCollection undoCheckout(WTCollection paramWTCollection) throws WTException,
			PersistedCollectionException;

	/**
	 * Seed and member changes declare PersistedCollectionException in addition to WTException.
	 */
	public abstract void addSeed(PersistedCollectionHolder paramPersistedCollectionHolder,
			Persistable paramPersistable) throws WTException, PersistedCollectionException;

	public abstract void addSeeds(PersistedCollectionHolder paramPersistedCollectionHolder,
			WTCollection paramWTCollection) throws WTException, PersistedCollectionException;

	public abstract void removeSeed(PersistedCollectionHolder paramPersistedCollectionHolder,
			Persistable paramPersistable) throws WTException, PersistedCollectionException;

	public abstract void removeSeeds(PersistedCollectionHolder paramPersistedCollectionHolder,
			WTCollection paramWTCollection) throws WTException, PersistedCollectionException;

	public abstract void removeAllSeeds(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract void addMember(PersistedCollectionHolder paramPersistedCollectionHolder,
			Persistable paramPersistable) throws WTException, PersistedCollectionException;

	public abstract void addMember(PersistedCollectionHolder paramPersistedCollectionHolder,
			Persistable paramPersistable, String paramString) throws WTException,
			PersistedCollectionException;

	public abstract void addMembers(PersistedCollectionHolder paramPersistedCollectionHolder,
			WTCollection paramWTCollection) throws WTException, PersistedCollectionException;

	/**
	 * The keyed-map form of addMembers takes a WTKeyedMap, the bulk counterpart of addMember with
	 * an extra String.
	 */
	public abstract void addMembers(PersistedCollectionHolder paramPersistedCollectionHolder,
			WTKeyedMap paramWTKeyedMap) throws WTException, PersistedCollectionException;

	public abstract void removeMember(PersistedCollectionHolder paramPersistedCollectionHolder,
			Persistable paramPersistable) throws WTException, PersistedCollectionException;

	public abstract void removeMembers(PersistedCollectionHolder paramPersistedCollectionHolder,
			WTCollection paramWTCollection) throws WTException, PersistedCollectionException;

	public abstract void removeAllMembers(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	/**
	 * Freeze and unfreeze also have a single-holder form and a bulk form.
	 */
	public abstract PersistedCollectionHolder freeze(PersistedCollectionHolder paramPersistedCollectionHolder)
			throws WTException, PersistedCollectionException;

	public abstract WTCollection freeze(WTCollection paramWTCollection) throws WTException,
			PersistedCollectionException;

	public abstract PersistedCollectionHolder unfreeze(
			PersistedCollectionHolder paramPersistedCollectionHolder) throws WTException,
			PersistedCollectionException;

	public abstract WTCollection unfreeze(WTCollection paramWTCollection) throws WTException,
			PersistedCollectionException;

	public abstract WTSet filterObjects(WTCollection paramWTCollection, boolean paramBoolean)
			throws WTException;

	/**
	 * Three refresh forms: one holder with a String, one refresh-info object, or a set of
	 * refresh-info objects handled in one call.
	 */
	public abstract PersistedCollectableHolder refreshMembers(
			PersistedCollectableHolder paramPersistedCollectableHolder, String paramString)
			throws WTException, PersistedCollectionException;

	public abstract PersistedCollectionRefreshInfo refreshMembers(
			PersistedCollectionRefreshInfo paramPersistedCollectionRefreshInfo) throws WTException,
			PersistedCollectionException;

	public abstract Set<PersistedCollectionRefreshInfo> refreshMembers(
			Set<PersistedCollectionRefreshInfo> paramSet) throws WTException,
			PersistedCollectionException;

	public abstract boolean wasRefreshedWithOutFullAccess(
			PersistedCollectableHolder paramPersistedCollectableHolder) throws WTException;

	public abstract boolean hasFilterState(PersistedCollectableHolder paramPersistedCollectableHolder)
			throws WTException;

	public abstract PersistedCollectableHolder applyFilters(
			PersistedCollectableHolder paramPersistedCollectableHolder) throws WTException,
			PersistedCollectionException;

	public abstract WTSet getAllRelatedMembers(PersistedCollectionHolder paramPersistedCollectionHolder,
			WTCollection paramWTCollection,
			PersistedCollectionService.IteratedOption paramIteratedOption) throws WTException;

	/**
	 * The ad hoc operations return an array of WTSets, not a single set; its length and order are
	 * set by the implementation.
	 */
	public abstract WTSet[] addAdHocOverrides(PersistedCollectableHolder paramPersistedCollectableHolder,
			WTSet paramWTSet, PersistedCollectionService.IteratedOption paramIteratedOption)
			throws WTException;

	public abstract WTSet[] addAdHocFilters(PersistedCollectableHolder paramPersistedCollectableHolder,
			WTSet paramWTSet, PersistedCollectionService.IteratedOption paramIteratedOption)
			throws WTException;

	public abstract WTSet[] removeAdHocObjs(PersistedCollectableHolder paramPersistedCollectableHolder,
			WTSet paramWTSet, PersistedCollectionService.IteratedOption paramIteratedOption)
			throws WTException;

	public abstract PersistedCollectionMemberGraph getMemberGraph(
			PersistedCollectableHolder paramPersistedCollectableHolder,
			AssociationDisplayAssistant paramAssociationDisplayAssistant) throws WTException,
			PersistedCollectionException;

	/**
	 * Pair with createAndRunCollectionRefreshTask to check for a background refresh still running
	 * before starting another.
	 */
	public abstract boolean isRefreshExecutingInBackground(ObjectReference paramObjectReference)
			throws WTException;

	public abstract void createAndRunCollectionRefreshTask(
			PersistedCollectionRefreshInfo paramPersistedCollectionRefreshInfo) throws WTException;

	/**
	 * Selects which level of an iterated object's history to use: master, revision, or iteration.
	 */
	public static enum IteratedOption {
		MASTER, REVISION, ITERATION
	}
}
