package wt.access.agreement;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlSurrogate;
import wt.access.SecurityLabeled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.NegatedExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.series.SeriesException;
import wt.util.WTException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUp;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.Viewable;
import wt.wvs.VisualizationHelperFactory;

/**
 * Static methods supporting management of AgreementAuthorizedObjects and other data in support of the Agreement APIs.
 */
public class AgreementAuthorizedObjectUtilities
{
    private static final String RESOURCE = "wt.access.agreement.agreementResource";

    private static final Logger log;
    static
    {
        try
        {
            log = LogR.getLogger (AgreementAuthorizedObjectUtilities.class.getName ());
        }
        catch (Exception e)
        {
            // Not appropriate to null unassigned final Logger, null Logger,
            // null Exception, log errors, or throw RuntimeExceptions.
            throw new ExceptionInInitializerError (e);
	    }
    }

    /**
     * Returns, per master reference, the list of processable versions of the mastered object that were created on or before the given date.
     * <P>
     * @param iterated
     * @param asOfDate
     * @throws WTException
     */
    static Map<ObjectReference, List<Versioned>> getLatestIterations (Set<ObjectReference> iterated,
                                                                      Timestamp asOfDate) throws WTException
    {
        // Returns one entry per input reference, with an empty list when no version qualifies.
        Map<ObjectReference, List<Versioned>> iterationList = new HashMap<ObjectReference, List<Versioned>>();

        if (log.isDebugEnabled ()) log.debug ("=> getLatestIterations - IN");
        for (ObjectReference iteratedRef : iterated)
        {
            // Each reference must resolve to a Mastered object, or the cast fails with a
            // ClassCastException.
            QueryResult qr = VersionControlHelper.service.allVersionsOf ((Mastered) iteratedRef.getObject ());
            List<Versioned> iterations = new ArrayList<Versioned>();

            while (qr.hasMoreElements ())
            {
                Object obj = qr.nextElement ();

                // One-offs and working copies are dropped; a null view means versions from every
                // view are kept.
                if (isObjectVersionToProcess (obj, null))
                {
                    Versioned iteration = (Versioned) obj;
                    Timestamp createdOn = iteration.getPersistInfo ().getCreateStamp ();

                    // The date bound is inclusive: a version stamped exactly at asOfDate is
                    // included.
                    if (createdOn.before (asOfDate) || createdOn.equals (asOfDate))
                    {
                        iterations.add (iteration);
                    }
                }
            }

            iterationList.put (iteratedRef, iterations);
        }
        if (log.isDebugEnabled ()) log.debug ("<= getLatestIterations - OUT");

        return iterationList;
    }

    /**
     * This method retrieves a List of Strings representing the version identifiers of all processable versions of a Versioned object.
     * <P>
     * <B>Parameters</B>
     * <UL>
     * <LI>versioned - the object whose versions are listed; for ViewManageable objects only versions in the same view are included.
     * </UL>
     * <P>
     * <B>Returns</B>
     * <UL>
     * <LI>A List of Strings containing the version identifiers; empty if the object is null.
     * </UL>
     * @exception WTException
     */
    static List<String> getListOfVersions (Versioned versioned) throws WTException
    {
        // Returns an empty list, not null, for a null argument.
        List<String> listOfVersions = new ArrayList<String>();

        if (versioned != null)
        {
            QueryResult qrVersions = VersionControlHelper.service.allVersionsOf (versioned);

            while (qrVersions.hasMoreElements ())
            {
                Object obj = qrVersions.nextElement ();
                ViewReference viewRef = null;

                // The view does not change between iterations; a null view from a
                // non-ViewManageable object disables view filtering.
                if (versioned instanceof ViewManageable)
                {
                    viewRef = ((ViewManageable) versioned).getView ();
                }

                if (isObjectVersionToProcess (obj, viewRef))
                {
                    listOfVersions.add (((Versioned) obj).getVersionIdentifier ().getValue ());
                }
            }
        }

        return listOfVersions;
    }

