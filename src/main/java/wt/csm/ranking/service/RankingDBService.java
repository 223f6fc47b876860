/*
 * Stores and edits rankings for IBA holders. Each ranking is a RankingData row tied to a
 * RankingContext. On the holder, a ranking appears as two linked attribute values: a reference
 * value that points at the row, and an integer value holding the score that a RankingCriterion
 * computes. The context methods create, change, read and delete RankingContext rows, and each
 * creation also stores an empty RankingData beside the new context. updateRankingDataContainer and
 * rankMultipleIBAHolders share one sequence: refresh the holder, check out iterated holders,
 * reload the attribute container, drop the ranking constraint group, resolve both attribute
 * definitions from local properties keyed by the holder's class, edit the value pairs, then save
 * and check in, all within a Transaction that is rolled back unless the commit is reached.
 */
package wt.csm.ranking.service;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.csm.ranking.CSMRankingException;
import wt.csm.ranking.RankingContext;
import wt.csm.ranking.RankingData;
import wt.csm.ranking.literanking.RankingContextDefaultView;
import wt.csm.ranking.literanking.RankingCriterion;
import wt.csm.ranking.literanking.RankingDataContainer;
import wt.csm.ranking.literanking.RankingDataDefaultView;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.iba.constraint.ConstraintGroup;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.ReferenceValue;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.DefaultLiteIBAReferenceable;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.lite.AbstractLiteObject;
import wt.lite.WSFDebug;
import wt.locks.LockException;
import wt.locks.LockHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Holds no instance fields, so externalizing an instance carries nothing but the format version
 * number.
 */
public class RankingDBService implements java.io.Externalizable {
    /**
     * Bundle name passed with serviceResource keys such as CONTEXT_CHANGED or CONTEXT_NOT_READ
     * whenever a localized CSMRankingException or WTException is built.
     */
    private final static String RESOURCE = "wt.csm.ranking.service.serviceResource";
    /**
     * Fully qualified class name, used as the logger name and as the class named in
     * InvalidClassException.
     */
    private final static String CLASSNAME = RankingDBService.class.getName();
    static final long serialVersionUID = 1L;

    /**
     * Written by writeExternal as the whole content of the stream, and compared first by
     * readVersion to choose the current-format reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Older stream version that readOldVersion still accepts without reading further data; any
     * other unknown value is rejected.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -3544633456813406744L;
    private static final Logger logger = LogR.getLogger(RankingDBService.CLASSNAME);

    static {
	// Runs once at class load; when the ranking service debug flag is on, the logger is forced to
	// TRACE so the many isTraceEnabled guards below produce output.
	if (WSFDebug.CSM_RANKING_SERVICE)
	    logger.setLevel(Level.TRACE);
    }

    //properties for attribute pattern
    private static final String RANKING_VALUE_KEY_PATTERN = "wt.csm.rankingvalue.attribute";
    /**
     * Key prefixes scanned by getRankingValueAttribute and getRankingContextAttribute; any local
     * property whose key starts with one of them is read as a "classname, attributePath" entry.
     */
    private static final String RANKING_CONTEXT_KEY_PATTERN = "wt.csm.rankingcontext.attribute";

    /**
     * Only the version long is written; no other state goes into the stream, so reading back is
     * just a version check.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
	output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	// The version must be read first because readVersion uses it to pick the reader; a value
	// matching neither known UID ends in InvalidClassException.
	long storedUID = input.readLong();
	readVersion(this, input, storedUID, false, false);
    }

    /**
     * Read serialized object from ObjectInput object. Objects of an older
     * version request a rewrite of the evolved blobbed object.
     * 
     * @param input
     *            The object data from a serialized object.
     *
     * @param theSUID
     *            The version number of this object in serialized form.
     *
     * @exception IOException
     *                An I/O error has occurred.
     *
     * @exception ClassNotFoundException
     *                Class definition of a serialized object or any of its
     *                supertypes cannot be found.
     */

    protected boolean readVersion(RankingDBService thisObj, ObjectInput input, long theSUID, boolean rid, boolean pdm)
	    throws IOException, ClassNotFoundException {

	// Current format: the delegate consumes nothing more from the stream and returns true.
	if (theSUID == EXTERNALIZATION_VERSION_UID)
	    return readVersion957977401221134810L(input, theSUID, pdm);
	else {
	    // Older format: readOldVersion either accepts the old UID and returns true or throws, so
	    // the lines below run only for the old UID.
	    boolean doRewrite = readOldVersion(input, theSUID, rid, pdm);

	    boolean isPDSObjectInput = input instanceof PDSObjectInput;
	    // Only persistence-layer input (PDSObjectInput) asks for the stored blob to be rewritten
	    // in the current format; plain Java serialization just gets the flag.
	    if (isPDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }

	    return doRewrite;
	}
    }

    private boolean readOldVersion(ObjectInput input, long theSUID, boolean rid, boolean pdm)
	    throws IOException, ClassNotFoundException {

	// Stays true for the accepted old format; this method has no path that returns false.
	boolean resetObject = true;

	// The old format has no extra fields to read, so accepting it is only a UID comparison.
	if (theSUID == OLD_FORMAT_VERSION_UID) {
	    // Opaque read of OLD_FORMAT_VERSION_UID objectstream data
	} else {
	    throw new InvalidClassException(CLASSNAME,
		    "Local class not compatible: stream classdesc externalizationVersionUID=" + theSUID
			    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	return resetObject;
    }

    public RankingContext[] getRankingContexts() throws CSMRankingException, WTException, NotAuthorizedException {
	// Unfiltered query: every RankingContext in the database is returned, in the order the
	// QueryResult yields them.
	QuerySpec query = new QuerySpec(RankingContext.class);
	QueryResult result = PersistenceHelper.manager.find(query);

	// An empty result gives a zero-length array, never null.
	if (result.size() == 0)
	    return new RankingContext[0];

	RankingContext[] rc_list = new RankingContext[result.size()];
	// The size is fixed for the result, so nextElement is called exactly size() times and every
	// slot is filled.
	for (int i = 0; i < result.size(); i++)
	    rc_list[i] = (RankingContext) result.nextElement();

	return rc_list;
    }

    /**
     * Creates the context and its initial RankingData in one transaction, so a failure in either
     * store leaves neither row behind. The returned object is the stored context, not the view
     * passed in.
     */
    public RankingContext createRankingContext(RankingContextDefaultView rcontext)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	Transaction transaction = null;
	RankingContext new_context = null;
	RankingData new_rdata = null;
	RankingContext result = null;

	try {
	    transaction = new Transaction();
	    transaction.start();

	    new_context = RankingObjectsFactory.newRankingContext(rcontext);

	    //for new context just associate it with the system domain
	    DomainAdministeredHelper.setAdminDomain(new_context,
		    AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));

	    // persist new ranking context
	    result = (RankingContext) PersistenceHelper.manager.store(new_context);

	    // create empty ranking data for the new context
	    new_rdata = RankingData.newRankingData(result, null);
	    // The RankingData is built from the stored context in result, not from new_context, so it
	    // references the persisted identifier; its second argument is null.
	    new_rdata = (RankingData) PersistenceHelper.manager.store(new_rdata);

	    transaction.commit();
	    // Clearing the transaction after commit is what tells the finally block the work
	    // succeeded; any exception before this leaves it set and triggers rollback.
	    transaction = null;
	} finally {
	    if (transaction != null) {
		transaction.rollback();
	    }
	}

	return result;
    }

