/*
 * Static, package-level helpers that read and write the persistent data behind authorization
 * agreements: the links from an agreement to principals, a document and items, the authorized
 * objects and proxies that name secured objects, and the version status of agreements. Most
 * readers build a QuerySpec, often with a subselect that gets its own alias prefix, run it through
 * a persistence manager and gather the rows into a set, list or map. Writers check their inputs,
 * build link or item objects and insert, update or remove them in bulk, using a Transaction where
 * two writes must succeed together. The only shared state is the static logger. Every method that
 * turns session access enforcement off restores the earlier flag in a finally block, so a thrown
 * exception cannot leave the session unenforced. Most id-array helpers return null for empty
 * input, so the query methods check for empty input before calling them.
 */
package wt.access.agreement;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;

import java.beans.PropertyChangeEvent;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlSurrogate;
import wt.access.AccessPermission;
import wt.access.SecurityLabeled;
import wt.access.agreement.cache.AgreementMetaDataCacheAuthVersionRange;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.identity.IdentityFactory;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.type.TypedUtilityServiceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.views.ViewReference;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 *
 * Static methods in this class manage the creation of links and other data model-related things
 * for agreements.
 *
 *
**/
public final class AgreementDataModelManager
{
    // The logger - use name of this class.
    private static final Logger log;

    /**
     * Runs once when the class is loaded. Any failure to obtain the logger is rethrown as
     * ExceptionInInitializerError, so the class fails to load rather than running with a null
     * logger that most methods here dereference.
     */
    static
    {
        try
        {
            // Initialize the log4j logger.
            log = LogR.getLogger(AgreementDataModelManager.class.getName());
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Agreement exception resource bundle.
    private static final String AGREEMENT_RESOURCE = "wt.access.agreement.agreementResource";
    
    // Identifies the branchid column of the type definition reference; used by queries
    // referencing type identifiers.
    public static final String TYPED_BRANCH_ID = "typeDefinitionReference.key.branchId";

    // Authorized object reference types: object id, branch id and master id.
    private static final int OBJECT_REFERENCE_TYPE = 10;
    private static final int BRANCH_REFERENCE_TYPE = 20;
    /**
     * Only the master type changes behaviour beyond query filtering. collectAgreementItems tracks
     * master-referenced items per master and view to compare version ranges, and proxy conversion
     * reads a Mastered value instead of a SecurityLabeled one for them.
     */
    private static final int MASTER_REFERENCE_TYPE = 30;

    /**
     * Builds one query over AuthorizationAgreement whose id must appear in a subselect of
     * AgreementPrincipalLink role-A ids, where the link's role-B id is the principal's id or any
     * key of principalParentGroupMapParam. The map's keys must be ObjectIdentifier instances,
     * because getPrincipalReferenceIds casts them, and its values are never read. The result is a
     * WTSet that is empty, never null, when no rows match or when the state or both principal
     * sources are missing.
     */
    static WTSet getAgreements(
        WTPrincipal principalParam,
        Map principalParentGroupMapParam,
        List<TypeIdentifier> agreementTypeIdentifiersParam,
        State lifeCycleStateParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> getAgreements" +
                " - IN: principal = " + principalParam +
                "; principalParentGroupMap = " + principalParentGroupMapParam +
                "agreementTypeIdentifiers = " + agreementTypeIdentifiersParam +
                "; lifeCycleState = " + lifeCycleStateParam);
        }
        // Both return statements below hand back this set, so callers always receive a non-null
        // set.
        WTSet returnAgreements = new WTHashSet();
        
        /**
         * Lifecycle state  must be provided and one or the other of the principal arguments.
         *
         * The query returns the latest, non-working-copy agreements in the given state
         * that are linked to the principal or any of the groups in the map, optionally
         * restricted to the given agreement types.
         */
        if(lifeCycleStateParam != null
           && (principalParam != null || principalParentGroupMapParam != null && !principalParentGroupMapParam.isEmpty()))
        {
            // Query for agreements.

            // Initialize the first level query.
            QuerySpec agreementsQS = new QuerySpec(AuthorizationAgreement.class);
            // Use advanced query mode so that we can do a subquery embedded in a search condition.
            agreementsQS.setAdvancedQueryEnabled(true);

            // id attribute of the Agreement class.
            ClassAttribute idAttr = new ClassAttribute(AuthorizationAgreement.class,
                "thePersistInfo.theObjectIdentifier.id");

            // Latest iteration, not a working copy, in the specified state.
            agreementsQS.appendWhere(VersionControlHelper.getSearchCondition(
                AuthorizationAgreement.class, true), new int[]{ 0 });
            // Each appendWhere after the first needs its own appendAnd in front of it; dropping
            // one of these calls leaves two conditions without a conjunction between them.
            agreementsQS.appendAnd();
            agreementsQS.appendWhere(new NegatedExpression(WorkInProgressHelper.getSearchCondition_WRK(
                AuthorizationAgreement.class)), new int[]{ 0 });
            agreementsQS.appendAnd();
            agreementsQS.appendWhere(new SearchCondition(AuthorizationAgreement.class,
                "state.state", "=", lifeCycleStateParam), new int[]{ 0 });
            agreementsQS.appendAnd();
            // Opens a group that holds the principal subselect and, when types are given, the type
            // restriction. It is closed only after the optional type clause, so both stay inside
            // one AND-ed block.
            agreementsQS.appendOpenParen();

            // Subquery on the principal links.
            QuerySpec principalLinkQS = new QuerySpec();
            // The link class is added with selectable false, so the subselect returns only the
            // column chosen by appendSelect below rather than whole link objects; linkType is the
            // table index used by the conditions of this subquery.
            int linkType = principalLinkQS.appendClassList(AgreementPrincipalLink.class, false);
            ClassAttribute aRoleAObjectRefIdCA = new ClassAttribute(
                AgreementPrincipalLink.class, "roleAObjectRef.key.id");

            // Set the alias prefix of the subquery.
            try {
                // The subquery gets its own alias prefix so its table aliases cannot clash with
                // the outer AuthorizationAgreement alias in the generated SQL.
                principalLinkQS.getFromClause().setAliasPrefix("B");
            }
            catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }

            WTPrincipalReference principalRef = null;
            // principalRef stays null when only the group map is supplied, and
            // getPrincipalReferenceIds then fills the id array from the map keys alone.
            if(principalParam != null)
            {   
                principalRef = WTPrincipalReference.newWTPrincipalReference(principalParam);
            }

            /*
             * Alias 'B' subquery:
             * (SELECT roleAObjectRef.key.id
             * FROM AgreementPrincipalLink
             * WHERE roleBObjectRef.key.id IN (user or usergroup ids))
             */
            // Select the roleA id (the principal link's agreement id).
            principalLinkQS.appendSelect(aRoleAObjectRefIdCA, new int[]{ linkType }, true);

            // IN condition on role B. The long array puts the map key ids first and the principal
            // id last, e.g. map keys {g1, g2} and principal u give [g1, g2, u], so an agreement
            // linked to any of them matches.
            principalLinkQS.appendWhere(new SearchCondition(
                AgreementPrincipalLink.class, "roleBObjectRef.key.id",
                getPrincipalReferenceIds(principalRef, principalParentGroupMapParam)),
            new int[]{ linkType });

            // The outer agreement id must be among the role-A ids the subselect returns, which
            // ties agreements to the principals without joining link rows into the outer result.
            agreementsQS.appendWhere(new SearchCondition(idAttr, "IN", new SubSelectExpression(principalLinkQS)),
                new int[]{ 0 });

            // If the type identifier list argument is provided and non-empty,
            // set as a criterion.
            if(agreementTypeIdentifiersParam != null && !agreementTypeIdentifiersParam.isEmpty())
            {
                // Restricts the agreement's type-definition branch id to the branch ids the type
                // cache reports for each requested type. getTypeIdentifierBranchIds concatenates
                // them, so listing more types widens the IN list rather than narrowing it.
                agreementsQS.appendAnd();
                agreementsQS.appendWhere(new SearchCondition(
                    AuthorizationAgreement.class, TYPED_BRANCH_ID,
                    getTypeIdentifierBranchIds(agreementTypeIdentifiersParam)), new int[]{ 0 });
            }

            agreementsQS.appendCloseParen();

            if(log.isDebugEnabled()) { log.debug("getAgreements - selectQS: " + agreementsQS); }

            // Execute query.
            QueryResult queryResults = PersistenceServerHelper.manager.query(agreementsQS);

            // Collect objects in set.
            if(queryResults != null && queryResults.size() > 0)
            {
                // The QuerySpec was built from the agreement class, so each row is an agreement;
                // the hash set keeps one entry per agreement.
                returnAgreements.addAll(queryResults);
            }

            if(log.isDebugEnabled()) { log.debug("<= getAgreements() - OUT"); }

            return returnAgreements;
        } // End if