    /**
     * Validates a start/end version setting and reports whether it describes a real range. An
     * exception is thrown for any illegal combination; false means there is no range or only a
     * single version.
     */
    protected static boolean isVersionRangeSet (String versionSeries,
                                                String versionRangeStart, String versionRangeEnd,
                                                int versionRangeStartType, int versionRangeEndType)
      throws WTException, SeriesException,
             VersionControlException, AgreementCollectionException
    {
        boolean isVersionRangeSet = false;

        // Process the range settings based on their start position.

        switch (versionRangeStartType)
        {
            // VERSION_NONE as the start type means an explicit start version string, or no range
            // if that string is empty.
            case AgreementAuthorizedObject.VERSION_NONE:

                if (versionRangeStart != null && versionRangeStart.length() != 0)
                {
                    // A start version is set; check the end version range setting.

                    switch (versionRangeEndType)
                    {
                        case AgreementAuthorizedObject.VERSION_NONE:

                            // With both ends explicit, both strings are parsed in versionSeries so
                            // they can be ordered within that series.
                            if (versionRangeEnd != null && versionRangeEnd.length() != 0)
                            {
                                // Check for proper version series ordering, or a non-range.

                                MultilevelSeries startSeries = MultilevelSeries.newMultilevelSeries (versionSeries, versionRangeStart);
                                MultilevelSeries endSeries   = MultilevelSeries.newMultilevelSeries (versionSeries, versionRangeEnd);

                                // Reversed bounds are an error, for example start B and end A.
                                if (endSeries.lessThan (startSeries))
                                {
                                    // Start is greater than end.

                                    if (log.isDebugEnabled())
                                       log.debug("isVersionRangeSet: Invalid AgreementAuthorizedObject version range indicated (start version not less than end version)."); throw
                                       new AgreementCollectionException (RESOURCE,
                                                                         "INVALID_REVISION_RANGE_REFERENCE",
                                                                         null, null);
                                }

                                // Equal bounds, for example A to A, name a single version, so this
                                // is not a range.
                                if (endSeries.equals (startSeries))
                                {
                                    // Start and end version same, therefore the version is not a
                                    // range.

                                    isVersionRangeSet = false;
                                }
                                else
                                {
                                    // A discreet version range seems to be set.

                                    isVersionRangeSet = true;
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled())
                                   log.debug("isVersionRangeSet: Invalid AgreementAuthorizedObject version range indicated (versionRangeEndType: VERSION_NONE; versionRangeEnd: null)).");
                                // Illegal end version state detected, forcing error.
                                throw new AgreementException("Invalid AgreementAuthorizedObject version range end setting; no end setting indicated.");
                            }

                            break;

                        // An explicit start cannot be followed by an initial end.
                        case AgreementAuthorizedObject.VERSION_INITIAL:

                            if (log.isDebugEnabled())
                               log.debug("isVersionRangeSet: Invalid AgreementAuthorizedObject version range indicated (versionRangeStartType: version specified; versionRangeEndType: VERSION_INITIAL).");

                            // Illegal version state detected, forcing error.

                            throw new AgreementException("Invalid AgreementAuthorizedObject version range end setting; end set to VERSION_INITIAL.");

                        case AgreementAuthorizedObject.VERSION_LATEST:

                            isVersionRangeSet = true;

                            break;

                        default:

                            // Unrecognized version range end type, forcing
                            // error.

                            throw new AgreementException("Invalid AgreementAuthorizedObject version range end setting; unrecognized end type (" + versionRangeEndType + ".");
                    }
                }
                else
                {
                    // As the start version range is not set, the end version
                    // range must not be set also.

                    if (versionRangeEndType != AgreementAuthorizedObject.VERSION_NONE
                     || versionRangeEnd != null && versionRangeEnd.length() != 0)
                    {
                        if (log.isDebugEnabled())
                           log.debug("isVersionRangeSet: Invalid AgreementAuthorizedObject version range indicated (versionRangeStartType: VERSION_NONE; versionRangeStart: null)).");
                        // Illegal version state detected, forcing error.
                        throw new AgreementException("Invalid AgreementAuthorizedObject version range start setting; no start setting indicated.");
                    }

                    isVersionRangeSet = false;
                }

                break;

            case AgreementAuthorizedObject.VERSION_INITIAL:

                // Check the end version range setting.

                switch (versionRangeEndType)
                {
                    // A start of VERSION_INITIAL with an explicit end needs a non-empty end
                    // string. The ordering of the two is not checked here.
                    case AgreementAuthorizedObject.VERSION_NONE:

                        // End version range set to VERSION_NONE, therefore we
                        // should have a set end version.

                        if (versionRangeEnd == null || versionRangeEnd.length() == 0)
                        {
                            // Illegal version state detected, forcing error.

                            throw new AgreementException("Invalid AgreementAuthorizedObject version range end setting; no end setting indicated.");
                        }

                        isVersionRangeSet = true;

                        break;

                    case AgreementAuthorizedObject.VERSION_LATEST:

                        isVersionRangeSet = true;

                        break;

                    // VERSION_INITIAL as the end is rejected here as well.
                    default:

                        // Invalid end version range setting.

                        if (log.isDebugEnabled())
                           log.debug("isVersionRangeSet: Invalid AgreementAuthorizedObject version range indicated (versionRangeStartType: VERSION_INITIAL; versionRangeEndType: " + versionRangeEndType + " invalid).");

                        // Illegal version state detected, forcing error.

                        throw new AgreementException("Invalid AgreementAuthorizedObject version range end setting (" + versionRangeEndType + ".");
                }

                break;

            // VERSION_LATEST is never accepted as a start.
            case AgreementAuthorizedObject.VERSION_LATEST:

                // Version range cannot have latest as a start in any case.
                if (log.isDebugEnabled())
                   log.debug("isVersionRangeSet: Invalid AgreementAuthorizedObject version range indicated (versionRangeStartType: VERSION_LATEST; versionRangeEndType: " + versionRangeEndType + " invalid).");
                // Invalid start version range setting.
                throw new AgreementException("Invalid AgreementAuthorizedObject version range start setting; start set to VERSION_LATEST.");

            default:

                // Unrecognized start version range setting, forcing error.

                throw new AgreementException("Invalid AgreementAuthorizedObject version range start setting; unrecognized start type (" + versionRangeStartType + ").");
        }

        return isVersionRangeSet;
    }

