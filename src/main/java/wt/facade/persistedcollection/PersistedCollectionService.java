/*
 * Declares the service contract for persisted collections. It covers counting, access checks and
 * queries over the seeds, members and nested collections of a PersistedCollectionHolder, and
 * reading and writing the recipe and expansion criteria of a PersistedCollectableHolder. It also
 * covers changing a collection through checkout, checkin, undo checkout, freeze, unfreeze, seed
 * and member edits, refreshes, and ad hoc overrides and filters. Many operations come as a
 * single-holder form plus a WTCollection or Set bulk form. Several reads have a getCheckedOut
 * counterpart that also declares PersistedCollectionException.
 */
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

@RemoteInterface
public abstract interface PersistedCollectionService {
	/**
	 * The second overload adds otherHolder; hasMembers below has the same pair of forms.
	 */
	public abstract int countDirectMembers(PersistedCollectionHolder holder)
			throws WTException;

	public abstract int countDirectMembers(PersistedCollectionHolder holder,
			PersistedCollectionHolder otherHolder) throws WTException;

	public abstract int countAllMembers(PersistedCollectionHolder holder) throws WTException;

	public abstract boolean hasMembers(PersistedCollectionHolder holder) throws WTException;

	public abstract boolean hasMembers(PersistedCollectionHolder holder,
			PersistedCollectionHolder otherHolder) throws WTException;

	/**
	 * Access checks come in direct-member, all-member and seed forms, the last being hasSeedAccess
	 * below.
	 */
	public abstract boolean hasDirectMemberAccess(PersistedCollectionHolder holder)
			throws WTException;

	public abstract boolean hasAllMemberAccess(PersistedCollectionHolder holder)
			throws WTException;

	public abstract int countSeeds(PersistedCollectionHolder holder) throws WTException;

	public abstract boolean hasSeeds(PersistedCollectionHolder holder) throws WTException;

	public abstract boolean hasSeedAccess(PersistedCollectionHolder holder)
			throws WTException;

	/**
	 * Recipe and expansion-criteria methods take a PersistedCollectableHolder, while the
	 * membership methods take a PersistedCollectionHolder; these signatures do not accept one type
	 * in place of the other.
	 */
	public abstract PersistedCollectionRecipe getRecipe(PersistedCollectableHolder holder)
			throws WTException;

	/**
	 * Declares PersistedCollectionException in addition to WTException, which the plain getRecipe
	 * does not.
	 */
	public abstract PersistedCollectionRecipe getCheckedOutRecipe(
			PersistedCollectableHolder holder) throws WTException,
			PersistedCollectionException;

	/**
	 * A default recipe can come from an existing holder, or from a type identifier plus a
	 * container reference in the overload below. Both forms also take a String and a WTCollection
	 * of objects.
	 */
	public abstract PersistedCollectionRecipe getDefaultRecipe(
			PersistedCollectableHolder holder, String paramString,
			WTCollection objects) throws WTException;

	public abstract PersistedCollectionRecipe getDefaultRecipe(TypeIdentifier type,
			WTContainerRef containerRef, String paramString, WTCollection objects)
			throws WTException;

	public abstract void setRecipe(PersistedCollectableHolder holder,
			PersistedCollectionRecipe recipe) throws WTException,
			PersistedCollectionException;

	public abstract NavigationCriteria getExpansionCriteria(PersistedCollectableHolder holder)
			throws WTException;

	public abstract NavigationCriteria getCheckedOutExpansionCriteria(
			PersistedCollectableHolder holder) throws WTException,
			PersistedCollectionException;

	/**
	 * Several queries from here on have an overload with an extra Boolean argument. Because it is
	 * the wrapper type, callers can pass null as well as true or false.
	 */
	public abstract WTSet getSeeds(PersistedCollectionHolder holder) throws WTException;

	public abstract WTSet getSeeds(PersistedCollectionHolder holder, Boolean paramBoolean)
			throws WTException;