        return returnAgreements;
    }
    
    /**
     * Use to get the latest AuthorizationAgreements in a given lifecycle state
     * that share a master with the given agreements, and their associated
     * AgreementAuthorizedObject instances.
     */
    static Map<AuthorizationAgreement,List<AgreementAuthorizedObject>> getAgreements(
        State lifeCycleStateParam,
        Set<ObjectIdentifier> anAuthorizationAgreementObjectIdSet, boolean enforce)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> getAgreements - IN:" +
                " lifeCycleState = " + lifeCycleStateParam +
                "; authorizationAgreementOids: " + anAuthorizationAgreementObjectIdSet);
        }
        // An empty, mutable map is returned when the state is missing or no agreement ids are
        // given. This also avoids building an IN condition from the null array
        // getObjectIdentifierIds would return.
        if(lifeCycleStateParam == null || anAuthorizationAgreementObjectIdSet == null
                || anAuthorizationAgreementObjectIdSet.isEmpty())
        {
            return new HashMap<AuthorizationAgreement,List<AgreementAuthorizedObject>>();
        }
        QuerySpec selectQS = new QuerySpec();
        // Use advanced query mode so that we can do a subquery embedded in a search condition.
        selectQS.setAdvancedQueryEnabled(true);
        // Both classes are appended as selectable, so each result row is a Persistable[] whose
        // slots are addressed by principalTableIndex (the agreement) and authObjTableIndex (its
        // authorized object).
        int principalTableIndex = selectQS.appendClassList(AuthorizationAgreement.class, true);
        int authObjTableIndex = selectQS.appendClassList(AgreementAuthorizedObject.class, true);
        try {

            // Outer join on agreement table to link to authorized object's reference.
            SearchCondition left2OuterSC = new SearchCondition(
                AgreementAuthorizedObject.class, "agreementReference.key.id",
                AuthorizationAgreement.class, "thePersistInfo.theObjectIdentifier.id");

            // Left outer join.
            left2OuterSC.setOuterJoin(1);
            // setOuterJoin(1) keeps agreements that have no AgreementAuthorizedObject. Such rows
            // carry null in the authorized-object slot, which the collecting loop below checks for
            // before adding.
            selectQS.appendWhere(left2OuterSC, new int[]{ authObjTableIndex, principalTableIndex });

        } catch (WTPropertyVetoException e) {
            e.printStackTrace();
        }

        // Agreements must be the latest version and in the specified state.
        selectQS.appendAnd();
        // These filters apply to the agreement table only. The authorized objects are not filtered
        // themselves, so every authorized object of a qualifying agreement comes back.
        selectQS.appendWhere(VersionControlHelper.getSearchCondition(
                AuthorizationAgreement.class, true), new int[]{principalTableIndex});
        selectQS.appendAnd();
        selectQS.appendWhere(new NegatedExpression(WorkInProgressHelper.getSearchCondition_WRK(
                AuthorizationAgreement.class)),new int[]{principalTableIndex});
        selectQS.appendAnd();
        selectQS.appendWhere(new SearchCondition(AuthorizationAgreement.class,
                "state.state",
                "=", lifeCycleStateParam), new int[]{ principalTableIndex });
        
        // Handle agreement versioning: match any agreement sharing a master with the input agreements.
        QuerySpec subQuerySpec = new QuerySpec();
        // The inner query uses the agreement class unselected, with alias prefix C. It maps the
        // given agreement ids to their master ids so the outer query can match any agreement
        // sharing one of those masters, including versions other than the ones passed in.
        int subqueryPrincipalTableIndex = subQuerySpec.appendClassList(
                AuthorizationAgreement.class, false);

        ClassAttribute masterReferenceIdCA = new ClassAttribute(
                AuthorizationAgreement.class, "masterReference.key.id");
        try {
            subQuerySpec.getFromClause().setAliasPrefix("C");
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

            
            subQuerySpec.appendSelect(masterReferenceIdCA,new int[]{subqueryPrincipalTableIndex}, true);

            // Select the master ids of the input authorization agreements.
            subQuerySpec.appendWhere(new SearchCondition(AuthorizationAgreement.class,
                "thePersistInfo.theObjectIdentifier.id",
                getObjectIdentifierIds(anAuthorizationAgreementObjectIdSet)),
                new int[] { subqueryPrincipalTableIndex });
            
            ClassAttribute versionMasterCA = new ClassAttribute(AuthorizationAgreement.class,
            		"masterReference.key.id");
            
            selectQS.appendAnd();
            // Combined with the latest-iteration, non-working-copy and state filters above, this
            // returns the versions of each input master that currently sit in the given state. For
            // example, passing an old version's id can return its newer version instead.
            selectQS.appendWhere(new SearchCondition(versionMasterCA, "IN", new SubSelectExpression(subQuerySpec)), new int[] { principalTableIndex }); 
            
                
        if(log.isDebugEnabled())
        {
            log.debug("getAgreements - selectQS: " +  selectQS);
        }
        // Execute query.
        QueryResult queryResults = PersistenceServerHelper.manager.query(selectQS);

        Map<AuthorizationAgreement,List<AgreementAuthorizedObject>> agreementsMap =
            new HashMap<AuthorizationAgreement,List<AgreementAuthorizedObject>>();

        // Collect objects in map.
        AuthorizationAgreement currentAgreement = null;
        List<AgreementAuthorizedObject> authorizedObjects = null;

        // Rows are grouped by agreement. currentAgreement skips the map lookup while consecutive
        // rows belong to the same agreement, and the lookup handles an agreement that reappears
        // later. For rows (A, x), (A, y), (B, null) the map becomes A to [x, y] and B to an empty
        // list.
        while (queryResults.hasMoreElements()) {
            Persistable[] objects = (Persistable[]) queryResults.nextElement();
            AuthorizationAgreement agreement = (AuthorizationAgreement)(objects[principalTableIndex]);
            AgreementAuthorizedObject authObj = (AgreementAuthorizedObject)(objects[authObjTableIndex]);
            // PersistenceHelper.equals compares persistent identity. On the first row
            // currentAgreement is null, so the first agreement starts a new entry.
            if(!PersistenceHelper.equals(agreement, currentAgreement))
            {
                currentAgreement = agreement;
                authorizedObjects = agreementsMap.get(currentAgreement);

                // If this is the first time we've seen this agreement, then initialize
                // the auth object list and add it to the map.
                if(authorizedObjects == null)
                {
                    authorizedObjects = new ArrayList<AgreementAuthorizedObject>();
                    agreementsMap.put(currentAgreement, authorizedObjects);
                }
            }

            // An agreement may have no agreement authorized objects.
            if(authObj != null)
            {
                authorizedObjects.add(authObj);
            }
        }
        return agreementsMap;
    }

    /**
     * Reports whether at least one AuthorizationAgreementMaster row exists. It uses EXISTS, so no
     * masters are counted or loaded.
     */
    static boolean agreementsExist()
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> agreementsExist - IN"); }

        boolean agreementsExist = false;
        try {

            // The query returns a constant row only if an agreement master exists.
            QuerySpec selectQS = new QuerySpec();
            // The outer query selects a constant TRUE from a null table expression and is filtered
            // by EXISTS on the master subquery. It yields a row when any master exists and none
            // otherwise; only the row count is inspected.
            int nullSet = selectQS.appendFrom(new NullTableExpression());
            selectQS.appendSelect(ConstantExpression.newExpression(new Boolean(true)), false);

            // Query for an authorization agreement master in the database.
            QuerySpec agreementsQS = new QuerySpec();
            int agreementsTable = agreementsQS.appendClassList(AuthorizationAgreementMaster.class, false);
            agreementsQS.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", agreementsTable, true);
            agreementsQS.setAdvancedQueryEnabled(true);
            // Descendant querying is turned off, so only the master class's own table is probed
            // and not the tables of its subclasses.
            agreementsQS.setDescendantQuery(false);

            selectQS.appendWhere(new ExistsExpression(agreementsQS), new int[]{ nullSet });
            selectQS.setAdvancedQueryEnabled(true);
            QueryResult queryResults = PersistenceServerHelper.manager.query(selectQS);

            if(queryResults.size() > 0)
            {
                agreementsExist = true;
                if(log.isDebugEnabled()) { log.debug("agreementsExist: Agreements exist in the database."); }
            }
            else
            {
                if(log.isDebugEnabled()) { log.debug("agreementsExist: No agreements exist in the database."); }
            }
        }
        catch(WTPropertyVetoException wtpve) { throw new WTException(wtpve); }
        catch(QueryException qe) { throw new WTException(qe); }

        if(log.isDebugEnabled()) { log.debug("<= agreementsExist - OUT: " + agreementsExist); }

        return agreementsExist;
    }

    /**
     * Links the agreement to the document named by the oid. An existing link, found without access
     * enforcement, is repointed; otherwise a new link is inserted, so repeated calls do not add
     * further links. A working-copy document is rejected with an AgreementException before
     * anything is written.
     */
    static void createDocumentLink(AuthorizationAgreement authAgreementParam, ObjectIdentifier documentOidParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> createDocumentLink" +
                " - IN: authAgreement = " + authAgreementParam +
                "; document = " + documentOidParam);
        }
        // AgreementServerUtilities turns the oid into the WTDocument. The working-copy test comes
        // before any lookup or write, so a checked-out copy is never linked.
        WTDocument document = AgreementServerUtilities.getDocumentFromOid(documentOidParam);
        if (WorkInProgressHelper.isWorkingCopy(document))
        {
            // Working document instance passed as document parameter.
            log.error("createDocumentLink: document parameter is a working copy: " + documentOidParam);
            throw new AgreementException(null, AGREEMENT_RESOURCE, "WORKING_DOCUMENT_PARAMETER",
                new Object[]{ "document" });
        }
        // Replace an existing document link, but only if one exists and it targets a different document.
        AgreementDocumentLink link = getDocumentLink(authAgreementParam, false);
        if (link != null)
        {
            if(log.isDebugEnabled()) { log.debug("createDocumentLink: Replacing an existing link."); }
            // replaceDocumentLink updates only when the link points at a different document, so
            // calling this again with the same document writes nothing.
            replaceDocumentLink(document, link);
        }
        else
        {
            if(log.isDebugEnabled()) { log.debug("createDocumentLink: This is a new link."); }
            persistDocumentLink(authAgreementParam, document);
        }

        if(log.isDebugEnabled()) { log.debug("<= createDocumentLink - OUT"); }
    }

    /**
     * Resolves the reference to the agreement and reads its document link with access enforcement
     * on. It returns the link's role-B reference when that is an ObjectReference; any other
     * reference kind is logged and null is returned, as it is when the agreement has no link.
     */
    static ObjectReference getAgreementDocumentRef(ObjectReference agreementRefParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> getAgreementDocumentRef" +
                " - IN: agreement = " + agreementRefParam);
        }
        ObjectReference returnRef = null;
        AuthorizationAgreement authAgreement =
            AgreementServerUtilities.getAuthorizationAgreementFromReference(agreementRefParam);

        AgreementDocumentLink link = getDocumentLink(authAgreement, true);

        if(link != null)
        {
            WTReference documentRef = link.getRoleBObjectRef();
            if(documentRef instanceof ObjectReference)
            {
                returnRef = (ObjectReference)documentRef;
            }
            else
            {
                log.error("getAgreementDocumentRef: Expected a document reference of type ObjectReference"+
                    " and instead got " + documentRef.getConceptualClassname());
            }
        }
        if(log.isDebugEnabled()) { log.debug("<= getAgreementDocumentRef - OUT: returnRef = " + returnRef); }

        return returnRef;
    }

    static void createPrincipalLinks(AuthorizationAgreement authAgreementParam, WTCollection principalsParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> createPrincipalLinks - IN: authAgreement = " + authAgreementParam); }
        // All checks, duplicate skipping and the bulk insert happen in persistPrincipalLinks; this
        // wrapper only adds entry and exit logging.
        persistPrincipalLinks(authAgreementParam, principalsParam);
        if(log.isDebugEnabled()) { log.debug("<= createPrincipalLinks - OUT"); }
    }

    static WTCollection getAgreementPrincipals(ObjectReference agreementRefParam)
        throws WTException
    {
        return getAgreementPrincipals(
            AgreementServerUtilities.getAuthorizationAgreementFromReference(agreementRefParam));
    }

    /**
     * Navigates from the agreement across AgreementPrincipalLink to its principal role, so the
     * collection holds WTPrincipal objects rather than links. An agreement without links yields an
     * empty list, never null.
     */
    static WTCollection getAgreementPrincipals(AuthorizationAgreement authAgreementParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> getAgreementPrincipals" +
                " - IN: agreement = " + authAgreementParam);
        }
        WTCollection principals = new WTArrayList();
        QueryResult queryResults = PersistenceHelper.manager.navigate(authAgreementParam,
            "principal", AgreementPrincipalLink.class);

        if(queryResults != null && queryResults.size() > 0)
        {
            principals.addAll(queryResults);
        }
        if(log.isDebugEnabled()) { log.debug("<= getAgreementPrincipals - OUT"); }

        return principals;
    }

    /**
     * Unlike createAuthorizedObjectLinks, the items are inserted as given after their agreement
     * reference is set in place. No duplicate or version-range check is made, so every item in the
     * collection is passed to the insert.
     */
    static void createAgreementItemLinks(AuthorizationAgreement authAgreementParam, WTCollection itemsParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> createAgreementItemLinks - IN: authAgreement = " + authAgreementParam); }
        persistAgreementItemLinks(setAgreementReferences(ObjectReference.newObjectReference(authAgreementParam),
            itemsParam));
        if(log.isDebugEnabled()) { log.debug("<= createAgreementItemLinks - OUT"); }
    }

    /**
     * Routes the input through collectAgreementItems with no remove set. That fills a missing
     * agreement reference, converts plain persistables into AgreementAuthorizedObjects, drops
     * duplicates of existing or earlier items, and throws AgreementCollectionException before
     * anything is inserted if a master-referenced item clashes in version range with one already
     * present.
     */
    static void createAuthorizedObjectLinks(AuthorizationAgreement authAgreementParam, WTCollection authObjListParam)
        throws WTException, WTPropertyVetoException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> createAuthorizedObjectLinks - IN: authAgreement = " + authAgreementParam);
        }
        // Set agreement reference on all AgreementAuthorizedObjects, check for duplicates,
        // and standardize collection to type AgreementAuthorizedObject.
        persistAgreementItemLinks(collectAgreementItems(ObjectReference.newObjectReference(authAgreementParam),
            authObjListParam, null));

        if(log.isDebugEnabled()) { log.debug("<= createAuthorizedObjectLinks - OUT"); }
    }

    /**
     * Navigates to the agreementItem role of AgreementItemLink under the session's current access
     * enforcement and returns the items on the other side. collectAgreementItems uses this to load
     * what the agreement already holds.
     */
    static WTCollection getAgreementItems(ObjectReference agreementRefParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> getAgreementItems - IN: agreement = " + agreementRefParam); }
        WTCollection agreementItems = new WTArrayList();

        AuthorizationAgreement authorizationAgreement =
            AgreementServerUtilities.getAuthorizationAgreementFromReference(agreementRefParam);

        QueryResult queryResults = PersistenceHelper.manager.navigate(authorizationAgreement,
            "agreementItem", AgreementItemLink.class);

        if(queryResults != null && queryResults.size() > 0)
        {
            agreementItems.addAll(queryResults);
        }
        if(log.isDebugEnabled()) { log.debug("<= getAgreementItems - OUT"); }

        return agreementItems;
    }

    /**
     * Matches authorized objects only by the id in authObjReference, without a condition on the
     * reference type, so an id in the set matches whichever reference type stored it. Null or
     * empty input returns an empty set before getObjectReferenceIds could yield null.
     */
    static WTSet getAgreementAuthorizedObjects(Set<ObjectReference> authorizedObjectReferencesSetParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> getAgreementAuthorizedObjects - IN"); }

        WTSet agreementAuthorizedObjects = new WTHashSet();
        if(authorizedObjectReferencesSetParam == null || authorizedObjectReferencesSetParam.isEmpty())
        {
            return agreementAuthorizedObjects;
        }
        QuerySpec selectQS = new QuerySpec(AgreementAuthorizedObject.class);
        // Query for auth objects referencing an object in the set.
        selectQS.appendWhere(new SearchCondition(
            AgreementAuthorizedObject.class, "authObjReference.key.id",
            getObjectReferenceIds(authorizedObjectReferencesSetParam)), new int[]{ 0 });

        // Execute query.
        QueryResult queryResults = PersistenceHelper.manager.find(selectQS);

        // Collect objects in set.
        if(queryResults != null && queryResults.size() > 0)
        {
            agreementAuthorizedObjects.addAll(queryResults);
        }
        if(log.isDebugEnabled()) { log.debug("<= getAgreementAuthorizedObjects - OUT"); }

        return agreementAuthorizedObjects;
    }

    static WTList getAgreementProxiesAllIterations(WTCollection authorizationAgreementsCollectionParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> getAgreementProxiesAllIterations - IN"); }

        WTList agreementProxies = new WTArrayList();
        if(authorizationAgreementsCollectionParam == null || authorizationAgreementsCollectionParam.isEmpty())
        {
            return agreementProxies;
        }
        // The inner query selects only agreement ids, limited by the VersionControlHelper
        // condition built from the input collection with its flag false. The outer query then
        // returns the AgreementAuthorizedProxy rows whose agreementReference id is among those
        // ids.
        QuerySpec selectQS = new QuerySpec();
        int authAgreementTableIndex = selectQS.appendClassList(AuthorizationAgreement.class, false);
        ClassAttribute authagrIdAttr = new ClassAttribute(
            AuthorizationAgreement.class, "thePersistInfo.theObjectIdentifier.id");       
    
        selectQS.appendSelect(authagrIdAttr, true);
        selectQS.appendWhere(VersionControlHelper.getSearchCondition(
            		AuthorizationAgreement.class, authorizationAgreementsCollectionParam, false),
            new int[]{ authAgreementTableIndex });

        // Query for auth proxies referencing any iteration of the specified agreements.
        QuerySpec proxySubSelectQS = new QuerySpec();
        // The proxy class is appended as selectable, so find returns whole proxy objects. Advanced
        // mode is needed because the where clause embeds the subselect.
        int principalTableIndex = proxySubSelectQS.appendClassList(AgreementAuthorizedProxy.class, true);
        ClassAttribute agrRefId = new ClassAttribute(AgreementAuthorizedProxy.class, "agreementReference.key.id");

        proxySubSelectQS.setAdvancedQueryEnabled(true);
        proxySubSelectQS.appendWhere(new SearchCondition(agrRefId, "IN",
            new SubSelectExpression(selectQS)), new int[]{ principalTableIndex });

        // Execute query.
        QueryResult queryResults = PersistenceHelper.manager.find(proxySubSelectQS);

        // Collect objects in set.
        if(queryResults != null && queryResults.size() > 0)
        {
            agreementProxies.addAll(queryResults);
        }
        if(log.isDebugEnabled()) { log.debug("<= getAgreementProxiesAllIterations - OUT"); }

        return agreementProxies;
    }

    /**
     * Keys of the map are references to original agreements and the values are their copies. Each
     * principal link whose role A is an original is duplicated with role A replaced by the copy.
     * links, newRoleAObjects and roleAttributeNames are index-aligned lists, so entry i of each
     * describes the same new link for buildCopyLinkMap.
     */
    static void copyPrincipalLinks(WTValuedHashMap auditReferenceToCopiedObjectMapParam)
        throws WTException
    {
        if(auditReferenceToCopiedObjectMapParam != null && !auditReferenceToCopiedObjectMapParam.isEmpty())
        {
            WTSet auditReferences = auditReferenceToCopiedObjectMapParam.wtKeySet();

            // Query for links whose "A" role references an agreement in the key set.
            QuerySpec selectQS = new QuerySpec(AgreementPrincipalLink.class);

            // toIdArray yields the object ids of the key references, so one query fetches the
            // links of every original agreement at once.
            selectQS.appendWhere(new SearchCondition(AgreementPrincipalLink.class,
                "roleAObjectRef.key.id",
                auditReferences.toIdArray()), new int[]{ 0 });

            // Execute query.
            QueryResult queryResults = PersistenceHelper.manager.find(selectQS);

            // Get links, copy them based on the old-to-copied relationship,
            // and insert them in bulk; if no links are found, do nothing.
            if(queryResults != null && queryResults.size() > 0)
            {
                WTList links = new WTArrayList(queryResults); // Links to copy.
                WTList newRoleAObjects = new WTArrayList(links.size());
                List roleAttributeNames = new ArrayList(links.size());

                // Do the copying by replacing the current 'A' role with the corresponding copied agreement.
                Iterator linkIter = links.persistableIterator();
                while(linkIter.hasNext())
                {
                    AgreementPrincipalLink link =
                        (AgreementPrincipalLink)linkIter.next();
                    // getPersistable looks up the copy mapped to the link's current agreement. The
                    // role attribute name agreement, added in step, names the role that the copy
                    // replaces.
                    newRoleAObjects.add(
                        auditReferenceToCopiedObjectMapParam.getPersistable(
                            link.getAgreement()));
                    roleAttributeNames.add("agreement");
                }
                WTValuedHashMap copyLinkMap = PersistenceServerHelper.buildCopyLinkMap(links, newRoleAObjects,
                    roleAttributeNames, null);
                PersistenceServerHelper.manager.copyLink(copyLinkMap);
            }
            // If no links exist, do nothing.
        }
        // If the map is null or empty, do nothing.
    }

    /**
     * Copies every AgreementItem of the original agreements (the map keys) onto their copies (the
     * values). Items are read without access enforcement, each is made non-persistent and
     * repointed to its new agreement, and all are stored with one bulk insert.
     */
    static void copyAgreementItems(WTValuedHashMap auditReferenceToCopiedObjectMapParam)
        throws WTException, WTPropertyVetoException
    {
        if(auditReferenceToCopiedObjectMapParam != null && !auditReferenceToCopiedObjectMapParam.isEmpty())
        {
            WTSet auditReferences = auditReferenceToCopiedObjectMapParam.wtKeySet();

            // Navigate to the agreement items of the key set without access enforcement.
            QueryResult queryResults = null;
            boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                // The last argument asks for the objects on the other side, so the result holds
                // AgreementItem instances rather than AgreementItemLink rows.
                queryResults = PersistenceHelper.navigate(auditReferences,
                    "agreementItem", AgreementItemLink.class, true);
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }

            // Get items, copy them based on the old-to-copied relationship,
            // and insert them in bulk; if no items are found, do nothing.
            if(queryResults != null && queryResults.size() > 0)
            {
                // Sized to the result, because each navigated item yields exactly one copy.
                WTList itemsToSave = new WTArrayList(queryResults.size()); // Items to copy.

                // Do the copying by replacing the current agreement reference with the
                // reference mapped to it.
                AgreementItem agreementItem = null;
                while(queryResults.hasMoreElements())
                {
                    agreementItem = (AgreementItem)(queryResults.nextElement());
                    // makeNonPersistent must come before the insert below, which then stores the
                    // item as a new row rather than the one read from the original agreement.
                    PersistenceHelper.makeNonPersistent(agreementItem);
                    ObjectReference newAgreementRef =
                        (ObjectReference)(auditReferenceToCopiedObjectMapParam.getReference(
                            agreementItem.getAgreementReference()));
                    agreementItem.setAgreementReference(newAgreementRef);
                    // Proxies carry their own administrative domain, taken from their agreement,
                    // so a copied proxy is moved to the new agreement's domain; getObject loads
                    // the new agreement to read it.
                    if(agreementItem instanceof AgreementAuthorizedProxy)
                    {
                        // Use the new agreement reference to get the admin domain and use it to set
                        // the new proxy's domain.
                        AuthorizationAgreement newAgreement = (AuthorizationAgreement)newAgreementRef.getObject();
                        AdminDomainRef domainRef = newAgreement.getDomainRef();
                        ((AgreementAuthorizedProxy)agreementItem).setDomainRef(domainRef);
                    }
                    itemsToSave.add(agreementItem);
                }
                // One bulk insert stores every copied item.
                PersistenceServerHelper.manager.insert(itemsToSave);
            }
            // If no items exist, do nothing.
        }
        // If the map is null or empty, do nothing.
    }

    /**
     * Replaces each AgreementAuthorizedObject with an AgreementAuthorizedProxy that carries the
     * same agreement, the same version range and a stored display identity. The proxies are
     * inserted and the input objects removed in one transaction. securityLabeledObjectsMapParam
     * maps each authorized object's reference to the object it names: a Mastered for master-type
     * references and a SecurityLabeled otherwise. Empty or null inputs return an empty list
     * without writing.
     */
    static WTList convertAgreementAuthorizedObjectsToProxies(WTSet agreementAuthorizedObjectsParam,
        HashMap<ObjectReference,Object> securityLabeledObjectsMapParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> convertAgreementAuthorizedObjectsToProxies - IN"); }

        WTList agreementProxies = new WTArrayList();
        if(agreementAuthorizedObjectsParam == null || agreementAuthorizedObjectsParam.isEmpty() ||
                securityLabeledObjectsMapParam == null || securityLabeledObjectsMapParam.isEmpty())
        {
            return agreementProxies;
        }
        // Display identities are rendered once in the JVM's default locale and stored on the
        // proxy, so readers in other locales see that same text.
        Locale locale = Locale.getDefault();

        // For all proxy-converted authorized objects, create associated proxies.
        AgreementAuthorizedProxy proxy = null;
        AgreementAuthorizedObject authorizedObject = null;
        
        // Access enforcement is off while agreements are loaded and proxies built, so an agreement
        // the session cannot read still yields a proxy. The flag is restored before the
        // transaction starts.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try{
        Iterator iterator = agreementAuthorizedObjectsParam.persistableIterator();
		while (iterator.hasNext())
		{
			authorizedObject = (AgreementAuthorizedObject) iterator.next();
			try
			{
				
				AuthorizationAgreement agreement = (AuthorizationAgreement) (authorizedObject.getAgreementReference())
						.getObject();

				proxy = AgreementAuthorizedProxy.newAgreementAuthorizedProxy();
				
				proxy.setAgreementReference(authorizedObject.getAgreementReference());
				proxy.setDomainRef(agreement.getDomainRef());
				// The domain is set explicitly from the agreement and the proxy is marked as not
				// inheriting its domain.
				proxy.setInheritedDomain(false);
				// Master-type references are looked up as Mastered and all other types as
				// SecurityLabeled, matching what the map holds for each kind.
				if (authorizedObject.getAuthObjReferenceType() == MASTER_REFERENCE_TYPE)
				{
					Mastered master = (Mastered) securityLabeledObjectsMapParam
							.get(authorizedObject.getAuthObjReference());
					proxy.setFullDisplayIdentity(
							IdentityFactory.getDisplayIdentity(master).getLocalizedMessage(locale));
				}
				else
				{
					proxy.setFullDisplayIdentity(IdentityFactory
							.getDisplayIdentity((SecurityLabeled) securityLabeledObjectsMapParam
							.get(authorizedObject.getAuthObjReference())).getLocalizedMessage(locale));
				}
				// The version range bounds and their types are copied unchanged, so the proxy
				// covers the same span of versions as the object it replaces.
				proxy.setVersionRangeStart(authorizedObject.getVersionRangeStart());
				proxy.setVersionRangeEnd(authorizedObject.getVersionRangeEnd());
				proxy.setVersionRangeStartType(authorizedObject.getVersionRangeStartType());
				proxy.setVersionRangeEndType(authorizedObject.getVersionRangeEndType());

				agreementProxies.add(proxy);
			}
			catch (ObjectNoLongerExistsException onlee)
			{
				// Skip authorized objects whose agreement no longer exists.
				if (log.isDebugEnabled()){
				 log.debug("=> convertAgreementAuthorizedObjectsToProxies - Agreeement no longer exists for Authorized Object ="+authorizedObject);
				}
			}
			catch (WTPropertyVetoException wtpve)
			{
				// A veto from a proxy setter aborts the whole conversion before anything is
				// written, wrapped as AgreementException.
				throw new AgreementException(wtpve);
			}
		}
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
        // Insert and removal share one transaction. tx is set to null only after commit, so the
        // finally block rolls back whenever either step or the commit throws. The removal covers
        // every input object, including any skipped above because its agreement no longer existed.
        Transaction tx = new Transaction();
        try
        {
            tx.start();
            // Save new proxies.
            PersistenceServerHelper.manager.insert(agreementProxies);
            // Remove old authorized objects.
            PersistenceServerHelper.manager.remove(agreementAuthorizedObjectsParam);
            tx.commit();
            tx = null;
        }
        finally
        {
            if(tx != null)
            {
                tx.rollback();
            }
        }
        if(log.isDebugEnabled()) { log.debug("<= convertAgreementAuthorizedObjectsToProxies - OUT"); }

        return agreementProxies;
    }

    /**
     * Finds the proxies of the given agreements and moves all of them to the administrative domain
     * of the first agreement the collection's iterator yields, whichever agreement a proxy belongs
     * to. An empty proxy list changes nothing. The lookup and the domain change both run with
     * access enforcement off.
     */
    static void changeAgreementAuthorizedProxiesDomain(WTCollection authorizationAgreementsCollectionParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> changeAgreementAuthorizedProxiesDomain - IN"); }

        WTList proxies = new WTArrayList();
        if(authorizationAgreementsCollectionParam == null || authorizationAgreementsCollectionParam.isEmpty())
        {
            return;
        }
        // Change the proxies' domain without access enforcement.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            proxies = getAgreementProxiesAllIterations(authorizationAgreementsCollectionParam);
            if ( !proxies.isEmpty() )
            {
                AdminDomainRef domainRef = null;
                Iterator iterator = authorizationAgreementsCollectionParam.persistableIterator();
                if ( iterator.hasNext() ) {
                    domainRef = ((AuthorizationAgreement)iterator.next()).getDomainRef();
                }
                AdministrativeDomainHelper.manager.changeAdministrativeDomain(proxies,
                    domainRef, false);
            }
        }
        catch (WTPropertyVetoException wtpve) {
            // A veto from the domain change is logged and rethrown as WTException; the finally
            // block still restores enforcement.
            log.error( "caught exception: " + wtpve );
            throw new WTException ( wtpve );
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }

        if(log.isDebugEnabled()) { log.debug("<= changeAgreementAuthorizedProxiesDomain - OUT"); }
    }

    /**
     * Walks every version of the agreement and, for each one in the given state, overwrites the
     * result with whether that version is the argument, so the answer reflects only the last
     * in-state version yielded. If V1 then V2 are yielded, both in the state, passing V2 gives
     * true and V1 false; with no version in the state the result is false.
     */
    static boolean isLatestApprovedAgreement(AuthorizationAgreement authAgreementParam, State lifecycleStateParam)
        throws WTException
    {
        boolean isLatestApprovedAgreement = false;

        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Get all versions of the agreement.
            QueryResult agreementIterations = VersionControlHelper.service.allVersionsOf(authAgreementParam);

            if ( agreementIterations != null )
            {
                while (agreementIterations.hasMoreElements())
                {
                    AuthorizationAgreement currentAgreement = (AuthorizationAgreement)agreementIterations.nextElement();
                    // getState().getState() reads the State value out of the lifecycle state
                    // before comparing; versions in other states leave the flag untouched.
                    if(currentAgreement.getState().getState().equals(lifecycleStateParam))
                    {
                        isLatestApprovedAgreement = currentAgreement.equals(authAgreementParam);
                    } // end if
                } // end while
            } // end if
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }

        return isLatestApprovedAgreement;
    }

    /**
     * Both ends must already be persistent, since the link stores references to them. Either check
     * failing throws AgreementException with the matching resource key, and nothing is inserted.
     */
    private static void persistDocumentLink(AuthorizationAgreement authAgreementParam, WTDocument documentParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> persistDocumentLink" +
                " - IN: agreement = " + authAgreementParam +
                "; document = " + documentParam);
        }
        if(!PersistenceHelper.isPersistent(authAgreementParam))
        {
            // Non-persistent agreement instance passed as agreement parameter.
            log.error("persistDocumentLink: agreement parameter is not persistent: " + authAgreementParam);
            throw new AgreementException(null, AGREEMENT_RESOURCE, "NON_PERSISTENT_AGREEMENT_PARAMETER",
                new Object[]{ "agreement" });
        }
        if (!PersistenceHelper.isPersistent(documentParam))
        {
            // Non-persistent document instance passed as document parameter.
            log.error("persistDocumentLink: document parameter is not persistent: " + documentParam);
            throw new AgreementException(null, AGREEMENT_RESOURCE, "NON_PERSISTENT_DOCUMENT_PARAMETER",
                new Object[]{ "document" });
        }
        AgreementDocumentLink link = AgreementDocumentLink.newAgreementDocumentLink(
            authAgreementParam, documentParam);
        PersistenceServerHelper.manager.insert(link);

        if(log.isDebugEnabled()) { log.debug("<= persistDocumentLink - OUT"); }
    }

    /**
     * Repoints the existing link rather than deleting and recreating it, so the link row keeps its
     * identity. equals on the document decides whether any update is needed.
     */
    private static void replaceDocumentLink(WTDocument documentParam, AgreementDocumentLink linkParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> replaceDocumentLink" +
                " - IN: document = " + documentParam +
                "; link = " + linkParam);
        }
        // Check parameter.
        if (!PersistenceHelper.isPersistent(documentParam))
        {
            // Not a persistent document instance passed as document parameter.
            log.error("replaceDocumentLink: document parameter is not persistent: " + documentParam);
            throw new AgreementException(null, AGREEMENT_RESOURCE, "NON_PERSISTENT_DOCUMENT_PARAMETER",
                new Object[]{ "document" });
        }

        // Find and update the link to another document, but only if necessary.
        if(!documentParam.equals(linkParam.getDocument()))
        {
            if(log.isDebugEnabled()) { log.debug("replaceDocumentLink: Replacing document link."); }
            try {
                linkParam.setDocument(documentParam);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            PersistenceServerHelper.manager.update(linkParam);
        }
        else
        {
            if(log.isDebugEnabled()) { log.debug("replaceDocumentLink: The document is already linked to the agreement."); }
        }

        if(log.isDebugEnabled()) { log.debug("<= replaceDocumentLink - OUT"); }
    }

    /**
     * Returns the first AgreementDocumentLink of the agreement, or null if there is none. The
     * navigate call's false flag returns link objects rather than documents, which the cast below
     * relies on.
     */
    private static AgreementDocumentLink getDocumentLink(AuthorizationAgreement authAgreementParam, boolean isEnforcedParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> getDocumentLink" +
                " - IN: agreement = " + authAgreementParam +
                "; enforceAccess = " + isEnforcedParam);
        }
        AgreementDocumentLink link = null;
        QueryResult queryResults = null;

        // If isEnforcedParam is false, set the access enforced flag appropriately.
        boolean isEnforced = true;
        // isEnforced receives the session's previous flag only when enforcement is turned off
        // here. The finally block restores it only in that case, so a caller asking for
        // enforcement leaves the session flag as it was.
        if(!isEnforcedParam)
        {
            isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        }
        try {
            queryResults = PersistenceHelper.manager.navigate(authAgreementParam,
                    "document", AgreementDocumentLink.class, false);
        }

        finally
        {
            // If we changed the access enforced flag, change it back.
            if(!isEnforcedParam)
            {
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
        }

        if (queryResults != null && queryResults.size() > 0)
        {
            link = (AgreementDocumentLink)queryResults.nextElement();
        }
        if(log.isDebugEnabled()) { log.debug("<= getDocumentLink - OUT: Returning AgreementDocumentLink = " + link); }

        return link;
    }

    /**
     * Creates one AgreementPrincipalLink per new principal and inserts them all together at the
     * end. Any rejected principal (non-persistent, or neither WTUser nor WTGroup) therefore throws
     * before a single link is saved. principalsParam must not be null.
     */
    private static void persistPrincipalLinks(AuthorizationAgreement authAgreementParam, WTCollection principalsParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> persistPrincipalLinks - IN: agreement = " + authAgreementParam); }
        if(!PersistenceHelper.isPersistent(authAgreementParam))
        {
            // Non-persistent agreement instance passed as agreement parameter.
            log.error("persistPrincipalLinks: agreement parameter is not persistent: " + authAgreementParam);
            throw new AgreementException(null, AGREEMENT_RESOURCE, "NON_PERSISTENT_AGREEMENT_PARAMETER",
                new Object[]{ "agreement" });
        }
        // Sized to the input, because at most one link is created per input principal.
        WTCollection linksToBeSaved = new WTArrayList(principalsParam.size());

        // Get existing principals (if any) to eliminate duplicates.
        WTCollection existingPrincipals = new WTHashSet();
        // Current principals are read under the session's access enforcement. The hash set then
        // skips both already-linked principals and repeats within the input.
        WTCollection agreementPrincipals = getAgreementPrincipals(authAgreementParam);

        if(agreementPrincipals != null && !agreementPrincipals.isEmpty())
        {
            existingPrincipals.addAll(agreementPrincipals);
        }
        for(Iterator principalIter = principalsParam.persistableIterator(); principalIter.hasNext(); )
        {
            WTPrincipal principal = (WTPrincipal)(principalIter.next());

            // A principal that is not persistent cannot be stored as the link's role B, so the
            // whole call fails with AgreementException.
            if(!PersistenceHelper.isPersistent(principal))
            {
                // Non-persistent principal instance passed in principals parameter.
                log.error("persistPrincipalLinks: There is a non-persistent principal in the principals parameter: " +
                    principal);
                throw new AgreementException(null, AGREEMENT_RESOURCE, "NON_PERSISTENT_PRINCIPAL_PARAMETER",
                    new Object[]{ "principals" });
            }

            /*
             * AgreementPrincipalLinks may only link to one of the following:
             *
             * WTUsers
             * WTGroups
             */
            if((principal instanceof WTGroup) || (principal instanceof WTUser))
            {
                // Create and add link if there isn't an existing link to the principal.
                if(existingPrincipals.add(principal))
                {
                    // add returns false for a principal already seen, so input [u1, u1, g1] with
                    // g1 already linked produces one link, for u1.
                    linksToBeSaved.add(AgreementPrincipalLink.newAgreementPrincipalLink(authAgreementParam, principal));
                }
            }
            else
            {
                // If the principal is another principal type, it isn't supported.
                log.error("persistPrincipalLinks: There is a principal that is neither a WTGroup nor a WTUser in " +
                    "the principals parameter: " + principal);
                throw new AgreementException(null, AGREEMENT_RESOURCE, "NON_SUPPORTED_PRINCIPAL_PARAMETER",
                    new Object[]{ "principals" });
            }
        }
        // Save the links.
        PersistenceServerHelper.manager.insert(linksToBeSaved);

        if(log.isDebugEnabled()) { log.debug("<= persistPrincipalLinks - OUT"); }
    }

    /**
     * One bulk insert; callers prepare and check the collection before it reaches here.
     */
    private static void persistAgreementItemLinks(WTCollection agreementItemLinksParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> persistAgreementItemLinks - IN"); }

        PersistenceServerHelper.manager.insert(agreementItemLinksParam);

        if(log.isDebugEnabled()) { log.debug("<= persistAgreementItemLinks - OUT"); }
    }

    /**
     * Mutates each item in place and returns the same collection object, so the caller inserts the
     * very instances passed in. Every element must be an AgreementItem or the cast fails.
     */
    private static WTCollection setAgreementReferences(ObjectReference agreementRefParam, WTCollection agreementItemsParam)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> setAgreementReferences - IN: agreementRef = " + agreementRefParam); }

        // Set the agreement reference on all AgreementItem objects in the collection.
        Iterator agreementItemIter = null;
        try
        {
            for(agreementItemIter = agreementItemsParam.persistableIterator(); agreementItemIter.hasNext(); )
            {
                AgreementItem agreementItem = (AgreementItem)(agreementItemIter.next());
                    agreementItem.setAgreementReference(agreementRefParam);
            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            // Bad agreement.
            log.error("setAgreementReferences: Unable to set agreement " +
                "reference on AgreementItem objects.");
            throw new WTException(wtpve);
        }
        if(log.isDebugEnabled()) { log.debug("<= setAgreementReferences - OUT"); }

        // Return the input collection.
        return agreementItemsParam;
    }

    /**
     * Sorts the inputs for an agreement's authorized objects into new ones to save, redundant ones
     * and clashing ones. Existing items not in the input are indexed first: master-type ones in
     * verTrackingMap by master reference, others by reference in passedInItemsSet. Each input is
     * then checked against that index and against earlier inputs. When removeItems is given,
     * redundant inputs that are themselves existing items are added to it, and version-range
     * clashes are thrown together after the loop.
     */
    private static WTCollection collectAgreementItems(ObjectReference agreementRefParam, WTCollection agreementItemsParam,
        WTSet removeItems)
        throws WTException,  WTPropertyVetoException
    {
        // saveInsertItems becomes the return value; tobeUpdated gathers version-range clashes and
        // becomes the payload of the exception at the end.
        WTCollection saveInsertItems = new WTArrayList(agreementItemsParam.size());
        WTCollection tobeUpdated = new WTArrayList(agreementItemsParam.size());
        Set<ObjectReference> passedInItemsSet = new HashSet<ObjectReference>(agreementItemsParam.size());
        // For each master reference, holds the items compared by view and range: existing items
        // not passed in, plus master-type inputs accepted so far.
        Map<ObjectReference, ArrayList> verTrackingMap = new HashMap<ObjectReference, ArrayList>();
        WTCollection existingItems = null;
        // existingItems exists only when the caller wants a remove set. It records existing items
        // that were passed back in, which are the only ones that may go into removeItems.
        if(removeItems!=null){
            existingItems = new WTArrayList(agreementItemsParam.size());        
        }
        
        // Get existing items (if any) for the agreement.
        AgreementAuthorizedObject currentItem = null;
        WTCollection existingAgreementItems = getAgreementItems(agreementRefParam);

        if(existingAgreementItems != null && !existingAgreementItems.isEmpty())
        {
            // Keeps only the agreement's AgreementAuthorizedObject items, so other item kinds take
            // no part in the duplicate checks.
            Iterator existingItemsIter = existingAgreementItems.persistableIterator(
                AgreementAuthorizedObject.class, true);

            while(existingItemsIter.hasNext())
            {
                currentItem = (AgreementAuthorizedObject)(existingItemsIter.next());
                
                // An existing item that is also in the input is not indexed, so its input copy is
                // judged against the other items rather than matching itself.
                if(agreementItemsParam.contains(currentItem))
                {
                	if(removeItems!=null)
                	 existingItems.add(currentItem);
                }
                else
                {
                    // Master-type items are kept as lists per master because several may coexist
                    // for one master when their view references differ.
                    if(currentItem.getAuthObjReferenceType() == MASTER_REFERENCE_TYPE)
                    {
                        // Keep track of the existing items per master reference.
                        ArrayList verTracking = verTrackingMap.get(currentItem.getAuthObjReference());
                        if(verTracking == null)
                        {
                            verTracking = new ArrayList();
                            verTrackingMap.put(currentItem.getAuthObjReference(), verTracking);
                        }
                        
                        verTracking.add(currentItem);
                    }
                    else
                    {
                        // Add the key for the existing items only.
                        passedInItemsSet.add(currentItem.getAuthObjReference());
                    }
                }
            }
        } // end if

        // Set the agreement reference on all AgreementAuthorizedObject objects in the collection
        // and convert objects to AgreementAuthorizedObjects if represented by other objects.
        Iterator agreementAuthObjIter = agreementItemsParam.persistableIterator();

        while(agreementAuthObjIter.hasNext())
        {
            AgreementAuthorizedObject authObject = null;
            ObjectReference authorizedObjectRef = null;
            // The input may mix AgreementAuthorizedObjects and other persistables; each is
            // normalized to authObject and authorizedObjectRef before it is classified.
            Object inputObject = agreementAuthObjIter.next();

            if(inputObject instanceof AgreementAuthorizedObject)
            {
                authObject = (AgreementAuthorizedObject)inputObject;
                authorizedObjectRef = authObject.getAuthObjReference();

                // A missing authObjReference cannot be compared, so it is rejected with a veto
                // naming that attribute, and no later input is processed.
                if(authorizedObjectRef == null)
                {
                    // Need an authorized object reference to check for duplicates.
                    throw new WTPropertyVetoException(null, AGREEMENT_RESOURCE,
                        "INVALID_AUTHORIZED_OBJECT_ATTRIBUTE_VALUE", new Object[]{ "authObjReference" },
                        new PropertyChangeEvent(authObject, "authObjReference",
                            authorizedObjectRef, null));
                }

                // An agreement authorized object without an agreement reference gets
                // the reference of this agreement.
                if(authObject.getAgreementReference() == null)
                {
                    // Only a null agreement reference is filled; an input that already names an
                    // agreement keeps it.
                    authObject.setAgreementReference(agreementRefParam);
                }
            }
            // The input object is another object to be converted to an agreement authorized object.
            else
            {
                // A plain persistable is wrapped in a new AgreementAuthorizedObject for this
                // agreement, passing null range bounds and zero range types to the factory.
                authorizedObjectRef = ObjectReference.newObjectReference((Persistable)inputObject);
                authObject = AgreementAuthorizedObject.newAgreementAuthorizedObject(authorizedObjectRef,
                        agreementRefParam, null, null,
                        Integer.valueOf(0),
                        Integer.valueOf(0));

                // The reference is read back from the new object because that stored reference is
                // the one compared below.
                authorizedObjectRef = authObject.getAuthObjReference();
            }

        	// For a master-type input, the first tracked item with the same view reference (both
        	// null counts as equal) decides: an equal version range makes the input redundant and
        	// a different one records a clash. With no tracked item for that view the input is
        	// saved and added to the tracking list, so a later input for the same master and view
        	// is compared with it.
        	if (authObject.getAuthObjReferenceType() == MASTER_REFERENCE_TYPE)
        	{

        	    ArrayList verTracking = verTrackingMap.get(authObject.getAuthObjReference());
        	    boolean noMatch = true;
        	    if(verTracking != null && !verTracking.isEmpty())
        	    {
                    ViewReference currentViewReference = authObject.getAuthObjViewReference();
                    Iterator existingVerRefs = verTracking.iterator();
                    while (noMatch && existingVerRefs.hasNext())
                    {
                        AgreementAuthorizedObject existingObject = (AgreementAuthorizedObject) existingVerRefs.next();
                        // Example: an existing master item for master m, view null, range 1 to 3,
                        // not in the input. A new input for m with view null and range 1 to 3 is
                        // dropped; the same input with range 1 to 5 goes to tobeUpdated and makes
                        // the method throw.
                        if ((currentViewReference != null && currentViewReference.equals(existingObject.getAuthObjViewReference()))
                                || (currentViewReference == null && existingObject.getAuthObjViewReference() == null))
                        {
                            noMatch = false;
                            if (authObject.isVersionRangeEqual(existingObject))
                            {
                            	// Only an input that is itself an existing item, passed back with
                            	// an unchanged range, lands in removeItems; a new input that
                            	// merely repeats an existing range is dropped.
                            	if (removeItems != null && existingItems.contains(authObject))
                            	{
                            		removeItems.add(authObject);
                            	}
                            }
                            else
                            {
                                // A persistent clashing input is reported as itself, an unsaved
                                // one by its security-labeled reference.
                                if (PersistenceHelper.isPersistent(authObject))
                                {
                                    tobeUpdated.add(authObject);
                                }
                                else
                                {
                                    tobeUpdated.add(authObject.getSecurityLabeledReference());
                                }
                            }
                        }
                    }
        	    }
        	    if (noMatch && verTracking != null)
                {
        	        saveInsertItems.add(authObject);
        	        verTracking.add(authObject);
        	    }
        	    else if (noMatch)
        	    {
        	        saveInsertItems.add(authObject);
                    ArrayList<AgreementAuthorizedObject> aList = new ArrayList<AgreementAuthorizedObject>();
                    aList.add(authObject);
                    verTrackingMap.put(authObject.getAuthObjReference(), aList);
        	    }
            }
            else if(passedInItemsSet.add(authorizedObjectRef))
            // If the auth object does not already exist for the agreement,
            // add the converted instance to the collection of authorized objects
            // to be saved.
            {
                // For non-master types the set add succeeds only for the first input with a
                // reference that no unpassed existing item holds, so inputs A and B with the same
                // reference save A and drop B. An existing item passed back with no rival is also
                // saved here, which is how editAgreementAuthorizedObjects gets it to update.
                saveInsertItems.add(authObject);
            }
            else
            {
            	// An existing item passed back whose reference is already held by another existing
            	// item or an earlier input is queued for removal when a remove set is kept.
            	if(removeItems!=null && existingItems.contains(authObject)){
            		 removeItems.add(authObject);
            	}	
            }
        } // End while

        // If any master-referenced authorized objects differ in version range from an existing one,
        // throw an exception with a list of them so that the client can handle them.
        if(!tobeUpdated.isEmpty())
        {
            // Thrown after the loop so every clash is listed at once. Nothing is returned in that
            // case, although removeItems may already have been filled.
            throw new AgreementCollectionException(AGREEMENT_RESOURCE, "DUPLICATE_MASTER_REFERENCE",
                null, tobeUpdated);
        }        
        
        return saveInsertItems;
    }

    /**
     * Collects distinct master references first, so several versions sharing a master give one id;
     * three versions of one master and one of another yield an array of length 2, in hash-set
     * order. Null or empty input gives null, not an empty array.
     */
    static long[] getAgreementMasterRefIds(Set<AuthorizationAgreement> authorizationAgreementsSetParam)
    {
        long[] authorizationAgreementMasterIdentifiers = null;

        // If the set is null or empty, return null.
        if(authorizationAgreementsSetParam == null || authorizationAgreementsSetParam.isEmpty())
        {
            return authorizationAgreementMasterIdentifiers;
        }
        Set<ObjectReference> authObjRefSet = new HashSet<ObjectReference>();

        // Create the master ids array.
        for(AuthorizationAgreement currentAgreement : authorizationAgreementsSetParam)
        {
            authObjRefSet.add(currentAgreement.getMasterReference());
        }
        authorizationAgreementMasterIdentifiers = new long[authObjRefSet.size()];
        int idIndex = 0;

        for(ObjectReference currentRef : authObjRefSet)
        {
            authorizationAgreementMasterIdentifiers[idIndex++] = ((ObjectIdentifier)currentRef.getKey()).getId();
        }
        return authorizationAgreementMasterIdentifiers;
    }

    /**
     * One id per agreement, in the set's iteration order; every agreement must be persistent,
     * since its object identifier is read. Null or empty input gives null.
     */
    static long[] getAgreementObjectIdentifierIds(Set<AuthorizationAgreement> authorizationAgreementsSetParam)
    {
        long[] authorizationAgreementObjectIdentifiers = null;

        // If the set is null or empty, return null.
        if(authorizationAgreementsSetParam == null || authorizationAgreementsSetParam.isEmpty())
        {
            return authorizationAgreementObjectIdentifiers;
        }
        // Create the ids array.
        authorizationAgreementObjectIdentifiers = new long[authorizationAgreementsSetParam.size()];
        int idIndex = 0;

        for(AuthorizationAgreement currentAgreement : authorizationAgreementsSetParam)
        {
            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(currentAgreement);
            authorizationAgreementObjectIdentifiers[idIndex++] = oid.getId();
        }
        return authorizationAgreementObjectIdentifiers;
    }

    /**
     * Copies each identifier's numeric id into an array sized to the set; null or empty input
     * gives null.
     */
    static long[] getObjectIdentifierIds(Set<ObjectIdentifier> objectIdentifiersSetParam)
    {
        long[] objectIdentifierIds = null;

        // If the set is null or empty, return null.
        if(objectIdentifiersSetParam == null || objectIdentifiersSetParam.isEmpty())
        {
            return objectIdentifierIds;
        }
        // Create the ids array.
        objectIdentifierIds = new long[objectIdentifiersSetParam.size()];
        int idIndex = 0;

        for(ObjectIdentifier identifier : objectIdentifiersSetParam)
        {
            objectIdentifierIds[idIndex++] = identifier.getId();
        }
        return objectIdentifierIds;
    }

    /**
     * Each reference key is cast to ObjectIdentifier, so every reference must be keyed by an
     * object identifier. Null or empty input gives null.
     */
    static long[] getObjectReferenceIds(Set<ObjectReference> objectReferencesSetParam)
    {
        long[] objectReferenceIds = null;

        // If the set is null or empty, return null.
        if(objectReferencesSetParam == null || objectReferencesSetParam.isEmpty())
        {
            return objectReferenceIds;
        }
        // Create the ids array.
        objectReferenceIds = new long[objectReferencesSetParam.size()];
        int idIndex = 0;

        for(ObjectReference reference : objectReferencesSetParam)
        {
            objectReferenceIds[idIndex++] = ((ObjectIdentifier)reference.getKey()).getId();
        }
        return objectReferenceIds;
    }

    /**
     * Sizes the array as the map's key count plus one slot if a principal is given, fills map keys
     * from index 0 and puts the principal's id in the last slot. Map {g1, g2} with principal u
     * gives [g1, g2, u]; no map and no principal gives null. Map keys must be ObjectIdentifier
     * instances and the principal reference must be keyed by one.
     */
    static long[] getPrincipalReferenceIds(WTPrincipalReference principalRefParam, Map principalRefMapParam)
        throws WTException
    {
        long[] principalReferenceIds = null;

        // Create a single array containing user and/or user group ids.
        int principalRefSize = 0; // no size
        if(principalRefMapParam != null)
        {
            principalRefSize = principalRefMapParam.size();
        }
        if(principalRefParam != null)
        {
            ++principalRefSize;
        }
        if(principalRefSize > 0)
        {
            // userIdIndex advances only over the map keys, which fill every slot but the spare
            // last one reserved for the principal.
            principalReferenceIds = new long[principalRefSize];
            int userIdIndex = 0;
            if(principalRefMapParam != null)
            {
                // Get user ids and user group ids from the map.
                for(Iterator groupOidIdIter = principalRefMapParam.keySet().iterator();
                    groupOidIdIter.hasNext(); )
                {
                    principalReferenceIds[userIdIndex++] = ((ObjectIdentifier)groupOidIdIter.next()).getId();
                }
            }
            // Get the user id from the principal reference.
            if(principalRefParam != null)
            {
                principalReferenceIds[principalRefSize - 1] = ((ObjectIdentifier)
                    principalRefParam.getKey()).getId();
            }
        }
        return principalReferenceIds;
    }

    /**
     * Unlike the id helpers above, null input gives an empty array, not null. Each type's query
     * branch ids come from the type definition cache and are concatenated in list order, skipping
     * types that report none; types reporting {5, 6} and {} give [5, 6].
     */
    static long[] getTypeIdentifierBranchIds(List<TypeIdentifier> typeIdentifiersParam)
        throws WTException
    {
        long[] returnIds = null;

        if(typeIdentifiersParam == null)
        {
            returnIds = new long[0];
        }
        else
        {
            StandardTypeDefinitionCache typeDefinitionCache = 
                (StandardTypeDefinitionCache)StandardTypeDefinitionCache.getInstance();
            // Lengths are summed in the first pass so the result can be allocated once at its
            // exact size before the copy pass.
            int bufferSize = 0;
            List<long[]> branchIdArrays = new ArrayList<long[]>(typeIdentifiersParam.size());

            for(TypeIdentifier currentIdentifier : typeIdentifiersParam)
            {
                long[] branchIds = typeDefinitionCache.getQueryBranchIds(currentIdentifier, false);

                if(branchIds != null && branchIds.length > 0)
                {
                    bufferSize += branchIds.length;
                    branchIdArrays.add(branchIds);
                }
            }

            // Collect branchIds.
            returnIds = new long[bufferSize];
            int returnIdIndex = 0;

            for(Iterator<long[]> iterateArrays = branchIdArrays.iterator(); iterateArrays.hasNext(); )
            {
                for(long branchId : iterateArrays.next())
                {
                    returnIds[returnIdIndex++] = branchId;
                }
            }
        }
        return returnIds;
    }

    /**
     * Returns the status of each readable agreement in the collection, keyed by object identifier.
     * Returns null if either argument is null.
     */
    static Map<ObjectIdentifier,AgreementService.AgreementStatus> getAgreementStatus(WTCollection authorizationAgreementsParam,
        State activeStateParam)
        throws WTException
    {
        // Statuses come from two passes. Each readable input agreement is either marked INACTIVE
        // (working copy, not the latest iteration, or not in activeStateParam) or has its master
        // id collected; then the in-state latest versions of those masters are loaded and ranked
        // per master. Agreements the session cannot read get no entry, and only input agreements
        // are written to the map.
        if(authorizationAgreementsParam == null || activeStateParam == null)
        {
            return null;
        }
        if(log.isDebugEnabled())
        {
            log.debug("=> getAgreementStatus - IN: " +
            		"Number of agreements: " + authorizationAgreementsParam.size());
        }
        Map<ObjectIdentifier,AgreementService.AgreementStatus> agreementStatusMap =
            new HashMap<ObjectIdentifier,AgreementService.AgreementStatus>();

        // Keep a set of active master reference ids.
        Set<Long> activeMasterReferenceIds = new HashSet<Long>();

        // Get a set of the agreement and master reference ids for the agreements so that a query may
        // be run to obtain the active masters.
        Iterator iterator = null;
        Set<AuthorizationAgreement> accessibleAgreements = new HashSet<AuthorizationAgreement>();
       
        // Obtain the iterator without access enforcement.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try{
        	iterator = authorizationAgreementsParam.persistableIterator(AuthorizationAgreement.class, true);
    	}
    	finally
    	{
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
    	}

        while(iterator != null && iterator.hasNext())
        {
            AuthorizationAgreement authAgr = (AuthorizationAgreement)iterator.next();
            // Unreadable agreements are skipped entirely, so they are absent from both the result
            // map and accessibleAgreements.
            boolean hasReadAccess =
                AccessControlHelper.manager.hasAccess(authAgr, AccessPermission.READ);
            if(!hasReadAccess)
            {
                continue;
            }
            accessibleAgreements.add(authAgr);

            // Check if it is a working copy.
            if(WorkInProgressHelper.isWorkingCopy(authAgr))
            {
                // A working copy instance cannot be active.
                if(log.isDebugEnabled())
                {
                    log.debug("getAgreementStatus: Agreement is a working copy, so it's inactive: agreement = " +
                        authAgr);
                }
                agreementStatusMap.put(authAgr.getPersistInfo().getObjectIdentifier(),
                    AgreementService.AgreementStatus.INACTIVE);

                continue;
            }
            // Check to see if the agreement is the latest version.
            if(!VersionControlHelper.isLatestIteration(authAgr))
            {
                // Only the latest agreement is eligible to be active.
                if(log.isDebugEnabled())
                {
                    log.debug("getAgreementStatus: Agreement is not latest iteration, so it's inactive: " +
                        "agreement = " + authAgr);
                }
                agreementStatusMap.put(authAgr.getPersistInfo().getObjectIdentifier(),
                    AgreementService.AgreementStatus.INACTIVE);

                continue;
            }
            // Check to see if the agreement is in the approved (active) state.
            if(!AgreementServerUtilities.isInApprovedState(authAgr, activeStateParam))
            {
                // Only agreements in the active (approved) state are eligible to be active.
                if(log.isDebugEnabled())
                {
                    log.debug("getAgreementStatus: Agreement is not in approved state, so it's inactive: " +
                        "agreement = " + authAgr);
                }
                agreementStatusMap.put(authAgr.getPersistInfo().getObjectIdentifier(),
                    AgreementService.AgreementStatus.INACTIVE);

                continue;
            }
            // Add master reference id to the list to retrieve agreement master references later.
            activeMasterReferenceIds.add(((ObjectIdentifier)(authAgr.getMasterReference().getKey())).getId());
        }
        // Obtain a map of master reference ids to a possible active AuthorizationAgreement.
        long[] activeMasterIds = null;

        // Agreements that passed all three checks have no status yet; they reach the ranking below
        // only through their master ids.
        if(activeMasterReferenceIds.size() > 0)
        {
            activeMasterIds = new long[activeMasterReferenceIds.size()];
            int activeMasterIdIndex = 0;

            for(Long masterReferenceId : activeMasterReferenceIds)
            {
                activeMasterIds[activeMasterIdIndex++] = masterReferenceId.longValue();
            }
        }
        // activeMasterIds stays null when no agreement passed the checks; findAgreementsForMasters
        // then returns an empty map and the ranking loop does nothing.
        Map<ObjectReference,List<AuthorizationAgreement>> activeAgreementsMap =
            findAgreementsForMasters(activeMasterIds, activeStateParam);

        for(List<AuthorizationAgreement> agreementVersions : activeAgreementsMap.values())
        {
            // Sort the versions; they are walked from the last one back.
            Collections.sort(agreementVersions, new AgreementVersionComparator());

            boolean isFirstApproved = false;

            // Walking from the end, the first expired or active version sets isFirstApproved, and
            // every version walked after it that is not itself expired becomes SUPERSEDED. If
            // sorting gives [v1, v2, v3] with v3 pending and v2 started and unexpired, then v3 is
            // PENDING, v2 ACTIVE and v1 SUPERSEDED.
            for(int versionIndex = agreementVersions.size() - 1; versionIndex >= 0; versionIndex--)
            {
                AuthorizationAgreement currentAgreement = agreementVersions.get(versionIndex);
                AgreementService.AgreementStatus currentAgreementStatus =
                    AgreementService.AgreementStatus.INACTIVE;

                // isExpired is tested before the flag, so an expired version is reported EXPIRED
                // even when a later one is active, and it still makes older non-expired versions
                // SUPERSEDED.
                if(currentAgreement.isExpired())
                {
                    // If the end time has passed, then the agreement is considered expired.
                    isFirstApproved = true; // Used to flag the fact that another agreement in the list
                                            // should be updated as superseded
                    if(log.isDebugEnabled())
                    {
                        log.debug("getAgreementStatus: Agreement end time has passed, so it's expired: " +
                            "agreement = " + currentAgreement +
                            "; endTime = " + currentAgreement.getEndDate() +
                            "; currentTime = " + (new Timestamp(System.currentTimeMillis())));
                    }
                    currentAgreementStatus = AgreementService.AgreementStatus.EXPIRED;
                }
                else if(isFirstApproved)
                {
                    // There is a later active or expired version of this agreement,
                    // so the agreement is considered superseded.
                    if(log.isDebugEnabled())
                    {
                        log.debug("getAgreementStatus: There is a later active or expired version for this agreement,\n" +
                            "so it's superseded: agreement = " + currentAgreement);
                    }
                    currentAgreementStatus = AgreementService.AgreementStatus.SUPERSEDED;
                }
                else if(currentAgreement.isPending())
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("getAgreementStatus: Agreement has no other later active or expired versions,\n" +
                            "but the start date has not yet been reached, so it's pending: agreement = " +
                            currentAgreement + "; startTime = " + currentAgreement.getStartDate() +
                            "; currentTime = " + (new Timestamp(System.currentTimeMillis())));
                    }
                    // A pending version leaves isFirstApproved unchanged, so an older started
                    // version walked after it can still become ACTIVE.
                    currentAgreementStatus = AgreementService.AgreementStatus.PENDING;
                }
                else
                {
                    // If there is no later active or expired version of this agreement,
                    // and the start date has been reached, then the agreement is considered active.
                    isFirstApproved = true; // Used to flag the fact that another agreement in the list
                                            // should be updated as superseded
                    if(log.isDebugEnabled())
                    {
                        log.debug("getAgreementStatus: Agreement is the latest active version, so it's active.  " +
                            "agreement = " + currentAgreement);
                    }
                    currentAgreementStatus = AgreementService.AgreementStatus.ACTIVE;
                }
                // If the current agreement is among those included in the input collection,
                // place its status in the status map.  (If we let the algorithm determine the
                // status of an agreement that shares the same master reference as an input
                // agreement, then we may return statuses for agreements that were not in the
                // input collection).
                if(accessibleAgreements.contains(currentAgreement))
                {
                    agreementStatusMap.put(currentAgreement.getPersistInfo().getObjectIdentifier(),
                        currentAgreementStatus);
                }
            } // Agreement version list loop - find active agreement.
        } // Active agreement map loop
        if(log.isDebugEnabled()) { log.debug("<= getAgreementStatus - OUT"); }

        return agreementStatusMap;
    } // getAgreementStatus()

    /**
     * Returns the latest, non-working-copy agreements in the given state that share a master with
     * any agreement in the set. With isEqual false the input agreements themselves are excluded,
     * so only their other versions come back. A null state or a null or empty set gives an empty
     * set.
     */
    static Set<AuthorizationAgreement> findAgreementsForMasters(
        State neededStateParam, Set<AuthorizationAgreement> masterSetParam, boolean isEqual)
            throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> findAgreementsForMasters - IN:" +
                    " lifeCycleState = " + neededStateParam +
                    "; authorizationAgreements = " + masterSetParam +
                    "includeInputAgreements = " + isEqual);

        }
        if(neededStateParam == null || masterSetParam == null
                || masterSetParam.isEmpty())
        {
            return new HashSet<AuthorizationAgreement>();
        }
        QuerySpec agreementsQS = new QuerySpec();
        // Use advanced query mode so that we can do a subquery embedded in a search condition.
        agreementsQS.setAdvancedQueryEnabled(true);
        int agreementsTable = agreementsQS.appendClassList(AuthorizationAgreement.class, true);

        // Query for the latest iteration in the specified state.
        agreementsQS.appendWhere(VersionControlHelper.getSearchCondition(
            AuthorizationAgreement.class, true), new int[]{ agreementsTable });
        agreementsQS.appendAnd();
        agreementsQS.appendWhere(new NegatedExpression(WorkInProgressHelper.getSearchCondition_WRK(
            AuthorizationAgreement.class)),new int[]{ agreementsTable });
        agreementsQS.appendAnd();
        agreementsQS.appendWhere(new SearchCondition(AuthorizationAgreement.class,
            "state.state",
            "=", neededStateParam), new int[]{ agreementsTable });
        agreementsQS.appendAnd();
        // Get agreements for master references.
        agreementsQS.appendWhere(new SearchCondition(AuthorizationAgreement.class,
            "masterReference.key.id", getAgreementMasterRefIds(masterSetParam)),
            new int[]{ agreementsTable });

        // The exclusion uses getAgreementObjectIdentifierIds, which is non-null here because the
        // set was checked as non-empty above.
        if(!isEqual)
        {
            // Exclude the input authorization agreements themselves.
            agreementsQS.appendAnd();
            agreementsQS.appendWhere(new NegatedExpression(new SearchCondition(AuthorizationAgreement.class,
                "thePersistInfo.theObjectIdentifier.id",
                getAgreementObjectIdentifierIds(masterSetParam))),
                new int[]{ agreementsTable });
        }
        if(log.isDebugEnabled()) { log.debug("getAgreements - selectQS: " +  agreementsQS); }

        // Execute query.
        QueryResult queryResults = PersistenceServerHelper.manager.query(agreementsQS);

        // Rows are Persistable arrays because the class list was appended as selectable; the
        // agreement sits at agreementsTable.
        Set<AuthorizationAgreement> versionsSet = new HashSet<AuthorizationAgreement>(queryResults.size());

        while(queryResults.hasMoreElements())
        {
            Persistable[] objectArray = (Persistable[])queryResults.nextElement();
            AuthorizationAgreement currentAgreement = (AuthorizationAgreement)objectArray[agreementsTable];

            versionsSet.add(currentAgreement);
        }
        return versionsSet;
    }

    /**
     * Returns, per master reference, the latest non-working-copy versions in the given state whose
     * master id is in the array; a master with no such version has no key. Null or empty ids or a
     * null state give an empty map, which getAgreementStatus relies on when no master qualified.
     */
    static Map<ObjectReference,List<AuthorizationAgreement>> findAgreementsForMasters(long[] masterIdParam,
        State neededStateParam) throws WTException
    {
        Map<ObjectReference,List<AuthorizationAgreement>> authorizationAgreementsMap =
            new HashMap<ObjectReference,List<AuthorizationAgreement>>();

        // If the array is null or empty, return the empty map.
        if(masterIdParam == null || masterIdParam.length == 0  || neededStateParam == null)
        {
            return authorizationAgreementsMap;
        }
        if(log.isDebugEnabled())
        {
            StringBuilder logString = new StringBuilder();
            logString.append("=> findAgreementsForMasters - IN: agreementOids = ");

            // firstPass becomes true once the first id is written; after that each id is preceded
            // by a comma and space.
            boolean firstPass = false;

            for(long masterId : masterIdParam)
            {
                if(firstPass)
                {
                    logString.append(", ");
                }
                else
                {
                    firstPass = true;
                }
                logString.append(masterId);
            }
            log.debug(logString);
        }
        ClassAttribute masterReferenceIdCA = new ClassAttribute(
            AuthorizationAgreement.class, "masterReference.key.id");
        ClassAttribute stateCA = new ClassAttribute(
            AuthorizationAgreement.class, "state.state");

        // Query for agreements.
        QuerySpec agrQuerySpec = new QuerySpec();
        agrQuerySpec.setAdvancedQueryEnabled(true);
        int agrClassListIndex = agrQuerySpec.appendClassList(AuthorizationAgreement.class, true);

        // Latest iteration in specified state only.
        agrQuerySpec.appendWhere(VersionControlHelper.getSearchCondition(
            AuthorizationAgreement.class, true),
                new int[] { agrClassListIndex });
        agrQuerySpec.appendAnd();
        agrQuerySpec.appendWhere(
            new NegatedExpression(WorkInProgressHelper.getSearchCondition_WRK(
                AuthorizationAgreement.class)),
                    new int[] { agrClassListIndex });
        agrQuerySpec.appendAnd();
        agrQuerySpec.appendWhere(new SearchCondition(stateCA, "=",
            ConstantExpression.newExpression(neededStateParam)),
                new int[] { agrClassListIndex });
        agrQuerySpec.appendAnd();

        // Get agreements for master references.
        agrQuerySpec.appendWhere(new SearchCondition(masterReferenceIdCA,
            "IN", new ArrayExpression(masterIdParam)),
                new int[] { agrClassListIndex });

        QueryResult queryResults = PersistenceServerHelper.manager.query(agrQuerySpec);

        while(queryResults != null && queryResults.hasMoreElements())
        {
            Persistable[] objectArray = (Persistable[])queryResults.nextElement();
            // Index 0 is agrClassListIndex, the only class appended, so the agreement is the first
            // element of each row.
            AuthorizationAgreement currentAgreement = (AuthorizationAgreement)objectArray[0];

            ObjectReference masterReference = currentAgreement.getMasterReference();
            // Grouping relies on ObjectReference equality, so versions of one master share one
            // list; list order follows query order, which getAgreementStatus sorts again.
            List<AuthorizationAgreement> currentList = authorizationAgreementsMap.get(masterReference);

            if(currentList == null)
            {
                currentList = new ArrayList<AuthorizationAgreement>();
                authorizationAgreementsMap.put(masterReference, currentList);
            }
            currentList.add(currentAgreement);
        }
        if(log.isDebugEnabled())
        {
            log.debug("<= findAgreementsForMasters - OUT: Number of agreements found = " + authorizationAgreementsMap.size());
        }
        return authorizationAgreementsMap;
    }

    /**
     * Saves edited AgreementAuthorizedObjects of an agreement. The input is narrowed to that class
     * and classified by collectAgreementItems with a remove set; redundant existing items are then
     * removed and the remaining items updated inside one transaction. A null agreement reference
     * or an input without authorized objects returns without writing.
     */
    static void editAgreementAuthorizedObjects(ObjectReference anAgreementRef,
            WTCollection anAuthorizedObjectsList)
        throws WTException
    {
        if (log.isDebugEnabled())
        {
            log.debug("=> editAgreementAuthorizedObjects - IN");

        }

        if (anAgreementRef == null)
        {
            log.debug("<= editAgreementAuthorizedObjects - OUT: agreementRef is null");

            return;
        }
        WTCollection objectsToBeUpdated = null;
        if (anAuthorizedObjectsList != null)
        {
            // Because only AgreementAuthorizedObjects pass this filter, collectAgreementItems
            // never takes its conversion branch for plain persistables here.
            objectsToBeUpdated = anAuthorizedObjectsList
                    .subCollection(AgreementAuthorizedObject.class, true);
        }
        if (objectsToBeUpdated == null || objectsToBeUpdated.isEmpty())
        {
            log.debug("<= editAgreementAuthorizedObjects - OUT: input collection contains no AgreementAuthorizedObjects");

            return;
        }
        WTCollection insertUpdatedObjects = null;
        Transaction tx = null;

        WTSet removeConvertSet = new WTHashSet();
        try
        {
            // A version-range clash surfaces as AgreementCollectionException from this call before
            // the transaction starts, so nothing is removed or updated in that case.
            insertUpdatedObjects = collectAgreementItems(anAgreementRef, objectsToBeUpdated, removeConvertSet);
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new WTException(wtpve);
        }

        tx = new Transaction();
        try
        {
            tx.start();
            // Removal runs before the update and both share the transaction; tx becomes null only
            // after commit, so any failure rolls back both.
            if ( !removeConvertSet.isEmpty() ) {
                // remove a set of items.
                PersistenceServerHelper.manager.remove(removeConvertSet);
            }
            else
            {
                log.debug("   editAgreementAuthorizedObjects - no AgreementAuthorizedObjects to remove");
            }
            if (insertUpdatedObjects != null && !insertUpdatedObjects.isEmpty())
            {
                // Update the collected items.
                PersistenceServerHelper.manager.update(insertUpdatedObjects);
            }
            else
            {
                log.debug("   editAgreementAuthorizedObjects - no valid AgreementAuthorizedObjects to update");
            }

            tx.commit();
            tx = null;
        }
        finally
        {
            if (tx != null)
            {
                tx.rollback();
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("<= editAgreementAuthorizedObjects - OUT");

        }
    }

    /**
     * Loads each referenced object and deletes them together through the persistence manager.
     * Every reference must resolve to an AgreementItem and the collection must not be null; an
     * empty collection deletes nothing.
     */
    static void removeAgreementItems(Collection<WTReference> itemIds)
        throws WTException
    {
        if(log.isDebugEnabled()) { log.debug("=> removeAgreementItems - IN"); }
        WTSet itemsToRemove = new WTHashSet();

        for (WTReference itemRef : itemIds)
        {
            itemsToRemove.add((AgreementItem) itemRef.getObject());
        }
        if(!itemsToRemove.isEmpty())
        {
            PersistenceHelper.manager.delete(itemsToRemove);
        }
        if(log.isDebugEnabled()) { log.debug("<= removeAgreementItems - OUT"); }
    }

    /**
     * For each principal, looks up the AgreementPrincipalLink joining it to the agreement through
     * the agreement role and queues the first one found. Principals without a link are skipped,
     * and all queued links are removed in one call.
     */
    static void removePrincipalLinks(AuthorizationAgreement authAgreementParam, WTCollection principalsParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> removePrincipalLinks - IN: authAgreement = " + authAgreementParam);
        }
        WTSet linksToBeRemoved = new WTHashSet();

        for(Iterator principalIter = principalsParam.persistableIterator(); principalIter.hasNext(); )
        {
            WTPrincipal principal = (WTPrincipal)(principalIter.next());
            QueryResult newQueryResults = PersistenceHelper.manager.find(
                AgreementPrincipalLink.class, authAgreementParam,
                "agreement", principal);

            if(newQueryResults != null && newQueryResults.hasMoreElements())
            {
                linksToBeRemoved.add((AgreementPrincipalLink)newQueryResults.nextElement());
            }
            // If no link exists to the principal, skip it.
        }
        if(!linksToBeRemoved.isEmpty())
        {
            // Delete the links.
            PersistenceServerHelper.manager.remove(linksToBeRemoved);
        }
        if(log.isDebugEnabled()) { log.debug("<= removePrincipalLinks - OUT"); }
    }

    /**
     * The link is looked up with access enforcement off and removed if present; an agreement
     * without a document link is left as is.
     */
    static void removeDocumentLink(AuthorizationAgreement authAgreementParam)
        throws WTException
    {
        if(log.isDebugEnabled())
        {
            log.debug("=> removeDocumentLink - IN: authAgreement = " + authAgreementParam);
        }
        AgreementDocumentLink documentLink = getDocumentLink(authAgreementParam, false);

        if(documentLink != null)
        {
            PersistenceServerHelper.manager.remove(documentLink);
        }
        if(log.isDebugEnabled()) { log.debug("<= removeDocumentLink - OUT"); }
    }

    /**
     * Finds the branch id of the original object a working copy was checked out from, by joining
     * CheckoutLink role A to the original's table and matching role B to the working copy's id.
     * Returns 0 when no checkout link matches, so callers must treat 0 as not found.
     */
    static long getCheckedOutControlBranchId(Workable workingCopyParam)
        throws WTException
    {
        // Get the working copy's control branch ref:

        // Need to check if the workable object is a surrogate to get the target class
        // for the query spec.
        Class targetClass = null;
        // For a surrogate the query targets the class named by getTargetClassName rather than the
        // surrogate's own class.
        if(workingCopyParam instanceof AccessControlSurrogate)
        {
            AccessControlSurrogate surrogate = (AccessControlSurrogate)workingCopyParam;

            try {
                // A class name that cannot be loaded becomes a WTException.
                targetClass = Class.forName(surrogate.getTargetClassName()); 
            }
            catch (ClassNotFoundException cnfe) {
                throw new WTException(cnfe);
            }
        }
        else
        {
            // Use the class of the workingCopy parameter to get the target class.
            targetClass = workingCopyParam.getClass();
        }
        // Query for the original targetClass object's branch ID, given a working copy object.
        QuerySpec targetQS = new QuerySpec();
        targetQS.setAdvancedQueryEnabled(true);
        try {
            // Descendant querying is off, so only the target class's own table is joined.
            targetQS.setDescendantQuery(false);
        }
        catch( WTPropertyVetoException e ) {
            throw new WTException( e );
        }

        int targetTableIndex = targetQS.appendClassList(targetClass, false);
        int checkoutLinkTableIndex = targetQS.appendClassList(CheckoutLink.class, false);

        // Select targetClass branch column only.
        targetQS.appendSelect(new ClassAttribute(targetClass, "iterationInfo.branchId"),
            new int[]{ targetTableIndex }, false);

        // 1st Search Condition: 'Join' Operation on the Checkout Link table for Table 'A'(role A object)
        // and targetClass.
        targetQS.appendJoin(checkoutLinkTableIndex, "roleAObject",
            targetTableIndex);
        try {
            // Distinct makes rows that repeat the same branch id collapse into one.
            targetQS.setDistinct(true);
        }
        catch( WTPropertyVetoException e ) {
            throw new WTException( e );
        }

        // 2nd Search Condition: Join the checkout link's role A id to the targetClass table's id.
        targetQS.appendWhere(new SearchCondition(CheckoutLink.class, "roleAObjectRef.key.id", targetClass,
            "thePersistInfo.theObjectIdentifier.id"),
            new int[]{ checkoutLinkTableIndex, targetTableIndex });

        // 3rd Search Condition: The role B id is the working copy's id.
        targetQS.appendAnd();

        targetQS.appendWhere(new SearchCondition(CheckoutLink.class, "roleBObjectRef.key.id",
            "=", PersistenceHelper.getObjectIdentifier(workingCopyParam).getId()),
            new int[]{ checkoutLinkTableIndex, targetTableIndex });

        // Execute query - Only a single row should be returned, if at all.
        log.debug("getCheckedOutControlBranchRef: " + targetQS);
        QueryResult queryResults = PersistenceServerHelper.manager.query(targetQS);
        long controlBranchId = 0L;

        if(queryResults.hasMoreElements())
        {
            // Retrieve from set.
            Object[] results = (Object[])queryResults.nextElement();

            if(results.length > 0)
            {
                // Only the first selected column is read; the branch id arrives as a Number and is
                // widened to long.
                controlBranchId = ((Number)results[0]).longValue();
            }
            else
            {
                // Should never happen.
                log.error("Could not find the checked-out control branch for working copy: " +
                    workingCopyParam);
                throw new AgreementException("Could not find the checked-out control branch id for " +
                    "working copy.");
            }
        }

        // If results set was empty, the checked-out control branch is 0.
        return controlBranchId;
    }
    
    /**
     * Get the authorization agreements that authorize the specified object
     * @param aSecurityLabeledObject
     * @return WTCollection of AuthorizationAgreements
     * @throws WTException
     * @throws RemoteException
     */
    static WTCollection getAuthorizationAgreements(SecurityLabeled aSecurityLabeledObject)
	throws WTException,RemoteException{

	    // Collects agreement references rather than agreement objects; the hash set keeps one
	    // entry when several authorized objects point to the same agreement.
	    WTHashSet authorizationAgreemnets = new WTHashSet();
	    
	    if (log.isDebugEnabled())
	    {
	    	log.debug("=> getAuthorizationAgreements - IN: securityLabeledObj = " + aSecurityLabeledObject);
	    }
	    	    
	    
	    QuerySpec qs = new QuerySpec (AgreementAuthorizedObject.class);
	    // The query ORs up to three clauses over AgreementAuthorizedObject: branch type with the
	    // object's branch id when it is Iterated, master type with its master id when it is
	    // Versioned, and object type with its own id always. Each clause pairs a reference type
	    // with an id, so an id of one kind never matches a row stored as another kind.
	    if(aSecurityLabeledObject instanceof Iterated)
	    {
	    	long branchid = VersionControlHelper.getBranchIdentifier((Iterated)aSecurityLabeledObject);
	    	qs.appendOpenParen();    	
	    	qs.appendWhere(new SearchCondition(AgreementAuthorizedObject.class, "authObjReferenceType", "=",BRANCH_REFERENCE_TYPE),new int[]{0});
	    	qs.appendAnd();
	    	qs.appendWhere(new SearchCondition(AgreementAuthorizedObject.class, "authObjReference.key.id", "=",branchid),new int[]{0});
	    	qs.appendCloseParen();
	    }
    	
	    if(aSecurityLabeledObject instanceof Versioned)
		{
			long masterId = ((ObjectIdentifier)((Versioned)aSecurityLabeledObject).getMasterReference().getKey()).getId();
			qs.appendOr();    
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(AgreementAuthorizedObject.class, "authObjReferenceType", "=",MASTER_REFERENCE_TYPE),new int[]{0});
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(AgreementAuthorizedObject.class, "authObjReference.key.id", "=",masterId),new int[]{0});
			qs.appendCloseParen();
		}
	    
	    // Join the object clause with OR only if a preceding clause was added.
	    boolean open = false;
	    // For a labeled object that is neither Iterated nor Versioned, the where clause is just
	    // the object-type pair, with no OR or parentheses.
	    if(aSecurityLabeledObject instanceof Iterated || aSecurityLabeledObject instanceof Versioned)
	    {
	    	open = true;
	    	qs.appendOr();
	    	qs.appendOpenParen();
	    }
	    
	    qs.appendWhere(new SearchCondition(AgreementAuthorizedObject.class, "authObjReferenceType", "=",OBJECT_REFERENCE_TYPE),new int[]{0});
	    qs.appendAnd();
		// This clause uses the object's own persisted id, so the labeled object must be
		// persistent.
		qs.appendWhere(new SearchCondition(AgreementAuthorizedObject.class, "authObjReference.key.id", "=",((Persistable)aSecurityLabeledObject).getPersistInfo().getObjectIdentifier().getId()),new int[]{0});
		
	    if(open)
	    	qs.appendCloseParen();
	    
	    if (log.isDebugEnabled())
	    {
	    	log.debug("=> getAuthorizationAgreements: Query is = " + qs);
	    }
	    
	    QueryResult qr = PersistenceHelper.manager.find(qs);
	    
	    if (log.isDebugEnabled())
	    {
	    	log.debug("=> getAuthorizationAgreements: Query Result size = " + qr.size());
	    }
	    
	    while(qr.hasMoreElements())
	    {
	    	AgreementAuthorizedObject authObj = (AgreementAuthorizedObject)qr.nextElement();
			
			// Rows that authorize a version range count only if the object falls inside that
			// range, checked through the metadata cache range helper; other rows count
			// unconditionally.
			if( authObj.authorizesVersionRange())
			{
				AgreementMetaDataCacheAuthVersionRange cachedVersionRange = new AgreementMetaDataCacheAuthVersionRange(authObj);
				if(cachedVersionRange.isInVersionRange(aSecurityLabeledObject))
				{
					authorizationAgreemnets.add(authObj.getAgreementReference());
				}		
			}
			else
			{
				authorizationAgreemnets.add(authObj.getAgreementReference());
			}
	    }  
	    
	    // Context-based agreements are merged into the same set, so the result is the union of
	    // item-based and context-based matches.
	    authorizationAgreemnets.addAll(getContextBasedAuthorizationAgreements(aSecurityLabeledObject));
	    if (log.isDebugEnabled())
	    {
	    	log.debug("=> getAuthorizationAgreements - OUT: agreements = " + authorizationAgreemnets);
	    }
	    return authorizationAgreemnets;
    }
    
    /**
     * Returns the context-based agreements of the object's container and its ancestors.
     * @param aSecurityLabeledObject
     * @return WTCollection of AuthorizationAgreements
     * @throws WTException
     * @throws RemoteException
     */
	static WTCollection getContextBasedAuthorizationAgreements(SecurityLabeled aSecurityLabeledObject)
	throws WTException,RemoteException{
		
		// Finds agreements of the configured context-based type or any of its subtypes whose
		// container is one of those yielded by the ancestor iterator for the object's container.
		// If the container cannot be resolved or no context-based type is configured, an empty set
		// comes back. No lifecycle state, latest-iteration or working-copy condition is applied in
		// this query.
		if (log.isDebugEnabled())
		{
			log.debug("=> getContextBasedAuthorizationAgreements - IN: securityLabeledObj = " + aSecurityLabeledObject);
		}
		WTHashSet authorizationAgreemnets = new WTHashSet();
    	WTContainerRef listContainerRef = null;
    	try 
    	{
    		listContainerRef = AgreementServerUtilities.getLabeledObjectContainerRef(aSecurityLabeledObject);
    	} 
    	catch (AgreementException ae) 
    	{
    		// A failure to resolve the container is not propagated; listContainerRef stays null
    		// and an empty set is returned, with the stack trace printed only when debug logging
    		// is on.
    		if (log.isDebugEnabled())
    		{
    			ae.printStackTrace();
    		}
    	}
    	String contextBasedAgreementPersistedType = AgreementServerUtilities.getContextBasedAgreementPersistedType();
    	if(listContainerRef != null && contextBasedAgreementPersistedType != null && !contextBasedAgreementPersistedType.isEmpty())
    	{
    		TypeIdentifier ti = TypeIdentifierUtility.getTypeIdentifier(contextBasedAgreementPersistedType);
    		TypeIdentifier[] subtypes = TypedUtility.getSubtypes(ti, false, true, null);
    		
    		ArrayList<Long> typeIds = new ArrayList<Long>();
    		
    		// The base type's own branch id is added first, then each subtype's, so the IN list
    		// covers the whole type family.
    		typeIds.add(Long.valueOf(TypedUtilityServiceHelper.service.getTypeDefinitionReference(ti.getTypename())
    			.getKey().getBranchId()));
    		for(TypeIdentifier typeId : subtypes)
    		{
    			typeIds.add(Long.valueOf(TypedUtilityServiceHelper.service.getTypeDefinitionReference(typeId.getTypename())
    				.getKey().getBranchId()));
    		}
    		
    		ArrayList<Long> containerIds = new ArrayList<Long>();
    		// Container ids come from the ancestor iterator; the query below matches an agreement
    		// stored in any of them.
    		ContainerIterator it = WTContainerHelper.getAncestors(listContainerRef);
	        while (it.hasNext()) 
	        {
	        	WTContainerRef containerRef = (WTContainerRef) it.nextContainerRef();
	        	containerIds.add(((ObjectIdentifier)containerRef.getKey()).getId());
	        }
	        
	        QuerySpec qs = new QuerySpec (AuthorizationAgreement.class);
	        // Both IN lists are passed to ArrayExpression as object arrays of Long and joined with
	        // AND, so an agreement must match on container and on type.
	        qs.appendWhere(new SearchCondition(new ClassAttribute(AuthorizationAgreement.class, 
	        		"containerReference.key.id"), "IN",
					new ArrayExpression(containerIds.toArray())),new int[] { 0 });
	        qs.appendAnd();
	        qs.appendWhere(new SearchCondition(new ClassAttribute(AuthorizationAgreement.class, 
	        		TYPED_BRANCH_ID), "IN", 
					new ArrayExpression(typeIds.toArray())),new int[] { 0 });
	
	        if(log.isDebugEnabled())
	        {
	        	log.debug("=> getContextBasedAuthorizationAgreements: query = " + qs);
	        }
	        
	        QueryResult qr = PersistenceHelper.manager.find(qs);
	        if(log.isDebugEnabled())
	        {
	        	log.debug("=> getContextBasedAuthorizationAgreements: Query Result size = " + qr.size());
	        }
	        authorizationAgreemnets.addAll(qr);
	        if(log.isDebugEnabled())
	        {
	        	log.debug("=> getContextBasedAuthorizationAgreements - OUT: agreements = " + authorizationAgreemnets);
	        }
	        return authorizationAgreemnets;
    	}
    	return authorizationAgreemnets;
	}
}