    /**
     * Return the ObjectReference of the ControlBranch of a potential checked out copy of some Versioned information object x that is equal to a particular
     * revision.
     *
     * <B>Parameters</B>
     * <UL>
     *   <LI>value - the Versioned information object (typically a previous iteration) used to derive revision and master information.
     *   <LI>revision - the revision of the Versioned information object for which a checked out copy is being sought.
     * </UL>
     *
     * <B>Returns</B>
     * <UL>
     *   <LI>An ObjectReference that is the key of the ControlBranch associated to a presumed checked out copy of a Versioned information object that is
     *       equal to the passed in revision.
     * </UL>
     */
    static ObjectReference getControlBranchReferenceForRevision (Versioned value, String revision) throws WTException
    {
        // Null or empty input yields null, with no query run.
        if (value == null || revision == null || "".equals (revision))
            return null;

        // Get the class of the Versioned object.
        Class<?> clazz = value.getClass ();

        // Get the master ids of the objects
        long masterId = value.getMaster ().getPersistInfo ().getObjectIdentifier ().getId ();

        // Query the value object to find the object with the specified revision

        QuerySpec spec = new QuerySpec ();
        // Selects only branchId, without whole objects, so each result row is an Object[] holding
        // a numeric column.
        int cindx = spec.appendClassList (clazz, false);
        int[] clx1 = {cindx};

        ClassAttribute sattr = new ClassAttribute (clazz, "iterationInfo.branchId");
        spec.appendSelect (sattr, clx1, false);

        // make sure the object is the latest iteration

        SearchCondition sc1 = VersionControlHelper.getSearchCondition (clazz, true);
        spec.appendWhere (sc1, clx1);
        spec.appendAnd ();

        SearchCondition revCond = new SearchCondition (clazz, "versionInfo.identifier.versionId", "=", revision);

        spec.appendWhere (revCond, clx1);
        spec.appendAnd ();

        SearchCondition masterCond = new SearchCondition (clazz, "masterReference.key.id", "=", masterId);

        spec.appendWhere (masterCond, clx1);

        if (ViewManageable.class.isAssignableFrom (clazz))
        {
            long viewId = ((ObjectIdentifier) ((ViewManageable) value).getView ().getKey ()).getId ();

            spec.appendAnd ();

            SearchCondition viewCond = new SearchCondition (clazz, "view.key.id", "=", viewId);

            spec.appendWhere (viewCond, clx1);
        }

        if (OneOffVersioned.class.isAssignableFrom (clazz))
        {
            spec.appendAnd ();

            // Not a one-off.

            SearchCondition oneOffCond = new SearchCondition (clazz, "oneOffVersionInfo.identifier.oneOffVersionId", true);

            spec.appendWhere (oneOffCond, clx1);
        }

        if (Workable.class.isAssignableFrom (clazz))
        {
            spec.appendAnd ();

            // Not a working copy.

            SearchCondition checkOutCond = WorkInProgressHelper.getSearchCondition (clazz, true, WorkInProgressState.WORKING, WorkInProgressState.PRIVATE_WORKING);
            // The condition matches WORKING or PRIVATE_WORKING; negating it keeps checked-in and
            // checked-out originals only.
            SearchCondition immutable = new NegatedExpression (checkOutCond);

            spec.appendWhere (immutable, clx1);
        }

        QueryResult qr = PersistenceServerHelper.manager.query (spec);

        // Only the first row is used if several match.
        if (qr.size () > 0)
        {
            Object res[] = (Object[]) qr.nextElement ();
            // The selected id column is read back as a BigDecimal and narrowed to a long.
            BigDecimal brid = (BigDecimal) res[0];

            return ObjectReference.newObjectReference (ObjectIdentifier.newObjectIdentifier (ControlBranch.class, brid.longValue ()));
        }
        else
            return null;
    }

