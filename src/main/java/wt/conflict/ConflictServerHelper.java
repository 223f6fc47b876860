/*
 * Keeps a user's conflict resolutions in the current MethodContext under RESOLUTIONS_STORE, as a
 * map from conflict type to a Vector of ConflictResolution, and answers lookups against it.
 * setInputConflictResolutions fills the map. getResolution and getInputConflictResolutions pick
 * the resolution code for one object. getConflictsForResolutionsProvided turns the stored entries
 * into ConflictElement objects, and removeConflictResolutions drops the map. The set call must
 * come first in a context: until a map is stored, every lookup returns null. Externalization
 * carries only a version number.
 */
package wt.conflict;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;

public class ConflictServerHelper implements Externalizable {
	private static final String RESOURCE = "wt.conflict.conflictResource";
	private static final String CLASSNAME = ConflictServerHelper.class.getName();
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID = 2553973962472597968L;
	public static final String CONFLICTS_STORE = "CONFLICTS_STORE";
	public static final String WARNINGINFO_STORE = "WARNINGINFO_STORE";
	public static final String RESOLUTIONS_STORE = "RESOLUTIONS_STORE";
	/**
	 * Looked up from ServiceFactory once, when the class is initialized.
	 */
	public static final ConflictResolutionService service = (ConflictResolutionService) ServiceFactory.getService(ConflictResolutionService.class);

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
	 * The current version returns true with nothing more to read. Any other version goes to
	 * readOldVersion. For an accepted old version read from a PDSObjectInput, a rewrite of the
	 * evolved blobbed object is also requested.
	 */
	protected boolean readVersion(ConflictServerHelper _this, ObjectInput input, long l,
			boolean flag, boolean flag1) throws IOException,
			ClassNotFoundException {
		boolean flag2 = true;
		if (l == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(input, l, flag1);
		}
		flag2 = readOldVersion(input, l, flag, flag1);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return flag2;
	}

