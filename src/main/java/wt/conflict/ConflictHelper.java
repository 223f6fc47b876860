/*
 * Collects conflict resolutions in memory and turns them into ConflictResolution objects, and
 * separately finds the conflict holder in a chain of nested exceptions. Both addConflictResolution
 * methods go through getMapToAddResolution to reach a two-level map: conflict type, then
 * resolution type, then a WTArrayList of objects. buildConflictResolutions reads that map back.
 * The externalized form holds only a version number. getConflictException is static and touches no
 * instance state.
 */
package wt.conflict;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import wt.fc.EvolvableHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;

public class ConflictHelper implements Externalizable {
	private static final String RESOURCE = "wt.conflict.conflictResource";
	private static final String CLASSNAME = ConflictHelper.class.getName();
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID = -2550354962544858631L;

	/**
	 * Held per instance, so each helper adds to and builds from its own map only.
	 */
	private HashMap conflictMap = new HashMap();

	static {
		try {
			// If this throws, class initialization fails and the class cannot be used.
			WTProperties.getLocalProperties();
		} catch (Throwable th) {
			th.printStackTrace(System.err);
			throw new ExceptionInInitializerError(th);
		}
	}

	/**
	 * Writes only the version, not the map. Reading consumes nothing more, so a deserialized
	 * helper starts with the empty map from the field initializer.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);

	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		long l = input.readLong();
		readVersion(this, input, l, false, false);
	}

	/**
	 * For the current version it returns true at once, with no rewrite request. Otherwise
	 * readOldVersion either accepts OLD_FORMAT_VERSION_UID or throws InvalidClassException, naming
	 * both versions. For an accepted old version read from a PDSObjectInput, a rewrite of the
	 * evolved blobbed object is also requested.
	 */
	protected boolean readVersion(ConflictHelper _this, ObjectInput input, long l,
			boolean flag, boolean flag1) throws IOException,
			ClassNotFoundException {
		boolean flag2 = true;
		if (l == EXTERNALIZATION_VERSION_UID)
			return readVersion957977401221134810L(input, l, flag1);
		flag2 = readOldVersion(input, l, flag, flag1);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return flag2;
	}

	private boolean readOldVersion(ObjectInput input, long l, boolean flag,
			boolean flag1) throws IOException, ClassNotFoundException {
		boolean flag2 = true;
		if (l != OLD_FORMAT_VERSION_UID)
			throw new InvalidClassException(CLASSNAME,
					(new StringBuilder())
							.append(
									"Local class not compatible: stream classdesc externalizationVersionUID=")
							.append(l).append(
									" local class externalizationVersionUID=")
							.append(EXTERNALIZATION_VERSION_UID).toString());
		else
			return flag2;
	}

	/**
	 * Adds every element of wtCollection to the collection for this pair, creating that collection
	 * on first use. Repeated calls for the same pair accumulate into one collection.
	 */
	public void addConflictResolution(ConflictType conflictType,
			ResolutionType resolutionType, WTCollection wtCollection) {
		HashMap conflictToMap = getMapToAddResolution(conflictType);

		Collection collection = (Collection) conflictToMap
				.get(resolutionType);
		if (collection == null) {
			// Created as a WTArrayList because buildConflictResolutions casts each stored
			// collection to WTCollection.
			collection = new WTArrayList();
			conflictToMap.put(resolutionType, collection);
		}

		collection.addAll(wtCollection);
	}

	/**
	 * Reaches the same per-pair collection as the overload above, so objects added either way for
	 * one pair end up in one ConflictResolution.
	 */
	public void addConflictResolution(ConflictType conflictType,
			ResolutionType resolutionType, Object obj) {
		HashMap conflictToMap = getMapToAddResolution(conflictType);

		Collection collection = (Collection) conflictToMap
				.get(resolutionType);
		if (collection == null) {
			collection = new WTArrayList();
			conflictToMap.put(resolutionType, collection);
		}

		collection.add(obj);
	}

	/**
	 * Makes one ConflictResolution per pair of conflict type and resolution type. For example,
	 * adding A and then B under SKIP, and C under RETRY, all for one conflict type, gives two
	 * results: SKIP with A and B, and RETRY with C. Output order follows HashMap iteration, not
	 * call order. An empty helper gives an empty list.
	 */
	public ArrayList buildConflictResolutions() {
		ArrayList resultList = new ArrayList();

		Set original = conflictMap.keySet();
		Iterator iterator = original.iterator();
		while (iterator.hasNext()) {
			ConflictType conflictType = (ConflictType) iterator.next();
			HashMap conflictToMap = (HashMap) conflictMap
					.get(conflictType);

			if (conflictToMap != null) {
				Set innerSet = conflictToMap.keySet();
				Iterator iterator1 = innerSet.iterator();

				while (iterator1.hasNext()) {
					ResolutionType resolutionType = (ResolutionType) iterator1
							.next();

					WTCollection collection = (WTCollection) conflictToMap
							.get(resolutionType);
					ConflictResolution cr = new ConflictResolution(conflictType,
							resolutionType, collection);
					resultList.add(cr);
				}
			}

		}

		return resultList;
	}

	/**
	 * Find the first conflict holder with conflict elements in the
	 * exception's nesting chain.
	 **/
	public static ConflictHolder getConflictException(WTException e) {
		boolean goAhead = true;
		Throwable cur = e.getNestedThrowable();

		// The exception itself is checked first. A holder whose getConflictElements returns null
		// does not count, and the search moves on to its nested throwable.
		if (e instanceof ConflictHolder
				&& ((ConflictHolder) e).getConflictElements() != null) {
			return (ConflictHolder) e;
		}

		// Walks down through WTException nesting. The chain ending, or a throwable that is neither
		// a holder nor a WTException, ends the search with null.
		while (goAhead && cur != null) {
			if (cur instanceof ConflictHolder) { // found one

				if (((ConflictHolder) cur).getConflictElements() != null) {
					return (ConflictHolder) cur;
				}
				else {
					cur = ((WTException) cur).getNestedThrowable();
				}
			} else if (cur instanceof WTException) { // go on
				cur = ((WTException) cur).getNestedThrowable();
			} else { // no conflict exception in the path
				return null;
			}
		}

		return null;
	}

	/**
	 * The current format has no fields after the version, so nothing is left to read.
	 */
	private boolean readVersion957977401221134810L(ObjectInput input, long l,
			boolean flag) throws IOException, ClassNotFoundException {
		boolean flag1 = true;
		return flag1;
	}

	/**
	 * Returns the inner map for conflictType, creating and storing an empty one on first use, so
	 * the add methods never get null.
	 */
	private HashMap getMapToAddResolution(ConflictType conflictType) {
		// get the conflict resolution related to conflictType
		HashMap conflictToMap = (HashMap) conflictMap
				.get(conflictType);

		// if it does not exist
		if (conflictToMap == null) {
			conflictToMap = new HashMap();
			conflictMap.put(conflictType, conflictToMap);
		}
		return conflictToMap;
	}

}