    /**
     * Returns false if the object is null, not Versioned, in a different view than the one given, a OneOff or a WorkingCopy; true otherwise.
     * <p>
     *
     * @param currentObject the object which is checked
     * @param viewRef the view the object must belong to, or null for any view
     * @return boolean true/false
     */
    protected static boolean isObjectVersionToProcess (Object currentObject, ViewReference viewRef) throws WTException
    {
        if (currentObject == null)
        {
            if (log.isDebugEnabled())
               log.debug("isObjectVersionToProcess: null object passed in; return false"); return
               false;
        }

        if (! (currentObject instanceof Versioned))
        {
            if (log.isDebugEnabled())
               log.debug("isObjectVersionToProcess: object passed in not Versioned; return false"); return
               false;
        }

        Versioned vTemp = (Versioned) currentObject;

        // A null viewRef skips the view comparison entirely.
        if (viewRef != null && vTemp instanceof ViewManageable && !(viewRef.equals (((ViewManageable) vTemp).getView ())))
        {
            if (log.isDebugEnabled())
               log.debug("isObjectVersionToProcess: Views do not match for ViewManageable object; return false"); return
               false;
        }

        // The versions created specifically for one-off, not part of
        // iteration/Latest
        // check is not needed
        if (vTemp instanceof OneOffVersioned && VersionControlHelper.isAOneOff ((OneOffVersioned) vTemp))
        {
            if (log.isDebugEnabled())
               log.debug("isObjectVersionToProcess: One-off version; return false"); return
               false;
        }

        // The WorkingCopy is not needed for the same reasons as above
        if (vTemp instanceof Workable && WorkInProgressHelper.isWorkingCopy ((Workable) vTemp))
        {
            if (log.isDebugEnabled())
               log.debug("isObjectVersionToProcess: Working copy; return false"); return
               false;
        }

        if (log.isDebugEnabled())
           log.debug("isObjectVersionToProcess: valid version to process; return true");

        return true;
    }