    /**
     * Optimistic update: the stored copy is refreshed, its update count compared with the count
     * the caller's view was built from, then name, description and criterion mappings are copied
     * over and saved with modify. Returns null when the refresh yields no object.
     */
    public RankingContext updateRankingContext(RankingContextDefaultView rc_view)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	RankingContext rc = refreshRankingContext(rc_view);
	if (rc == null)
	    return null;

	// Example: the view was read at count 3; if another user saved in between, the stored count is
	// 4 and the mismatch throws CONTEXT_CHANGED naming the context, instead of overwriting that
	// change.
	long storedCount = rc.getPersistInfo().getUpdateCount();
	long currentCount = rc_view.getUpdateCount();

	//check if ranking context has been updated by other user or not
	if (storedCount != currentCount) {
	    Object args[] = { rc_view.getName() };
	    throw new CSMRankingException(RESOURCE, serviceResource.CONTEXT_CHANGED, args);
	}

	// update values in ranking context
	try {
	    rc.setName(rc_view.getName());
	    rc.setDescription(rc_view.getDescription());
	} catch (WTPropertyVetoException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    // The veto is rethrown as CSMRankingException carrying only its message; the stack goes
	    // only to the trace log.
	    throw new CSMRankingException(ex.getMessage());
	}

	Vector rank_classnames = rc_view.getRankableClassnames();
	String classname = null;
	String criterion_classname = null;
	// Each rankable class name in the view is mapped to its criterion class; this loop makes no
	// call for class names the view does not list.
	for (int i = 0; i < rank_classnames.size(); i++) {
	    classname = (String) rank_classnames.elementAt(i);
	    criterion_classname = rc_view.getCriterionClassname(classname);
	    rc.setCriteriaMap(classname, criterion_classname);
	}

