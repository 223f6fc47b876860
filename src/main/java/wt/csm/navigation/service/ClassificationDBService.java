package wt.csm.navigation.service;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.cache.CacheManager;
import wt.csm.constraint.CSMContainerConstraint;
import wt.csm.constraint.CSMSingleDefConstraint;
import wt.csm.constraint.liteconstraint.AbstractCSMAttributeConstraintView;
import wt.csm.constraint.liteconstraint.CSMContainerConstraintDefaultView;
import wt.csm.constraint.liteconstraint.CSMSingleDefConstraintDefaultView;
import wt.csm.constraint.service.CSMConstraintObjectsFactory;
import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.navigation.ClassificationNavStruct;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.ClassificationStruct;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.litenavigation.ClassificationStructDefaultView;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.litedefinition.IBAUtility;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.service.TransactionListenerProvider;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.ReferenceValue;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.LiteIBAReferenceable;
import wt.iba.value.service.IBAValueHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Service for CRUD (Create-Read-Update-Delete) operations on all data objects associated with
 * Classification Structure Management.
 */

public class ClassificationDBService implements Externalizable {

    private static final String RESOURCE = "wt.csm.navigation.service.serviceResource";
    private static final String CLASSNAME = ClassificationDBService.class.getName();
    static final long serialVersionUID = 1;
    /**
     * The current external form version UID for this class.
     **/
    public static final long EXTERNALIZATION_VERSION_UID =
    957977401221134810L;
    /**
     * The previous external form version UID for this class.
     **/
    protected static final long OLD_FORMAT_VERSION_UID =
    -83526731989207662L;

    private static Object lock;

    /**
     * Set to true whenever an CRUD exercise occurs that involves ClassificationStructures
     */
    private static volatile boolean cStructuresInit1 = true;

    /**
     * Set to same value as cStructuresInit1.
     * <p/>
     * <br>To Preserve Thread Safety "true", indicates a need to refresh the cache. The Client may only need to requery it's own instance.
     */
    private static volatile boolean cStructuresInit2 = true;

    /**
     * Static cache of ClassificationStructures
     */
    private static volatile ClassificationStruct[] classificationStructures = null;

    /**
     * Cache for holding the status of ClassificationStructures for multiple clients.
     */
    private static ClassificationStructureCache cStructCache;

    /**
     * List of providers for TransactionListeners
     */
    private static ArrayList providers = new ArrayList();

    /**
     * Key used to query TransactionListenerProvider for ClassificationStruct creation.
     */
    public static final String CREATE_CLASSIFICATION_STRUCTURE =
    "ClassificationDBService.CREATE_CLASSIFICATION_STRUCTURE";

    /**
     * Key used to query TransactionListenerProvider for ClassificationStruct updates.
     */
    public static final String UPDATE_CLASSIFICATION_STRUCTURE =
    "ClassificationDBService.UPDATE_CLASSIFICATION_STRUCTURE";

    /**
     * Key used to query TransactionListenerProvider for ClassificationStruct deletes.
     */
    public static final String DELETE_CLASSIFICATION_STRUCTURE =
    "ClassificationDBService.DELETE_CLASSIFICATION_STRUCTURE";

    /**
     * Key used to query TransactionListenerProvider for ClassificationNode creation.
     */
    public static final String CREATE_CLASSIFICATION_NODE =
    "ClassificationDBService.CREATE_CLASSIFICATION_NODE";

    /**
     * Key used to query TransactionListenerProvider for ClassificationNode updates.
     */
    public static final String UPDATE_CLASSIFICATION_NODE =
    "ClassificationDBService.UPDATE_CLASSIFICATION_NODE";

    /**
     * Key used to query TransactionListenerProvider for ClassificationNode deletes.
     */
    public static final String DELETE_CLASSIFICATION_NODE =
    "ClassificationDBService.DELETE_CLASSIFICATION_NODE";

    /**
     * Key used to query TransactionListenerProvider for ClassificationNode copy.
     */
    public static final String COPY_CLASSIFICATION_NODE =
    "ClassificationDBService.COPY_CLASSIFICATION_NODE";

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        try {
            lock = new Object();
            cStructCache = new ClassificationStructureCache();
            // Trace logging is forced on by the server property named here, with the spelling it
            // has in this string.
            if(WTProperties.getServerProperties().getProperty("wt.csm.navagation.service.cacheVerbose",false)){
                logger.setLevel(Level.TRACE);
            }
        } catch (Throwable t){
            logger.error("Error initializing "+CLASSNAME,t);
            // Any failure while setting up the lock or the cache fails class loading instead of
            // leaving them null.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * The default constructor for this class.
     **/
    public ClassificationDBService() {
    }

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Only the version UID is written; the class holds no instance state.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        long version = in.readLong();
        readVersion(this, in, version, false, false);
    }