    /**
     * Returns the first history entry stamped on or before the date, in the order getHistory
     * returns them, or null if none. The result is the latest such entry only if that order is
     * newest first.
     */
    static LifeCycleHistory getLifeCycleHistoryByDate (LifeCycleManaged objToCheck, Timestamp dateToSearch) throws WTException
    {
        if (log.isDebugEnabled ()) log.debug ("=> getLifeCycleHistoryByDate - IN: objToCheck = " + objToCheck + "; dateToSearch = " + dateToSearch);

        LifeCycleHistory lch = null;

        QueryResult qr = LifeCycleHelper.service.getHistory (objToCheck);

        while (qr != null && qr.hasMoreElements ())
        {
            LifeCycleHistory temp = (LifeCycleHistory) qr.nextElement ();

            Timestamp createdOn = temp.getPersistInfo ().getCreateStamp ();

            // The bound is inclusive, as in getLatestIterations.
            if (createdOn.before (dateToSearch) || createdOn.equals (dateToSearch))
            {
                lch = temp;
                break;
            }
        }

        if (log.isDebugEnabled ()) log.debug ("<= getLifeCycleHistoryByDate - OUT");

        return lch;
    }

    /**
     * Get the ObjectIdentifier of a Persistable.
     *
     * <p>If the Persistable is an AccessControlSurrogate, the ObjectIdentifier is built from the surrogate's target class name and the surrogate's
     * object id, since a surrogate may refer to a Persistable that cannot be restored yet.  Otherwise the Persistable's own ObjectIdentifier is returned.
     *
     * @see PersistenceHelper#getObjectIdentifier
     */
    protected static ObjectIdentifier getObjectIdentifier (Persistable persistable) throws WTException
    {
        if (persistable == null)
            return null;

        ObjectIdentifier oid = null;

        if (persistable instanceof AccessControlSurrogate)
        {
            // Use the target Class name of the surrogate, and the objectID
            // of the surrogate to create an ObjectIdentifier (using the
            // ObjectIdentifier factory method newObjectIdentifier).
            AccessControlSurrogate surrogate = (AccessControlSurrogate) persistable;

            try
            {
                // The surrogate's target class and the surrogate's own id are combined, so the
                // result names the target without restoring it.
                oid =
                    ObjectIdentifier.newObjectIdentifier (Class.forName (surrogate.getTargetClassName ()),
                                                          persistable.getPersistInfo ().getObjectIdentifier ().getId ());
            }
            catch (ClassNotFoundException cnfe)
            {
                String logError = "getObjectIdentifier: " + "Could not determine class " + "of persistable:" + "\npersistable = " + persistable + "\nclass name = " + surrogate.getTargetClassName ();
                log.error (logError);
                throw new AgreementException ("Could not get object identifier for " + persistable + ".");
            }
        }
        else
        {
            // native: return native identifier object

            oid = PersistenceHelper.getObjectIdentifier (persistable);
        }

        return oid;
    }