	public abstract WTSet getCheckedOutSeeds(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract WTSet getCheckedOutSeeds(PersistedCollectionHolder holder,
			Boolean paramBoolean) throws WTException, PersistedCollectionException;

	public abstract WTSet getDirectMembers(PersistedCollectionHolder holder)
			throws WTException;

	/**
	 * Selector overloads of getDirectMembers, getAllMembers and getNestedMemberMap take a
	 * PersistedCollectionMemberSelector in place of a holder.
	 */
	public abstract WTSet getDirectMembers(PersistedCollectionMemberSelector selector)
			throws WTException;

	/**
	 * Attribute queries return a WTKeyedMap rather than a WTSet, as do getNestedMemberMap and the
	 * bulk getMemberOf.
	 */
	public abstract WTKeyedMap getDirectMemberAttributes(PersistedCollectionHolder holder)
			throws WTException;

	public abstract WTKeyedMap getDirectMemberAttributes(PersistedCollectionHolder holder,
			Boolean paramBoolean) throws WTException;

	public abstract WTSet getAllMembers(PersistedCollectionHolder holder)
			throws WTException;

	public abstract WTSet getAllMembers(PersistedCollectionMemberSelector selector)
			throws WTException;

	public abstract WTKeyedMap getNestedMemberMap(PersistedCollectionHolder holder)
			throws WTException;

	public abstract WTKeyedMap getNestedMemberMap(PersistedCollectionMemberSelector selector)
			throws WTException;

	/**
	 * Resolves one object to a PersistedCollectionMembership; the overload below handles a whole
	 * WTCollection in one call.
	 */
	public abstract PersistedCollectionMembership getMemberOf(Persistable object) throws WTException;

	public abstract WTKeyedMap getMemberOf(WTCollection objects) throws WTException;

	public abstract WTSet getNestedCollections(PersistedCollectionHolder holder)
			throws WTException;

	public abstract WTSet getNestedCollections(PersistedCollectionHolder holder,
			Boolean paramBoolean) throws WTException;

	public abstract WTSet getNestingCollections(PersistedCollectionHolder holder)
			throws WTException;

	public abstract WTSet getNestingCollections(PersistedCollectionHolder holder,
			Boolean paramBoolean) throws WTException;

	public abstract WTSet getCheckedOutMembers(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract WTSet getCheckedOutMembers(PersistedCollectionHolder holder,
			Boolean paramBoolean) throws WTException, PersistedCollectionException;

	public abstract WTKeyedMap getCheckedOutMemberAttributes(
			PersistedCollectionHolder holder, Boolean paramBoolean) throws WTException,
			PersistedCollectionException;

	public abstract WTKeyedMap getCheckedOutMemberAttributes(
			PersistedCollectionHolder holder) throws WTException,
			PersistedCollectionException;

	/**
	 * Answers for one holder; haveNestedCollections takes many holders and returns a WTSet.
	 */
	public abstract boolean hasNestedCollection(PersistedCollectionHolder holder)
			throws WTException;

	public abstract WTSet haveNestedCollections(WTCollection holders) throws WTException;

	/**
	 * Checkout, checkin and undo checkout each take either one holder and return a holder, or a
	 * WTCollection of holders and return a WTCollection.
	 */
	public abstract PersistedCollectionHolder checkout(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract WTCollection checkout(WTCollection holders) throws WTException,
			PersistedCollectionException;

	public abstract WTPrincipal getCheckoutPrincipal(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract PersistedCollectionHolder checkin(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract WTCollection checkin(WTCollection holders) throws WTException,
			PersistedCollectionException;

	public abstract PersistedCollectionHolder undoCheckout(
			PersistedCollectionHolder holder) throws WTException,
			PersistedCollectionException;

	public abstract WTCollection undoCheckout(WTCollection holders) throws WTException,
			PersistedCollectionException;

	/**
	 * Seed and member edits come in single-object and WTCollection forms plus removeAll variants,
	 * and every one declares PersistedCollectionException.
	 */
	public abstract void addSeed(PersistedCollectionHolder holder,
			Persistable seed) throws WTException, PersistedCollectionException;

	public abstract void addSeeds(PersistedCollectionHolder holder,
			WTCollection seeds) throws WTException, PersistedCollectionException;

	public abstract void removeSeed(PersistedCollectionHolder holder,
			Persistable seed) throws WTException, PersistedCollectionException;

	public abstract void removeSeeds(PersistedCollectionHolder holder,
			WTCollection seeds) throws WTException, PersistedCollectionException;

	public abstract void removeAllSeeds(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract void addMember(PersistedCollectionHolder holder,
			Persistable member) throws WTException, PersistedCollectionException;

	/**
	 * Takes an extra String. addMembers also accepts a WTKeyedMap, so each member can be passed
	 * together with a value.
	 */
	public abstract void addMember(PersistedCollectionHolder holder,
			Persistable member, String paramString) throws WTException,
			PersistedCollectionException;

	public abstract void addMembers(PersistedCollectionHolder holder,
			WTCollection members) throws WTException, PersistedCollectionException;

	public abstract void addMembers(PersistedCollectionHolder holder,
			WTKeyedMap members) throws WTException, PersistedCollectionException;

	public abstract void removeMember(PersistedCollectionHolder holder,
			Persistable member) throws WTException, PersistedCollectionException;

	public abstract void removeMembers(PersistedCollectionHolder holder,
			WTCollection members) throws WTException, PersistedCollectionException;

	public abstract void removeAllMembers(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	/**
	 * Freeze and unfreeze follow the same single-holder and WTCollection shape as checkout.
	 */
	public abstract PersistedCollectionHolder freeze(PersistedCollectionHolder holder)
			throws WTException, PersistedCollectionException;

	public abstract WTCollection freeze(WTCollection holders) throws WTException,
			PersistedCollectionException;

	public abstract PersistedCollectionHolder unfreeze(
			PersistedCollectionHolder holder) throws WTException,
			PersistedCollectionException;

	public abstract WTCollection unfreeze(WTCollection holders) throws WTException,
			PersistedCollectionException;

	public abstract WTSet filterObjects(WTCollection objects, boolean paramBoolean)
			throws WTException;

	/**
	 * Offers three refresh forms: a holder with a String returning the holder, one
	 * PersistedCollectionRefreshInfo returning one, and a Set returning a Set.
	 */
	public abstract PersistedCollectableHolder refreshMembers(
			PersistedCollectableHolder holder, String paramString)
			throws WTException, PersistedCollectionException;

	public abstract PersistedCollectionRefreshInfo refreshMembers(
			PersistedCollectionRefreshInfo refreshInfo) throws WTException,
			PersistedCollectionException;

	public abstract Set<PersistedCollectionRefreshInfo> refreshMembers(
			Set<PersistedCollectionRefreshInfo> refreshInfos) throws WTException,
			PersistedCollectionException;

	public abstract boolean wasRefreshedWithOutFullAccess(
			PersistedCollectableHolder holder) throws WTException;

	public abstract boolean hasFilterState(PersistedCollectableHolder holder)
			throws WTException;

	public abstract PersistedCollectableHolder applyFilters(
			PersistedCollectableHolder holder) throws WTException,
			PersistedCollectionException;

	/**
	 * getAllRelatedMembers and the three ad hoc methods take an IteratedOption. The ad hoc methods
	 * return an array of WTSet rather than a single set.
	 */
	public abstract WTSet getAllRelatedMembers(PersistedCollectionHolder holder,
			WTCollection objects,
			PersistedCollectionService.IteratedOption iteratedOption) throws WTException;

	public abstract WTSet[] addAdHocOverrides(PersistedCollectableHolder holder,
			WTSet objects, PersistedCollectionService.IteratedOption iteratedOption)
			throws WTException;

	public abstract WTSet[] addAdHocFilters(PersistedCollectableHolder holder,
			WTSet objects, PersistedCollectionService.IteratedOption iteratedOption)
			throws WTException;

	public abstract WTSet[] removeAdHocObjs(PersistedCollectableHolder holder,
			WTSet objects, PersistedCollectionService.IteratedOption iteratedOption)
			throws WTException;

	public abstract PersistedCollectionMemberGraph getMemberGraph(
			PersistedCollectableHolder holder,
			AssociationDisplayAssistant displayAssistant) throws WTException,
			PersistedCollectionException;

	/**
	 * Takes an ObjectReference rather than a holder. createAndRunCollectionRefreshTask below takes
	 * the same PersistedCollectionRefreshInfo type that refreshMembers accepts.
	 */
	public abstract boolean isRefreshExecutingInBackground(ObjectReference reference)
			throws WTException;

	public abstract void createAndRunCollectionRefreshTask(
			PersistedCollectionRefreshInfo refreshInfo) throws WTException;

	public static enum IteratedOption {
		MASTER, REVISION, ITERATION
	}
}
