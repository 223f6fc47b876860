/*
 * Stores access-control entries as six maps, each from principal class name to object id to
 * permission bitmask: grant, deny and absolute deny, plus an all-except form of each. The maps are
 * read lazily from a compact byte form (cachedEntries) on first use, and written back into it
 * before externalization when edits have marked the set stale. getPermissionMasks combines a
 * principal's own, parent-group, every-principal and all-except masks, and caches the last few
 * results by principal id and parent-group map identity. Pending per-owner grants are kept
 * separately, and their OR is mirrored into the grant map. Mutators invalidate the mask cache, and
 * a reader/writer count on the object's monitor guards map access.
 */
package wt.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.session.SessionHelper;
import wt.util.EnumeratorVector;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * An optimized collection of ACL entries.
 */
public class AclEntrySet implements Cloneable, Evolvable {
	/**
	 * Resource bundle that showEntries uses to localize the principal and all-except labels.
	 */
	private static final String RESOURCE = "wt.access.accessResource";
	private static final String CLASSNAME = AclEntrySet.class.getName();
	/**
	 * Compact form of the maps. It is null when there are no entries; after deflate it is a byte
	 * array that starts with a short stream version and is followed by the serialized maps.
	 * inflate casts it to byte[], and readers treat null as an empty set.
	 */
	private Object cachedEntries;
	/**
	 * For each principal reference, a Hashtable from owner string to Long mask. The OR of one
	 * principal's owner masks is what gets written into positiveEntries. The table is not written
	 * to PDS streams.
	 */
	private Hashtable pendingPositiveEntries = null;
	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID =
			-7597553642992126037L;
	/**
	 * Object id of the session administrator, fetched on the first getPermissionMasks call while
	 * it is still 0. A user with this id is not subject to all-except entries.
	 */
	private static long adminId = 0;
	/**
	 * Display format codes. Log shows the display name plus class:id for positive ids, toString
	 * shows class:id only, and user-friendly shows the display name only.
	 */
	private static int FORMAT_LOG = 1;
	private static int FORMAT_TO_STRING = 2;
	private static int FORMAT_USER_FRIENDLY = 3;
	/**
	 * Sentinel ids stored under the WTPrincipalReference class name. ALL_ID marks an entry for
	 * every principal and OWNER_ID marks the owner entry; both are negative, so they never collide
	 * with real object ids.
	 */
	private static final Long ALL_ID = new Long(-2);
	private static final Long OWNER_ID = new Long(-1);
	private static final String WTPRINCIPALREF_CLASSNAME = WTPrincipalReference.class.getName();
	/**
	 * classNameMap maps each class name read from a stream to one interned instance, so many map
	 * keys share one String. classMap caches Class lookups by name.
	 */
	private static ConcurrentHashMap<String, String> classNameMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, Class> classMap = new ConcurrentHashMap<>();
	/**
	 * Volatile, so the unsynchronized "if (!inflated)" checks in callers see the flag that inflate
	 * sets after filling the maps.
	 */
	private volatile boolean inflated = false;
	/**
	 * Number of group-class id entries across the three non-except maps; the same group counted in
	 * two maps adds two. getPermissionMasks compares it with the parent-group count to choose how
	 * to collect group masks.
	 */
	private int numGroupEntries = 0;
	/**
	 * Each map goes class name, then object id, then mask. An absent map is null rather than empty
	 * after removals, which deflate and isEmpty rely on.
	 */
	private HashMap<String, HashMap<Long, Long>> absNegativeEntries = null;
	private HashMap<String, HashMap<Long, Long>> negativeEntries = null;
	private HashMap<String, HashMap<Long, Long>> positiveEntries = null;
	/**
	 * Entries that apply to every principal except the one named; during user evaluation, parent
	 * groups named here are also excluded.
	 */
	private HashMap<String, HashMap<Long, Long>> exceptAbsNegativeEntries = null;
	private HashMap<String, HashMap<Long, Long>> exceptNegativeEntries = null;
	private HashMap<String, HashMap<Long, Long>> exceptPositiveEntries = null;
	/**
	 * Set by invalidateCache after any map change, so that writeExternal re-deflates before
	 * writing cachedEntries; deflate clears it.
	 */
	private boolean stale = false;
	/**
	 * The mask cache has 4 rows, each holding principal id, identity hash of the parent-group map,
	 * grant mask and absolute-deny mask, in that order.
	 */
	private static final int CACHED_MASKS_ENTRY_COUNT = 4;
	private static final int CACHED_MASKS_ENTRY_SIZE = 4;

	/**
	 * Selects which normal/except pair of maps setCachedEntry and removeCachedEntry work on.
	 */
	private enum CachedEntryMapType {
		POSITIVE, NEGATIVE, ABS_NEGATIVE
	}

	/**
	 * Next cachedMasks row to overwrite; it wraps back to 0.
	 */
	private int cachedMasksIndex = 0;
	/**
	 * Volatile, so readers copy the reference once. invalidateCache drops the whole array instead
	 * of clearing rows.
	 */
	private volatile long[][] cachedMasks = null;
	/**
	 * Chooses the group-evaluation method. With 10 group entries, 10 × 0.6 = 6.0, so a principal
	 * with 6 parent groups loops over its groups, while one with 7 scans the entries.
	 */
	private static final double GROUPS_FACTOR = 0.6;