    protected boolean readVersion(ClassificationDBService thisinstance, ObjectInput in, long version, boolean isExtVersion,
                                  boolean toBlobber)throws IOException, ClassNotFoundException {
        final int internalVersion = 1;
        final boolean returnvalue;
        if (version == EXTERNALIZATION_VERSION_UID) {
            returnvalue = readVersion957977401221134810L(in, version, toBlobber);
        } else {
            returnvalue = readOldVersion(in, version, isExtVersion, toBlobber);
            // Old-format data read from persistent storage is flagged so the stored blob is
            // rewritten in the current format.
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return returnvalue;
    }

    /**
     * This method supports the reconstruction of instances that were
     * externalized using an older version of this class.
     * If the specified stream is not an externalized instance of
     * this class, this method throws an
     * <code>InvalidClassException</code>.
     *
     * @param in           The stream from which the instance was written.
     * @param version      The external form version
     *                     of the instance that is stored in the
     *                     specified stream <code>in</code>.
     * @param isExtVersion is <code>true</code>
     *                     if <code>version</code> is not the current version UID.
     * @param toBlobber    Not used by this class.
     *
     * @return         Returns <code>true</code>
     *                   if the version stored in
     *                   the specified stream <code>in</code> is the old format version.
     **/
    private boolean readOldVersion(ObjectInput in, long version,
            boolean isExtVersion, boolean toBlobber)
            throws IOException, ClassNotFoundException {
        // Only the current and the one previous version UID are accepted; any other value is
        // rejected as incompatible.
        if (version == OLD_FORMAT_VERSION_UID) {
            return true;
        } else {
            throw new InvalidClassException(
                    CLASSNAME, "Local class not compatible: " +
                    "stream classdesc externalizationVersionUID=" + version +
                    " local class externalizationVersionUID=" +
                    EXTERNALIZATION_VERSION_UID);
        }
    }

    private boolean readVersion957977401221134810L(ObjectInput in, long version, boolean toBlobber)
            throws IOException, ClassNotFoundException {
        return true;
    }

    /**
     * Fetches the Classification Structures known to the system.
     * @return            The Classification Structures stored in the database.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
    public ClassificationStruct[] getAllClassificationStructures()
            throws CSMClassificationNavigationException, WTException {
        // The cached array is read once into a local so that a concurrent refresh cannot swap it
        // out partway through filtering.
        ClassificationStruct[] eType = classificationStructures;
        if (resetClassificationStructures()) {
            if (logger.isTraceEnabled()) logger.trace("getAllClassificationStructures Query all Classifications");
            // The first flag is cleared before the query runs and the second only after the new
            // array is published, so a reset raised by a commit during the query sets the first
            // flag again and the next call re-queries instead of trusting a stale array.
            cStructuresInit1 = false;
            //query without access control so the cache holds every structure
            boolean accEnf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                QuerySpec qs = new QuerySpec(ClassificationStruct.class);
                QueryResult qr = PersistenceHelper.manager.find(qs);
                eType = new ClassificationStruct[qr.size()];
                for(int i = 0; i < qr.size(); i++) {
                    eType[i] = (ClassificationStruct)qr.nextElement();
                    if (logger.isTraceEnabled()) logger.trace("getAllClassificationStructures caching ("+eType[i].getClassName()+")");
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(accEnf);
            }
            // The array is published to the volatile field before the second flag is cleared, so a
            // reader that sees both flags false always sees the new array.
            classificationStructures = eType;
            cStructuresInit2 = false;
        } else {
            if (logger.isTraceEnabled()) logger.trace("getAllClassificationStructures returning cached structure");
        }

        // An empty result is reported as null, never as an empty array; callers such as
        // createClassificationStructure test for null.
        if (eType.length == 0) {
            return null;
        }
        // With access enforcement off the shared cached array itself is returned, so callers in
        // that mode must not modify it.
        if(!SessionServerHelper.manager.isAccessEnforced()){
            return eType;
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < eType.length; i++) {
            ClassificationStruct cs = eType[i];
            if (AccessControlHelper.manager.hasAccess(cs, AccessPermission.READ)) {
                list.add(cs);
            }
        }
        int vSize = list.size();
        // When structures exist but the user may read none of them, null is returned just as for
        // an empty database.
        if (vSize == 0) {
            return null;
        }
        ClassificationStruct[] theEnum = new ClassificationStruct[vSize];
        return (ClassificationStruct[])list.toArray(theEnum);
    }

    /**
     * Queries the database to retrieve a Classification Structure and displays its
     * "default" view (which is the atomic data displayed in generic views).
     *
     * @param cname   The name of the stored instance.
     * @return        An abstract value view of the instance.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
    public ClassificationStruct getClassificationStructDefaultView(String cname)
            throws CSMClassificationNavigationException, WTException {
        QueryResult qr = null;
        //query the classification structure by class name
            QuerySpec qs = new QuerySpec(ClassificationStruct.class);
            qs.appendSearchCondition(new SearchCondition(ClassificationStruct.class, "className", "=", cname));
            qr = PersistenceHelper.manager.find(qs);
        if(qr.size()!=1){
           return null;
        }
        return (ClassificationStruct)qr.nextElement();
    }

    /**
     * Fetches top-level nodes of a Classification Structure
     *
     * @param  sv The abstract value view of a ClassificationStruct.
     * @return    One or more Classification Nodes.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
    public ClassificationNode[] getClassificationStructureRootNodes(ClassificationStructDefaultView sv)
            throws CSMClassificationNavigationException, WTException {
         QueryResult qr = null;
         QuerySpec qs = new QuerySpec(ClassificationNode.class);
            qs.appendSearchCondition(new SearchCondition(ClassificationNode.class,
            "parentReference.key.classname",true));
            qs.appendAnd();
            qs.appendSearchCondition(new SearchCondition(ClassificationNode.class,
            "classifStructReference.key",
            "=",
            sv.getObjectID()));
        qr = PersistenceHelper.manager.find(qs);
        if(qr.size()==0){
            return null;
        }
        ClassificationNode[] eType = new ClassificationNode[qr.size()];
        for(int i = 0; i < qr.size(); i++) {
            eType[i] = (ClassificationNode)qr.nextElement();
        }
        return eType;
    }

    /**
     * Fetches child nodes of a Classification Node
     *
     * @param  nv The Classification Node for which children are to be fetched.
     * @return    Children of the specified Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
   public ClassificationNode[] getClassificationNodeChildren(ClassificationNodeNodeView nv)
            throws CSMClassificationNavigationException, WTException {
        QueryResult qr = null;
        QuerySpec qs = new QuerySpec(ClassificationNode.class);
            qs.appendSearchCondition(new SearchCondition(ClassificationNode.class,
            "parentReference.key",
            "=",
            nv.getObjectID()));
        //query the database to retrieve the children of the Node
        qr = PersistenceHelper.manager.find(qs);
        if(qr.size()==0){
            return null;
        }
        ClassificationNode[] eType = new ClassificationNode[qr.size()];
        for(int i = 0; i < qr.size(); i++) {
            eType[i] = (ClassificationNode)qr.nextElement();
        }
        return eType;
    }

    /**
     * Updates a Classification Structure.
     *
     * @param  sv The attribute displayed in a default view.
     * @return    An abstract value view of the updated Classification Structure.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    public ClassificationStruct updateClassificationStructure(ClassificationStructDefaultView sv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        ClassificationStruct cs = refreshClassificationStructure(sv);
        if(cs==null){
            //if the node does not exist return null
            return null;
        }
        // Optimistic locking: if the stored update count differs from the one in the view, someone
        // else changed the structure since it was read, and the update is refused instead of
        // overwriting their change.
        if(cs.getPersistInfo().getUpdateCount()!=sv.getUpdateCount()){
            Object[] objArray = {
                new String(sv.getPrimaryClassName())};
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.STALE_STRUCTURE, objArray));
        }
        //setting new values in the persistable
        Transaction tx = null;
        try{
            cs.setClassName(sv.getPrimaryClassName());
            ReferenceDefView rv = sv.getReferenceDefView();
            cs.setRefDef((ReferenceDefinition)PersistenceHelper.manager.refresh(rv.getObjectID()));
        }catch (WTPropertyVetoException e){
            if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
            throw(new CSMClassificationNavigationException(e.getMessage()));
        }
        //persist the changes back to the DB
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, UPDATE_CLASSIFICATION_STRUCTURE);
            tx.start();
            // The reset listener is registered after tx.start() so it is bound to this transaction
            // and fires only when the modify is committed.
            Transaction.addTransactionListener(new CstructReset());
            cs = (ClassificationStruct)PersistenceHelper.manager.modify(cs);
            tx.commit();
            tx = null;
        }finally {
            if (tx !=null){
                tx.rollback();
            }
        }
        return cs;
    }

    /**
     * Deletes a Classification Structure.
     *
     * @param sv The abstract value view of the Classification Structure to be deleted.
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    public void deleteClassificationStructure(ClassificationStructDefaultView sv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        ClassificationStruct cs = refreshClassificationStructure(sv);
        // A structure referenced by any ClassificationNavStruct cannot be deleted; this check runs
        // before the transaction, so nothing is removed when it fails.
        if(isInUse(cs)){
            Object[] objArray = {cs.getClassName(), " "};
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.STRUCTURE_IN_USE, objArray));
        }


        // The root nodes are fetched before the transaction; recurseDeleteNode then removes every
        // descendant depth-first before the structure itself is deleted, and throws, rolling
        // everything back, if any node is still referenced.
        ClassificationNode[] nodeChildren = getClassificationStructureRootNodes(sv);
        Transaction tx = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, DELETE_CLASSIFICATION_STRUCTURE);
            tx.start();

            Transaction.addTransactionListener(new CstructReset());

            //Begin deleting
            recurseDeleteNode(nodeChildren);
            //delete the classification structure
            PersistenceHelper.manager.delete(cs);
            tx.commit();
            tx = null;
        }finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

    /**
     * Refreshes an object by retrieving the most up to date version of it from the database.
     *
     * @param  sv The abstract value view of a Classification Structure.
     * @return    Most up to date version of the Classification Structure stored on the database.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
    public ClassificationStruct refreshClassificationStructure(ClassificationStructDefaultView sv)
            throws CSMClassificationNavigationException, WTException {
        ClassificationStruct cs = (ClassificationStruct) PersistenceHelper.manager.refresh(sv.getObjectID());
        return cs;
    }

    /**
     * Creates a new Classification Structure.
     *
     * @param  sv The abstract value view of the Classification Structure to be created.
     * @return    Abstract value view of the new Classification Structure.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    //we use the default view, because a single def is needed for a ClassificationStruct object creation.
    public ClassificationStruct createClassificationStructure(ClassificationStructDefaultView sv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        ReferenceDefView rv = sv.getReferenceDefView();
        // The duplicate checks go through getAllClassificationStructures, which filters by READ
        // access when enforcement is on, so a structure the caller cannot read is not checked
        // here.
        ClassificationStruct[] cs = getAllClassificationStructures();
        //before creating a new instance, first we have to do some checks to avoid duplication.
        //Checks have been placed on refDef and className attributes.
        for(int i=0; (cs!=null) && (i<cs.length); i++){
            // Each reference definition may back at most one structure, and each primary class
            // name may be used by at most one structure.
            if(cs[i].getRefDef().getPersistInfo().getObjectIdentifier().equals(rv.getObjectID())){
                Object[] objArray = {
                    rv.getDisplayName()
                    };
                throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.REFERENCE_DEFINITION_TAKEN, objArray));
            }
            String scn = cs[i].getClassName();
            //check if there is a cstructure with the given classname
            if(scn.equals(sv.getPrimaryClassName())){
                Object[] objArray = {sv.getPrimaryClassName()};
                throw(new CSMClassificationNavigationException(RESOURCE,serviceResource.CLASS_TAKEN, objArray));
            }
        }
        // Structures are always placed in the system administrative domain, whatever the caller's
        // context.
        final ClassificationStruct instance = ClassificationObjectsFactory.newClassificationStruct(sv);
        DomainAdministeredHelper.setAdminDomain(
            instance, AdministrativeDomainHelper.getAdminDomainRef(
            AdministrativeDomainHelper.SYSTEM_DOMAIN));
        Transaction tx = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, CREATE_CLASSIFICATION_STRUCTURE);
            tx.start();
            Transaction.addTransactionListener(new CstructReset());
            ClassificationStruct newCstruct = (ClassificationStruct)PersistenceHelper.manager.store(instance);
            tx.commit();
            tx = null;
            return newCstruct;
        }finally{
            if(tx!=null){
                tx.rollback();
            }
        }
    }

    /**
     * Fetches and displays the default view of a Classification Node.
     *
     * @param  nv The abstract value view of a Classification Node.
     * @return    Default view of the Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    public ClassificationNode getClassificationNodeDefaultView(ClassificationNodeNodeView nv)
            throws CSMClassificationNavigationException, WTException {
        //use generic refresh mechanism provided by iba persistence
        ClassificationNode cv = (ClassificationNode)PersistenceHelper.manager.refresh(nv.getObjectID());
        try{
            cv = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(cv, null, null, null);
        }catch (java.rmi.RemoteException e){
            if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
            throw(new WTException(e.getMessage()));
        }
        return cv;
    }

    /**
     * Fetches and displays the default view of a Classification Node.
     *
     * @param  nv The LiteIBAReferenceable pointing to target Classification Node.
     * @return    Default view of the Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    public ClassificationNode getClassificationNodeDefaultView(LiteIBAReferenceable nv)
            throws CSMClassificationNavigationException, WTException {
        //use generic refresh mechanism provided by iba persistence
        ClassificationNode cv = (ClassificationNode)PersistenceHelper.manager.refresh(nv.getReferencedLiteObject().getObjectID());
        try{
            cv = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(cv, null, null, null);
        }catch (java.rmi.RemoteException e){
            if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
            throw(new WTException(e.getMessage()));
        }
        return cv;
    }

    /**
     * Deletes a Classification Node.
     *
     * @param  nv The abstract value view of a classification node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    public void deleteClassificationNode(ClassificationNodeNodeView nv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        ClassificationNode cv = refreshClassificationNodeNodeView(nv);
         // The children are fetched before the node is checked for use; the node's own use check
         // happens before the transaction, while each descendant is checked inside it, so a
         // referenced descendant aborts and rolls back the whole delete.
         ClassificationNode[] nodeChildren = getClassificationNodeChildren(nv);
        if(isInUse(cv)){
            Object[] objArray = {cv.getName(), " "};
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NODE_IN_USE, objArray));
        }

        Transaction tx = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, DELETE_CLASSIFICATION_NODE);
            tx.start();
            //Begin deleting
            recurseDeleteNode(nodeChildren);
            // The constraint parameter is set to "CSM" on the attribute container before delete,
            // as is done before every store, modify and delete of a node with attributes in this
            // class.
            if(cv.getAttributeContainer()!=null){
                AttributeContainer ac = cv.getAttributeContainer();
                try{
                    ((DefaultAttributeContainer)ac).setConstraintParameter("CSM");
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            }
            //delete the node
            PersistenceHelper.manager.delete(cv);
            // Constraints are deleted after the node, inside the same transaction, so a failure
            // undoes both.
            deleteCSMConstraints(cv);
            tx.commit();
            tx = null;
        }finally{
            if(tx != null){
                tx.rollback();
            }
        }

    }

    /**
     * Copies a Classification Node.
     *
     * @param  nv        The abstract value view of a classification node to be copied.
     * @param  parentNV  The abstract value view of a parent Classification Node new copied node hangs off.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     *
     * @exception WTException
     **/
    public ClassificationNode copyClassificationNode(ClassificationNodeNodeView nv,
                                                     ClassificationNodeNodeView parentNV)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        ClassificationNode nodeParent = null;
        ClassificationNode node = refreshClassificationNodeNodeView(nv);
        if(parentNV!=null){
            ClassificationNode[] nvc = getClassificationNodeChildren(parentNV);
            //check if any of nvc children has the same name as that being copied
            //do this only is nvc is not null. i.e., it has children
            if(nvc!=null){
                if(!hasValidName(nv.getName(), nvc)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE,serviceResource.NAME_TAKEN, objArray));
            }
            }
            // The parent is refreshed after the name check; with no parent the copy becomes a root
            // node of the source node's structure.
            nodeParent = refreshClassificationNodeNodeView(parentNV);
            // A node may not be copied under itself or under any of its own descendants;
            // hasValidLineage walks up from the target parent looking for the source node.
            if((nv.getObjectID().equals(parentNV.getObjectID()))||(!hasValidLineage(nv.getObjectID(), nodeParent))){
                throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.INVALID_LINEAGE, null));
            }
        }else{
            ClassificationStructDefaultView csdv = ClassificationObjectsFactory.newClassificationStructDefaultView(node.getClassifStruct());
            ClassificationNode[] rcn = getClassificationStructureRootNodes(csdv);
            //check if any of rcn children has the same name as that being copied
            //do this only is rcn is not null. i.e., it has children
            if(rcn!=null){
                if(!hasValidName(nv.getName(), rcn)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE,serviceResource.NAME_TAKEN, objArray));
                }
            }
        }

        Transaction tx = null;
        ClassificationNode copyNode = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, COPY_CLASSIFICATION_NODE);
            tx.start();
            try{
                // The source's attribute container is loaded inside the transaction so the copy
                // carries its attribute values.
                node = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(node, null, null, null);
            }catch (RemoteException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new WTException(e.getMessage()));
            }
            final ClassificationNode instance = ClassificationObjectsFactory.newClassificationNode(node);
            try{
                instance.setParent(nodeParent);
                // The hierarchy ID is a slash-separated path of numeric IDs: a root node gets
                // conceptual class / structure class name / node name, and a child gets the
                // parent's hierarchy ID plus "/" plus its own name's ID; for example a parent ID
                // of "7/9/3" and a child whose name maps to "5" gives "7/9/3/5".
                String hID = IBAUtility.numericID(instance.getName());
                if(nodeParent == null){
                    String cID = IBAUtility.numericID(instance.getConceptualClassname());
                    String cStruct = IBAUtility.numericID(instance.getClassifStruct().getClassName());
                    instance.setHierarchyID(cID+"/"+cStruct+"/"+hID);
                }else{
                instance.setHierarchyID(nodeParent.getHierarchyID()+"/"+hID);
            }
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            DomainAdministeredHelper.setAdminDomain(
                instance, AdministrativeDomainHelper.getAdminDomainRef(
                AdministrativeDomainHelper.SYSTEM_DOMAIN));

            //creating the new instance
            copyNode = (ClassificationNode)PersistenceHelper.manager.store(instance);
            // Constraints are copied from the source node's identifier only after the copy has
            // been stored, since they must point at the stored copy.
            copyCSMConstraints(copyNode, node.getPersistInfo().getObjectIdentifier());
            if(copyNode.getAttributeContainer()!=null){
                AttributeContainer ac = copyNode.getAttributeContainer();
                try{
                    ((DefaultAttributeContainer)ac).setConstraintParameter("CSM");
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
                // The copy is stored first and then modified again with the "CSM" parameter set on
                // its attribute container, so the attribute values are persisted against the
                // stored copy.
                copyNode = (ClassificationNode)PersistenceHelper.manager.modify(copyNode);
            }
            //recursively copy the children of the source node under the new node
            recurseCopyNode(copyNode, getClassificationNodeChildren(nv));
            //committing all the transactions to the database
            tx.commit();
            tx = null;
        }finally{
            if(tx != null){
                tx.rollback();
            }
        }
        return copyNode;
    }

    /**
     * Refreshes an object by retrieving the most up to date version of it from the database.
     *
     * @param  nv The abstract value view of a Classification Node.
     * @return    Most up to date version of the Classification Node stored on the database.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
    public ClassificationNode refreshClassificationNodeNodeView(ClassificationNodeNodeView nv)
            throws CSMClassificationNavigationException, WTException {
        //use generic refresh mechanism provided by iba persistence
        ClassificationNode cv = (ClassificationNode)PersistenceHelper.manager.refresh(nv.getObjectID());
        return cv;
    }

    /**
     * Creates a Classification Node.
     *
     * @param  nv         Abstract value view of a Classification Node to be created.
     * @param  source     Abstract value view of source Classification Node.
     * @param  sv         Abstract value view of the Classification Structure being targeted.
     * @return            Abstract value view of the new Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    public ClassificationNode createClassificationNode(ClassificationNodeDefaultView nv,
                                                       ClassificationNodeDefaultView source,
                                                       ClassificationStructDefaultView sv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        //check for empty string for name
        String nodeName = nv.getName();
        // A name that is empty or only whitespace is rejected; a null name throws a
        // NullPointerException here instead.
        boolean isBlank = nodeName.trim().length()==0;
        if(isBlank){
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.EMPTY_NAME, null));
        }
        ObjectIdentifier parentOID = nv.getParentID();
        if(parentOID!=null){
            ClassificationNode nodeParent = (ClassificationNode)PersistenceHelper.manager.refresh(parentOID);
            //check if children of the parent node have the same name as the instance
            ClassificationNode[] nvc = getHeavyClassificationNodeChildren(nodeParent);
            if(nvc!=null){
                if(!hasValidName(nv.getName(), nvc)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NAME_TAKEN, objArray));
                }
            }
        }else{
            ClassificationNode[] rcn = getClassificationStructureRootNodes(sv);
            //check if any of rcn children has the same name as that being created
            //do this only is rcn is not null. i.e., it has children
            if(rcn!=null){
                if(!hasValidName(nv.getName(), rcn)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NAME_TAKEN, objArray));
            }
        }
        }
        final ClassificationNode instance = ClassificationObjectsFactory.newClassificationNode(nv, source, sv);
        AttributeContainer newAC = null;
        // When a source node is given, the attribute container built by the factory is kept aside
        // and written with a second modify after the node and its constraints are stored.
        if (source != null) {
            newAC = instance.getAttributeContainer();
        }

        Transaction tx = null;
        ClassificationNode cNode = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, CREATE_CLASSIFICATION_NODE);
            tx.start();
            DomainAdministeredHelper.setAdminDomain(
                instance, AdministrativeDomainHelper.getAdminDomainRef(
                AdministrativeDomainHelper.SYSTEM_DOMAIN));
        //create classification node.
            cNode = (ClassificationNode)PersistenceHelper.manager.store(instance);
            // Constraints from the view are persisted first, and the source's constraints are then
            // copied onto the new node too, so both sets end up on the node.
            persistCSMConstraints(nv, cNode, false);
            if (source != null) {
                copyCSMConstraints(cNode, source.getObjectID());
            }
        //populating IBA attributes of the cNode
            if(newAC!=null){
                cNode.setAttributeContainer(newAC);
                try{
                    ((DefaultAttributeContainer)newAC).setConstraintParameter("CSM");
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
                cNode = (ClassificationNode)PersistenceHelper.manager.modify(cNode);
            }
            tx.commit();
            tx = null;
        }finally {
            if(tx!=null){
                tx.rollback();
            }
        }
        return cNode;
    }

    /**
     * Updates a classification node.
     *
     * @param  nv         Abstract value view of a Classification Node to be updated.
     * @return            Abstract value view of the updated Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    public ClassificationNode updateClassificationNode(ClassificationNodeDefaultView nv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        //check for empty string for name
        String nodeName = nv.getName();
        boolean isBlank = nodeName.trim().length()==0;
        if(isBlank){
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.EMPTY_NAME, null));
        }
        ObjectIdentifier parentOID = nv.getParentID();
        boolean doRename = false;
        ClassificationNode nodeParent = null;
        //load the latest iteration of the same persistable
        ClassificationNode cv = refreshClassificationNodeDefaultView(nv);
        // Optimistic locking: a stale view, one whose update count no longer matches the stored
        // node, is refused.
        if(cv.getPersistInfo().getUpdateCount()!=nv.getUpdateCount()){
            Object[] objArray = {new String(cv.getName())};
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.STALE_NODE, objArray));
        }
         if(parentOID!=null){
             nodeParent = (ClassificationNode)PersistenceHelper.manager.refresh(parentOID);
            //check if children of the parent node have the same name as the instance
            ClassificationNode[] nvc = getHeavyClassificationNodeChildren(nodeParent);
            //doRename is true if the name has changed and the parent has children
            if((!cv.getName().equals(nv.getName())) && (nvc!=null)){
                doRename = true;
                if(!hasValidName(nv.getName(), nvc)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NAME_TAKEN, objArray));
            }
            }
        }else{
           ClassificationStructDefaultView csdv = ClassificationObjectsFactory.newClassificationStructDefaultView(cv.getClassifStruct());
            ClassificationNode[] rcn = getClassificationStructureRootNodes(csdv);
            //check if any of rcn children has the same name as the new name
            if((!cv.getName().equals(nv.getName())) &&(rcn!=null)){
                doRename = true;
                if(!hasValidName(nv.getName(), rcn)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NAME_TAKEN, objArray));
            }
        }
        }
        Transaction tx = null;
        ClassificationNode cNode = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, UPDATE_CLASSIFICATION_NODE);
            tx.start();
        //setting new values in the persistable
            try{
                cv.setName(nv.getName());
                cv.setDescription(nv.getDescription());
                cv.setImage(nv.getImage());
                cv.setAttributeContainer(nv.getAttributeContainer());
                cv.setCounterpartID(nv.getCounterpartID());
                // Renaming changes this node's numeric ID, so its hierarchy ID is rebuilt and
                // every descendant's ID is rebuilt below it.
                String hID = IBAUtility.numericID(cv.getName());
                if(nodeParent == null){
                    String cID = IBAUtility.numericID(cv.getConceptualClassname());
                    String cStruct = IBAUtility.numericID(cv.getClassifStruct().getClassName());
                    cv.setHierarchyID(cID+"/"+cStruct+"/"+hID);
                }else{
                cv.setHierarchyID(nodeParent.getHierarchyID()+"/"+hID);
            }
                if(cv.getAttributeContainer()!=null){
                    AttributeContainer clone = cv.getAttributeContainer();
                    try{
                        ((DefaultAttributeContainer)clone).setConstraintParameter("CSM");
                    }catch(WTPropertyVetoException e){
                        if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                        throw(new CSMClassificationNavigationException(e.getMessage()));
                    }
                }
                persistCSMConstraints(nv, cv, false);
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            //update the hierarchy IDs of the children
            recurseUpdateClassificationNode(cv, getHeavyClassificationNodeChildren(cv));
            cNode = (ClassificationNode)PersistenceHelper.manager.modify(cv);
            //Required if the name attribute is changing!
            //Important to update references both when node is moved and renamed
            if(doRename){
                try{
                    // IBA reference IDs are updated only when the name changed and the node had
                    // siblings, the same condition that sets doRename.
                    IBAValueHelper.service.updateIBAReferenceableReferenceID(cNode);
                }catch (java.rmi.RemoteException e) {
                    throw(new WTException(e));
                }
            }
            tx.commit();
            tx = null;
        }finally{
            if(tx!=null){
                tx.rollback();
            }
        }

        return cNode;
    }

    /**
     * Updates a classification node.
     *
     * @param  nv         Abstract value view of a Classification Node to be updated.
     * @return            Abstract value view of the updated Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    public ClassificationNode updateClassificationNode(ClassificationNodeNodeView nv)
            throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        //check for empty string for name
        String nodeName = nv.getName();
        boolean isBlank = nodeName.trim().length()==0;
        if(isBlank){
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.EMPTY_NAME, null));
        }
        ObjectIdentifier parentOID = nv.getParentID();
        ClassificationNode nodeParent = null;
        //load the latest iteration of the same persistable
        ClassificationNode cv = refreshClassificationNodeNodeView(nv);
        if(cv.getPersistInfo().getUpdateCount()!=nv.getUpdateCount()){
            Object[] objArray = {new String(cv.getName())};
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.STALE_NODE, objArray));
        }
        if(parentOID!=null){
            //gets new parent
            nodeParent = (ClassificationNode)PersistenceHelper.manager.refresh(parentOID);
            ObjectIdentifier opid = null;
            ClassificationNode theParent = cv.getParent();
            if(theParent !=null){
                opid = PersistenceHelper.getObjectIdentifier(theParent);
            }
            // Name and lineage checks apply only when the parent actually changes; keeping the
            // same parent skips them.
            if(!parentOID.equals(opid)){
                //check if children of the new parent have the same name as the instance
                ClassificationNode[] nvc = getHeavyClassificationNodeChildren(nodeParent);
                if(nvc!=null){
                    if(!hasValidName(nv.getName(), nvc)){
                        Object[] objArray = {
                        new String(nv.getName())};
                        throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NAME_TAKEN, objArray));
                    }
                }
                // A node cannot become its own parent or be moved below one of its descendants,
                // which would create a cycle.
                if((nv.getObjectID().equals(parentOID) || (!(hasValidLineage(nv.getObjectID(), nodeParent))))){
                    throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.INVALID_LINEAGE, null));
                }
            }
        }else{
           // The root name check runs only when the node moves to root level; a node that is
           // already a root keeps its place and is not checked against itself.
           ClassificationStructDefaultView csdv = ClassificationObjectsFactory.newClassificationStructDefaultView(cv.getClassifStruct());
            ClassificationNode[] rcn = getClassificationStructureRootNodes(csdv);
            //check if any of rcn children has the same name as the node
            //do this only is rcn is not null. i.e., it has children
            if((rcn!=null) && (cv.getParent()!=null)){
                if(!hasValidName(nv.getName(), rcn)){
                    Object[] objArray = {
                    new String(nv.getName())};
                    throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NAME_TAKEN, objArray));
                }
            }
        }
        Transaction tx = null;
        ClassificationNode cNode = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, UPDATE_CLASSIFICATION_NODE);
            tx.start();

        //setting new values in the persistable
            String hID = IBAUtility.numericID(cv.getName());
            try{
                if(nodeParent == null){
                    String cID = IBAUtility.numericID(cv.getConceptualClassname());
                    String cStruct = IBAUtility.numericID(cv.getClassifStruct().getClassName());
                    cv.setHierarchyID(cID+"/"+cStruct+"/"+hID);
                    // A root node has a null parent reference; a node moved to root level has its
                    // old parent link cleared.
                    cv.setParentReference(null);
                }else{
                cv.setHierarchyID(nodeParent.getHierarchyID()+"/"+hID);
        cv.setParent(nodeParent);
            }
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }

            //update the hierarchy IDs of the children
            recurseUpdateClassificationNode(cv, getHeavyClassificationNodeChildren(cv));
            cNode = (ClassificationNode)PersistenceHelper.manager.modify(cv);
            //Important to update references both when node is moved and renamed
                try{
                    IBAValueHelper.service.updateIBAReferenceableReferenceID(cNode);
                }catch (java.rmi.RemoteException e){
                    throw(new WTException(e));
                }
            tx.commit();
            tx = null;
        }finally{
            if(tx!=null){
                tx.rollback();
            }
        }
        return cNode;
    }

    /**
     * Refreshes a classification node's data using the database.
     *
     * @param  nv         Abstract value view of the node to be refreshed.
     * @return            The updated Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
   public ClassificationNode refreshClassificationNodeDefaultView(ClassificationNodeDefaultView nv)
           throws CSMClassificationNavigationException, WTException {
        //use generic refresh mechanism provided by iba persistence
        ClassificationNode cv = (ClassificationNode)PersistenceHelper.manager.refresh(nv.getObjectID());
        try{
            cv = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(cv, null, null, null);
        }catch (java.rmi.RemoteException e){
            if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
            throw(new WTException(e.getMessage()));
        }
        return cv;
    }

    /**
     * Refreshes a classification structure's data using the database.
     *
     * @param  nv         Abstract value view of a classification node.
     * @return            Default view of the Classification Structure.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    public ClassificationStruct getClassificationStructureDefaultView(ClassificationNodeDefaultView nv)
    throws CSMClassificationNavigationException, WTException {
        //use generic refresh mechanism provided by iba persistence
        ClassificationNode cv = (ClassificationNode)PersistenceHelper.manager.refresh(nv.getObjectID());
        return cv.getClassifStruct();
    }

    /**
     * Fetches the default view of the parent of a Classification Node.
     *
     * @param  nv         Abstract value view of a classification node.
     * @return            Default view of the parent.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    public ClassificationNode getParentNodeDefaultView(ClassificationNodeDefaultView nv)
            throws CSMClassificationNavigationException, WTException {
        ClassificationNode cv = null;
        if(nv.getParentID()==null){
            cv = null;
        }else{
            //use generic refresh mechanism provided by iba persistence
            cv = (ClassificationNode)PersistenceHelper.manager.refresh(nv.getParentID());
            try{
                cv = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(cv, null, null, null);
            }catch (java.rmi.RemoteException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new WTException(e.getMessage()));
            }
        }
        return cv;
    }

    /**
     * Fetches the lineage of a Classification Node (its parent, grandparent, say up until root level).
     *
     * @param  parentNV   Abstract value view of parent node.
     * @param  nv         Abstract value view of a classification node.
     * @return            Nodes matching the specified conditions.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    public ClassificationNode[] getClassificationNodeLineage(ClassificationNodeNodeView parentNV,
                                                             ClassificationNodeNodeView nv)
           throws CSMClassificationNavigationException, WTException {
        if(nv==null){
            return null;
        }
        java.util.Vector lineageVector = new java.util.Vector();
        ClassificationNode node = refreshClassificationNodeNodeView(nv);
        //getting the parent classification node
        ClassificationNode nodeParent = null;
        if(parentNV==null){
                nodeParent = null;
            }else{
            nodeParent = refreshClassificationNodeNodeView(parentNV);
            }
 		// The lineage array starts with the node, lists its ancestors nearest first, stops before
 		// parentNV, and adds parentNV last when it is given; for example node C under B under A
 		// with parentNV A gives [C, B, A].
 		lineageVector.addElement(node);
        getNodesInTheLineage(nodeParent, node, lineageVector);
        if(nodeParent!=null){
            lineageVector.addElement(nodeParent);
        }
        ClassificationNode[] cnva = new ClassificationNode[lineageVector.size()];
        lineageVector.copyInto(cnva);
        return cnva;
    }

    /**
    * Updates a Classification Node and propagates its new and deleted attribute values
    * and its new CSM constraints to all of its descendants.
    *
    * @param  nv         Abstract value view of the Classification Node.
    * @return            The parent/children nodes which have been modified.
    *
    * @exception CSMClassificationNavigationException Configuration Error.
    * @exception NotAuthorizedException Permission Error.
    * @exception WTException
    **/
    public ClassificationNode[] recursiveCopyAttributes(ClassificationNodeDefaultView nv)
           throws CSMClassificationNavigationException, NotAuthorizedException, WTException {

        java.util.Vector vecLabNodes = new java.util.Vector();
        ClassificationNode cloneClassNode = refreshClassificationNodeDefaultView(nv);
        if(cloneClassNode.getPersistInfo().getUpdateCount()!=nv.getUpdateCount()){
            Object[] objArray = {
            new String(cloneClassNode.getName())};
            throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.STALE_NODE, objArray));
        }
        // The result of this call is discarded and the children are queried again after commit.
        getHeavyClassificationNodeChildren(cloneClassNode);

        // The new and deleted values and new constraints are captured from the view before the
        // parent is saved, because they are what gets propagated to the descendants.
        AbstractValueView[] aNew = ((DefaultAttributeContainer)nv.getAttributeContainer()).getNewAttributeValues();
        AbstractValueView[] aDel = ((DefaultAttributeContainer)nv.getAttributeContainer()).getDeletedAttributeValues();
        AbstractCSMAttributeConstraintView[] aConstraints = nv.getNewCSMAttributeConstraints();

        Transaction tx = null;
        try{
            tx = new Transaction();
            addListenersToTransaction(tx, UPDATE_CLASSIFICATION_NODE);
            tx.start();
        //setting new values in the persistable
            try{
                cloneClassNode.setName(nv.getName());
                cloneClassNode.setDescription(nv.getDescription());
                cloneClassNode.setImage(nv.getImage());
                cloneClassNode.setAttributeContainer(nv.getAttributeContainer());
                //deleting and adding new constraints
                persistCSMConstraints(nv, cloneClassNode, true);
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            if(cloneClassNode.getAttributeContainer()!=null){
                AttributeContainer clone = cloneClassNode.getAttributeContainer();
                try{
                    ((DefaultAttributeContainer)clone).setConstraintParameter("CSM");
                }catch(WTPropertyVetoException e){
                    if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                    throw(new CSMClassificationNavigationException(e.getMessage()));
                }
            }
            // A constraint violation on modify is recorded on the node instead of thrown, so the
            // transaction still commits and the caller finds the error on the returned node.
            cloneClassNode.setConstraintException(null);
            //add it to the classification nodes vector
            vecLabNodes.addElement(cloneClassNode);
            try{
            cloneClassNode = (ClassificationNode)PersistenceHelper.manager.modify(cloneClassNode);
            }catch(IBAConstraintException e){
                cloneClassNode.setConstraintException(e);
            }

            //committing all the transactions to the database
            tx.commit();
            tx = null;
        }finally{
            if(tx!=null){
                tx.rollback();
            }
        }

        //propagate to the children only if attribute values or constraints changed on the parent node
        if(((aNew!=null) && (aNew.length!=0))||((aDel!=null) && (aDel.length!=0)) ||((aConstraints!=null) && (aConstraints.length!=0))){
            recurseCopyAttributesToChildren(getHeavyClassificationNodeChildren(cloneClassNode), vecLabNodes, aNew, aDel, aConstraints);
        }
        //setting the classification nodes vector
        final ClassificationNode[] cNodes = new ClassificationNode[vecLabNodes.size()];
        vecLabNodes.copyInto(cNodes);
        return cNodes;
    }


     /**
     * Fetches the children of a Classification Node.
     *
     * @param  nodeParent         The parent of the Classification Node.
     * @return                    The children Nodes.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    protected ClassificationNode[] getHeavyClassificationNodeChildren(ClassificationNode nodeParent)
               throws CSMClassificationNavigationException, WTException {

        QueryResult qr = null;
        QuerySpec qs = new QuerySpec(ClassificationNode.class);
            qs.appendSearchCondition(new SearchCondition(ClassificationNode.class,
            "parentReference.key", "=",
            nodeParent.getPersistInfo().getObjectIdentifier()));

        //query the database to retrieve the children of the parent node
        qr = PersistenceHelper.manager.find(qs);
        if(qr.size()==0){
            return null;
        }
        ClassificationNode[] eType = new ClassificationNode[qr.size()];
        for(int i = 0; i < qr.size(); i++) {
            eType[i] = (ClassificationNode)qr.nextElement();
        }
        return eType;
    }

    /**
     * Deletes recursively all the children of a node starting in a depth-first way.
     *
     * @param  nodeChildren         The starting Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    protected void recurseDeleteNode(ClassificationNode[] nodeChildren)
    throws CSMClassificationNavigationException, WTException {
        if(nodeChildren == null){
             return;
        }
        // Each child is checked for use before its subtree is visited, and its children are
        // deleted before the child itself, so no node is ever left with a deleted parent; any
        // referenced node throws and the caller's transaction rolls back.
        for (int i = 0; i < nodeChildren.length; i++) {
            //check if the classification node is in use. If it is, end the operation, if not, continue deleting
            if(isInUse(nodeChildren[i])){
                Object[] objArray = {nodeChildren[i].getName(), " "};
                throw(new CSMClassificationNavigationException(RESOURCE, serviceResource.NODE_IN_USE, objArray));
            }
            ClassificationNode[] nodeGrandChildren = getHeavyClassificationNodeChildren(nodeChildren[i]);
            recurseDeleteNode(nodeGrandChildren);
            //delete the node
            if(nodeChildren[i].getAttributeContainer()!=null){
                AttributeContainer ac = nodeChildren[i].getAttributeContainer();
                 try{
                    ((DefaultAttributeContainer)ac).setConstraintParameter("CSM");
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            }
            PersistenceHelper.manager.delete(nodeChildren[i]);
            deleteCSMConstraints(nodeChildren[i]);
        }
    }

    /*
    * check if an oid value belongs to any of the ancestors of a given node.
    * If true, it means we are trying to specify a child of an object as its parent, an illegal operation.
    */
    private boolean hasValidLineage(ObjectIdentifier oid, ClassificationNode cn)
               throws WTException {
        // Recursion walks parent links to the root; returns false as soon as oid matches an
        // ancestor. The target node itself is not compared here, so callers test it separately.
        ClassificationNode cnParent = cn.getParent();
        if(cnParent==null){
            return true;
        }else{
            if(!(oid.equals(PersistenceHelper.getObjectIdentifier(cnParent)))){
            return hasValidLineage(oid, cnParent);
            }else{
            return false;
            }
        }
    }


    /**
     * Checks that a name is not already used by one of the given nodes.
     *
     * @param  name         The name to check.
     * @param  nodeChildren        Classification Nodes to be checked from.
     * @return              True if valid, false otherwise.
     **/
    private boolean hasValidName(String name, ClassificationNode[] nodeChildren){
        // Comparison is exact and case-sensitive; a null name throws. An empty array means the
        // name is valid.
        for(int i=0; i<nodeChildren.length; i++){
            if(name.equals(nodeChildren[i].getName())){
                return false;
            }
        }
        return true;
    }

    /**
     * Updates the Hierarchy ID of a Classification Node.
     *
     * @param  cn               The starting node.
     *
     * @param children         Classification Nodes to be updated.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    protected void recurseUpdateClassificationNode(ClassificationNode cn, ClassificationNode[] children)
               throws CSMClassificationNavigationException, WTException {
        if(cn==null){
             return;
        }
        if(children ==null){
             return;
        }
        for (int i = 0; i<children.length; i++){
            // Grandchildren are fetched before the child is modified, since the modify returns a
            // new instance and the recursion passes that instance down as the new parent.
            ClassificationNode[] ctChildren = getHeavyClassificationNodeChildren(children[i]);
            String hID = IBAUtility.numericID(children[i].getName());
            try{
            // The child's ID is built from the parent's already updated in-memory hierarchy ID, so
            // the whole subtree gets the new prefix.
            children[i].setHierarchyID(cn.getHierarchyID()+"/"+hID);
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            //update the hierarchyID for the child
            children[i] = (ClassificationNode)PersistenceHelper.manager.modify(children[i]);
            try{
                IBAValueHelper.service.updateIBAReferenceableReferenceID(children[i]);
            }catch (java.rmi.RemoteException e) {
                throw(new WTException(e));
            }
            recurseUpdateClassificationNode(children[i], ctChildren);
        }
    }

    /**
     * Copies recursively the children of a Classification Node.
     *
     * @param  parent         The starting node.
     *
     * @param children         Classification Nodes to be copied.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    protected void recurseCopyNode(ClassificationNode parent, ClassificationNode[] children)
               throws CSMClassificationNavigationException, WTException {
        if(parent==null){
             return;
        }
        if(children ==null){
             return;
        }
        for (int i = 0; i<children.length; i++){
            // The grandchildren are read from the source before the copy is stored, so the new
            // copy never appears among the nodes being copied.
            ClassificationNode[] ctChildren = getHeavyClassificationNodeChildren(children[i]);
        //populating IBA attributes of children[i]
            try{
                children[i] = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(children[i], null, null, null);
            }catch (RemoteException e) {
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new WTException(e.getMessage()));
            }
            ClassificationNode copyNode = ClassificationObjectsFactory.newClassificationNode(children[i]);
            try{
                copyNode.setParent(parent);
                String hID = IBAUtility.numericID(children[i].getName());
                copyNode.setHierarchyID(parent.getHierarchyID()+"/"+hID);
            }catch(WTPropertyVetoException e){
                if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                throw(new CSMClassificationNavigationException(e.getMessage()));
            }
            DomainAdministeredHelper.setAdminDomain(
                copyNode, AdministrativeDomainHelper.getAdminDomainRef(
                AdministrativeDomainHelper.SYSTEM_DOMAIN));

            //creating the new instance
            copyNode = (ClassificationNode)PersistenceHelper.manager.store(copyNode);
            //copy the CSM constraints of the source node
            copyCSMConstraints(copyNode, children[i].getPersistInfo().getObjectIdentifier());
            if(copyNode.getAttributeContainer()!=null){
                AttributeContainer ac = copyNode.getAttributeContainer();
                try{
                    ((DefaultAttributeContainer)ac).setConstraintParameter("CSM");
            }catch(WTPropertyVetoException e){
                        if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                        throw(new CSMClassificationNavigationException(e.getMessage()));
            }
                copyNode = (ClassificationNode)PersistenceHelper.manager.modify(copyNode);
            }
            recurseCopyNode(copyNode, ctChildren);
        }
    }

    /*
     * find all parent objects for a given object
     */
    private void getNodesInTheLineage(ClassificationNode nodeParent, ClassificationNode nv, java.util.Vector cnv) {
    ClassificationNode cn = nv.getParent();
    if(cn==null){
       return ;
    }else{
       // The walk stops as soon as it reaches nodeParent, which is excluded from the vector; with
       // no nodeParent it runs up to the root.
       if(nodeParent!=null){
          ObjectIdentifier oidORI = nodeParent.getPersistInfo().getObjectIdentifier();
          if(cn!=null){
               ObjectIdentifier oidCN = cn.getPersistInfo().getObjectIdentifier();
               if(oidORI.equals(oidCN)){
                 return ;
            }
          }
       }
       cnv.addElement(cn);
       getNodesInTheLineage(nodeParent, cn, cnv);
    }
  }

    /**
     * Persists a view of CSM Constraints.
     *
     * @param  nv         Abstract value view of a classification node.
     * @param  node        Classification Node.
     *
     * @param forCopy      Copy flag.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     *
     * @exception WTException
     **/
    private void persistCSMConstraints(ClassificationNodeDefaultView nv, ClassificationNode node, boolean forCopy)
    throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
         AbstractCSMAttributeConstraintView[] deletedConstraints = nv.getDeletedCSMAttributeConstraints();
         if (forCopy) {
                 //on copy, deleted constraints are passed to the CSMCompareLobPK stored call instead of being deleted
                 for (int i = 0; (deletedConstraints !=null) && (i < deletedConstraints.length); i++) {
                        Persistable oid = PersistenceHelper.manager.refresh(deletedConstraints[i].getObjectID());
                        // The stored call is given the deleted constraint's numeric id and the
                        // node's hierarchy ID; the final argument, 2, is passed to executeCall as
                        // given.
                        PersistentObjectManager.getPom().executeCall("CSMCompareLobPK.getMatchingLobIds", new Object[] {new Long(oid.getPersistInfo().getObjectIdentifier().getId()), nv.getHierarchyID()}, null, new Integer(2));
                }
         } else {
                 for (int i = 0; (deletedConstraints !=null) && (i < deletedConstraints.length); i++) {
                        Persistable deletedConstraint = PersistenceHelper.manager.refresh(deletedConstraints[i].getObjectID());
                        PersistenceHelper.manager.delete(deletedConstraint);
                 }
         }

         AbstractCSMAttributeConstraintView[] newConstraints = nv.getNewCSMAttributeConstraints();
             for (int i = 0; (newConstraints !=null) && (i < newConstraints.length); i++) {
                    // Only container and single-definition constraint views are stored; any other
                    // view type is skipped silently.
                    if (newConstraints[i] instanceof CSMContainerConstraintDefaultView) {
                        CSMContainerConstraint containerConstraint = CSMConstraintObjectsFactory.newCSMContainerConstraint((CSMContainerConstraintDefaultView)newConstraints[i], node);
                        containerConstraint = (CSMContainerConstraint)PersistenceHelper.manager.store(containerConstraint);
            }  else if (newConstraints[i] instanceof CSMSingleDefConstraintDefaultView) {
                        CSMSingleDefConstraint singleDefConstraint = CSMConstraintObjectsFactory.newCSMSingleDefConstraint((CSMSingleDefConstraintDefaultView)newConstraints[i], node);
                        singleDefConstraint = (CSMSingleDefConstraint)PersistenceHelper.manager.store(singleDefConstraint);
            }
         }
    }

    /**
     * Deletes the CSM Constraints of a node.
     *
     * @param  node         Classification Node.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception NotAuthorizedException Permission Error.
     * @exception WTException
     **/
    private void deleteCSMConstraints(ClassificationNode node)
               throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        // Both constraint kinds are found by the holder's identifier; null from either query means
        // none, and nothing is deleted for that kind.
        CSMContainerConstraint[] containerConstraints = getCSMContainerConstraints(node.getPersistInfo().getObjectIdentifier());
        CSMSingleDefConstraint[] singleDefConstraints = getCSMSingleDefConstraints(node.getPersistInfo().getObjectIdentifier());
        if(containerConstraints!=null){
            for (int i = 0; i < containerConstraints.length; i++) {
                PersistenceHelper.manager.delete(containerConstraints[i]);
            }
        }
        if(singleDefConstraints!=null){
            for (int i = 0; i < singleDefConstraints.length; i++) {
                PersistenceHelper.manager.delete(singleDefConstraints[i]);
            }
        }
    }

    private void copyCSMConstraints(ClassificationNode copyNode, ObjectIdentifier opid)
               throws CSMClassificationNavigationException, NotAuthorizedException, WTException {
        CSMContainerConstraint[] containerConstraints = getCSMContainerConstraints(opid);
        CSMSingleDefConstraint[] singleDefConstraints = getCSMSingleDefConstraints(opid);
       if(containerConstraints!=null){
            for (int i=0; i<containerConstraints.length; i++) {
                // Each constraint of the source is rebuilt by the factory against the copy and
                // stored as a new row; the source's constraints stay in place.
                CSMContainerConstraint containerConstraint = CSMConstraintObjectsFactory.newCSMContainerConstraint((CSMContainerConstraint)containerConstraints[i], copyNode);
                containerConstraint = (CSMContainerConstraint)PersistenceHelper.manager.store(containerConstraint);
            }
        }
        if(singleDefConstraints!=null){
            for (int i=0; i<singleDefConstraints.length; i++) {
            CSMSingleDefConstraint singleDefConstraint = CSMConstraintObjectsFactory.newCSMSingleDefConstraint((CSMSingleDefConstraint)singleDefConstraints[i], copyNode);
            singleDefConstraint = (CSMSingleDefConstraint)PersistenceHelper.manager.store(singleDefConstraint);
            }
        }
    }

    /**
     * Retrieves the CSM Container constraints for an object.
     *
     * @param opid          ObjectID of an object.
     *
     * @return              The constraints found, or null if there are none.
     *
     * @exception           CSMClassificationNavigationException     Configuration Error.
     * @exception           WTException
     **/
    protected CSMContainerConstraint[] getCSMContainerConstraints(ObjectIdentifier opid)
               throws CSMClassificationNavigationException, WTException {
        QueryResult qr = null;
        QuerySpec qs = new QuerySpec(CSMContainerConstraint.class);
            qs.appendSearchCondition(new SearchCondition(CSMContainerConstraint.class,
            "theIBAHolderReference.key", "=",
            opid));
        //query the database to retrieve the constraints which match
        qr = PersistenceHelper.manager.find(qs);
        if(qr.size()==0){
            return null;
        }
        CSMContainerConstraint[] eType = new CSMContainerConstraint[qr.size()];
        for(int i = 0; i < qr.size(); i++) {
            eType[i] = (CSMContainerConstraint)qr.nextElement();
        }
        return eType;
    }

    /**
     * Fetches the CSM Single Definition Constraints for an object.
     *
     * @param opid          ObjectID of the object.
     *
     * @return              The constraints found, or null if there are none.
     *
     * @exception CSMClassificationNavigationException Configuration Error.
     * @exception WTException
     **/
    protected CSMSingleDefConstraint[] getCSMSingleDefConstraints(ObjectIdentifier opid)
               throws CSMClassificationNavigationException, WTException {
        QueryResult qr = null;
        QuerySpec qs = new QuerySpec(CSMSingleDefConstraint.class);
            qs.appendSearchCondition(new SearchCondition(CSMSingleDefConstraint.class,
            "theIBAHolderReference.key", "=",
            opid));
        qr = PersistenceHelper.manager.find(qs);
         if(qr.size() == 0){
                 return null;
        }
        CSMSingleDefConstraint[] eType = new CSMSingleDefConstraint[qr.size()];
        for(int i = 0; i < qr.size(); i++) {
                eType[i] = (CSMSingleDefConstraint)qr.nextElement();
        }
        return eType;
    }

    /**
     * Checks if a stored Classification Structure is referenced by a ClassificationNavStruct.
     *
     * @param cs  The Classification Structure to be checked.
     *
     * @return              True if the persistable is in use, false otherwise.
     * @exception   WTException
     **/
    protected boolean isInUse(ClassificationStruct cs)throws WTException, CSMClassificationNavigationException{
        QueryResult qr = new QueryResult();
        QuerySpec qs= new QuerySpec(ClassificationNavStruct.class);
        qs.appendSearchCondition(new SearchCondition(ClassificationNavStruct.class,
                                                     "classStructReference"+"."+"key",
                                                     "=",
                                                     cs.getPersistInfo().getObjectIdentifier()));
        qr = PersistenceHelper.manager.find(qs);
        // Any ClassificationNavStruct that references the structure marks it as in use.
        if(qr.size()>0){
            //this Cstruct is in use
            return true;
        }
        return false;
    }

    /**
     * Checks if a stored Classification Node is referenced by a ReferenceValue.
     *
     * @param cn  The Classification Node to be checked.
     *
     * @return              True if the persistable is in use, false otherwise.
     * @exception   WTException
     **/
    protected boolean isInUse(ClassificationNode cn)throws WTException, CSMClassificationNavigationException{
        QueryResult qr = new QueryResult();
        QuerySpec qs= new QuerySpec(ReferenceValue.class);
        qs.appendSearchCondition(new SearchCondition(ReferenceValue.class,
                                                     "theIBAReferenceableReference"+"."+"key",
                                                     "=",
                                                     cn.getPersistInfo().getObjectIdentifier()));
        qr = PersistenceHelper.manager.find(qs);
        // Any ReferenceValue that references the node marks it as in use.
        if(qr.size()>0){
            //this class is in use
            return true;
        }
        return false;
    }

    /*
     * recursively set the attribute containers of child nodes.
     * The children vector is used to set the modified classification nodes vector.
     */
    private void recurseCopyAttributesToChildren(ClassificationNode[] children, java.util.Vector cnva, AbstractValueView[] aNew, AbstractValueView[] aDel, AbstractCSMAttributeConstraintView[] aConstraints)
            throws WTException{
        if(children==null){
             return;
        }
        ClassificationNode cNode = null;
        for (int i = 0; i<children.length; i++){
            ClassificationNode[] ctChildren = getHeavyClassificationNodeChildren(children[i]);
        //populating IBA attributes of children[i]
            Transaction tx = null;
        try{
            tx = new Transaction();
                    tx.start();
                    cNode =children[i];
                    // The container is refreshed with the "CSM" constraint parameter so only the
                    // values relevant to that parameter are loaded before editing.
                    cNode = (ClassificationNode)IBAValueHelper.service.refreshAttributeContainer(cNode, "CSM", null, null);

                    //loading the existing attribute container
                    //note that the attribute container is refreshed only with the constraint parameter "CSM"
                DefaultAttributeContainer newAttrContainer = (DefaultAttributeContainer)cNode.getAttributeContainer();
                try{
                    newAttrContainer.setConstraintParameter("CSM");
                }catch(WTPropertyVetoException e){
                    if(logger.isTraceEnabled()) logger.trace(e.getLocalizedMessage(),e);
                    throw(new CSMClassificationNavigationException(e.getMessage()));
                }
                cNode.setConstraintException(null);
                //As we set the attribute container values, we ensure that the deleted values are first removed
                //from the targetNode before we can add new values to the targetNode
                for(int deleteIndex=0; (aDel !=null) && (deleteIndex < aDel.length); deleteIndex++) {
                    newAttrContainer.deleteAttributeValues(aDel[deleteIndex].getDefinition());
                }
                for(int addIndex=0; (aNew !=null) && (addIndex < aNew.length); addIndex++) {
                    newAttrContainer.addAttributeValue(aNew[addIndex]);
                }
                for(int addConstraintIndex=0; (aConstraints !=null) && (addConstraintIndex < aConstraints.length); addConstraintIndex++) {
                    if (aConstraints[addConstraintIndex] instanceof CSMContainerConstraintDefaultView) {
                        CSMContainerConstraint containerConstraint = CSMConstraintObjectsFactory.newCSMContainerConstraint((CSMContainerConstraintDefaultView)aConstraints[addConstraintIndex], cNode);
                        containerConstraint = (CSMContainerConstraint)PersistenceHelper.manager.store(containerConstraint);
                    }  else if (aConstraints[addConstraintIndex] instanceof CSMSingleDefConstraintDefaultView) {
                        CSMSingleDefConstraint singleDefConstraint = CSMConstraintObjectsFactory.newCSMSingleDefConstraint((CSMSingleDefConstraintDefaultView)aConstraints[addConstraintIndex], cNode);
                        singleDefConstraint = (CSMSingleDefConstraint)PersistenceHelper.manager.store(singleDefConstraint);
                    }
                }
                cNode.setAttributeContainer(newAttrContainer);
                // The node is added to the result before modify, so on a constraint violation the
                // caught node with its exception recorded is still returned.
                cnva.addElement(cNode);
                cNode = (ClassificationNode)PersistenceHelper.manager.modify(cNode);
                tx.commit();
                tx = null;
        }catch (RemoteException re) {
            if(logger.isTraceEnabled()) logger.trace(re.getLocalizedMessage(),re);
                throw(new WTException(re.getMessage()));
        }catch(IBAConstraintException e){
                cNode.setConstraintException(e);
        }finally{
            if(tx!=null){
                tx.rollback();
            }
        }
            recurseCopyAttributesToChildren(ctChildren, cnva, aNew, aDel, aConstraints);
        }
    }
    /**
     * Tells whether the cached classification structures must be re-queried.
     * @return true if either reset flag is set, false otherwise.
     */
    public static boolean resetClassificationStructures() {
        // A reset is needed when either flag is set; keeping two flags means a reset raised while
        // a refresh is running is not lost when that refresh finishes.
        boolean result = (cStructuresInit1 || cStructuresInit2);
        // The message is gated on trace level but written at error level, so it only appears with
        // trace on and then shows as an error entry.
        if (logger.isTraceEnabled()) logger.error("resetClassificationStructures returning "+result);
        return result;
    }

    /**
     * This method can be used to reset a unique stored value flag used to
     * check though query the status of a classification structures.
     * @param flag true if state is not current, false otherwise.
     */
    public static void setClassificationStructures(boolean flag) {
        cStructuresInit1=flag;
        cStructuresInit2=flag;
    }

    /**
     * This is FOR INTERNAL USE ONLY! It is used as the callback method
     * for the local TransactionListener object that sets the flag used
     * to determine if the data object should re-query the database
     * for classification structures.
     */
    public static void setClassificationStructures() {
        // Besides flagging this JVM, the CLEAR entry is put in the shared cache; its removal
        // elsewhere calls removeEntry, which flags the structures for reset there too.
        setClassificationStructures(true);
        cStructCache.put(ClassificationStructureCache.CLEAR,ClassificationStructureCache.CLEAR);
    }

    /**
     * Flags the cached classification structures for reset when a transaction commits.
     */
   static class CstructReset implements TransactionListener {


       /**
        * The reset runs only on commit, so a rolled-back create, update or delete of a structure
        * leaves the cache untouched.
        */
       public void notifyCommit() {
           setClassificationStructures();
       }


       public void notifyRollback() {
       }
    }
    /**
     * Static Inner Class for knowing when the Cache of Classiifcation Structures has been emptied.
     */
    public static class ClassificationStructureCache extends CacheManager {

        public final static String CLEAR = "CLEAR";
        /**
         * Constructor for super class
         */
        public ClassificationStructureCache() throws RemoteException {}

        /**
         * Force a cache of 1 element.
         * @return 1
         */
        public int getDefaultSize() { return 1;}

        /**
         * When the element is removed, flag classification structures for reset.
         * @param o the cached element (ignored)
         */
        protected void removeEntry(Object o) {
            // Any eviction of the single cached element, including one caused by a CLEAR put on
            // another server, marks the local structure array stale.
            setClassificationStructures(true);
        }


    }

    /**
     * Checks if an external transaction listener provider exists with the given
     * key. If so the provider returns a listener that will listen for the event.
     * The new Listeners will be added the transaction.
     * @param tx - The transaction to use.
     * @param key - The key used to query providers for a transaction listener.
     */
    private void addListenersToTransaction(Transaction tx, String key){


        Iterator it;

       // Providers are iterated under the same lock that guards add and remove, so registration
       // cannot change the list mid-iteration; a listener that fails to register is logged and
       // skipped.
       synchronized(providers){
           for(it = providers.iterator();it.hasNext();){

               TransactionListenerProvider tlp = (TransactionListenerProvider)it.next();
               TransactionListener tl = tlp.getTransactionListener(key);
               if (tl!=null) {
                   try {
                       tx.addLocalTransactionListener(tl);
                   } catch (PersistenceException pe) {
                       logger.error(pe.getLocalizedMessage(),pe);
                   }
               }
           }
       }

    }

    public static void addTransactionListenerProvider(TransactionListenerProvider tlp){
        synchronized(providers) {
            // A null provider is ignored; the same provider added twice is called twice.
            if (tlp!=null) providers.add(tlp);
        }
    }

    public static void removeTransactionListenerProvider(TransactionListenerProvider tlp){
        synchronized(providers) {
            if (tlp!=null) providers.remove(tlp);
        }
    }

}