    /**
     * Get the ObjectReference of the ControlBranch (versioning branch) that a Workable object passed in belongs to.   A flag (second argument) indicates whether a working
     * copy should be resolved to its checked out copy.  For a working copy, the ControlBranch is found from the immediate predecessor of the working copy, or, if the
     * working copy was not persisted in this transaction, from the checked out control branch id.   Otherwise, this method delegates to
     * <code> getObjectControlBranchRef(Iterated x) </code> for handling the retrieving of the control branch reference.
     * <p>
     * @param workable A Workable object whose ControlBranch is required.
     * @param checkedOut A flag indicating whether a working copy should be resolved to its checked out copy.
     * @return ObjectReference for the ControlBranch of a Workable object.
     * @exception WTException Thrown if no predecessor is present for a working copy.
     */
    protected static ObjectReference getObjectControlBranchRef (Workable object, boolean checkedOut) throws WTException
    {
        ObjectReference controlBranchRef = null;

        if (object == null)
        {
            return controlBranchRef;
        }

        // Without the checkedOut flag, or for an object that is not a working copy, the object's
        // own branch is used.
        if (!checkedOut || !WorkInProgressHelper.isWorkingCopy (object))
        {
            controlBranchRef = getObjectControlBranchRef (object);
        }
        else
        {
            // This is a working copy, which is the current object.

            if (PersistenceServerHelper.isPersistedInTransaction (getObjectIdentifier (object)))
            {
                // A surrogate is restored first, because iteration info is read from the real
                // object.
                if (object instanceof AccessControlSurrogate)
                {
                    object = (Workable) PersistenceServerHelper.manager.restore (getObjectIdentifier (object));
                }

                // This is a checked out copy, which has a predecessor.

                ObjectReference previousObjectRef = object.getIterationInfo ().getPredecessor ();

                if (previousObjectRef == null)
                {
                    String msg = "getObjectControlBranchRef: Could not get predecessor of working copy: " + object;
                    log.error (msg);
                    throw new AgreementException ("Could not get checked out copy of a working authorized object.");
                }

                // The predecessor is the checked-out original; its branch identifies the branch of
                // the working copy.
                Persistable previousObj = previousObjectRef.getObject ();

                controlBranchRef = getObjectControlBranchRef ((Iterated) previousObj);
            }
            else
            {
                // Look up the control branch of the original checked out copy.

                long cbid = AgreementDataModelManager.getCheckedOutControlBranchId (object);

                controlBranchRef = ObjectReference.newObjectReference (ObjectIdentifier.newObjectIdentifier (ControlBranch.class, cbid));
            }
        }

        return controlBranchRef;
    }

    /**
     * Get the ObjectReference of the ControlBranch (versioning branch) that an Iterated (versioned) object passed in belongs to.
     * <p>
     * @param object An Iterated object whose ControlBranch is required.
     * @return ObjectReference for the ControlBranch of an Iterated object, or null if the object is null.
     * @exception WTException
     */
    protected static ObjectReference getObjectControlBranchRef (Iterated object) throws WTException
    {
        ObjectReference controlBranchRef = null;

        if (object != null)
        {
            controlBranchRef = ObjectReference.newObjectReference (ObjectIdentifier.newObjectIdentifier (ControlBranch.class, VersionControlHelper.getBranchIdentifier (object)));
        }

        return controlBranchRef;
    }

    /**
     * Retrieve the security labeled object for a derived image object.  If the DerivedFromReference is set and the derived image is not a non-active
     * derived-from representation, the derived from object is returned; otherwise the object of the representable reference is returned.  Null is
     * returned if neither applies.
     * <p>
     * @param obj The derived image object (or a surrogate thereof).
     * @return The SecurityLabeled derived from or representable object, or null.
     * @exception WTException Thrown if the derived from or representable object is not SecurityLabeled, or if the copy check fails.
     */
    static SecurityLabeled getSecurityLabeledObjectForDerivedImage (SecurityLabeled object) throws WTException
    {
        // A null argument gives a null derivedImage, so the next line would throw a
        // NullPointerException.
        DerivedImage derivedImage = getDerivedImage (object);
        Persistable derivedFrom = null;

        ObjectReference derivedFromRef = derivedImage.getDerivedFromReference ();

        if (derivedFromRef != null)
        {
            // At this point, it could be either a copy status representation,
            // or a new object.  Check.

            try
            {
                // A derived image listed as a non-active derived-from representation falls back to
                // the representable reference, even when derivedFrom is set.
                WTCollection nonActiveDerivedFromRep = new VisualizationHelperFactory().getHelper().findNonActiveDerivedFromRepresentations (CollectionsHelper.singletonWTSet (derivedImage));

                // Only use the derived from object if the derived image is not
                // a non-active derived-from representation.

                if (nonActiveDerivedFromRep == null || !nonActiveDerivedFromRep.contains (derivedImage))
                {
                    derivedFrom = derivedFromRef.getObject ();
                }
            }
            catch (Exception e)
            {
                // Cannot determine if the DerivedImage is a copy, and if not,
                // who the derivedFrom object is.

                String msg = "getSecurityLabeledObjectForDerivedImage: " + "Could not determine if the DerivedImage " + "was a copy or not: " + derivedImage;
                log.error (msg);
                throw new AgreementException ("Could not determine if the DerivedImage was a copy or not.");
            }
        }

        // A derived-from object takes precedence over the representable; the one chosen must be
        // SecurityLabeled.
        if (derivedFrom != null)
        {
            if (derivedFrom instanceof SecurityLabeled)
            {
                // This is a security labeled object.

                return (SecurityLabeled) derivedFrom;
            }
            else
            {
                String msg = "A derived image has a non-SecurityLabeled derivedFrom reference.";
                throw new AgreementException (msg);
            }
        }
        else
        {
            // Get from the representable reference.

            ObjectReference representableRef = derivedImage.getRepresentableReference ();

            if (representableRef != null)
            {
                Persistable representable = representableRef.getObject ();

                if (representable instanceof SecurityLabeled)
                {
                    // This is a security labeled object.

                    return (SecurityLabeled) representable;
                }
                else
                {
                    String msg = "A derived image has a non-SecurityLabeled representable reference.";
                    throw new AgreementException (msg);
                }
            }
        }

        // Reached only when both references are unusable.
        return null;
    }