	private boolean readOldVersion(ObjectInput input, long l, boolean flag,
			boolean flag1) throws IOException, ClassNotFoundException {
		boolean flag2 = true;
		// Any version other than the old format is rejected, and the message names both the stream
		// and local version.
		if (l != OLD_FORMAT_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME,
					(new StringBuilder())
							.append(
									"Local class not compatible: stream classdesc externalizationVersionUID=")
							.append(l).append(
									" local class externalizationVersionUID=")
							.append(EXTERNALIZATION_VERSION_UID).toString());
		}
		else {
			return flag2;
		}
	}

	/**
	 * Set the Input Conflict Resolutions into MethodContext
	 **/
	@SuppressWarnings("unchecked")
	public static void setInputConflictResolutions(
			ConflictResolution[] confResArray) {
		final MethodContext context = MethodContext.getContext();
		// A fresh map is stored on each call, replacing any resolutions set earlier in this
		// context. A null array stores an empty map.
		HashMap confResolMap = new HashMap();

		if (confResArray != null) {
			for (int i = 0; i < confResArray.length; i++) {
				// Resolutions are grouped by conflict code and kept in array order within each
				// group. That order decides which default wins in getResolution.
				final ConflictType confType = confResArray[i].getConflictCode();
				Vector vec = (Vector) confResolMap.get(confType);
				if (vec == null) {
					vec = new Vector();
					confResolMap.put(confType, vec);
				}
				vec.add(confResArray[i]);
			}
		}
		context.put(RESOLUTIONS_STORE, confResolMap);
	}

	/**
	 * Get ResolutionCode for given object and conflict code
	 **/
	@SuppressWarnings("unchecked")
	public static ResolutionType getResolution(final Object obj,
			final ConflictType conflictCode) {
		// A null result means no resolution applies. It is returned when no map is stored, when
		// the conflict code has no entries, or when nothing matches and no entry is a default.
		ResolutionType resolutionCode = null;
		ResolutionType defaultResolutionCode = null;
		final MethodContext context = MethodContext.getContext();
		final HashMap confResolMap = (HashMap) context
				.get(RESOLUTIONS_STORE);
		/*
		 * if resolution map is null then return null
		 */
		if (confResolMap == null) {
			return resolutionCode;
		}

		final Vector conflictResols = (Vector) confResolMap
				.get(conflictCode);
		/*
		 * if no resolution was provided for this conflict code then return null
		 */
		if (conflictResols == null) {
			return resolutionCode;
		}
		if (conflictResols.size() == 0) {
			return resolutionCode;
		}
		/* Loop over each provided resolution for the given conflictCode */
		final Enumeration elements = conflictResols.elements();
		// The first resolution whose collection contains obj wins and ends the loop. Among
		// resolutions with a null collection met before that, the last becomes the default.
		// Example: with [default SKIP, {A} RETRY], A gets RETRY and B gets SKIP. Adding a later
		// default RETRY would give B RETRY.
		while (elements.hasMoreElements()) {
			ConflictResolution cr = null;
			WTCollection collection = null;
			/*
			 * Check whether provided resolution applicable for the
			 * given object; one without objects is the default
			 */
			cr = (ConflictResolution) elements.nextElement();
			collection = cr.getObjectCollection();
			if (collection == null) {
				defaultResolutionCode = cr.getResolverCode();
			}
			else {
				if (collection.contains(obj)) {
					resolutionCode = cr.getResolverCode();
					break;
				}
			}
		}
		// A specific match always beats the default, whatever their order in the group.
		if (resolutionCode == null) {
			resolutionCode = defaultResolutionCode;
		}
		return resolutionCode;
	}

	/**
	 * The current format has no fields after the version.
	 */
	private boolean readVersion957977401221134810L(ObjectInput input, long l,
			boolean flag) throws IOException, ClassNotFoundException {
		boolean flag1 = true;
		return flag1;
	}

	/**
	 * Get ResolutionCode for given object and conflict code
	 **/
	@SuppressWarnings("unchecked")
	public static ResolutionType getInputConflictResolutions(
			final Object obj, final ConflictType conflictCode) {
		// Takes the same steps as getResolution and gives the same result for the same arguments.
		ResolutionType resolutionCode = null;
		ResolutionType defaultResolutionCode = null;
		final MethodContext context = MethodContext.getContext();
		final HashMap confResolMap = (HashMap) context
				.get(RESOLUTIONS_STORE);
		/*
		 * if resolution map is null then return null
		 */
		if (confResolMap == null) {
			return resolutionCode;
		}

		final Vector conflictResols = (Vector) confResolMap
				.get(conflictCode);
		/*
		 * if no resolution was provided for this conflict code then return null
		 */
		if (conflictResols == null) {
			return resolutionCode;
		}
		if (conflictResols.size() == 0) {
			return resolutionCode;
		}
		/* Loop over each provided resolution for the given conflictCode */
		final Enumeration elements = conflictResols.elements();
		while (elements.hasMoreElements()) {
			ConflictResolution cr = null;
			WTCollection collection = null;
			/*
			 * Check whether provided resolution applicable for the
			 * given object; one without objects is the default
			 */
			cr = (ConflictResolution) elements.nextElement();
			collection = cr.getObjectCollection();
			if (collection == null) {
				defaultResolutionCode = cr.getResolverCode();
			}
			else {
				if (collection.contains(obj)) {
					resolutionCode = cr.getResolverCode();
					break;
				}
			}
		}
		if (resolutionCode == null) {
			resolutionCode = defaultResolutionCode;
		}
		return resolutionCode;
	}

	/**
	 * Get Conflict Elements corresponding to the resolutions provided by user.
	 **/
	@SuppressWarnings("unchecked")
	protected static ArrayList getConflictsForResolutionsProvided() {
		final MethodContext mc = MethodContext.getContext();
		final HashMap confResolMap = (HashMap) mc
				.get(RESOLUTIONS_STORE);
		// Each stored resolution becomes one ConflictElement whose only offered code is also its
		// chosen code, with the resolution's object collection and the RESOLUTION_PROVIDED
		// message. With no stored map the list is empty. Order follows HashMap iteration across
		// conflict codes and Vector order within one code.
		final ArrayList conflictElements = new ArrayList();
		if (confResolMap != null) {
			final Collection conflictResolutions = confResolMap
					.values();
			for (final Iterator iter = conflictResolutions.iterator(); iter
					.hasNext();) {
				final Vector resols = (Vector) iter.next();
				final Enumeration elements = resols.elements();
				while (elements.hasMoreElements()) {
					final ConflictResolution cr = (ConflictResolution) elements
							.nextElement();
					final ConflictType conflictCode = cr.getConflictCode();
					final ResolutionType rType = cr.getResolverCode();
					final ResolutionType[] tempCodes = {rType};
					final WTCollection col = cr.getObjectCollection();
					final WTMessage msg = new WTMessage(RESOURCE,
							conflictResource.RESOLUTION_PROVIDED,
							null);
					final ConflictElement conflictElement = new ConflictElement(
							conflictCode, tempCodes, rType, col, msg);
					conflictElements.add(conflictElement);
				}
			}
		}
		return conflictElements;
	}

	/**
	 * Remove conflict resolutions provided by user from MethodContext.
	 **/
	public static void removeConflictResolutions() throws WTException {
		// Does nothing when there is no context or no stored map. Afterwards, lookups return null
		// until resolutions are set again.
		final MethodContext context = MethodContext.getContext();
		if (context != null) {
			final Object confResolMap = context.get(RESOLUTIONS_STORE);
			if (confResolMap != null) {
				context.remove(RESOLUTIONS_STORE);
			}
		}
	}
}