	// modify returns the saved object, whose new update count a caller needs for its next
	// optimistic check.
	return (RankingContext) PersistenceHelper.manager.modify(rc);

    }

    //does not allow a context to be deleted if it is associated with more than one ranking data
    public void deleteRankingContext(RankingContextDefaultView rc_view)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	// A failed refresh surfaces as CONTEXT_NOT_READ before any deletion query runs.
	RankingContext rc = refreshRankingContext(rc_view);
	QuerySpec query = new QuerySpec(RankingData.class);
	// Counts every RankingData that references this context; createRankingContext stores one, so a
	// count of one means only that initial row exists.
	SearchCondition condition = new SearchCondition(RankingData.class, "contextReference.key", "=",
		rc_view.getObjectID());

	query.appendSearchCondition(condition);
	QueryResult result = PersistenceHelper.manager.find(query);

	// check if context has more than one ranking data
	if (result.size() > 1) {
	    Object args[] = { rc_view.getName() };
	    throw new CSMRankingException(RESOURCE, serviceResource.CONTEXT_IN_USE, args);
	}

	// When the refresh returns null, nothing is deleted and no error is raised.
	if (rc != null) {
	    Transaction transaction = null;

	    try {
		transaction = new Transaction();
		transaction.start();

		// The single remaining RankingData is deleted before the context in the same transaction,
		// so the context is not removed while a stored row still points at it.
		if (result.size() != 0)
		    PersistenceHelper.manager.delete((Persistable) result.nextElement());
		PersistenceHelper.manager.delete(rc);

		transaction.commit();
		transaction = null;
	    } finally {
		if (transaction != null) {
		    transaction.rollback();
		}
	    }

	}
    }

    // retrieves current data from DB for a given ranking context
    public RankingContext refreshRankingContext(RankingContextDefaultView rc_view)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	RankingContext rc = null;
	try {
	    // Any WTException from the refresh, such as a missing object or denied access, is logged
	    // at trace and replaced by CONTEXT_NOT_READ, whose argument is the original message.
	    rc = (RankingContext) PersistenceHelper.manager.refresh(rc_view.getObjectID());
	} catch (WTException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    Object args[] = { ex.getMessage() };
	    throw new WTException(RESOURCE, serviceResource.CONTEXT_NOT_READ, args);
	}
	return rc;
    }

    /**
     * retrieves all RankingData objects from DB for given IBAHolder object
     * 
     * @param ibaholder
     * @return ranking data container
     * @throws CSMRankingException
     * @throws WTException
     * @throws NotAuthorizedException
     */
    public RankingDataContainer refreshRankingDataContainer(IBAHolder ibaholder)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	if (logger.isTraceEnabled())
	    logger.trace("refreshRankingDataContainer(): begin, ibaholder=" + ibaholder);

	// Iterated holders are replaced by their latest iteration, so rankings attached to the newest
	// iteration are the ones found.
	IBAHolder holder = (IBAHolder) ibaholder;
	if (holder instanceof Iterated) {
	    logger.trace("refreshRankingDataContainer(): is iterated");
	    holder = (IBAHolder) VersionControlHelper.getLatestIteration((Iterated) holder);
	}
	ObjectIdentifier id = null;
	// A Persistable without PersistInfo has never been stored and cannot own reference values, so
	// an empty container is returned.
	if (holder instanceof Persistable) {
	    if (((Persistable) holder).getPersistInfo() == null)
		return new RankingDataContainer();
	    else
		id = (ObjectIdentifier) ((Persistable) holder).getPersistInfo().getObjectIdentifier();
	} else if (holder instanceof AbstractLiteObject) {
	    // Lite objects carry their object identifier directly, so no database read is needed to
	    // get the id.
	    id = (ObjectIdentifier) ((AbstractLiteObject) holder).getObjectID();
	} else {
	    // Any other holder type yields an empty container rather than an error.
	    return new RankingDataContainer();
	}

	//find all ReferenceValue related to the given ibaholder
	QuerySpec query = new QuerySpec(ReferenceValue.class);
	// Selects every ReferenceValue of the holder, whatever attribute it belongs to; the second
	// query narrows the result to RankingData.
	SearchCondition condition = new SearchCondition(ReferenceValue.class, "theIBAHolderReference.key", "=", id);
	query.appendSearchCondition(condition);
	QueryResult result = PersistenceHelper.manager.find(query);

	RankingDataContainer result_container = new RankingDataContainer();

	if (result.size() == 0) {
	    logger.trace("Query result is empty.");
	    return result_container;
	}

	//find all RankingData with object id set to ReferenceValue's ranking data reference
	long dids[] = new long[result.size()];
	for (int i = 0; i < result.size(); i++)
	    dids[i] = ((ReferenceValue) result.nextElement()).getIBAReferenceableReference().getObjectId().getId();

	query = null;
	query = new QuerySpec(RankingData.class);
	query.appendSearchCondition(
		new SearchCondition(RankingData.class, "thePersistInfo.theObjectIdentifier.id", dids));
	result = PersistenceHelper.manager.find(query);

	RankingDataContainer rcontainer = null;
	RankingDataDefaultView new_rd_view = null;

	// initialize the status for all ranking data objects
	for (int i = 0; i < result.size(); i++) {
	    new_rd_view = RankingObjectsFactory.newRankingDataDefaultView((RankingData) result.nextElement());
	    try {
		// Every view starts at state 0, the same state updateRankingDataContainer sets on the
		// views it returns after saving.
		new_rd_view.setState(0);
	    } catch (WTPropertyVetoException ex) {
		if (logger.isTraceEnabled())
		    logger.trace(ex.getLocalizedMessage(), ex);
		throw new WTException(ex.getMessage());
	    }
	    result_container.addRankingData(new_rd_view);
	}

	logger.trace("refreshRankingDataContainer(): end");
	return result_container;
    }

    //apply deleted, new and changed ranking data of the container to the given holder
    public RankingDataContainer updateRankingDataContainer(RankingDataContainer rcontainer, IBAHolder holder,
	    boolean doProcessing) throws CSMRankingException, WTException, NotAuthorizedException {
	// Applies the container's deleted, new and changed entries to the holder's ranking attribute
	// values in one transaction, refreshes persistence info for unchanged entries, saves the
	// holder, then refills the container with the surviving views. The container passed in is
	// modified in place and also returned.
	logger.trace("updateRankingDataContainer(): begin...");
	Transaction transaction = null;
	IBAHolder work_holder = null;
	try {
	    transaction = new Transaction();
	    transaction.start();

	    // to hold all RankingDataDefaultViews plus its persistence information
	    Vector result_rd = new Vector();

	    RankingData new_rd = null;
	    PersistInfo pi = null;
	    // to Calculate ranking value for ranking data
	    String criterionclassname = null;
	    IntegerValueDefaultView rankvalueattr = null;
	    ReferenceValueDefaultView rankcontextattr = null;

	    // refresh ibaholder from DB
	    work_holder = (IBAHolder) PersistenceHelper.manager.refresh((Persistable) holder);
	    if (work_holder instanceof Iterated) {
		if (logger.isTraceEnabled()) {
		    logger.trace("original holder=" + work_holder);
		}

		// Iterated holders must be checked out first; getCheckOutObject throws
		// CHECKOUT_NOT_ALLOWED for a working copy, a checked-out holder or a locked holder, and
		// the whole transaction rolls back.
		work_holder = (IBAHolder) getCheckOutObject((Workable) work_holder);

		if (logger.isTraceEnabled()) {
		    logger.trace("checked out holder=" + work_holder);
		}
	    }

	    // refresh the holder's attribute container from DB
	    work_holder = IBAValueHelper.service.refreshAttributeContainer(work_holder, null, null, null);

	    // remove ranking constraint to allow editing
	    DefaultAttributeContainer dac = removeRankingConstraint(
		    (DefaultAttributeContainer) work_holder.getAttributeContainer());

	    // The edited container must be set back on the holder, so that the modify near the end
	    // persists it.
	    work_holder.setAttributeContainer(dac);

	    // read ranking attribute pattern from properties file
	    String class_name = work_holder.getClass().getName();

	    // Attribute definition paths come from local properties keyed by the holder's concrete
	    // class name; for a class with no entry the name is null.
	    String rankvalueattr_name = getRankingValueAttribute(class_name);

	    if (logger.isTraceEnabled()) {
		logger.trace("rankvalueattr.name=" + rankvalueattr_name);
	    }

	    String rankcontextattr_name = getRankingContextAttribute(class_name);
	    if (logger.isTraceEnabled()) {
		logger.trace("rankcontextattr.name=" + rankcontextattr_name);
	    }

	    // get the definition of ranking context attribute and ranking value attribute
	    IntegerDefView rankvalueattr_view = (IntegerDefView) IBADefinitionHelper.service
		    .getAttributeDefDefaultViewByPath(rankvalueattr_name);

	    if (logger.isTraceEnabled()) {
		logger.trace("rankvalueattr=" + rankvalueattr_view);
	    }

	    ReferenceDefView rankcontextattr_view = (ReferenceDefView) IBADefinitionHelper.service
		    .getAttributeDefDefaultViewByPath(rankcontextattr_name);
	    if (logger.isTraceEnabled()) {
		logger.trace("rankcontextattr=" + rankcontextattr_view);
	    }

	    //get array of values for rankvalueattr and rankcontextattr
	    AbstractValueView vv[] = dac.getAttributeValues(rankvalueattr_view);
	    // vv holds the integer scores and cv the reference values pointing at RankingData rows;
	    // each score is linked to one reference value, and the loops below pair them through that
	    // link.
	    AbstractValueView cv[] = dac.getAttributeValues(rankcontextattr_view);

	    int value = -1;

	    RankingDataDefaultView[] rratings = null;
	    //find all deleted RankingData and delete them from the given holder
	    rratings = rcontainer.getDeletedRankingData();
	    boolean islog = logger.isTraceEnabled();

	    //to delete RankingData references and its ranking value from the ranking context value and ranking value collection
	    for (int i = 0; i < rratings.length; i++) {

		if (islog) {
		    logger.trace("delete ranking data=" + rratings[i]);
		}

		// A view never saved has no object id, so no attribute values can belong to it.
		if (rratings[i].getObjectID() == null) {
		    continue;
		}

		for (int vt = 0; vt < cv.length; vt++) {
		    if (islog) {
			logger.trace("finding ranking data, ravv=" + cv[vt]);
		    }

		    //objects could be of different versions; have to use isPersistedObjectEqual()
		    AbstractLiteObject referenceable = (AbstractLiteObject) (((ReferenceValueDefaultView) cv[vt])
			    .getLiteIBAReferenceable());
		    // Matching is by persisted identity rather than by object equality, because the view
		    // and the referenced lite object can be separate copies of the same row.
		    if (referenceable != null && referenceable.isPersistedObjectEqual(rratings[i])) {
			if (islog) {
			    logger.trace("found ranking data, ravv=" + cv[vt]);
			}

			for (int v = 0; v < vv.length; v++) {
			    if (islog) {
				logger.trace("finding ranking value, iavv=" + vv[v]);
			    }

			    ReferenceValueDefaultView rvdv = (ReferenceValueDefaultView) ((IntegerValueDefaultView) vv[v])
				    .getReferenceValueDefaultView();

			    // The score linked to this reference is deleted first, then the reference itself;
			    // only the first match of each is removed.
			    if (rvdv != null && rvdv.isPersistedObjectEqual(cv[vt])) {
				if (islog) {
				    logger.trace("found ranking value, iavv=" + vv[v]);
				}

				dac.deleteAttributeValue(vv[v]);

				logger.trace("after delete ranking value");
				break;

			    }
			}
			dac.deleteAttributeValue(cv[vt]);
			logger.trace("after delete ranking context value");
			break;
		    }

		}

	    }

	    RankingDataDefaultView rating_view = null;
	    ReferenceValueDefaultView rcontextattr_value = null;
	    IntegerValueDefaultView rvalueattr_value = null;

	    //find all new RankingData and add them to the given holder
	    rratings = rcontainer.getNewRankingData();

	    for (int i = 0; i < rratings.length; i++) {
		if (islog) {
		    logger.trace("new ranking data=" + rratings[i]);
		}

		// set the new holder to new ranking view object
		rratings[i].setHolder(work_holder);
		logger.trace("before Factor new heavy rank data");
		new_rd = RankingObjectsFactory.newRankingData(rratings[i]);
		logger.trace("after Factor new heavy rank data");
		// The RankingData is stored before its reference value is created, so the reference
		// targets a persisted row.
		new_rd = (RankingData) PersistenceHelper.manager.store(new_rd);
		if (islog) {
		    logger.trace("after persist new heavy rank data=" + new_rd);
		}

		// create ReferenceValue's (contextattr_value) ranking data reference;
		// and IntegerValue's (rvalueattr_value) reference value reference
		try {
		    // The criterion class is chosen per holder class from the context's criteria map, and
		    // calculateRankingValue instantiates it by reflection.
		    String ccname = rratings[i].getContext().getCriterionClassname(class_name);

		    if (islog)
			logger.trace("criterionclassname=" + ccname);

		    value = calculateRankingValue(ccname, work_holder, rratings[i]);

		    rcontextattr_value = new ReferenceValueDefaultView(rankcontextattr_view);

		    // The reference value is added, given its target row, then updated; the score is
		    // added, linked to that reference value, then updated. This forms the pair that the
		    // delete and change loops search for.
		    dac.addAttributeValue(rcontextattr_value);

		    rcontextattr_value.setLiteIBAReferenceable(new DefaultLiteIBAReferenceable(new_rd));

		    dac.updateAttributeValue(rcontextattr_value);

		    rvalueattr_value = new IntegerValueDefaultView(rankvalueattr_view, value);

		    dac.addAttributeValue(rvalueattr_value);

		    rvalueattr_value.setReferenceValueDefaultView(rcontextattr_value);

		    dac.updateAttributeValue(rvalueattr_value);

		} catch (WTPropertyVetoException ex) {
		    if (logger.isTraceEnabled())
			logger.trace(ex.getLocalizedMessage(), ex);
		    throw new WTException(ex.getMessage());
		}

		pi = new_rd.getPersistInfo();
		try {
		    // The new row's id and update count are copied back onto the view, so the returned
		    // container can identify it.
		    rratings[i].setUpdateCount(pi.getUpdateCount());
		    rratings[i].setObjectID((ObjectIdentifier) pi.getObjectIdentifier());
		} catch (WTPropertyVetoException ex) {
		    throw new WTException(ex);
		}

		result_rd.addElement(rratings[i]);

	    }

	    //find all changed RankingData and update them
	    rratings = rcontainer.getChangedRankingData();

	    for (int i = 0; i < rratings.length; i++) {

		if (islog) {
		    logger.trace("change ranking data=" + rratings[i]);
		}

		// Views without an id are skipped here and never reach result_rd, so they drop out of the
		// returned container.
		if (rratings[i].getObjectID() == null) {
		    continue;
		}

		// The stored row is reread so that modify works on its current version.
		new_rd = (RankingData) PersistenceHelper.manager.refresh(rratings[i].getObjectID());
		if (islog) {
		    logger.trace("change ranking data=" + new_rd);
		}

		try {
		    for (int vt = 0; vt < cv.length; vt++) {

			if (islog) {
			    logger.trace("finding ranking data reference=" + cv[vt]);
			}

			//objects could be of different versions; have to use isPersistedObjectEqual()
			AbstractLiteObject referenceable = (AbstractLiteObject) (((ReferenceValueDefaultView) cv[vt])
				.getLiteIBAReferenceable());
			// The same pairing search as for deletions: find the reference value pointing at this
			// row, then the score linked to it, and recompute only that score.
			if (referenceable != null && referenceable.isPersistedObjectEqual(rratings[i])) {
			    if (islog) {
				logger.trace("found ranking data reference=");
			    }

			    for (int v = 0; v < vv.length; v++) {

				if (islog) {
				    logger.trace("finding ranking vale=" + vv[v]);
				}

				ReferenceValueDefaultView rvdv = (ReferenceValueDefaultView) ((IntegerValueDefaultView) vv[v])
					.getReferenceValueDefaultView();
				if (rvdv != null && rvdv.isPersistedObjectEqual(cv[vt])) {
				    if (islog) {
					logger.trace("found ranking vale=" + vv[v]);
				    }

				    criterionclassname = rratings[i].getContext()
					    .getCriterionClassname(class_name);

				    if (islog)
					logger.trace("found ranking vale, old value="
						+ ((IntegerValueDefaultView) vv[v]).getValue());

				    // Example: if the old score is 40 and the criterion now returns 55, the value
				    // becomes 55 in the container and is saved with the holder later.
				    value = calculateRankingValue(criterionclassname, work_holder, rratings[i]);

				    ((IntegerValueDefaultView) vv[v]).setValue(value);

				    if (islog)
					logger.trace("found ranking vale, new value="
						+ ((IntegerValueDefaultView) vv[v]).getValue());

				    dac.updateAttributeValue(vv[v]);

				    break;
				}

			    }
			    // Stops at the first matching reference value; when none matches, no score changes
			    // but the view's data below is still saved.
			    break;
			}
		    }

		} catch (WTPropertyVetoException ex) {
		    if (logger.isTraceEnabled())
			logger.trace(ex.getLocalizedMessage(), ex);
		    throw new WTException(ex.getMessage());
		}

		try {
		    // The view's data replaces the stored data, and the new update count and id go back
		    // onto the view.
		    new_rd.setData(rratings[i].getData());
		    new_rd = (RankingData) PersistenceHelper.manager.modify(new_rd);
		    pi = new_rd.getPersistInfo();
		    rratings[i].setUpdateCount(pi.getUpdateCount());
		    rratings[i].setObjectID((ObjectIdentifier) pi.getObjectIdentifier());
		} catch (WTPropertyVetoException ex) {
		    throw new WTException(ex);
		}

		result_rd.addElement(rratings[i]);

	    }

	    //refresh persistence information of all unchanged ranking data
	    rratings = rcontainer.getUnchangedRankingData();
	    for (int i = 0; i < rratings.length; i++) {
		if (rratings[i].getObjectID() == null) {
		    continue;
		}

		// Unchanged rows are reread only to give their views the current update count.
		new_rd = (RankingData) PersistenceHelper.manager.refresh(rratings[i].getObjectID());
		pi = new_rd.getPersistInfo();
		try {
		    rratings[i].setUpdateCount(pi.getUpdateCount());
		    rratings[i].setObjectID((ObjectIdentifier) pi.getObjectIdentifier());
		} catch (WTPropertyVetoException ex) {
		    throw new WTException(ex);
		}
		result_rd.addElement(rratings[i]);
	    }

	    // persist all updated values to DB
	    logger.trace("update holser for updating attribute container");
	    // Saving the holder persists every attribute value added, updated or deleted above.
	    work_holder = (IBAHolder) PersistenceHelper.manager.modify((Persistable) work_holder);

	    //for non-iterated holders delete the deleted RankingData objects themselves
	    if (!(work_holder instanceof Iterated)) {
		rratings = rcontainer.getDeletedRankingData();
		for (int i = 0; i < rratings.length; i++) {

		    if (islog) {
			logger.trace("delete ranking data=" + rratings[i]);
		    }

		    if (rratings[i].getObjectID() == null) {
			continue;
		    }

		    logger.trace("before delete ranking data");
		    new_rd = (RankingData) PersistenceHelper.manager.refresh(rratings[i].getObjectID());
		    PersistenceHelper.manager.delete(new_rd);
		    logger.trace("after delete ranking data");
		}
	    }

	    if (work_holder instanceof Iterated) {
		try {
		    logger.trace("check in the holder");
		    // Check-in completes the checkout made at the start, carrying the edited values; the
		    // note text is the same for every edit.
		    WorkInProgressHelper.service.checkin((Workable) work_holder, "deleted ranking value");
		} catch (WTPropertyVetoException ex) {
		    throw new WTException(ex);
		}
	    }

	    work_holder = null;

	    // The container is emptied and refilled only after every database step succeeded;
	    // result_rd holds the new, changed and unchanged views that have ids, so deleted entries
	    // drop out.
	    rcontainer.clearContainer();

	    //create a set of new RankingData views and return to user
	    for (int i = 0; i < result_rd.size(); i++) {
		rating_view = (RankingDataDefaultView) result_rd.elementAt(i);
		try {
		    // Each returned view is reset to state 0, the same state refreshRankingDataContainer
		    // gives freshly loaded views.
		    rating_view.setState(0);
		} catch (WTPropertyVetoException ex) {
		    if (logger.isTraceEnabled())
			logger.trace(ex.getLocalizedMessage(), ex);
		    throw new CSMRankingException(ex.getMessage());
		}
		rcontainer.addRankingData(rating_view);
	    }

	    result_rd = null;

	    transaction.commit();
	    transaction = null;
	} catch (RemoteException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	} finally {
	    if (transaction != null) {
		transaction.rollback();
	    }
	}

	logger.trace("updateRankingDataContainer(): end");

	return rcontainer;
    }

    //bulk update
    public int[] rankMultipleIBAHolders(RankingDataDefaultView[] rrdvs, IBAHolder[] holders, boolean permissive,
	    boolean auto) throws CSMRankingException, WTException, NotAuthorizedException {
	// Applies every view in rrdvs to each holder in turn, with a separate transaction per holder,
	// so holders finished before a failure stay committed. For each view, a matching existing
	// ranking gets a recomputed score; otherwise a new RankingData and its value pair are created.
	logger.trace("updateRankingDataContainer(): begin...");

	int[] statuses = new int[holders.length];

	for (int x = 0; x < holders.length; x++) {
	    statuses[x] = 0;
	}

	Transaction transaction = null;
	IBAHolder work_holder = null;
	// to Calculate ranking value for ranking data
	String criterionclassname = null;
	IntegerValueDefaultView rankvalueattr = null;
	ReferenceValueDefaultView rankcontextattr = null;

	RankingData new_rd = null;

	for (int i = 0; i < holders.length; i++) {
	    try {
		// A new transaction per holder keeps the rollback in finally limited to the holder being
		// processed.
		transaction = new Transaction();
		transaction.start();

		// refresh ibaholder from DB
		work_holder = (IBAHolder) PersistenceHelper.manager.refresh((Persistable) holders[i]);
		if (work_holder instanceof Iterated) {
		    // Iterated holders are checked out first; a holder that cannot be checked out throws
		    // and stops the whole batch.
		    work_holder = (IBAHolder) getCheckOutObject((Workable) work_holder);
		}

		work_holder = IBAValueHelper.service.refreshAttributeContainer(work_holder, null, null, null);

		DefaultAttributeContainer dac = removeRankingConstraint(
			(DefaultAttributeContainer) work_holder.getAttributeContainer());

		work_holder.setAttributeContainer(dac);

		String class_name = work_holder.getClass().getName();
		String rankvalueattr_name = getRankingValueAttribute(class_name);
		String rankcontextattr_name = getRankingContextAttribute(class_name);

		// get the definition of ranking context attribute and ranking value attribute
		IntegerDefView rankvalueattr_view = (IntegerDefView) IBADefinitionHelper.service
			.getAttributeDefDefaultViewByPath(rankvalueattr_name);
		ReferenceDefView rankcontextattr_view = (ReferenceDefView) IBADefinitionHelper.service
			.getAttributeDefDefaultViewByPath(rankcontextattr_name);
		AbstractValueView vv[] = dac.getAttributeValues(rankvalueattr_view);
		AbstractValueView cv[] = dac.getAttributeValues(rankcontextattr_view);

		// For each requested ranking, findRankingData both finds the matching reference value's
		// index in cv and, on a hit, writes the view's data onto the stored RankingData.
		for (int x = 0; x < rrdvs.length; x++) {

		    criterionclassname = rrdvs[x].getContext().getCriterionClassname(class_name);

		    int index = findRankingData(work_holder, rrdvs[x], cv);
		    if (index >= 0) {
			for (int v = 0; v < vv.length; v++) {
			    ReferenceValueDefaultView rvdv = (ReferenceValueDefaultView) ((IntegerValueDefaultView) vv[v])
				    .getReferenceValueDefaultView();
			    // Only the score linked to the found reference value is recomputed, and the loop
			    // stops at the first such score.
			    if (rvdv != null && rvdv.isPersistedObjectEqual(cv[index])) {
				int value = calculateRankingValue(criterionclassname, work_holder, rrdvs[x]);

				((IntegerValueDefaultView) vv[v]).setValue(value);
				dac.updateAttributeValue(vv[v]);

				break;
			    }
			}

		    } else { //need to create a new ranking data object
			ReferenceValueDefaultView rcontextattr_value = null;
			IntegerValueDefaultView rvalueattr_value = null;

			// set the new holder to new ranking view object
			rrdvs[x].setHolder(work_holder);
			// Same creation sequence as for new entries in updateRankingDataContainer: store the
			// row, add and link the reference value, then add and link the score.
			new_rd = RankingObjectsFactory.newRankingData(rrdvs[x]);
			new_rd = (RankingData) PersistenceHelper.manager.store(new_rd);

			// create ReferenceValue's (contextattr_value) ranking data reference;
			// and IntegerValue's (rvalueattr_value) reference value reference
			rcontextattr_value = new ReferenceValueDefaultView(rankcontextattr_view);

			dac.addAttributeValue(rcontextattr_value);

			rcontextattr_value.setLiteIBAReferenceable(new DefaultLiteIBAReferenceable(new_rd));

			dac.updateAttributeValue(rcontextattr_value);

			int value = calculateRankingValue(criterionclassname, work_holder, rrdvs[x]);

			rvalueattr_value = new IntegerValueDefaultView(rankvalueattr_view, value);

			dac.addAttributeValue(rvalueattr_value);

			rvalueattr_value.setReferenceValueDefaultView(rcontextattr_value);

			dac.updateAttributeValue(rvalueattr_value);
		    }
		}

		// persist all updated values to DB
		work_holder = (IBAHolder) PersistenceHelper.manager.modify((Persistable) work_holder);

		if (work_holder instanceof Iterated) {
		    WorkInProgressHelper.service.checkin((Workable) work_holder, "deleted ranking value");
		}

		work_holder = null;

		// Clearing the transaction marks this holder as committed, so finally does not roll it
		// back.
		transaction.commit();
		transaction = null;
	    } catch (WTPropertyVetoException ex) {
		if (logger.isTraceEnabled())
		    logger.trace(ex.getLocalizedMessage(), ex);
		throw new WTException(ex.getMessage());
	    } catch (RemoteException ex) {
		if (logger.isTraceEnabled())
		    logger.trace(ex.getLocalizedMessage(), ex);
		throw new WTException(ex.getMessage());
	    } finally {
		if (transaction != null) {
		    transaction.rollback();
		}
		// After a successful pass work_holder is null, so the entry becomes 1. Any exception
		// leaves the method after finally runs, so a returned array holds 1 for every holder.
		if (work_holder != null && work_holder instanceof Iterated)
		    statuses[i] = -1;
		else
		    statuses[i] = 1;
	    }
	}

	logger.trace("updateRankingDataContainer(): end");

	return statuses;
    }

    /**
     * Returns all rows referencing the view's context, in query order, or a zero-length array when
     * there are none.
     */
    public RankingData[] getRankingData(RankingContextDefaultView rc_view)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	QuerySpec query = new QuerySpec(RankingData.class);
	SearchCondition condition = new SearchCondition(RankingData.class, "contextReference.key", "=",
		rc_view.getObjectID());
	query.appendSearchCondition(condition);
	QueryResult result = PersistenceHelper.manager.find(query);

	if (result.size() == 0) {
	    return new RankingData[0];
	}

	RankingData[] rLiDs = new RankingData[result.size()];

	for (int i = 0; i < result.size(); i++) {
	    rLiDs[i] = (RankingData) result.nextElement();
	}

	return rLiDs;
    }

    public RankingData[] getEquivalentRankingData(RankingDataDefaultView rd_view)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	RankingContextDefaultView sc_view = rd_view.getContext();

	// A view with no context yields an empty array without querying.
	if (sc_view == null)
	    return new RankingData[0];

	return getRankingData(sc_view);
    }

    /**
     * Resolves the reference to its stored object, then returns every RankingData sharing that
     * object's context, the object itself included. Returns an empty array when the object is not
     * RankingData or has no context.
     */
    public RankingData[] getEquivalentRankingData(DefaultLiteIBAReferenceable ref_obj)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	RankingData rd = null;
	Persistable obj = PersistenceHelper.manager.refresh(((DefaultLiteIBAReferenceable) ref_obj).getObjectID());
	// Logged at info level, unlike the trace logging used elsewhere.
	if (logger.isInfoEnabled())
	    logger.info("Object: " + obj);

	if (!(obj instanceof RankingData)) {
	    return new RankingData[0];
	}
	rd = (RankingData) obj;

	if (rd == null) {
	    return new RankingData[0];
	}

	RankingContext context = rd.getContext();

	if (context == null) {
	    return new RankingData[0];
	}

	QuerySpec query = new QuerySpec(RankingData.class);
	// The query matches on the context's persisted identifier.
	SearchCondition condition = new SearchCondition(RankingData.class, "contextReference.key", "=",
		context.getPersistInfo().getObjectIdentifier());

	query.appendSearchCondition(condition);
	QueryResult result = PersistenceHelper.manager.find(query);

	if (result.size() == 0) {
	    return new RankingData[0];
	}

	RankingData[] rLiDs = new RankingData[result.size()];

	for (int i = 0; i < result.size(); i++) {
	    rLiDs[i] = (RankingData) result.nextElement();
	}

	return rLiDs;
    }

    public RankingData refreshRankingData(DefaultLiteIBAReferenceable ref_obj)
	    throws CSMRankingException, WTException, NotAuthorizedException {
	// Returns null rather than throwing when the referenced object is not RankingData; errors from
	// the refresh itself propagate.
	Persistable rd = PersistenceHelper.manager.refresh(((DefaultLiteIBAReferenceable) ref_obj).getObjectID());
	if (logger.isTraceEnabled())
	    logger.trace("Object: " + rd);

	if (rd == null || !(rd instanceof RankingData)) {

	    return null;
	}

	return (RankingData) rd;
    }

    /**
     * The current format holds nothing beyond the version number, so nothing is read and true is
     * returned.
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long theSUID, boolean rid)
	    throws IOException, ClassNotFoundException {
	boolean rewriteNeeded = true;

	return rewriteNeeded;
    }

    // check out a workable object.
    public static Workable getCheckOutObject(Workable workable)
	    throws LockException, WTException, CSMRankingException {
	// Checks out the latest iteration into the checkout folder with an empty note and returns its
	// working copy; callers edit that copy and check it in.
	if (isCheckoutAllowed(workable)) {
	    Folder checkoutFolder = WorkInProgressHelper.service.getCheckoutFolder();
	    Workable latestIteration = null;
	    try {
		latestIteration = (Workable) VersionControlHelper.getLatestIteration(workable);
		WorkInProgressHelper.service.checkout(latestIteration, (Folder) checkoutFolder, "");
	    } catch (WTPropertyVetoException ex) {
		if (logger.isTraceEnabled())
		    logger.trace(ex.getLocalizedMessage(), ex);
		throw new WTException(ex.getMessage());
	    }

	    return ((Workable) WorkInProgressHelper.service.workingCopyOf(latestIteration));
	} else {
	    // The object's display identity names it in CHECKOUT_NOT_ALLOWED; the cast requires the
	    // Workable passed in to be a WTObject.
	    Object[] args = { ((WTObject) workable).getDisplayIdentity() };
	    throw new CSMRankingException(RESOURCE, serviceResource.CHECKOUT_NOT_ALLOWED, (Object[]) args);
	}
    }

    // check if ranking data object can be check out.
    public static boolean isCheckoutAllowed(Workable workable) throws LockException, WTException {
	// True only for an original that is neither checked out nor locked; a working copy is always
	// refused.
	boolean allowed = false;
	if ((WorkInProgressHelper.isWorkingCopy(workable))) {
	    allowed = false;
	} else {
	    if ((WorkInProgressHelper.isCheckedOut(workable))
		    || (LockHelper.isLocked(workable)))
		allowed = false;
	    else
		allowed = true;
	}
	return allowed;
    }

    //call calculate ranking value method from ranking criterion
    public static int calculateRankingValue(String classname, IBAHolder ibah, RankingDataDefaultView rating_view)
	    throws WTException {
	// A fresh criterion is created on every call through its no-argument constructor. Reflection
	// failures become a WTException with the message only; a class that is not a RankingCriterion
	// fails the cast with an unchecked ClassCastException.
	int result = 0;

	RankingCriterion criterion = null;

	try {
	    criterion = (RankingCriterion) Class.forName(classname).newInstance();
	    result = criterion.calculateRankingValue(ibah, rating_view);
	} catch (ClassNotFoundException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	} catch (IllegalAccessException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	} catch (InstantiationException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	}

	return result;
    }

    //read properties file to get ranking value attribute
    public static String getRankingValueAttribute(String classname) throws WTException {
	// Example: with a local property "wt.csm.rankingvalue.attribute.part=my.pkg.Part, Rank/Score",
	// the call for "my.pkg.Part" returns "Rank/Score" and the call for "my.pkg.Doc" returns null.
	Properties p = null;

	String result = null;
	try {
	    p = WTProperties.getLocalProperties();
	    // propertyNames also lists default properties, and its order is unspecified, so when two
	    // entries name the same class, which path is returned is not fixed.
	    Enumeration e = p.propertyNames();
	    Object key = null;
	    String value = null;
	    Vector tmp_list = new Vector();
	    StringTokenizer st = null;
	    String classname_pattern = null;

	    while (e.hasMoreElements()) {
		key = e.nextElement();
		if (!(key instanceof String)) {
		    continue;
		}

		value = (String) key;
		// The keys are matched by prefix, so any number of properties starting with this name can
		// each map a class to an attribute, in the form "classname, attributePath". result holds
		// the second token of the matching key. The loop stops early only when the first token
		// equals classname, so if no key matches, null is returned.
		if (value.startsWith(RANKING_VALUE_KEY_PATTERN)) {
		    value = p.getProperty(value);
		    classname_pattern = null;

		    String tmpstr = null;
		    st = new StringTokenizer(value, ",");
		    Object[] args = new Object[3];

		    if (st.hasMoreElements()) {
			tmpstr = (String) st.nextElement();
			classname_pattern = tmpstr.trim();
		    }

		    if (st.hasMoreElements()) {
			tmpstr = (String) st.nextElement();
			// Both tokens are trimmed, so "my.pkg.Part , Rank/Score" matches as well.
			result = tmpstr.trim();
		    }

		    // A throwing NullPointerException is possible here only when the property value has no
		    // token at all. A key with a single token leaves result null.
		    if (classname_pattern.equals(classname)) {
			break;
		    }
		    // A non-matching entry clears result, so its path cannot leak out when no later entry
		    // matches.
		    result = null;

		}
	    }

	} catch (IOException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	}

	return result;
    }

    //read properties file to get ranking context attribute
    public static String getRankingContextAttribute(String classname) throws WTException {
	// Same lookup as getRankingValueAttribute, but over the context prefix; it returns the path of
	// the reference attribute that links a holder to its RankingData rows.
	Properties p = null;

	String result = null;

	try {
	    p = WTProperties.getLocalProperties();
	    Enumeration e = p.propertyNames();
	    Object key = null;
	    String value = null;
	    Vector tmp_list = new Vector();
	    StringTokenizer st = null;
	    String classname_pattern = null;
	    while (e.hasMoreElements()) {
		key = e.nextElement();
		if (!(key instanceof String)) {
		    continue;
		}

		value = (String) key;
		// The same prefix rules as getRankingValueAttribute apply here. If no entry's class name
		// matches, null is returned.
		if (value.startsWith(RANKING_CONTEXT_KEY_PATTERN)) {
		    value = p.getProperty(value);

		    classname_pattern = null;

		    String tmpstr = null;
		    st = new StringTokenizer(value, ",");
		    Object[] args = new Object[3];

		    if (st.hasMoreElements()) {
			tmpstr = (String) st.nextElement();
			classname_pattern = tmpstr.trim();
		    }

		    if (st.hasMoreElements()) {
			tmpstr = (String) st.nextElement();
			result = tmpstr.trim();
		    }

		    // On a match the loop exits with result holding this entry's second token; an entry
		    // with only one token returns null.
		    if (classname_pattern.equals(classname)) {
			break;
		    }
		    result = null;

		}
	    }

	} catch (IOException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	}

	return result;
    }

    //find a RankingData corresponding to the given context view and node view
    public static int findRankingData(IBAHolder ibah, RankingDataDefaultView rating_view, AbstractValueView[] cv)
	    throws WTException, CSMRankingException {
	// Looks up stored RankingData for the view's context and node, and returns the index in cv of
	// the first reference value that points at one of them. On a hit it also copies the view's
	// data onto that row and saves it. Returns -1 when no row or no reference matches.
	if (logger.isTraceEnabled()) {
	    logger.trace("findRankingData begin");
	    logger.trace("findRankingData : holder=" + ibah);
	}

	QuerySpec query = null;
	SearchCondition condition = null;
	QueryResult result = null;

	query = new QuerySpec(RankingData.class);
	condition = new SearchCondition(RankingData.class, "contextReference.key", "=",
		rating_view.getContext().getObjectID());
	query.appendSearchCondition(condition);

	// With a node, rows must reference that node; otherwise the condition tests the class name
	// column of the node reference, selecting rows that have no node.
	if (rating_view.getNode() != null) {
	    query.appendAnd();
	    condition = new SearchCondition(RankingData.class, "nodeReference.key", "=",
		    rating_view.getNode().getObjectID());

	    query.appendSearchCondition(condition);
	} else {
	    query.appendAnd();
	    condition = new SearchCondition(RankingData.class, "nodeReference.key.classname", true);
	    query.appendSearchCondition(condition);
	}

	result = PersistenceHelper.manager.find(query);

	if (result.size() == 0) {
	    logger.trace("ranking does not exist.");
	    return -1;
	}

	RankingData rd = null;
	RankingDataDefaultView new_rd_view = null;
	for (int i = 0; i < result.size(); i++) {
	    rd = (RankingData) result.nextElement();
	    new_rd_view = RankingObjectsFactory.newRankingDataDefaultView(rd);
	    // Example: if cv holds three reference values and the second points at a found row, the
	    // data is saved on that row and 1 is returned, which callers use as cv[index].
	    for (int j = 0; j < cv.length; j++) {
		if (((ReferenceValueDefaultView) cv[j]).getLiteIBAReferenceable() != null
			&& ((AbstractLiteObject) ((ReferenceValueDefaultView) cv[j]).getLiteIBAReferenceable())
				.isPersistedObjectEqual(new_rd_view)) {

		    try {
			rd.setData(rating_view.getData());
		    } catch (WTPropertyVetoException ex) {
			if (logger.isTraceEnabled())
			    logger.trace(ex.getLocalizedMessage(), ex);
			throw new WTException(ex.getMessage());
		    }
		    // This save runs inside the caller's transaction, before the caller updates the linked
		    // score.
		    rd = (RankingData) PersistenceHelper.manager.modify(rd);

		    return j;
		}
	    }
	}

	return -1;
    }

    //remove ranking constraint to allow editing
    public static DefaultAttributeContainer removeRankingConstraint(DefaultAttributeContainer dac)
	    throws WTException {
	// Adds the "CSMRankingConstraint" marker to the container's constraint parameter and drops the
	// first constraint group labelled "Sourcing Factor Ranking Constraint Group", so ranking
	// values can be edited. Returns the same container.
	Object cparameter = dac.getConstraintParameter();
	Vector params = new Vector();
	if (cparameter != null) {
	    // Example: a parameter "A" becomes the vector ["A", "CSMRankingConstraint"]; an existing
	    // Vector is appended to in place; null or any other type gives a new one-element vector.
	    // Each call appends the marker again.
	    if (cparameter instanceof String) {
		params.addElement(cparameter);
	    } else if (cparameter instanceof Vector) {
		params = (Vector) cparameter;
	    }
	}

	params.addElement("CSMRankingConstraint");

	try {
	    dac.setConstraintParameter(params);
	} catch (WTPropertyVetoException ex) {
	    if (logger.isTraceEnabled())
		logger.trace(ex.getLocalizedMessage(), ex);
	    throw new WTException(ex.getMessage());
	}

	Vector constraint_groups = dac.getConstraintGroups();

	boolean found = false;
	// Only the first group with that label is removed; the flag ends the loop right after the
	// removal, so the index shift from removeElementAt does not matter.
	for (int i = 0; found == false && i < constraint_groups.size(); i++) {
	    if ((((ConstraintGroup) constraint_groups.elementAt(i)).getConstraintGroupLabel())
		    .equals("Sourcing Factor Ranking Constraint Group")) {
		constraint_groups.removeElementAt(i);

		try {
		    dac.setConstraintGroups(constraint_groups);
		    found = true;
		} catch (WTPropertyVetoException ex) {
		    if (logger.isTraceEnabled())
			logger.trace(ex.getLocalizedMessage(), ex);
		    throw new WTException(ex.getMessage());
		}
	    }
	}

	return dac;
    }

}