    /**
     * Return the derived image object being passed in as an argument.
     * <p>
     * @param object A generic object that is either a derived image object or a surrogate thereof.
     * @return The derived image object being passed in as an argument.
     * @exception WTException Thrown if a non-derived image object was passed in.
     */
    protected static DerivedImage getDerivedImage (SecurityLabeled object) throws WTException
    {
        if (object == null)
            return null;

        DerivedImage diObject = null;

        // A surrogate is restored by its target identifier, so the restored object must be a
        // DerivedImage or the cast fails.
        if (object instanceof AccessControlSurrogate)
        {
            // Retrieve the object identifier, which is the objectIdentifier
            // of the surrogate.

            ObjectIdentifier objectId = getObjectIdentifier ((Persistable) object);
            diObject = restoreDerivedImage (objectId);
        }
        else if (object instanceof DerivedImage)
        {
            diObject = (DerivedImage) object;
        }
        else
        {
            String msg = "getDerivedImage: A non-derived image object was passed in: " + object;
            log.error (msg);
            throw new AgreementException ("Cannot get derived image from security labeled reference: " + object);
        }

        return diObject;
    }

    /**
     * <i> Helper Method. </i> Restores a DerivedImage.
     * <p>
     * @param oid ObjectIdentifer of a derived image object.
     * @return The DerivedImage from the given ObjectIdentifier.
     * @exception WTException Typically thrown if the ObjectIdentifier is null.
     */
    protected static DerivedImage restoreDerivedImage (ObjectIdentifier oid) throws WTException
    {
        return (DerivedImage) PersistenceServerHelper.manager.restore (oid);
    }

    static SecurityLabeled getSecurityLabeledObjectForMarkUp (SecurityLabeled object) throws WTException
    {
        // Restore/initialize

        MarkUp markUp = getMarkUp (object);

        // A null argument gives null here, so the method returns null.
        if (markUp != null)
        {
            Viewable viewable = ViewMarkUpHelper.service.getViewable (markUp);

            if (viewable instanceof SecurityLabeled)
            {
                // This is a security labeled object.

                return (SecurityLabeled) viewable;
            }
            else
            {
                // This is a non-SecurityLabeled Viewable case.

                String error = "getMarkUpGenericReference: " + "A MarkUp was passed in with a non-SecurityLabeled Viewable: " + "viewable = " + viewable;
                log.error (error);
                throw new AgreementException ("A MarkUp has a non-SecurityLabeled Viewable " + "association.");
            }
        }

        return null;
    }