	static {
		// Reads the summary interval with a default of 500. Any failure is printed and rethrown as
		// ExceptionInInitializerError, so the class does not load with the final field unset.
		try {
			/**
			 * Number of evaluations after which the PERFORMANCE_LOGGER writes
			 * a summary.
			 */
			PERFORMANCE_SUMMARY_INTERVAL =
					WTProperties.getLocalProperties().getProperty(
							"wt.access.performance.summaryInterval", 500);
		} catch (Throwable e) {
			System.err.println("Error initializing " + CLASSNAME);
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
	private static final Logger PERFORMANCE_LOGGER = LogR.getLogger("wt.access.performance");
	private static final int PERFORMANCE_SUMMARY_INTERVAL;

	/**
	 * Tracks number of times the parent groups of the principal were looped
	 * through to collect the group permissions.
	 */
	private int parentGroupLoopCounter = 0;
	/**
	 * Tracks number of times getPermissionMaskForParentGroups() looped
	 * through the entries in the AclEntrySet to collect the group permissions.
	 */
	private int permissionEntryLoopCounter = 0;
	/**
	 * Version short written at the head of the byte form. Version 1 holds only the grant and deny
	 * maps; version 2 holds all six.
	 */
	protected static final short PRE_X20_STREAM_VERSION = 1;
	protected static final short STREAM_VERSION = 2;

	/**
	 * Writes the version UID, then cachedEntries, then the pending table unless the stream is a
	 * PDS one. readVersion_7597553642992126037L reads them back in the same order, so the two must
	 * change together.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		// Without this step, a set edited since its last deflate would write its older byte form
		// and lose the edits.
		if (stale) {
			deflate();
		}
		out.writeObject(cachedEntries);
		if (!(out instanceof PDSObjectOutput)) {
			out.writeObject(pendingPositiveEntries);
		}
	}

	/**
	 * Reads the UID and delegates, with both the PDM and conversion flags false.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		long versionUID = in.readLong();
		readVersion(this, in, versionUID, false, false);
	}

	/**
	 * A matching UID reads the current layout. Any other UID is read as an empty set: the cache is
	 * invalidated and, for PDS input, a rewrite of the stored blob is requested. Both paths return
	 * true.
	 */
	protected boolean readVersion(AclEntrySet set, ObjectInput in, long versionUID, boolean forPDM,
			boolean forConversion) throws IOException, ClassNotFoundException {
		boolean doEagerCopy = true;
		if (versionUID == EXTERNALIZATION_VERSION_UID) {
			doEagerCopy = readVersion_7597553642992126037L(in, versionUID, forConversion);
		} else {
			readOldVersion(in, versionUID, forPDM, forConversion);
			// Marks the set stale, so the next write deflates the empty maps and writes
			// cachedEntries as null instead of the old data.
			invalidateCache();
			if (in instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return doEagerCopy;
	}

	/**
	 * Logs the mismatch, with a stack trace at debug level, and reads exactly one object so the
	 * stream stays aligned; that object is discarded.
	 */
	private void readOldVersion(ObjectInput in, long versionUID, boolean forPDM, boolean forConversion)
			throws IOException, ClassNotFoundException {
		/**
		 * Treated as an empty AclEntrySet.
		 */
		REPORT_LOGGER.warn("AclEntrySet" + "- Local class not compatible: stream classdesc externalizationVersionUID="
				+ versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID
				+ ", treating this as an empty AclEntrySet.");
		if (REPORT_LOGGER.isDebugEnabled()) {
			REPORT_LOGGER.debug("Stack trace: ", new Throwable());
		}
		in.readObject();
	}

	protected Hashtable getPendingPositiveEntries() {
		return pendingPositiveEntries;
	}

	protected void setPendingPositiveEntries(Hashtable pendingPositiveEntries) {
		this.pendingPositiveEntries = pendingPositiveEntries;
	}

	public AclEntrySet() {
		super();
	}

	/**
	 * Shallow clone that shares the deflated entries; a stale set cannot be
	 * cloned.
	 */
	@Override
	public Object clone() {
		// A stale set's bytes lag behind its maps, so sharing them would drop edits. The copy
		// starts uninflated, rebuilds its own maps from the shared bytes, and gets no pending
		// table.
		if (stale) {
			throw new WTRuntimeException("A stale AclEntrySet cannot be cloned");
		}
		AclEntrySet set = new AclEntrySet();
		set.cachedEntries = cachedEntries;
		return set;
	}

	public String getDisplay(Locale l) {
		return getDisplay(l, FORMAT_LOG);
	}

	public String getDetailedDisplay(Locale l) {
		return getDisplay(l, FORMAT_USER_FRIENDLY);
	}

	@Override
	public String toString() {
		// Uses class:id only, so building the string does no principal name lookups.
		return getDisplay(Locale.getDefault(), FORMAT_TO_STRING);
	}

	/**
	 * cachedEntries may be null or a byte array. The maps stay uninflated until first use. The
	 * pending table is read only from non-PDS streams, mirroring writeExternal.
	 */
	private boolean readVersion_7597553642992126037L(ObjectInput in, long versionUID, boolean forConversion)
			throws IOException, ClassNotFoundException {
		boolean doEagerCopy = true;
		cachedEntries = in.readObject();
		if (!(in instanceof PDSObjectInput)) {
			pendingPositiveEntries = (Hashtable) in.readObject();
		}
		return doEagerCopy;
	}

	/**
	 * Adds one reference for each principal in the grant, deny and absolute-deny maps. The
	 * WTPrincipalReference bucket holding the ALL and owner sentinels is skipped, and a principal
	 * in several maps is added once.
	 */
	protected void addPrincipalReferences(WTSet resultSet) throws WTException {

		// Inflates before taking the read lock because inflate takes the write lock, which waits
		// until readerCount is zero and would never return while this thread held a read lock.
		if (!inflated) {
			inflate();
		}
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			if (positiveEntries != null) {
				mapPrincipalReferences(positiveEntries, resultSet);
			}
			if (negativeEntries != null) {
				mapPrincipalReferences(negativeEntries, resultSet);
			}
			if (absNegativeEntries != null) {
				mapPrincipalReferences(absNegativeEntries, resultSet);
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * Same as addPrincipalReferences, but over the three all-except maps, that is, the principals
	 * those entries exclude.
	 */
	protected void addAllExceptPrincipalReferences(WTSet resultSet) throws WTException {
		if (!inflated) {
			inflate();
		}
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			if (exceptPositiveEntries != null) {
				mapPrincipalReferences(exceptPositiveEntries, resultSet);
			}
			if (exceptNegativeEntries != null) {
				mapPrincipalReferences(exceptNegativeEntries, resultSet);
			}
			if (exceptAbsNegativeEntries != null) {
				mapPrincipalReferences(exceptAbsNegativeEntries, resultSet);
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * Makes a deep copy by Java serialization into a byte array and back; the pending table
	 * travels too, since ObjectOutputStream is not a PDS stream. Stale sets are refused as in
	 * clone, and stream or class-loading failures are wrapped in WTException.
	 */
	protected AclEntrySet duplicate() throws WTException {
		if (stale) {
			throw new WTRuntimeException("A stale AclEntrySet cannot be duplicated");
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				oos.writeObject(this);
				oos.flush();
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			try (ObjectInputStream ois = new ObjectInputStream(bais)) {
				AclEntrySet copy=(AclEntrySet) ois.readObject();
				return copy;
			}
		} catch (IOException e) {
			throw new WTException(e);
		} catch (ClassNotFoundException e) {
			throw new WTException(e);
		}
	}

	protected String getDisplay() {
		return getDisplay(Locale.US, FORMAT_LOG);
	}

	/**
	 * Rebuilds one WTAclEntry for each stored mask, in the order grant, deny, absolute deny, then
	 * their all-except forms, with type codes 0, 1, 2 and owner "-1". Pending entries are not
	 * included.
	 */
	protected EnumeratorVector getEntries() throws WTException {
		if (!inflated) {
			inflate();
		}
		EnumeratorVector resultVector = new EnumeratorVector();
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			if (positiveEntries != null) {
				mapEntries(positiveEntries, false, resultVector, 0);
			}
			if (negativeEntries != null) {
				mapEntries(negativeEntries, false, resultVector, 1);
			}
			if (absNegativeEntries != null) {
				mapEntries(absNegativeEntries, false, resultVector, 2);
			}
			if (exceptPositiveEntries != null) {
				mapEntries(exceptPositiveEntries, true, resultVector, 0);
			}
			if (exceptNegativeEntries != null) {
				mapEntries(exceptNegativeEntries, true, resultVector, 1);
			}
			if (exceptAbsNegativeEntries != null) {
				mapEntries(exceptAbsNegativeEntries, true, resultVector, 2);
			}
			return resultVector;
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * Owner grant minus owner deny, both read from the OWNER_ID sentinel. For example, grant
	 * 0b0111 with deny 0b0010 gives 0b0101. Absolute denies are not consulted.
	 */
	protected long getOwnerPermissionMask() throws WTException {
		if (!inflated) {
			inflate();
		}
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			return getPermissionMask(positiveEntries, WTPRINCIPALREF_CLASSNAME, OWNER_ID)
					& (~getPermissionMask(negativeEntries, WTPRINCIPALREF_CLASSNAME, OWNER_ID));
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * Returns one entry per principal and owner pair, each carrying only that owner's own mask. An
	 * entry whose setter vetoes is printed and left out. This works without inflating the maps.
	 */
	protected EnumeratorVector getPendingEntries() throws WTException {
		EnumeratorVector result = new EnumeratorVector();
		if (pendingPositiveEntries == null) {
			return result;
		}
		WTAclEntry wtae;
		Hashtable permEntries;
		Enumeration e = pendingPositiveEntries.keys();
		Enumeration ee;
		while (e.hasMoreElements()) {
			WTPrincipalReference principalReference = (WTPrincipalReference) e.nextElement();
			permEntries = (Hashtable) pendingPositiveEntries.get(principalReference);
			ee = permEntries.keys();
			while (ee.hasMoreElements()) {
				String owner = (String) ee.nextElement();
				Long permission = (Long) permEntries.get(owner);
				try {
					wtae = WTAclEntry.newWTAclEntry();
					wtae.setOwner(owner);
					wtae.setPrincipalReference(principalReference);
					wtae.setPermissionMask(permission);
					result.addElement(wtae);
				} catch (WTPropertyVetoException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 when there is no pending table, no row for the principal, or no mask for the
	 * owner.
	 */
	protected long getPendingMask(WTPrincipalReference principalReference, String owner) {
		long mask = 0;
		if (pendingPositiveEntries == null) {
			return mask;
		}
		Hashtable permEntries = (Hashtable) pendingPositiveEntries.get(principalReference);
		if (permEntries == null) {
			return mask;
		}
		Long longObj;
		longObj = (Long) permEntries.get(owner);
		if (longObj == null) {
			return mask;
		}
		mask = ((Long) longObj).longValue();
		return mask;
	}

	/**
	 * Grant mask only; the absolute-deny half is dropped.
	 */
	protected long getPermissionMask(WTPrincipal principal) throws WTException {
		return getPermissionMasks(principal)[0];
	}

	/**
	 * @return long[0] is the grant mask, long[1] is the absolute deny mask.
	 */
	protected long[] getPermissionMasks(WTPrincipal principal) throws WTException {
		// The result is ((common grant & ~common deny) | user grant) & ~user deny & ~absolute
		// deny. A user's own grant can win over a group or every-principal deny, but not over the
		// user's own deny or any absolute deny.
		long adminMask = 0;
		long[] result = new long[] { 0, 0 };
		long userMask =
				0; // This will store the grant permissions that are specific to the user (not disjunctive with member group entries)
		long userAbsNeg =
				0; // This will store the deny permissions that are specific to the user (not disjunctive with member group entries)
		long commonMask, commonAbsNeg, allAbsNeg;
		commonMask = commonAbsNeg = allAbsNeg = 0;
		long id = 0;
		String className;
		Long idAsLong;
		ObjectIdentifier oidAsObjectIdentifier = null;
		// Looked up only while still 0, so once per JVM after the first successful call.
		if (adminId == 0) {
			adminId =
					PersistenceHelper.getObjectIdentifier(SessionHelper.manager.getAdministrator()).getId();
		}
		boolean isUser = principal instanceof WTUser;
		// An unpersisted principal keeps id 0 and a null identifier. Only every-principal and
		// parent-group entries then apply, not its own or all-except entries.
		if (PersistenceHelper.isPersistent(principal)) {
			oidAsObjectIdentifier = PersistenceHelper.getObjectIdentifier(principal);
			id = oidAsObjectIdentifier.getId();
		}
		boolean isReportMessageEnabled = REPORT_LOGGER.isDebugEnabled();
		boolean isPerfMetricEnabled = PERFORMANCE_LOGGER.isDebugEnabled();
		if (isReportMessageEnabled) {
			String userName = principal.getDn();
			if (userName == null) {
				userName = principal.getUniqueDisplayIdentifier();
			}
			REPORT_LOGGER.debug("=> AclEntrySet.getPermissionMasks: " + userName + ", id = "
					+ oidAsObjectIdentifier);
		}
		// Inflated before the read lock for the same reason as in addPrincipalReferences.
		if (!inflated) {
			inflate();
		}
		// Keys are group ObjectIdentifiers and values their WTPrincipalReferences, as the casts
		// below assume. The map is fetched before the lock is taken.
		Map parentMap = OrganizationServicesHelper.manager.parentGroupMap(principal);
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			long groupsMapReference = 0;
			if ((parentMap == null) || (parentMap == Collections.EMPTY_MAP)) {
				/**
				 * Without parent groups the result is neither looked up in nor
				 * stored into the cache.
				 */
			} else {
				// The cache key uses the identity hash of the map object, so a row is reused only
				// when the same principal id comes back with a parent map of the same identity
				// hash.
				groupsMapReference = System.identityHashCode(parentMap);
				// Copies the volatile reference so that a concurrent invalidateCache setting it to
				// null cannot break the loop; rows are read under the array's own monitor.
				long[][] localCachedMasks = cachedMasks;
				if (localCachedMasks != null) {
					synchronized (localCachedMasks) {
						for (int i = 0; i < localCachedMasks.length; i++) {
							if (localCachedMasks[i][0] == id
									&& localCachedMasks[i][1] == groupsMapReference) {
								result[0] = localCachedMasks[i][2];
								result[1] = localCachedMasks[i][3];
								if (isReportMessageEnabled) {
									REPORT_LOGGER
											.debug("<= AclEntrySet.getPermissionMasks: (from cache)"
													+ ", grant = " + result[0] + " "
													+ (new AccessPermissionSet(result[0]))
															.getDisplay(Locale.US)
													+ ", absolute deny = " + result[1] + " "
													+ (new AccessPermissionSet(result[1]))
															.getDisplay(Locale.US));
								}
								// Returning from inside the try still runs the finally, which
								// releases the read lock.
								return result;
							}
						}
					}
				}
			}
			// A user's own grant and deny are kept apart in userMask and userAbsNeg so they can
			// outweigh group results. A group's own entries merge into the common masks alongside
			// its parents. Absolute denies apply either way.
			String principalClassName = null;
			Long principalIdAsLong = null;
			if (oidAsObjectIdentifier != null) {
				principalClassName = oidAsObjectIdentifier.getClassname();
				principalIdAsLong = new Long(id);
				if (isUser) {
					userMask = getPermissionMask(positiveEntries, principalClassName, principalIdAsLong);
					userAbsNeg =
							getPermissionMask(negativeEntries, principalClassName, principalIdAsLong);
				} else {
					commonMask = getPermissionMask(positiveEntries, principalClassName, principalIdAsLong);
					commonAbsNeg = getPermissionMask(negativeEntries, principalClassName, principalIdAsLong);
				}
				allAbsNeg = getPermissionMask(absNegativeEntries, principalClassName, principalIdAsLong);
			}
			// Every-principal entries join the common masks, so a parent group's deny can cancel
			// an every-principal grant while a user's own grant can still restore it.
			commonMask |= getPermissionMask(positiveEntries, WTPRINCIPALREF_CLASSNAME, ALL_ID);
			commonAbsNeg |= getPermissionMask(negativeEntries, WTPRINCIPALREF_CLASSNAME, ALL_ID);
			if ((parentMap == null) || (parentMap == Collections.EMPTY_MAP)) {
				/**
				 * No (secondary) parent groups for this principal.
				 */
			} else {
				/*
				  We have two methods of applying group permissions to the principal:
				  
				  Method 1 - Loop through the parent groups, pulling back their permissions
				  
				  Method 2 - Loop through the permission entry list, skipping over groups
				             that are not in the parentMap
				  
				  By default, we use whichever method loops through the fewest elements.
				  However, if reporting is enabled, then we use Method 1 so that every
				  parent group is written to the report log.
				 */
				if (isReportMessageEnabled
						|| numGroupEntries * GROUPS_FACTOR >= parentMap.size()) {
					// Method 1 does three direct lookups per parent group. For example, with 10
					// group entries (10 × 0.6 = 6.0) and 5 parent groups, 6.0 >= 5 selects it,
					// costing 15 lookups.
					Map.Entry mapEntry;
					ObjectIdentifier objectIdentifier;
					Iterator iterator = parentMap.entrySet().iterator();
					while (iterator.hasNext()) {
						mapEntry = (Map.Entry) iterator.next();
						objectIdentifier = (ObjectIdentifier) mapEntry.getKey();
						// Logs each group, falling back to its unique display identifier when it
						// has no DN.
						if (isReportMessageEnabled) {
							WTPrincipalReference copiedGroup =
									WTPrincipalReference.newWTPrincipalReference((WTPrincipalReference) mapEntry
											.getValue());
							String groupName = copiedGroup.getDn();
							if (groupName == null) {
								groupName = copiedGroup.getUniqueDisplayIdentifier();
							}
							REPORT_LOGGER.debug("      group: " + groupName + ", id = "
									+ objectIdentifier);
						}
						className = objectIdentifier.getClassname();
						idAsLong = new Long(objectIdentifier.getId());
						commonMask |= getPermissionMask(positiveEntries, className, idAsLong);
						commonAbsNeg |= getPermissionMask(negativeEntries, className, idAsLong);
						allAbsNeg |= getPermissionMask(absNegativeEntries, className, idAsLong);
					}
					// The loop counters advance only when performance debug logging is on.
					if (isPerfMetricEnabled) {
						parentGroupLoopCounter++;
						logParentGroupPerformance();
					}

				} else {
					// Method 2 scans every group-class entry in each map and keeps those whose
					// identifier is in parentMap.
					commonMask |=
							getPermissionMaskForParentGroups(positiveEntries, parentMap);
					commonAbsNeg |=
							getPermissionMaskForParentGroups(negativeEntries, parentMap);
					allAbsNeg |=
							getPermissionMaskForParentGroups(absNegativeEntries, parentMap);
					if (isPerfMetricEnabled) {
						permissionEntryLoopCounter++;
						logParentGroupPerformance();
					}
				}
			}
			// All-except entries apply only to persisted users other than the administrator. An
			// entry contributes unless it names this user or one of its parent groups.
			if (isUser && (oidAsObjectIdentifier != null) && (id != adminId)) {
				commonMask |=
						getAllExceptPermissionMask(exceptPositiveEntries, principalClassName,
								principalIdAsLong, parentMap);
				commonAbsNeg |=
						getAllExceptPermissionMask(exceptNegativeEntries, principalClassName,
								principalIdAsLong, parentMap);
				allAbsNeg |=
						getAllExceptPermissionMask(exceptAbsNegativeEntries, principalClassName,
								principalIdAsLong, parentMap);
			}
			// Worked example: common 0b1110 & ~0b0100 = 0b1010, OR user 0b0001 gives 0b1011, &
			// ~userAbsNeg 0b1000 gives 0b0011, & ~allAbsNeg 0b0010 gives 0b0001.
			adminMask |= (commonMask & (~commonAbsNeg) | userMask) & ~(userAbsNeg) & ~(allAbsNeg);
			result[0] = adminMask;
			result[1] = allAbsNeg;
			// Stores a result only when the lookup above used a cache key, that is, when the
			// principal had parent groups.
			if (groupsMapReference != 0) {
				/**
				 * Cache the most recent result(s) -- either by round-robining
				 * through the existing set of cached values, or by initializing
				 * a new set of cached values.
				 */
				long[][] localCachedMasks = cachedMasks;
				// The array is created on the first store after construction or invalidation.
				if (localCachedMasks == null) {
					synchronized (this) {
						localCachedMasks =
								cachedMasks =
										new long[CACHED_MASKS_ENTRY_COUNT][CACHED_MASKS_ENTRY_SIZE];
					}
				}
				synchronized (localCachedMasks) {
					// Four stores fill rows 0 to 3. The fifth sees index 4, resets the counter and
					// writes row 0, leaving the counter at 0, so the sixth store also writes row
					// 0.
					int index = cachedMasksIndex++;
					if (index >= localCachedMasks.length) {
						cachedMasksIndex = 0;
						index = 0;
					}
					localCachedMasks[index][0] = id;
					localCachedMasks[index][1] = groupsMapReference;
					localCachedMasks[index][2] = result[0];
					// The row mirrors the returned pair of grant and absolute deny.
					localCachedMasks[index][3] = allAbsNeg;
				}
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
		if (isReportMessageEnabled) {
			REPORT_LOGGER.debug("<= AclEntrySet.getPermissionMasks: grant = " + result[0] + " "
					+ (new AccessPermissionSet(result[0])).getDisplay(Locale.US) + ", absolute deny = "
					+ result[1] + " " + (new AccessPermissionSet(result[1])).getDisplay(Locale.US));
		}
		return result;
	}

	/**
	 * @return long[0] indicates the positive permission mask
	 *         long[1] indicates the negative permission mask
	 *         long[2] indicates the absolute deny permission mask
	 */
	protected long[] getPermissionMasks(WTPrincipalReference pRef, boolean exceptEntry) {
		// Returns the raw masks stored for one principal from either the normal or the all-except
		// trio, without combining them or consulting parent groups or the ALL entry.
		long[] result = new long[3];
		if (!inflated) {
			inflate();
		}
		ObjectIdentifier objectId = (ObjectIdentifier) pRef.getKey();
		String className = objectId.getClassname();
		Long idAsLong = new Long(objectId.getId());
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			if (!exceptEntry) {
				result[0] = getPermissionMask(positiveEntries, className, idAsLong);
				result[1] = getPermissionMask(negativeEntries, className, idAsLong);
				result[2] = getPermissionMask(absNegativeEntries, className, idAsLong);
			} else {
				result[0] = getPermissionMask(exceptPositiveEntries, className, idAsLong);
				result[1] = getPermissionMask(exceptNegativeEntries, className, idAsLong);
				result[2] = getPermissionMask(exceptAbsNegativeEntries, className, idAsLong);
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
		return result;
	}

	/**
	 * True only when the principal has a direct, non-except, non-zero grant.
	 */
	protected boolean hasPositiveMask(WTPrincipalReference pRef) throws WTException {
		if (!inflated) {
			inflate();
		}
		ObjectIdentifier objId = (ObjectIdentifier) pRef.getKey();
		String className = objId.getClassname();
		Long idAsLong = new Long(objId.getId());
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			long mask = getPermissionMask(positiveEntries, className, idAsLong);
			return mask != 0;
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * When inflated, the set is empty when all six maps are null or empty, and pending entries are
	 * ignored. Otherwise it is empty when there is neither a byte form nor a pending table. This
	 * never inflates.
	 */
	protected boolean isEmpty() {
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			if (inflated) {
				return ((positiveEntries == null) || (positiveEntries.isEmpty()))
						&& ((negativeEntries == null) || (negativeEntries.isEmpty()))
						&& ((absNegativeEntries == null) || (absNegativeEntries.isEmpty()))
						&& ((exceptPositiveEntries == null) || (exceptPositiveEntries.isEmpty()))
						&& ((exceptNegativeEntries == null) || (exceptNegativeEntries.isEmpty()))
						&& ((exceptAbsNegativeEntries == null) || (exceptAbsNegativeEntries.isEmpty()));
			} else {
				return (cachedEntries == null) && (pendingPositiveEntries == null);
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * ORs the mask into any existing entry, whereas setEntry replaces it. For example, an existing
	 * 0b0011 merged with 0b0100 becomes 0b0111. Type 0, 1 or 2 selects the trio and the all-except
	 * flag selects the map. keepCount marks the non-except maps, whose group entries are counted.
	 */
	protected synchronized void mergeEntry(WTAclEntry wtae) {

		if (!inflated) {
			inflate();
		}
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireWriteLock();
			HashMap<String, HashMap<Long, Long>> entries = null;
			HashMap<Long, Long> entry;
			int keepCount = 0;
			if (wtae.getPermissionType() == 0) {
				if (!wtae.isAllExceptPrincipal()) {
					if (positiveEntries == null) {
						positiveEntries = new HashMap<>();
					}
					entries = positiveEntries;
					keepCount = 1;
				} else {
					if (exceptPositiveEntries == null) {
						exceptPositiveEntries = new HashMap<>();
					}
					entries = exceptPositiveEntries;
				}
			} else if (wtae.getPermissionType() == 1) {
				if (!wtae.isAllExceptPrincipal()) {
					if (negativeEntries == null) {
						negativeEntries = new HashMap<>();
					}
					entries = negativeEntries;
					keepCount = 1;
				} else {
					if (exceptNegativeEntries == null) {
						exceptNegativeEntries = new HashMap<>();
					}
					entries = exceptNegativeEntries;
				}
			} else if (wtae.getPermissionType() == 2) {
				if (!wtae.isAllExceptPrincipal()) {
					if (absNegativeEntries == null) {
						absNegativeEntries = new HashMap<>();
					}
					entries = absNegativeEntries;
					keepCount = 1;
				} else {
					if (exceptAbsNegativeEntries == null) {
						exceptAbsNegativeEntries = new HashMap<>();
					}
					entries = exceptAbsNegativeEntries;
				}
			}
			// The reference key is split into the class name and id that key the two map levels.
			ObjectIdentifier objectIdentifier =
					(ObjectIdentifier) wtae.getPrincipalReference().getKey();
			String className = objectIdentifier.getClassname();
			Long idAsLong = new Long(objectIdentifier.getId());
			long mask = wtae.getPermissionMask();
			entry = entries.get(className);
			if (entry == null) {
				entry = new HashMap<>();
				entry.put(idAsLong, new Long(mask));
				// A group entry is counted only when its id is new to a non-except map, keeping
				// numGroupEntries equal to the distinct ids there.
				if (keepCount != 0 && WTGroup.class.isAssignableFrom(getClass(className))) {
					numGroupEntries++;
				}
				entries.put(className, entry);
			} else {
				Long longObj = (Long) entry.get(idAsLong);
				if (longObj != null) {
					mask |= longObj.longValue();
				}
				longObj = (Long) entry.put(idAsLong, new Long(mask));
				if (keepCount != 0 && longObj == null && WTGroup.class.isAssignableFrom(getClass(className))) {
					numGroupEntries++;
				}
			}
			// Marks the set stale for writeExternal and drops cached evaluation results, since any
			// change can alter them.
			invalidateCache();
		} finally {
			if (lockAcquired) {
				releaseWriteLock();
			}
		}
	}

	/**
	 * Compares only the non-except grant maps, using HashMap equality over class name, id and
	 * mask.
	 */
	protected boolean positiveEntriesEqual(AclEntrySet set) {
		if (!inflated) {
			inflate();
		}
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			return positiveEntries.equals(set.positiveEntries);
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
	}

	/**
	 * Synchronized, because removeCachedEntry's write lock calls wait, which needs this object's
	 * monitor.
	 */
	protected synchronized void removeAbsNegativeEntry(WTPrincipalReference pRef, boolean exceptEntry) {
		removeCachedEntry(CachedEntryMapType.ABS_NEGATIVE, pRef, exceptEntry);
	}

	/**
	 * Removes the whole id entry for the type and all-except flag of the given entry, whatever
	 * mask it carries. Unknown type codes throw.
	 */
	protected synchronized void removeEntry(WTAclEntry wtae) {

		CachedEntryMapType entryMapType;
		switch (wtae.getPermissionType()) {
		case 0:
			entryMapType = CachedEntryMapType.POSITIVE;
			break;
		case 1:
			entryMapType = CachedEntryMapType.NEGATIVE;
			break;
		case 2:
			entryMapType = CachedEntryMapType.ABS_NEGATIVE;
			break;
		default:
			throw new WTRuntimeException("Unsupported WTAclEntry type: " + wtae.getPermissionType());
		}
		removeCachedEntry(entryMapType, wtae.getPrincipalReference(),
				wtae.isAllExceptPrincipal());
	}

	protected synchronized void removeNegativeEntry(WTPrincipalReference pRef, boolean exceptEntry) {

		removeCachedEntry(CachedEntryMapType.NEGATIVE, pRef, exceptEntry);
	}

	/**
	 * Removes one id. It drops an emptied class bucket and sets an emptied map field to null,
	 * keeping the null-means-none form that deflate and isEmpty test. The group count drops only
	 * for non-except maps, matching how it is raised. Callers must hold this object's monitor for
	 * the write lock's wait.
	 */
	protected void removeCachedEntry(CachedEntryMapType entryMapType, WTPrincipalReference pRef,
			boolean exceptEntry) {

		if (!inflated) {
			inflate();
		}
		HashMap<Long, Long> entry;
		HashMap<String, HashMap<Long, Long>> entries;
		switch (entryMapType) {
		case POSITIVE:
			entries = exceptEntry ? exceptPositiveEntries : positiveEntries;
			break;
		case NEGATIVE:
			entries = exceptEntry ? exceptNegativeEntries : negativeEntries;
			break;
		case ABS_NEGATIVE:
			entries = exceptEntry ? exceptAbsNegativeEntries : absNegativeEntries;
			break;
		default:
			throw new WTRuntimeException("Unsupported CachedEntryMapType: " + entryMapType);
		}
		ObjectIdentifier objectIdentifier = (ObjectIdentifier) pRef.getKey();
		String className = objectIdentifier.getClassname();
		Long idAsLong = new Long(objectIdentifier.getId());
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireWriteLock();
			// An early return still runs the finally and releases the write lock; the cache stays
			// valid because nothing changed.
			if (entries == null) {
				return;
			}
			entry = (HashMap<Long, Long>) entries.get(className);
			if (entry == null) {
				return;
			}
			Long longObj = (Long) entry.remove(idAsLong);
			// Only a removal that actually found an id lowers the group count.
			if (!exceptEntry && (longObj != null)) {
				if (WTGroup.class.isAssignableFrom(getClass(className))) {
					numGroupEntries--;
				}
			}
			if (entry.isEmpty()) {
				entries.remove(className);
			}
			if (entries.isEmpty()) {
				switch (entryMapType) {
				case POSITIVE:
					if (!exceptEntry) {
						positiveEntries = null;
					} else {
						exceptPositiveEntries = null;
					}
					break;
				case NEGATIVE:
					if (!exceptEntry) {
						negativeEntries = null;
					} else {
						exceptNegativeEntries = null;
					}
					break;
				case ABS_NEGATIVE:
					if (!exceptEntry) {
						absNegativeEntries = null;
					} else {
						exceptAbsNegativeEntries = null;
					}
					break;
				default:
					throw new WTRuntimeException("Unsupported CachedEntryMapType: " + entryMapType);
				}
			}
			invalidateCache();
		} finally {
			if (lockAcquired) {
				releaseWriteLock();
			}
		}
	}

	/**
	 * Removes this owner's contribution from every pending principal, then writes the OR of the
	 * remaining owners as the grant, or removes the grant when none remain. If the maps were not
	 * inflated, the byte form is dropped and the set is marked inflated without being read.
	 */
	protected void removePendingEntries(String owner) {
		if (!inflated) {
			cachedEntries = null;
			inflated = true;
		}
		if (pendingPositiveEntries == null) {
			return;
		}
		Enumeration e = pendingPositiveEntries.keys();
		WTPrincipalReference pRef;
		Hashtable permEntries;
		long permMask = 0;
		while (e.hasMoreElements()) {
			pRef = (WTPrincipalReference) e.nextElement();
			permEntries = (Hashtable) pendingPositiveEntries.get(pRef);
			if (!permEntries.containsKey(owner)) {
				continue;
			}
			permEntries.remove(owner);
			if (permEntries.isEmpty()) {
				pendingPositiveEntries.remove(pRef);
				removePositiveEntry(pRef, false);
			} else {
				// For example, with owners A at 0b0011 and B at 0b0100, removing A sets the grant
				// to 0b0100, replacing the earlier 0b0111 rather than ORing into it.
				Enumeration adminApproved = permEntries.elements();
				permMask = 0;
				while (adminApproved.hasMoreElements()) {
					permMask |= ((Long) adminApproved.nextElement()).longValue();
				}
				setPositiveEntry(pRef, permMask);
			}
		}
	}

	/**
	 * Same recomputation as removePendingEntries, but for a single principal and owner pair.
	 */
	protected void removePendingEntry(WTAclEntry pendingEntry) {
		if (!inflated) {
			cachedEntries = null;
			inflated = true;
		}
		if (pendingPositiveEntries == null) {
			return;
		}
		Hashtable permEntries = (Hashtable) pendingPositiveEntries.get(pendingEntry.getPrincipalReference());
		if (permEntries == null) {
			return;
		}
		permEntries.remove(pendingEntry.getOwner());
		if (permEntries.isEmpty()) {
			pendingPositiveEntries.remove(pendingEntry.getPrincipalReference());
			removePositiveEntry(pendingEntry.getPrincipalReference(), false);
		} else {
			Enumeration e = permEntries.elements();
			long permMask = 0;
			while (e.hasMoreElements()) {
				long mask = ((Long) e.nextElement()).longValue();
				permMask |= mask;
			}
			setPositiveEntry(pendingEntry.getPrincipalReference(), permMask);
		}
	}

	/**
	 * Clears only the given bits from the owner's masks. An owner at 0b0110 losing 0b0010 keeps
	 * 0b0100, while losing 0b0110 leaves 0, so that owner is removed. Each principal's grant is
	 * then reset to the OR of its remaining owners.
	 */
	protected void removePendingPermissions(String owner, long permissionMask) {
		if (!inflated) {
			cachedEntries = null;
			inflated = true;
		}
		if (pendingPositiveEntries == null) {
			return;
		}
		Enumeration e = pendingPositiveEntries.keys();
		WTPrincipalReference pRef;
		Hashtable permEntries;
		Long longObj;
		long rmainder;
		while (e.hasMoreElements()) {
			pRef = (WTPrincipalReference) e.nextElement();
			permEntries = (Hashtable) pendingPositiveEntries.get(pRef);
			longObj = (Long) permEntries.get(owner);
			if (longObj == null) {
				continue;
			}
			rmainder = longObj.longValue() & (~permissionMask);
			if (rmainder == 0) {
				permEntries.remove(owner);
			} else {
				permEntries.put(owner, new Long(rmainder));
			}
			if (permEntries.isEmpty()) {
				pendingPositiveEntries.remove(pRef);
				removePositiveEntry(pRef, false);
			} else {
				Enumeration adminApproved = permEntries.elements();
				rmainder = 0;
				while (adminApproved.hasMoreElements()) {
					rmainder |= ((Long) adminApproved.nextElement()).longValue();
				}
				setPositiveEntry(pRef, rmainder);
			}
		}
	}

	protected synchronized void removePositiveEntry(WTPrincipalReference pRef, boolean exceptEntry) {
		removeCachedEntry(CachedEntryMapType.POSITIVE, pRef, exceptEntry);
	}

	/**
	 * Replaces any stored mask instead of ORing into it, creating maps and buckets as needed. A
	 * new id of a group class in a non-except map raises numGroupEntries. The Long is stored as
	 * given, so a zero mask still leaves an entry.
	 */
	protected synchronized void setCachedEntry(CachedEntryMapType entryMapType, String className,
			Long idAsLong, boolean exceptEntry, Long mask) {
		if (!inflated) {
			inflate();
		}
		HashMap<String, HashMap<Long, Long>> entries;
		HashMap<Long, Long> entry;
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireWriteLock();
			switch (entryMapType) {
			case POSITIVE:
				if (!exceptEntry) {
					if (positiveEntries == null) {
						positiveEntries = new HashMap<>();
					}
					entries = positiveEntries;
				} else {
					if (exceptPositiveEntries == null) {
						exceptPositiveEntries = new HashMap<>();
					}
					entries = exceptPositiveEntries;
				}
				break;
			case NEGATIVE:
				if (!exceptEntry) {
					if (negativeEntries == null) {
						negativeEntries = new HashMap<>();
					}
					entries = negativeEntries;
				} else {
					if (exceptNegativeEntries == null) {
						exceptNegativeEntries = new HashMap<>();
					}
					entries = exceptNegativeEntries;
				}
				break;
			case ABS_NEGATIVE:
				if (!exceptEntry) {
					if (absNegativeEntries == null) {
						absNegativeEntries = new HashMap<>();
					}
					entries = absNegativeEntries;
				} else {
					if (exceptAbsNegativeEntries == null) {
						exceptAbsNegativeEntries = new HashMap<>();
					}
					entries = exceptAbsNegativeEntries;
				}
				break;
			default:
				throw new WTRuntimeException("Unsupported CachedEntryMapType: " + entryMapType);
			}
			entry = entries.get(className);
			if (entry == null) {
				entry = new HashMap<>();
				entries.put(className, entry);
			}
			// put returns the previous mask, or null when the id is new, which decides whether the
			// group count rises.
			Long longObj = entry.put(idAsLong, mask);
			if (!exceptEntry && longObj == null) {
				if (WTGroup.class.isAssignableFrom(getClass(className))) {
					numGroupEntries++;
				}
			}
			invalidateCache();
		} finally {
			if (lockAcquired) {
				releaseWriteLock();
			}
		}
	}

	/**
	 * The class name and id come from the reference's ObjectIdentifier key.
	 */
	protected synchronized void setAbsNegativeEntry(WTPrincipalReference pRef, boolean exceptEntry, long mask) {
		ObjectIdentifier objectId = (ObjectIdentifier) pRef.getKey();
		String className = objectId.getClassname();
		Long idAsLong = new Long(objectId.getId());
		setCachedEntry(CachedEntryMapType.ABS_NEGATIVE, className, idAsLong, exceptEntry,
				new Long(mask));
	}

	protected synchronized void setNegativeEntry(WTPrincipalReference pRef, boolean exceptEntry, long mask) {

		ObjectIdentifier objectId = (ObjectIdentifier) pRef.getKey();
		String className = objectId.getClassname();
		Long idAsLong = new Long(objectId.getId());
		setCachedEntry(CachedEntryMapType.NEGATIVE, className, idAsLong, exceptEntry,
				new Long(mask));
	}

	/**
	 * Records or overwrites this owner's mask, then sets the grant to the OR of all owners. For
	 * example, A at 0b0001 and B at 0b0100 give 0b0101; setting A to 0b0010 later gives 0b0110.
	 * Uninflated maps are dropped, as in removePendingEntries.
	 */
	protected void setPendingEntry(WTAclEntry pendingEntry) {
		if (!inflated) {
			cachedEntries = null;
			inflated = true;
		}
		if (pendingPositiveEntries == null) {
			pendingPositiveEntries = new Hashtable();
		}
		Hashtable permEntries = (Hashtable) pendingPositiveEntries.get(pendingEntry.getPrincipalReference());
		if (permEntries == null) {
			permEntries = new Hashtable();
			pendingPositiveEntries.put(pendingEntry.getPrincipalReference(), permEntries);
		}
		permEntries.put(pendingEntry.getOwner(), new Long(pendingEntry.getPermissionMask()));
		Enumeration e = permEntries.elements();
		long permMask = 0;
		while (e.hasMoreElements()) {
			long mask = ((Long) e.nextElement()).longValue();
			permMask |= mask;
		}
		setPositiveEntry(pendingEntry.getPrincipalReference(), permMask);
	}

	/**
	 * Non-except grant, replacing any existing mask.
	 */
	protected synchronized void setPositiveEntry(WTPrincipalReference pRef, long mask) {
		setPositiveEntry(pRef, false, mask);
	}

	/**
	 * Takes an already split class name and id.
	 */
	protected synchronized void setPositiveEntry(String className, Long idAsLong, Long mask) {
		setCachedEntry(CachedEntryMapType.POSITIVE, className, idAsLong, false, mask);
	}

	protected synchronized void setPositiveEntry(WTPrincipalReference pRef, boolean exceptEntry, long mask) {

		ObjectIdentifier objectId = (ObjectIdentifier) pRef.getKey();
		String className = objectId.getClassname();
		Long idAsLong = new Long(objectId.getId());
		setCachedEntry(CachedEntryMapType.POSITIVE, className, idAsLong, exceptEntry,
				new Long(mask));
	}

	protected synchronized void setPositiveEntry(String className, Long idAsLong, boolean exceptEntry,
			Long mask) {
		setCachedEntry(CachedEntryMapType.POSITIVE, className, idAsLong, exceptEntry, mask);
	}

	/**
	 * Replace semantics, unlike mergeEntry. Unknown type codes throw before anything is stored.
	 */
	protected void setEntry(WTAclEntry wtae) {

		CachedEntryMapType entryMapType;
		switch (wtae.getPermissionType()) {
		case 0:
			entryMapType = CachedEntryMapType.POSITIVE;
			break;
		case 1:
			entryMapType = CachedEntryMapType.NEGATIVE;
			break;
		case 2:
			entryMapType = CachedEntryMapType.ABS_NEGATIVE;
			break;
		default:
			throw new WTRuntimeException("Unsupported WTAclEntry type: " + wtae.getPermissionType());
		}
		ObjectIdentifier objectId = (ObjectIdentifier) wtae.getPrincipalReference().getKey();
		String className = objectId.getClassname();
		Long idAsLong = new Long(objectId.getId());
		setCachedEntry(entryMapType, className, idAsLong, wtae.isAllExceptPrincipal(),
				new Long(wtae.getPermissionMask()));
	}

	/**
	 * Discards cachedEntries whenever it is set and there is no pending table; the maps and the
	 * inflated flag are left as they are.
	 */
	protected void validate() {
		if ((cachedEntries != null && pendingPositiveEntries == null)) {
			cachedEntries = null;
		}
	}

	/**
	 * Writes version 2, then the six maps in this fixed order. inflate reads them in the same
	 * order, so reordering would misread stored bytes. When all six maps are null, the byte form
	 * becomes null, which readers treat as empty.
	 */
	protected void deflate() throws IOException {

		REPORT_LOGGER.debug("AclEntrySet.deflate");
		if ((positiveEntries == null && negativeEntries == null && absNegativeEntries == null)
				&& (exceptPositiveEntries == null && exceptNegativeEntries == null && exceptAbsNegativeEntries == null)) {
			cachedEntries = null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				boolean lockAcquired = false;
				try {
					lockAcquired = acquireReadLock();
					dos.writeShort(STREAM_VERSION);
					deflateMap(positiveEntries, dos);
					deflateMap(negativeEntries, dos);
					deflateMap(absNegativeEntries, dos);
					deflateMap(exceptPositiveEntries, dos);
					deflateMap(exceptNegativeEntries, dos);
					deflateMap(exceptAbsNegativeEntries, dos);
				} finally {
					if (lockAcquired) {
						releaseReadLock();
					}
				}
			}
			cachedEntries = baos.toByteArray();
		}
		stale = false;
	}

	/**
	 * Writes an int class count (0 for a null map), then for each class its UTF name, an int id
	 * count and pairs of long id and long mask. For example, one class with id 5 and mask 3 writes
	 * 1, the name, 1, 5, 3.
	 */
	private void deflateMap(HashMap<String, HashMap<Long, Long>> entries,
			DataOutputStream dos) throws IOException {
		if (entries == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(entries.size());
			Iterator iter = entries.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				dos.writeUTF((String) entry.getKey());
				HashMap<Long, Long> values =
						(HashMap<Long, Long>) entry.getValue();
				dos.writeInt(values.size());
				Iterator valueIter = values.entrySet().iterator();
				while (valueIter.hasNext()) {
					Map.Entry valueEntry = (Map.Entry) valueIter.next();
					long key = ((Long) valueEntry.getKey()).longValue();
					long mask = ((Long) valueEntry.getValue()).longValue();
					dos.writeLong(key);
					dos.writeLong(mask);
				}
			}
		}
	}

	/**
	 * ORs every mask except those naming this principal (same non-group class and id) or one of
	 * its parent groups. For example, with entries for users 7 (0b001) and 9 (0b010) and group 3
	 * (0b100), user 7 in group 3 gets 0b010.
	 */
	private long getAllExceptPermissionMask(HashMap<String, HashMap<Long, Long>> entries, String className,
			Long idAsLong, Map<ObjectIdentifier, WTPrincipalReference> groupsMap) {

		if (entries == null) {
			return 0;
		}
		long result = 0;
		boolean groupsNotEmpty = !(groupsMap == null || groupsMap == Collections.EMPTY_MAP);
		HashMap<Long, Long> entry;
		Class classObject;
		Long longObj;
		boolean isGroupClass;
		boolean isExactClassMatch;
		Iterator iter = entries.entrySet().iterator();
		Iterator insideIter;
		Map.Entry mapEntry;
		String curClassName;
		Long curIdAsLong;
		while (iter.hasNext()) {
			mapEntry = (Map.Entry) iter.next();
			curClassName = (String) mapEntry.getKey();
			classObject = getClass(curClassName);
			isGroupClass = WTGroup.class.isAssignableFrom(classObject);
			// Group classes never match exactly, so a group is excluded only through parentMap.
			isExactClassMatch = !isGroupClass && className.equals(curClassName);
			entry = (HashMap<Long, Long>) mapEntry.getValue();
			insideIter = entry.entrySet().iterator();
			while (insideIter.hasNext()) {
				mapEntry = (Map.Entry) insideIter.next();
				curIdAsLong = (Long) mapEntry.getKey();
				if ((isExactClassMatch && idAsLong.equals(curIdAsLong))
						|| (isGroupClass && groupsNotEmpty && groupsMap.containsKey(new ObjectIdentifier(
								classObject, curIdAsLong.longValue())))) {
					// The principal itself and its parent groups are excluded.
				} else {
					longObj = (Long) mapEntry.getValue();
					if (longObj != null) {
						result |= longObj.longValue();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for a null name. An unknown name throws WTRuntimeException wrapping the
	 * ClassNotFoundException. Two threads missing at once both load the class, and the later put
	 * wins.
	 */
	private static Class getClass(String className) {
		Class result = null;
		if (className != null) {
			Class putResult = (Class) classMap.get(className);
			if (putResult == null) {
				try {
					result = Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw new WTRuntimeException(e);
				}
				classMap.put(className, result);
			} else {
				result = putResult;
			}
		}
		return result;
	}

	/**
	 * Interns the name and maps it to itself, so later reads of the same name return that one
	 * instance.
	 */
	private static String getClassname(String className) {

		String result = null;
		if (className != null) {
			String putResult = (String) classNameMap.get(className);
			if (putResult == null) {
				result = className.intern();
				classNameMap.put(result, result);
			} else {
				result = putResult;
			}
		}
		return result;
	}

	/**
	 * Emits one line per entry, marked '+' for grant, '-' for deny and '!' for absolute deny,
	 * followed by the localized principal or all-except label.
	 */
	private String getDisplay(Locale l, int format) {
		if (!inflated) {
			inflate();
		}
		StringBuilder sBuff = new StringBuilder();
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			if (positiveEntries != null && positiveEntries.size() > 0) {
				showEntries(positiveEntries, false, sBuff, 0, l, format);
			}
			if (negativeEntries != null && negativeEntries.size() > 0) {
				showEntries(negativeEntries, false, sBuff, 1, l, format);
			}
			if (absNegativeEntries != null && absNegativeEntries.size() > 0) {
				showEntries(absNegativeEntries, false, sBuff, 2, l, format);
			}
			if (exceptPositiveEntries != null && exceptPositiveEntries.size() > 0) {
				showEntries(exceptPositiveEntries, true, sBuff, 0, l, format);
			}
			if (exceptNegativeEntries != null && exceptNegativeEntries.size() > 0) {
				showEntries(exceptNegativeEntries, true, sBuff, 1, l, format);
			}
			if (exceptAbsNegativeEntries != null && exceptAbsNegativeEntries.size() > 0) {
				showEntries(exceptAbsNegativeEntries, true, sBuff, 2, l, format);
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
		return sBuff.toString();
	}

	/**
	 * Absent map, class bucket or id all give 0, so missing entries add no bits to the ORs that
	 * callers build.
	 */
	private long getPermissionMask(
			HashMap<String, HashMap<Long, Long>> entries, String className,
			Long idAsLong) {

		if (entries == null) {
			return 0;
		}
		HashMap<Long, Long> entry = (HashMap<Long, Long>) entries.get(className);
		if (entry == null) {
			return 0;
		}
		Long longObj = entry.get(idAsLong);
		long mask = (longObj == null) ? 0 : longObj.longValue();
		return mask;
	}

	/**
	 * Method 2 of getPermissionMasks. Non-group classes are skipped, and an ObjectIdentifier is
	 * built for each group id and looked up among the parent map's keys.
	 */
	private long getPermissionMaskForParentGroups(
			Map<String, HashMap<Long, Long>> entries,
			Map<ObjectIdentifier, WTPrincipalReference> groupsMap) throws WTException {

		if (entries == null) {
			return 0;
		}
		long result = 0;
		Map.Entry entry;
		HashMap<Long, Long> classEntry;
		Long longObj;
		Class classObject;
		ObjectIdentifier objectIdentifier;
		Iterator iter = entries.entrySet().iterator();
		Iterator insideIter;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			classObject = getClass((String) entry.getKey());
			if (!WTGroup.class.isAssignableFrom(classObject)) {
				continue;
			}
			classEntry = (HashMap<Long, Long>) entry.getValue();
			insideIter = classEntry.entrySet().iterator();
			while (insideIter.hasNext()) {
				entry = (Map.Entry) insideIter.next();
				objectIdentifier = ObjectIdentifier.newObjectIdentifier(classObject, ((Long) entry.getKey()).longValue());
				if (!groupsMap.containsKey(objectIdentifier)) {
					continue;
				}
				longObj = (Long) entry.getValue();
				if (longObj != null) {
					result |= longObj.longValue();
				}
			}
		}

		return result;
	}

	private WTPrincipalReference getPrincipalReference(Class classObject, Long idAsLong) throws WTException {

		return WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.newObjectIdentifier(classObject, idAsLong.longValue()));
	}

	/**
	 * Synchronized, and it rechecks the flag because callers test it without the monitor. A null
	 * byte form means empty maps. Version 1 fills only the grant and deny maps, while version 2
	 * fills all six; the group counter grows only for the three non-except maps. Unknown versions
	 * and I/O errors throw WTRuntimeException.
	 */
	protected synchronized void inflate() {

		if (inflated) {
			return;
		}
		REPORT_LOGGER.debug("AclEntrySet.inflate");
		if (cachedEntries == null) {
			inflated = true;
			return;
		}
		try {
			byte[] cache = (byte[]) cachedEntries;
			ByteArrayInputStream bais = new ByteArrayInputStream(cache);
			try (DataInputStream dis = new DataInputStream(bais)) {
				boolean lockAcquired = false;
				try {
					lockAcquired = acquireWriteLock();
					short streamVersion = dis.readShort();
					if (streamVersion == STREAM_VERSION || streamVersion == PRE_X20_STREAM_VERSION) {

						// Streams of the older version hold only the positive and negative entries.
						positiveEntries = inflateMap(dis, true);
						negativeEntries = inflateMap(dis, true);
						if (streamVersion != PRE_X20_STREAM_VERSION) {
							absNegativeEntries = inflateMap(dis, true);
							exceptPositiveEntries = inflateMap(dis, false);
							exceptNegativeEntries = inflateMap(dis, false);
							exceptAbsNegativeEntries = inflateMap(dis, false);
						}
					} else {
						throw new WTRuntimeException("Unsupported AclEntrySet stream version " + streamVersion);
					}
				} finally {
					if (lockAcquired) {
						releaseWriteLock();
					}
				}
			}
		} catch (IOException e) {
			throw new WTRuntimeException(e);
		}
		// Set last, so a thread that sees the volatile flag true also sees the fully read maps.
		inflated = true;
	}

	/**
	 * A zero class count yields a null map, and a class with zero ids is left out. Class names are
	 * interned through getClassname.
	 */
	private HashMap<String, HashMap<Long, Long>> inflateMap(DataInputStream dis, boolean groupsCountFlag)
			throws IOException {
		HashMap<String, HashMap<Long, Long>> result = null;
		int entryCount = dis.readInt();
		if (entryCount > 0) {
			result = new HashMap<>(entryCount);
			for (int i = 0; i < entryCount; i++) {
				String className = dis.readUTF();
				className = getClassname(className);
				int classValCount = dis.readInt();
				if (classValCount > 0) {
					HashMap<Long, Long> classVal = new HashMap<>(classValCount);
					// Adds the whole id count of a group class at once, matching the per-id
					// increments made elsewhere.
					if (groupsCountFlag && WTGroup.class.isAssignableFrom(getClass(className))) {
						numGroupEntries += classValCount;
					}
					result.put(className, classVal);
					for (int k = 0; k < classValCount; k++) {
						long permId = dis.readLong();
						long permMask = dis.readLong();
						result.get(className).put(new Long(permId), new Long(permMask));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Once the two counters reach the interval (500 by default), logs their split and resets both.
	 * For example, 300 and 200 give 60% and 40%; integer division truncates, so 333 of 500 shows
	 * 66%.
	 */
	private void logParentGroupPerformance() {
		int totalCount = parentGroupLoopCounter + permissionEntryLoopCounter;
		if (totalCount >= PERFORMANCE_SUMMARY_INTERVAL) {
			int localParentGroupLoopCnt = parentGroupLoopCounter;
			int localPermEntryLoopCnt = permissionEntryLoopCounter;
			parentGroupLoopCounter = 0;
			permissionEntryLoopCounter = 0;
			int parentGroupPercent = (localParentGroupLoopCnt * 100) / totalCount;
			int permissionEntryPercent = 100 - parentGroupPercent;
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("AclEntrySet ");
			logMsg.append(hashCode());
			logMsg.append(": Looped through parent groups ");
			logMsg.append(localParentGroupLoopCnt);
			logMsg.append(" times (");
			logMsg.append(parentGroupPercent);
			logMsg.append("%), looped through permission entries ");
			logMsg.append(localPermEntryLoopCnt);
			logMsg.append(" times (");
			logMsg.append(permissionEntryPercent);
			logMsg.append("%)");
			PERFORMANCE_LOGGER.debug(logMsg.toString());
		}
	}

	/**
	 * Each stored mask becomes a WTAclEntry with owner "-1", the given type code and the
	 * all-except flag; property vetoes become WTException.
	 */
	private void mapEntries(HashMap<String, HashMap<Long, Long>> entries, boolean exceptEntry, EnumeratorVector resultVector,
			int permType) throws WTException {

		Map.Entry entry;
		HashMap<Long, Long> classEntry;
		Class classObject;
		Long longObj;
		WTAclEntry wtae;
		WTPrincipalReference pRef;
		Iterator iter = entries.entrySet().iterator();
		Iterator insideIter;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			classObject = getClass((String) entry.getKey());
			classEntry = (HashMap<Long, Long>) entry.getValue();
			insideIter = classEntry.entrySet().iterator();
			while (insideIter.hasNext()) {

				entry = (Map.Entry) insideIter.next();
				Long curIdAsLong = (Long) entry.getKey();
				longObj = (Long) entry.getValue();
				wtae = WTAclEntry.newWTAclEntry();
				try {
					pRef = getPrincipalReference(classObject, curIdAsLong);
					wtae.setOwner("-1");
					wtae.setPermissionType(permType);
					wtae.setAllExceptPrincipal(exceptEntry);
					wtae.setPrincipalReference(pRef);
					wtae.setPermissionMask(longObj.longValue());
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				resultVector.addElement(wtae);
			}
		}
	}

	/**
	 * The sentinel bucket is skipped after its class has been resolved, so only real principals
	 * are added, each at most once.
	 */
	private void mapPrincipalReferences(HashMap<String, HashMap<Long, Long>> entries, WTSet resultSet) throws WTException {

		Map.Entry entry;
		HashMap<Long, Long> classEntry;
		Class classObject;
		WTPrincipalReference pRef;
		String className;
		Iterator iter = entries.entrySet().iterator();
		Iterator insideIter;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			className = (String) entry.getKey();
			classObject = getClass(className);
			if (className.equals(WTPRINCIPALREF_CLASSNAME)) {
				continue;
			}
			classEntry = (HashMap<Long, Long>) entry.getValue();
			insideIter = classEntry.entrySet().iterator();
			while (insideIter.hasNext()) {
				entry = (Map.Entry) insideIter.next();
				pRef = getPrincipalReference(classObject, (Long) entry.getKey());
				if (!resultSet.contains(pRef)) {
					resultSet.add(pRef);
				}
			}
		}
	}

	/**
	 * toString format prints class:id. The other formats look up a display name, and log format
	 * also appends class:id when the id is positive, so the sentinel ids show only a name. A line
	 * reads "+ label: name (class:id): permissions".
	 */
	private void showEntries(HashMap<String, HashMap<Long, Long>> entries, boolean except, StringBuilder sBuff,
			int permType, Locale l, int format) {

		String exceptStr;
		if (except) {
			exceptStr = WTMessage.getLocalizedMessage(RESOURCE, accessResource.ALL_EXCEPT_PRINCIPAL, (Object[]) null, l);
		} else {
			exceptStr = WTMessage.getLocalizedMessage(RESOURCE, accessResource.PRINCIPAL, (Object[]) null, l);
		}
		Map.Entry entry;
		HashMap<Long, Long> classEntry;
		Class classObject;
		Long longObj;
		String tempStr;
		Iterator iter = entries.entrySet().iterator();
		Iterator insideIter;
		String className;
		Long idAsLong;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			className = (String) entry.getKey();
			classObject = getClass(className);
			classEntry = (HashMap<Long, Long>) entry.getValue();
			insideIter = classEntry.entrySet().iterator();
			while (insideIter.hasNext()) {
				entry = (Map.Entry) insideIter.next();
				idAsLong = (Long) entry.getKey();
				longObj = (Long) entry.getValue();
				if (permType == 0) {
					sBuff.append("\n      + ");
				} else if (permType == 1) {
					sBuff.append("\n      - ");
				} else {
					sBuff.append("\n      ! ");
				}
				sBuff.append(exceptStr);
				sBuff.append(": ");
				if (format == FORMAT_TO_STRING) {
					sBuff.append(className + ":" + idAsLong);
				} else {
					tempStr = null;
					try {
						tempStr =
								AccessControlHelper.getPrincipalDisplayName(getPrincipalReference(classObject, idAsLong), (format == FORMAT_LOG), l);
					} catch (WTException e) {
						throw new WTRuntimeException(e);
					}
					sBuff.append(tempStr);
					if ((format == FORMAT_LOG) && (idAsLong.longValue() > 0)) {
						sBuff.append(" (");
						sBuff.append(className + ":" + idAsLong);
						sBuff.append(")");
					}
				}
				sBuff.append(": ");
				sBuff.append((new AccessPermissionSet(longObj.longValue())).getDisplay(l));
			}
		}
	}

	/**
	 * Wraps an existing byte form; the maps are inflated on first use.
	 */
	protected AclEntrySet(Object cachedEntries) {
		super();
		this.cachedEntries = cachedEntries;
	}

	/**
	 * This implementation supports multiple-reader/single-writer access control
	 * for the AclEntrySet using the standard Java synchronized method.
	 */
	private transient int readerCount = 0;
	/**
	 * Counters guarded by this object's monitor and not serialized.
	 */
	private transient int writerCount = 0;

	/**
	 * Never blocks on the count. It cannot enter while a writer holds the monitor, but it can
	 * while a writer is inside wait, which releases the monitor. Always returns true.
	 */
	private synchronized boolean acquireReadLock() {
		readerCount++;
		return true;
	}

	/**
	 * The last reader to leave wakes one waiting writer; writers also wake every second on their
	 * own.
	 */
	private synchronized void releaseReadLock() {
		readerCount--;
		if ((readerCount == 0) && (writerCount > 0)) {
			notify();
		}
	}

	/**
	 * Not synchronized, yet wait needs the monitor, so the caller must already hold it; each
	 * caller in this class is synchronized or reached from a synchronized wrapper. It waits in
	 * one-second slices until readerCount is zero, and retries after an interrupt.
	 */
	private boolean acquireWriteLock() {
		writerCount++;
		while (readerCount > 0) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				// If interrupted, try again.
			}
		}
		return true;
	}

	/**
	 * Wakes another waiter when more writers are counted.
	 */
	private void releaseWriteLock() {
		writerCount--;
		if (writerCount > 0) {
			notify();
		}
	}

	/**
	 * Marks the set stale for deflate and drops all cached masks, since any map change can alter
	 * every cached result.
	 */
	private void invalidateCache() {
		stale = true;
		cachedMasks = null;
		cachedMasksIndex = 0;
	}

	/**
	 * Inflates both sets. A null argument equals this set only when this set is empty. Read locks
	 * are taken on this set first, then on the other. Null and empty maps compare equal.
	 */
	protected boolean allEntriesEqual(AclEntrySet set) {
		if (!inflated) {
			inflate();
		}
		if (set == null) {
			return isEmpty();
		}
		if (!set.inflated) {
			set.inflate();
		}
		boolean result = true;
		boolean lockAcquired = false;
		try {
			lockAcquired = acquireReadLock();
			boolean knownlockAcquired = false;
			try {
				knownlockAcquired = set.acquireReadLock();
				result =
						mapsEqual(positiveEntries, set.positiveEntries)
								&& mapsEqual(exceptPositiveEntries, set.exceptPositiveEntries)
								&& mapsEqual(negativeEntries, set.negativeEntries)
								&& mapsEqual(exceptNegativeEntries, set.exceptNegativeEntries)
								&& mapsEqual(absNegativeEntries, set.absNegativeEntries)
								&& mapsEqual(exceptAbsNegativeEntries, set.exceptAbsNegativeEntries);
			} finally {
				if (knownlockAcquired) {
					set.releaseReadLock();
				}
			}
		} finally {
			if (lockAcquired) {
				releaseReadLock();
			}
		}
		return result;
	}

	/**
	 * For example, null against an empty map is equal, while an empty map against one holding an
	 * entry is not.
	 */
	private boolean mapsEqual(HashMap<String, HashMap<Long, Long>> map1, HashMap<String, HashMap<Long, Long>> map2) {
		return isNullOrEmpty(map1) ? isNullOrEmpty(map2) : map1.equals(map2);
	}

	private boolean isNullOrEmpty(HashMap<String, HashMap<Long, Long>> map) {
		return (map == null || map.isEmpty());
	}

}