    /**
     * <i> Helper Method. </i> Return the MarkUp object being passed in as an argument.
     * <p>
     * @param object A generic object that is either a MarkUp object or a surrogate thereof.
     * @return The MarkUp object being passed in as an argument.
     * @exception WTException If MarkUp restoration or initialization fails.
     */
    protected static MarkUp getMarkUp (SecurityLabeled object) throws WTException
    {
        if (object == null)
            return null;

        MarkUp markUp = null;

        if (object instanceof AccessControlSurrogate)
        {
            // Retrieve the object identifier, which is the objectIdentifier
            // of
            // the surrogate.

            ObjectIdentifier objectId = getObjectIdentifier ((Persistable) object);
            markUp = restoreMarkUp (objectId);
        }
        else if (object instanceof MarkUp)
        {
            markUp = (MarkUp) object;
        }
        else
        {
            // Non-MarkUp is passed in case.

            String msg = "getMarkUp: A non-MarkUp object was passed in: " + object;
            log.error (msg);
            throw new AgreementException ("Cannot get MarkUp from SecurityLabeled reference: " + object);
        }

        return markUp;
    }

    /**
     * <i> Helper Method. </i> Restore MarkUp
     * @exception WTException If MarkUp restoration fails.
     */
    protected static MarkUp restoreMarkUp (ObjectIdentifier oid) throws WTException
    {
        return (MarkUp) PersistenceServerHelper.manager.restore (oid);
    }

    static boolean isNewMarkUp (SecurityLabeled object) throws WTException
    {
        boolean retVal = false;

        Class<?> implementingClass = AgreementServerUtilities.getImplementingClass (object);

        if (MarkUp.class.isAssignableFrom (implementingClass))
        {
            // This is a MarkUp object.

            if (PersistenceServerHelper.isPersistedInTransaction (getObjectIdentifier ((Persistable) object)))
            {
                // This represents a new MarkUp object.

                retVal = true;
            }
        }

        return retVal;
    }

    static boolean isNewDerivedImage (SecurityLabeled object) throws WTException
    {
        boolean retVal = false;

        Class<?> implementingClass = AgreementServerUtilities.getImplementingClass (object);

        if (DerivedImage.class.isAssignableFrom (implementingClass))
        {
            // This is a DerivedImage object.

            if (PersistenceServerHelper.isPersistedInTransaction (getObjectIdentifier ((Persistable) object)))
            {
                // This represents a new DerivedImage object.

                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Returns the master object reference of the input authorized object.
     * <p>
     * @param object An authorized object whose master reference is desired.
     * @return The master reference of the authorized object, or null if it does not have one.
     * @exception WTException If master extraction operations fails.
     */
    static ObjectReference getMasterObjectReference (SecurityLabeled object) throws WTException
    {
        ObjectReference result = null;
        Class<?> implementingClass = AgreementServerUtilities.getImplementingClass (object);

        // Only Iterated implementations have a master; for any other type the result is null.
        if (Iterated.class.isAssignableFrom (implementingClass))
        {
            // This object is an Iterated.

            Iterated iObject = (Iterated) object;
            result = getMasterReference (iObject);
        }

        return result;
    }

    static ObjectReference getControlBranchReference (ControlBranch controlBranch) throws WTException
    {
        return (controlBranch != null) ? ObjectReference.newObjectReference (controlBranch) : null;
    }

    static ObjectReference getMasterReference (Mastered object) throws WTException
    {
        return (object != null) ? ObjectReference.newObjectReference (object) : null;
    }

    protected static ObjectReference getMasterReference (Iterated iObject) throws WTException
    {
        return (iObject != null) ? iObject.getMasterReference () : null;
    }

    /**
     * Creates a generic ObjectReference of a Persistable object.
     * <p>
     * @param object A persistable object to create an ObjectReference of.
     * @return ObjectReference of the object being passed in as an argument, or null if the object is null.
     * @exception WTException If creation of the ObjectReference fails.
     */
    static ObjectReference getObjectReference (Persistable object) throws WTException
    {
        return (object != null) ? ObjectReference.newObjectReference (object) : null;
    }
}
