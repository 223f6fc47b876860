/*
 * Keeps CollaborationInfo records that tie a local persistable to its counterpart in another
 * repository, identified by a repository id, a remote id and a repository type (owning, last
 * known, birth or info). Startup registers listeners, so object removal, profile-group disabling
 * and federation imports drive the create, store, update and remove methods. An import runs three
 * passes in a fixed order: the info-repository pass first, which takes the objects it handled out
 * of the shared import map's key set, and then the owning and last-known passes. Each pass builds
 * unsaved infos from per-object input parameters and looks up existing rows by local id, class
 * name and repository type. It then stores the new infos after validation and merges the rest into
 * the stored rows. Info-repository lookups use their own queries, which can add a repository id
 * filter, instead of the generic by-type query.
 */
package wt.fedInfra.collaboration;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.facade.ixb.CollaborationInfoInputParametersIfc;
import wt.facade.ixb.FederationImportEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fedInfra.LogHelper;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesEvent;
import wt.org.WTGroup;
import wt.pds.InvalidAssociationException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtilityServiceHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.OwningRepositoryLocalObject;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;

public class StandardCollaborationInfoService extends StandardManager implements CollaborationInfoService {

    /**
     * Attribute path of the local object's numeric id inside the stored local reference. Lookups
     * by local object pair it with LOCALCLASSNAME, so a row matches on both id and class name.
     */
    private static final String LOCALID = "localObjectReference.key.id";

    /**
     * Attribute path of the local object's class name inside the stored local reference, used next
     * to LOCALID in every local-object lookup.
     */
    private static final String LOCALCLASSNAME = "localObjectReference.key.classname";

    /**
     * Type name handed to the typed utility service when a new info is built from an attribute
     * map; the resulting reference is set only when that lookup returns one.
     */
    public static final String COLLABORATIONINFO_DEFAULT_TYPE_DEF = "wt.fedInfra.collaboration.CollaborationInfo";

    /**
     * Receives the info messages for skipped stale updates and for incoming attributes that have
     * no definition in this system.
     */
    private static final Logger logger = LogHelper.getLogger();

    public static String COLLABORATION_OBJECTS_PROPERTY = "wt.ixb.import.collaborationObjects";

    /**
     * Factory method: initialize runs before the instance is returned, so callers get a manager
     * that has already gone through StandardManager's setup.
     */
    public static StandardCollaborationInfoService newStandardCollaborationInfoService() throws WTException {
        StandardCollaborationInfoService instance = new StandardCollaborationInfoService();
        instance.initialize();
        return instance;
    }

    /**
     * Registers three vetoable multi-object listeners on the manager service, one each for
     * persistence REMOVE, federation CREATE_COLLABORATION_EVENT and organization PRE_DISABLE. Each
     * listener hands its event to a method of this class.
     */
    @Override
    protected void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(new ServiceEventListenerAdapter( StandardCollaborationInfoService.class.getName() ) {

            @Override
            public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
                // The event target is a collection of everything being removed. Only
                // OwningRepositoryLocalObject members matter, and an empty or null subcollection
                // ends the handler without work.
                final WTCollection affectedObjects = ( WTCollection ) ( ( KeyedEvent ) event ).getEventTarget();
                final WTCollection owningRepositoryLocalObjects = affectedObjects.subCollection( OwningRepositoryLocalObject.class );
                if ( owningRepositoryLocalObjects == null || owningRepositoryLocalObjects.size() <= 0 ) {
                    return;
                }
                processPostOwnershipTransferMultiObjectEvent( owningRepositoryLocalObjects );
            }
        }, PersistenceManagerEvent.generateEventKey( "REMOVE" ) );

        // Federation import listener: the event's object-to-parameter map feeds the three import
        // passes in processFederationImportEvent.
        getManagerService().addEventListener( new ServiceEventListenerAdapter( StandardCollaborationInfoService.class.getName() ) {

            @Override
            public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
                final WTKeyedMap objAndParamMap = ( ( FederationImportEvent ) event ).getObjAndParamMap();
                processFederationImportEvent( objAndParamMap );
            }
        }, FederationImportEvent.generateEventKey( FederationImportEvent.CREATE_COLLABORATION_EVENT ) );

        getManagerService().addEventListener( new ServiceEventListenerAdapter( StandardCollaborationInfoService.class.getName() ) {

            @Override
            public void notifyVetoableMultiObjectEvent( Object event ) throws WTException {
                final boolean state = SessionServerHelper.manager.setAccessEnforced( false );
                SessionServerHelper.manager.setAccessEnforced( state );
                // Only WTGroup members of the disabled set are considered; an empty or null
                // subcollection returns at once.
                final WTCollection groupObjects = ( ( WTCollection ) ( ( KeyedEvent ) event ).getEventTarget() ).subCollection( WTGroup.class );
                if ( groupObjects == null || groupObjects.isEmpty() ) {
                    return;
                }
                final Iterator itr = groupObjects.persistableIterator();
                while ( itr.hasNext() ) {
                    final Persistable object = ( Persistable ) itr.next();
                    if ( object instanceof WTGroup ) {
                        final WTGroup group = ( WTGroup ) object;
                        // Only profile groups lose their info, and only the last-known one. The
                        // empty repository id is never read on this path, because
                        // removeCollaborationInfo reads it only for the info repository type.
                        if ( WTContainerHelper.service.isProfileGroup( group ) ) {
                            removeCollaborationInfo( ObjectReference.newObjectReference( group ), RepositoryType.LAST_KNOWN_REPOSITORY, "" );
                        }
                    }
                }
            }
        }, OrganizationServicesEvent.generateEventKey( "PRE_DISABLE" ) );

    }

    /**
     * Turns access enforcement off while the owning infos of the affected local objects are
     * deleted, then restores whatever state it had before.
     */
    private void processPostOwnershipTransferMultiObjectEvent( WTCollection localObjs ) throws WTException {
        final boolean state = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            for ( Iterator<OwningRepositoryLocalObject> itr = localObjs.persistableIterator(); itr.hasNext(); ) {
                final OwningRepositoryLocalObject orl = itr.next();
                // The info to delete belongs to the local object that the
                // OwningRepositoryLocalObject points at, not to the link object itself.
                final ObjectReference ref = ObjectReference.newObjectReference( orl.getLocalObject() );
                removeOwningCollaborationInfo( ref );
            }
        } finally {
            // Running in finally puts the earlier enforcement state back even when a removal
            // throws.
            SessionServerHelper.manager.setAccessEnforced( state );
        }
    }

    /**
     * Builds one unsaved info from input parameters. The delegate is resolved through
     * DefaultServiceProvider with the parameter object as selector and returns an attribute map. A
     * null map means no info is wanted, and null is returned.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public CollaborationInfo createCollaborationInfo( CollaborationInfoInputParametersIfc collaborationInfoInputParametersIfc, RepositoryType repositoryType )
            throws WTException {
        final CollaborationInfoDelegate collaborationInfoDelegate = ( ( CollaborationInfoDelegate ) DefaultServiceProvider.getService( CollaborationInfoDelegate.class,
                collaborationInfoInputParametersIfc ) );
        final HashMap collaborationInfoAttrMap = collaborationInfoDelegate.getCollaborationInfoAttrMap( collaborationInfoInputParametersIfc, repositoryType );
        if ( collaborationInfoAttrMap == null ) {
            return null;
        }
        // Writing the requested type into the map replaces any type the delegate supplied, so the
        // built info always carries the type the caller asked for.
        collaborationInfoAttrMap.put( "repositoryType", repositoryType );
        return createCollaborationInfo( collaborationInfoAttrMap );
    }

    /**
     * Batch form: builds one info per key of the map from that key's input parameters and keys
     * each result by the same reference. Keys whose delegate returns no map are left out of the
     * result.
     */
    public WTValuedMap createCollaborationInfo( WTKeyedMap obj2inputParamMap, RepositoryType repositoryType ) throws WTException, WTPropertyVetoException {
        WTValuedMap obj2CollaborationInfoMap = new WTValuedHashMap();
        for ( WTReference localObjReference : ( Iterable<WTReference> ) obj2inputParamMap.wtKeySet() ) {
            CollaborationInfo createCollaborationInfo = createCollaborationInfo( ( CollaborationInfoInputParametersIfc ) obj2inputParamMap.get( localObjReference ),
                    repositoryType );
            if ( createCollaborationInfo != null ) {
                // Each key is cast to ObjectReference and set as the info's local reference, so
                // the map must be keyed by object references.
                createCollaborationInfo.setLocalObjectReference( ( ObjectReference ) localObjReference );
                obj2CollaborationInfoMap.put( localObjReference, createCollaborationInfo );
            }
        }
        return obj2CollaborationInfoMap;
    }

    /**
     * Same as createCollaborationInfo, but the delegate supplies the master attribute map. The
     * local reference is left unset here; the batch form sets it.
     */
    public CollaborationInfo createMasterCollaborationInfo( CollaborationInfoInputParametersIfc collaborationInfoInputParametersIfc,
            RepositoryType repositoryType ) throws WTException {
        final CollaborationInfoDelegate collaborationInfoDelegate = ( ( CollaborationInfoDelegate ) DefaultServiceProvider.getService( CollaborationInfoDelegate.class,
                collaborationInfoInputParametersIfc ) );
        HashMap attributeMap = collaborationInfoDelegate.getMasterCollaborationInfoAttrMap( collaborationInfoInputParametersIfc, repositoryType );
        if ( attributeMap == null ) {
            return null;
        }
        attributeMap.put( "repositoryType", repositoryType );
        return createCollaborationInfo( attributeMap );
    }

    /**
     * Builds master infos only for Iterated keys; other keys are skipped by the subcollection.
     */
    public WTValuedMap createMasterCollaborationInfo( WTKeyedMap obj2inputParamMap, RepositoryType repositoryType ) throws WTException, WTPropertyVetoException, WTRuntimeException {
        WTValuedMap obj2CollaborationInfoMap = new WTValuedHashMap();
        for ( WTReference localObjReference : ( Iterable<WTReference> ) obj2inputParamMap.wtKeySet().subCollection( Iterated.class ) ) {
            CollaborationInfo createCollaborationInfo = createMasterCollaborationInfo( ( CollaborationInfoInputParametersIfc ) obj2inputParamMap.get( localObjReference ),
                    repositoryType );
            if ( createCollaborationInfo != null ) {
                // The key is resolved to its object to reach the master. The result is keyed by
                // the master reference, so two iterations of one master yield a single entry, and
                // the later one replaces the earlier.
                final Iterated iterated = ( Iterated ) localObjReference.getObject();
                final ObjectReference masterReference = iterated.getMasterReference();
                createCollaborationInfo.setLocalObjectReference( masterReference );
                obj2CollaborationInfoMap.put( masterReference, createCollaborationInfo );
            }
        }
        return obj2CollaborationInfoMap;
    }

    /**
     * Attaches the given local reference and stores through the single-object path. Either
     * argument being null fails before anything is set.
     */
    @Override
    public void storeCollaborationInfo( CollaborationInfo cInfo, ObjectReference localObjReference ) throws WTException {
        if ( localObjReference == null || cInfo == null ) {
            throw new WTException( "store CollaborationInfo Faild ! localObjectReference Or CollaboartionInfo object is null" );
        }
        try {
            // The reference has to be set before storing, because validation rejects any info
            // whose local reference is null.
            cInfo.setLocalObjectReference( localObjReference );
            storeCollaborationInfo( cInfo );
        } catch ( WTPropertyVetoException e ) {
            e.printStackTrace();
            throw new WTException( e );
        } catch ( WTException e ) {
            e.printStackTrace();
            throw new WTException( e );
        }
    }

    /**
     * Wraps one info in a collection so the batch path, with its validation and transaction,
     * handles it; null is rejected.
     */
    @Override
    public void storeCollaborationInfo( CollaborationInfo collaborationInfo ) throws WTException {
        if ( collaborationInfo != null ) {
            WTCollection objectsToBeStored = new WTArrayList();
            objectsToBeStored.add( collaborationInfo );
            storeCollaborationInfo( objectsToBeStored );
        } else {
            throw new WTException( "Store collaboartionInfo failed ! collaborationInfo should not be null" );
        }
    }

    /**
     * Validates the whole collection unless the method context carries the skip marker, then
     * stores everything in one transaction.
     */
    @Override
    public void storeCollaborationInfo( WTCollection collaborationInfoObjList ) throws WTException {
        boolean validStore = false;
        String skipCollabInfoValidations = null;

        MethodContext methodContext = MethodContext.getContext();
        // validations are skipped when the method context carries the skip marker
        if ( methodContext.containsKey( "skip_collaborationinfo_validations" ) ) {
            skipCollabInfoValidations = ( String ) methodContext.get( "skip_collaborationinfo_validations" );
        }
        // Skipping needs both the key and a value equal to the marker text. A null value or any
        // other value still runs validation.
        if ( skipCollabInfoValidations != null && skipCollabInfoValidations.equals( "skip_collaborationinfo_validations" ) ) {
            validStore = true;
        } else {
            validStore = validateCollaborationInfoBeforeStore( collaborationInfoObjList );
        }

        if ( validStore ) {
            // tr is cleared after commit, so the finally block rolls back only when store or
            // commit threw.
            Transaction tr = new Transaction();
            try {
                tr.start();
                PersistenceHelper.manager.store( collaborationInfoObjList );
                tr.commit();
                tr = null;
            } catch ( UniquenessException e ) {
                // A uniqueness failure is wrapped in a WTException; other exceptions propagate
                // unchanged after the rollback.
                throw new WTException( e );
            } finally {
                if ( tr != null ) {
                    tr.rollback();
                }
            }
        } else {

            // Rule failures throw inside validation, so this is reached only when validation
            // returned false, meaning no element went through a branch that sets validInput.
            throw new WTException( "Store CollaborationInfo failed ! collection contains one or more invalid collaborationInfo Objects" );
        }
    }

    /**
     * Checks each info against the rules for its repository type and throws on the first rule
     * broken. The result becomes true once any element passes its branch, and it is never set back
     * to false.
     */
    private boolean validateCollaborationInfoBeforeStore( WTCollection collaborationInfoObjList ) throws WTException {
        boolean validInput = false;
        // throw exception if input collection is null or empty
        if ( collaborationInfoObjList == null || collaborationInfoObjList.size() <= 0 ) {
            throw new WTException( "CollaboartionInfo object collection is null or collection contains zero collaboartionInfo object" );
        }
        try {
            for ( Iterator<CollaborationInfo> iterator = collaborationInfoObjList.persistableIterator(); iterator.hasNext(); ) {
                Persistable localObj = null;
                final CollaborationInfo collaborationInfo = iterator.next();
                // throw exception if any of the CollaborationInfo in input collection is null
                if ( collaborationInfo == null ) {
                    throw new WTException( "Store collaborationInfo failed ! CollaborationInfo should not be null" );
                }
                // RULE - CollaborationInfo objects cant be stored with null localObjectReference
                if ( collaborationInfo.getLocalObjectReference() == null ) {
                    throw new WTException( "Store collaborationInfo failed ! Please set localObjectReference to collaborationInfo" );
                }
                // Resolves the local reference to the object, which the type checks and
                // federatable lookups below need.
                localObj = collaborationInfo.getLocalObject();
                RepositoryType passedRepositoryType = collaborationInfo.getRepositoryType();
                if ( passedRepositoryType == null ) {
                    throw new WTException( "CollaborationInfo should not have RepositoryType null, Please set correct RepositoryType" );
                }
                String repositoryId = collaborationInfo.getRepositoryID();
                // Only the text before the first '|' of the stored repository id is compared with
                // repository guids below.
                String repositoryGuid = null;
                if ( repositoryId != null ) {
                    repositoryGuid = getGuildFromRepositoryString( repositoryId );
                }

                /* OWNING REPOSITORY VALIDATIONS BEGIN */
                if ( RepositoryType.OWNING_REPOSITORY.toString().equals( passedRepositoryType.toString() ) ) {

                    // Owning infos are accepted only for Federatable local objects; anything else
                    // throws in the else branch.
                    if ( ( localObj instanceof Federatable ) ) {
                        if ( ( ( Federatable ) localObj ).getFederatableInfo() == null ) {
                            // getUfid is called first when the object has no federatable info yet,
                            // before the next lines read that info.
                            FederatableServerHelper.service.getUfid( ( Federatable ) localObj );
                        }
                        // RULE - For local objects owning type collaborationInfo should not be populated
                        Repository owningRepository = ( ( Federatable ) localObj ).getFederatableInfo().getOwningRepository();
                        // An iteration without its own owning repository falls back to its
                        // master's owning repository.
                        if ( owningRepository == null && ( localObj instanceof Iterated ) ) {
                            owningRepository = ( ( Federatable ) ( ( Iterated ) localObj ).getMaster() ).getFederatableInfo().getOwningRepository();
                        }
                        // An object with no owning repository at all counts as locally owned and
                        // is rejected, the same as one whose owning repository is local.
                        boolean islocallyOwned = true;
                        if ( owningRepository != null ) {
                            islocallyOwned = owningRepository.isLocal();
                        }
                        if ( islocallyOwned ) {
                            throw new WTException( "Store collaborationInfo failed ! CollaborationInfo of owning type should not be populated for local objects." );
                        }

                        String owningRepId = null;
                        if ( owningRepository != null ) {
                            owningRepId = owningRepository.getGuid();
                        }

                        // RULE - For remote objects user passed reposaitoryID should not be null and also need to be exists owning
                        // repository id
                        if ( repositoryGuid != null && repositoryGuid.equalsIgnoreCase( owningRepId ) ) {
                            validInput = true;
                        } else {
                            throw new WTException( "Store collaborationInfo failed ! CollaborationInfo has invalid owning repositoryId" );
                        }
                    } else {
                        throw new WTException( "Store collaborationInfo failed ! Owning type CollaborationInfo should be populated for federatable objects only" );
                    }
                }
                /* OWNING REPOSITORY VALIDATIONS END */

                /* LAST KNOWN REPOSITORY VALIDATIONS BEGIN */
                else if ( RepositoryType.LAST_KNOWN_REPOSITORY.toString().equals( passedRepositoryType.toString() ) ) {
                    if ( ( localObj instanceof Federatable ) ) {
                        // Guid of this system's repository, compared below with the object's
                        // last-known repository.
                        String currentRepositoryId = FederatableServerHelper.getLocalRepository().getGuid();
                        if ( ( ( Federatable ) localObj ).getFederatableInfo() == null ) {
                            FederatableServerHelper.service.getUfid( ( Federatable ) localObj );
                        }
                        Repository lastKnownRepository = ( ( Federatable ) localObj ).getFederatableInfo().getLastKnownRepository();
                        String guid = lastKnownRepository.getGuid();
                        // RULE - For remote objects user passed RepositoryId should not be null and also need to be same as objects
                        // last known repository
                        if ( ! currentRepositoryId.equalsIgnoreCase( guid ) ) {
                            if ( repositoryGuid != null && repositoryGuid.equalsIgnoreCase( guid ) ) {
                                validInput = true;
                            } else {
                                throw new WTException( "Store collaborationInfo failed ! CollaborationInfo has invalid last known RepositoryId" );
                            }
                        } else {
                            // RULE - For objects last known in the local system the passed repository id must name another repository
                            if ( lastKnownRepository.isLocal() && repositoryGuid != null && ! repositoryGuid.equalsIgnoreCase( currentRepositoryId ) ) {
                                validInput = true;
                            } else {
                                throw new WTException( "Store collaborationInfo failed ! Last known or Source type CollaborationInfo should not be populated for local system as source " );
                            }
                        }
                    } else {
                        // Last-known infos for non-federatable objects pass without any repository
                        // check.
                        validInput = true;
                    }
                }
                /* LAST KNOWN REPOSITORY VALIDATIONS END */

                /* BIRTH REPOSITORY VALIDATIONS BEGIN */
                else if ( RepositoryType.BIRTH_REPOSITORY.toString().equals( passedRepositoryType.toString() ) ) {
                    // RULE - Birth repository type collaboartionInfo is applicable only for those federatable objects who does not have
                    // local
                    // repository as birth repository
                    if ( ( localObj instanceof Federatable ) ) {
                        // Birth infos are refused when FederatableServerHelper.isLocalRepository
                        // reports true for the object.
                        if ( FederatableServerHelper.isLocalRepository( ( Federatable ) localObj ) ) {
                            throw new WTException(
                                    "Store collaborationInfo failed ! Birth type collaborationInfo is populated only for those federatable objects for which local system is not birth repository" );
                        }

                        if ( ( ( Federatable ) localObj ).getFederatableInfo() == null ) {
                            FederatableServerHelper.service.getUfid( ( Federatable ) localObj );
                        }
                        // The expected guid comes from the birth repository recorded in the ufid's
                        // remote info, and the passed guid must match it ignoring case.
                        Repository birthRepository = ( ( Federatable ) localObj ).getFederatableInfo().getUfid().getRemoteInfo().getBirthRepository();
                        if ( ! ( repositoryGuid != null && repositoryGuid.equalsIgnoreCase( birthRepository.getGuid() ) ) ) {
                            throw new WTException( "Store collaborationInfo failed ! CollaborationInfo has invalid Birth repositoryId" );
                        }
                        validInput = true;
                    } else {
                        // Birth infos for non-federatable objects pass without further checks.
                        validInput = true;
                    }
                }
                /* BIRTH REPOSITORY VALIDATIONS END */

                /* INFO REPOSITORY VALIDATIONS BEGIN */
                else if ( RepositoryType.INFO_REPOSITORY.toString().equals( passedRepositoryType.toString() ) ) {
                    // Info-repository infos pass with no checks, which is also why the info type
                    // can hold several rows per object.
                    validInput = true;
                }
                /* INFO REPOSITORY VALIDATIONS END */
            }
        } catch ( WTException e ) {
            // Any rule failure is printed and rethrown wrapped, so callers see the rule's message
            // as the cause.
            e.printStackTrace();
            throw new WTException( e );
        }
        return validInput;
    }

    /**
     * Loads the owning info stored for localObjRef, merges the incoming values into it and saves
     * it. Unlike updateCollaborationInfo, this path has no staleness check, so a lower update
     * count still overwrites.
     */
    @Override
    public CollaborationInfo updateOwningCollaborationInfo( CollaborationInfo updatedCollabInfo, ObjectReference localObjRef ) throws WTException {
        CollaborationInfo returnResult = null;
        try {
            if ( updatedCollabInfo.getLocalObjectReference() == null ) {
                throw new WTException( "Update CollaborationInfo failed ! updatedCollaborationInfo can not have null localObjectReference " );
            }
            CollaborationInfo dbCollabInfo = getOwningCollaborationInfo( localObjRef );
            if ( dbCollabInfo == null ) {
                throw new WTException( "Update CollaborationInfo failed ! CollaborationInfo object not exist in the database " );
            } else if ( dbCollabInfo.getLocalObjectReference().equals( updatedCollabInfo.getLocalObjectReference() ) ) {
                returnResult = mergeCollaborationInfo( dbCollabInfo, updatedCollabInfo );
                PersistenceHelper.manager.save( returnResult );
            } else {
                throw new WTException( "Update CollaborationInfo failed ! Should not modify localObjectReference of collaboartionInfo" );
            }
        } catch ( WTException e ) {
            throw new WTException( e );
        }
        return returnResult;
    }

    /**
     * Updates the stored info of the incoming info's type for localObjRef. Info-repository rows
     * are found by repository id, and the other types by type. A missing row throws, and a stale
     * incoming info is returned without saving.
     */
    @Override
    public CollaborationInfo updateCollaborationInfo( CollaborationInfo updatedCollabInfo, ObjectReference localObjRef ) throws WTException {
        CollaborationInfo returnResult = null;
        CollaborationInfo dbCollabInfo = null;
        final RepositoryType repositoryType = updatedCollabInfo.getRepositoryType();
        if ( updatedCollabInfo.getLocalObjectReference() == null ) {
            throw new WTException( "Update CollaborationInfo failed ! updatedCollaborationInfo can not have null localObjectReference " );
        }
        if ( RepositoryType.INFO_REPOSITORY.toString().equals( repositoryType.toString() ) ) {
            // For Info repository, the flow will be coming with localObjectReference and repositoryID
            // from localObjectReference and repositoryID (passed by user), we will determine the one/ only collab info to be
            // updated
            dbCollabInfo = getInfoRepositoryCollaborationInfo( localObjRef, updatedCollabInfo.getRepositoryID() );
        } else {
            dbCollabInfo = getCollaborationInfo( localObjRef, repositoryType );
        }
        if ( dbCollabInfo == null ) {
            throw new WTException( "Update CollaborationInfo failed ! CollaborationInfo object not exist in the database " );
        } else if ( dbCollabInfo.getLocalObjectReference().equals( updatedCollabInfo.getLocalObjectReference() ) ) {
            // The staleness check runs only when both carry the same repository id. Example:
            // stored count 5 and incoming 3 is stale, so the incoming object is returned unsaved;
            // incoming 5 or 6 is merged and saved. Different repository ids always merge.
            if ( dbCollabInfo.getRepositoryID().equals( updatedCollabInfo.getRepositoryID() ) && isObjectStale( updatedCollabInfo, dbCollabInfo ) ) {
                logger.info( "Not updating Collaboration Info as Collaboration Info Object is stale - " + updatedCollabInfo );
                returnResult = updatedCollabInfo;
            } else {
                returnResult = mergeCollaborationInfo( dbCollabInfo, updatedCollabInfo );
                PersistenceHelper.manager.save( returnResult );
            }
        } else {
            throw new WTException( "Update CollaborationInfo failed ! Should not modify localObjectReference of collaboartionInfo" );
        }
        return returnResult;
    }

    /**
     * Batch update: existing rows are looked up for every key of the map and merged with the
     * incoming info under the same key. All merged rows are saved in one call.
     */
    @Override
    public void updateCollaborationInfo( WTValuedMap obj2CollaborationInfoMap, RepositoryType type ) throws WTException {
        if ( type == null || obj2CollaborationInfoMap == null ) {
            throw new WTException( "Update CollaborationInfo failed ! RepositoryType or persistable2CollaborationInfoMap is null" );
        }

        try {
            CollaborationInfo updatedCollaborationInfo = null;
            CollaborationInfo dbCollaborationInfo = null;
            WTValuedMap dbLocalObj2CollabInfoMap = null;
            final WTCollection updatedCollaborationInfoObjects = new WTArrayList();

            if ( obj2CollaborationInfoMap != null && obj2CollaborationInfoMap.size() > 0 ) {
                // The first incoming value's repository id is used to look up info-repository rows
                // for the whole batch.
                updatedCollaborationInfo = ( CollaborationInfo ) obj2CollaborationInfoMap.wtValues().persistableIterator().next();
                if ( RepositoryType.INFO_REPOSITORY.toString().equals( type.toString() ) ) {
                    // For Info repository, the flow will be coming with localObjectReference and repositoryID
                    // from localObjectReference and repositoryID (passed by user), we will determine the one/ only collab info to be
                    // updated
                    dbLocalObj2CollabInfoMap = getInfoRepositoryCollaborationInfoObjects( obj2CollaborationInfoMap.wtKeySet(), updatedCollaborationInfo.getRepositoryID() );
                } else {
                    dbLocalObj2CollabInfoMap = getCollaborationInfo( obj2CollaborationInfoMap.wtKeySet(), type );
                }

                // The loop walks the stored rows, so incoming keys without a stored row are
                // skipped here instead of raising an error.
                for ( Iterator<WTKeyedMap.WTEntry> itr = dbLocalObj2CollabInfoMap.entrySet().iterator(); itr.hasNext(); ) {
                    final WTKeyedMap.WTEntry entry = itr.next();
                    final WTReference dbLocalObjRef = entry.getKeyAsReference();
                    // The map stores its values as references, so each one is resolved to the
                    // stored info object.
                    dbCollaborationInfo = ( CollaborationInfo ) ( ( WTReference ) entry.getValue() ).getObject();
                    // The incoming info is fetched with the stored row's key, so both maps must be
                    // keyed by the same local references.
                    updatedCollaborationInfo = ( CollaborationInfo ) obj2CollaborationInfoMap.getPersistable( dbLocalObjRef );
                    if ( dbCollaborationInfo.getLocalObjectReference().equals( updatedCollaborationInfo.getLocalObjectReference() ) ) {
                        if ( dbCollaborationInfo.getRepositoryID().equals( updatedCollaborationInfo.getRepositoryID() ) && isObjectStale( updatedCollaborationInfo, dbCollaborationInfo ) ) {
                            logger.info( "Not updating Collaboration Info as Collaboration Info Object is stale - " + updatedCollaborationInfo );
                        } else {
                            updatedCollaborationInfoObjects.add( mergeCollaborationInfo( dbCollaborationInfo, updatedCollaborationInfo ) );
                        }
                    } else {
                        throw new WTException( "Update CollaborationInfo failed ! Should not modify localObjectReference of collaboartionInfo Object" );
                    }
                }
            }
            // An empty input map skips the lookup and reaches this save with an empty collection;
            // stale entries are simply left out.
            PersistenceHelper.manager.save( updatedCollaborationInfoObjects );
        } catch ( WTException e ) {
            throw new WTException( e );
        }
    }

    /**
     * Owning form of the batch update; unlike the single updateOwningCollaborationInfo, it goes
     * through the staleness check of the batch path.
     */
    @Override
    public void updateOwningCollaborationInfo( WTValuedMap obj2CollaborationInfoMap ) throws WTException {
        updateCollaborationInfo( obj2CollaborationInfoMap, RepositoryType.OWNING_REPOSITORY );
    }

    /**
     * Copies incoming values onto a refreshed copy of the stored info and returns that copy for
     * the caller to save. Soft attributes are replaced for non-owning types and merged attribute
     * by attribute for owning ones.
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private CollaborationInfo mergeCollaborationInfo( CollaborationInfo dbCollabInfo, CollaborationInfo updatedCollabInfo ) throws WTException {

        try {
            CollaborationInfo dbCollabObjToBeUpdated = null;
            try {
                // The stored info's attribute container is refreshed first, so the merge below
                // compares against its current attribute values.
                dbCollabObjToBeUpdated = ( CollaborationInfo ) IBAValueHelper.service.refreshAttributeContainer( dbCollabInfo, null, null, null );

            } catch ( RemoteException e ) {
                e.printStackTrace();
                throw new WTException( e );
            }

            DefaultAttributeContainer dbContainer = ( DefaultAttributeContainer ) dbCollabObjToBeUpdated.getAttributeContainer();

            // Update the Common attributes of collaborationInfo object
            dbCollabObjToBeUpdated.setExportedTime( updatedCollabInfo.getExportedTime() );
            dbCollabObjToBeUpdated.setLcName( updatedCollabInfo.getLcName() );
            dbCollabObjToBeUpdated.setLcState( updatedCollabInfo.getLcState() );
            dbCollabObjToBeUpdated.setRevisionPosition( updatedCollabInfo.getRevisionPosition() );
            dbCollabObjToBeUpdated.setRevisionLabel( updatedCollabInfo.getRevisionLabel() );
            dbCollabObjToBeUpdated.setIterationLabel( updatedCollabInfo.getIterationLabel() );
            dbCollabObjToBeUpdated.setIterationPosition( updatedCollabInfo.getIterationPosition() );
            dbCollabObjToBeUpdated.setLocation( updatedCollabInfo.getLocation() );
            dbCollabObjToBeUpdated.setRemoteID( updatedCollabInfo.getRemoteID() );
            dbCollabObjToBeUpdated.setRepositoryID( updatedCollabInfo.getRepositoryID() );
            dbCollabObjToBeUpdated.setRepositoryType( updatedCollabInfo.getRepositoryType() );
            dbCollabObjToBeUpdated.setLocalObject( updatedCollabInfo.getLocalObject() );
            dbCollabObjToBeUpdated.setLocalObjectReference( updatedCollabInfo.getLocalObjectReference() );
            dbCollabObjToBeUpdated.setUpdateCount( updatedCollabInfo.getUpdateCount() );
            if ( updatedCollabInfo.getTypeDefinitionReference() != null )
                dbCollabObjToBeUpdated.setTypeDefinitionReference( updatedCollabInfo.getTypeDefinitionReference() );

            DefaultAttributeContainer recCont = ( DefaultAttributeContainer ) updatedCollabInfo.getAttributeContainer();

            // Update Iba values of collaborationInfo object

            if ( ! updatedCollabInfo.getRepositoryType().equals( RepositoryType.OWNING_REPOSITORY ) ) {
                // we can directly assign iba values of incoming collaboartionInfo object, if collaborationInfo object is not
                // owning type
                if ( recCont != null )
                    dbCollabObjToBeUpdated.setAttributeContainer( recCont );
                else if ( dbContainer != null )
                    dbContainer.clearContainer();
            } else {
                // For owning type collaborationInfo merge existing iba values and latest iba values
                if ( recCont != null ) {
                    // Owning merge: with no stored container, the incoming one is taken as is;
                    // with no incoming container, nothing changes.
                    if ( dbContainer == null ) {
                        dbCollabObjToBeUpdated.setAttributeContainer( recCont );
                    } else {
                        DefaultAttributeContainer finalCont = dbContainer;

                        AbstractValueView[] dbAttrValues = ( ( DefaultAttributeContainer ) dbCollabObjToBeUpdated.getAttributeContainer() ).getAttributeValues();
                        AbstractValueView[] recAttrValues = recCont.getAttributeValues();

                        // If either side has no values, the side that has them is used and no
                        // per-attribute merge happens.
                        if ( recAttrValues == null ) {
                            dbCollabObjToBeUpdated.setAttributeContainer( finalCont );
                        } else if ( dbAttrValues == null ) {
                            dbCollabObjToBeUpdated.setAttributeContainer( recCont );
                        } else {
                            // Example: stored "Weight" and "Color", incoming "weight" and "Size",
                            // all defined locally. Weight is updated because names compare
                            // ignoring case, Size is added, and Color stays as it was.
                            for ( int i = 0; i < recAttrValues.length; i++ ) {
                                AbstractValueView recValue = recAttrValues[ i ];
                                AttributeDefDefaultView definition = recValue.getDefinition();
                                String attrName = definition.getName();
                                AttributeDefDefaultView adv = null;
                                boolean found = false;
                                try {
                                    // An incoming attribute whose name has no local definition is
                                    // logged and dropped rather than added.
                                    adv = IBADefinitionHelper.service.getAttributeDefDefaultViewByPath( attrName );
                                } catch ( RemoteException e ) {
                                    throw new WTException( e );
                                }
                                if ( adv == null ) {
                                    logger.info( "Skipping information for attribute : " + attrName + " as the importing party have not expressed interest" );
                                } else {
                                    for ( int j = 0; j < dbAttrValues.length; j++ ) {
                                        AbstractValueView dbValue = dbAttrValues[ j ];
                                        if ( dbValue.getDefinition().getName().equalsIgnoreCase( definition.getName() ) ) {
                                            found = true;
                                            // the attribute is already present in the local system, so update its value
                                            finalCont.updateAttributeValue( recValue );
                                            break;
                                        }
                                    }
                                    if ( ! found ) {
                                        // Now add new attribute, because there is attribute which is not present in local system
                                        finalCont.addAttributeValue( recValue );
                                    }
                                }
                            }
                            dbCollabObjToBeUpdated.setAttributeContainer( finalCont );
                            try {
                                // The attribute holder is written only after a per-attribute
                                // merge; the other branches return with the container set and no
                                // holder update.
                                IBAValueHelper.service.updateIBAHolder( dbCollabObjToBeUpdated, null, null, null );
                            } catch ( RemoteException e ) {
                                throw new WTException( e );
                            }
                            return dbCollabObjToBeUpdated;
                        }
                    }
                }

            }
            return dbCollabObjToBeUpdated;
        } catch ( WTPropertyVetoException e ) {
            throw new WTException( e );
        }
    }

    /**
     * Deletes the single info for a local object and type in its own transaction. Info-repository
     * rows are found by repository id; nothing found means nothing happens.
     */
    @Override
    public void removeCollaborationInfo( ObjectReference localObjRef, RepositoryType type, String repositoryID ) throws WTException {
        CollaborationInfo collabInfo = null;
        Transaction trans = new Transaction();
        // Info-repository lookups are routed here because getCollaborationInfo throws for that
        // type.
        if ( RepositoryType.INFO_REPOSITORY.toString().equals( type.toString() ) ) {
            collabInfo = getInfoRepositoryCollaborationInfo( localObjRef, repositoryID );
        } else {
            collabInfo = getCollaborationInfo( localObjRef, type );
        }
        if ( collabInfo != null ) {
            try {
                // trans is cleared after commit, so the finally block rolls back only when delete
                // or commit failed.
                trans.start();
                PersistenceHelper.manager.delete( collabInfo );
                trans.commit();
                trans = null;
            } catch ( WTException e ) {
                e.printStackTrace();
                throw new WTException( e );
            } finally {
                if ( trans != null ) {
                    trans.rollback();
                }
            }
        }
    }

    /**
     * Single-reference form that wraps the reference in a collection; a null reference is
     * rejected.
     */
    @Override
    public void removeOwningCollaborationInfo( ObjectReference localObjRef ) throws WTException {
        if ( localObjRef != null ) {
            WTCollection localObjColl = new WTArrayList();
            localObjColl.add( localObjRef );
            removeOwningCollaborationInfo( localObjColl );
        } else {
            throw new WTException( "Remove collaboartioNInfo failed! LocalObjRef should not be null" );
        }
    }

    /**
     * Finds the owning infos of all given references in one query and deletes them with one delete
     * call.
     */
    @Override
    public void removeOwningCollaborationInfo( WTCollection localObjRefs ) throws WTException {
        try {
            WTValuedMap dbLocalObj2CollabInfoMap = getCollaborationInfo( localObjRefs, RepositoryType.OWNING_REPOSITORY );
            if ( dbLocalObj2CollabInfoMap != null ) {
                // A set gathers the found infos so that each one is handed to the delete call
                // once.
                WTSet collabInfoDBObjects = new WTHashSet();
                for ( Iterator<WTValuedMap.WTValuedEntry> itr = dbLocalObj2CollabInfoMap.entrySet().iterator(); itr.hasNext(); ) {
                    final WTValuedMap.WTValuedEntry entry = itr.next();
                    collabInfoDBObjects.add( ( CollaborationInfo ) entry.getValueAsPersistable() );
                }
                PersistenceHelper.manager.delete( collabInfoDBObjects );
            }
        } catch ( WTException e ) {
            throw new WTException( e );
        }
    }

    /**
     * Shortcut for the generic single lookup with the owning repository type.
     */
    @Override
    public CollaborationInfo getOwningCollaborationInfo( ObjectReference localObjRef ) throws WTException {
        return getCollaborationInfo( localObjRef, RepositoryType.OWNING_REPOSITORY );
    }

    /**
     * Loads the stored infos of one type for many local objects in a single query and returns them
     * keyed by each row's local reference.
     */
    @Override
    public WTValuedMap getCollaborationInfo( WTCollection localObjRefs, RepositoryType type ) throws WTException {
        try {
            final WTValuedMap objId2CollaborationInfoMap = new WTValuedHashMap();
            // Null or empty input yields an empty map, not null.
            if ( localObjRefs == null || localObjRefs.size() == 0 ) {
                return objId2CollaborationInfoMap;
            }

            List<String> classNames = new ArrayList<String>();

            // One class name is collected for each class that the collection's class iterator
            // yields, to restrict matches by class.
            Iterator itr = localObjRefs.classIterator();
            while ( itr.hasNext() ) {
                Class referencedClass = ( Class ) itr.next();
                classNames.add( referencedClass.getName() );
            }
            String[] referencedClassNames = Arrays.copyOf( classNames.toArray(), classNames.size(), String[].class );

            String repositoryType = type.toString();

            if ( referencedClassNames == null || repositoryType == null ) {
                return null;
            }
            Class collaborationInfoClass = wt.fedInfra.collaboration.CollaborationInfo.class;
            final QuerySpec querySpec = new QuerySpec( collaborationInfoClass );

            ClassAttribute localObjectId = new ClassAttribute( collaborationInfoClass, LOCALID );
            // Ids and class names are two separate IN lists, so a row matches when its id is in
            // the first list and its class name is in the second.
            querySpec.appendWhere( new SearchCondition( localObjectId, "IN", new ArrayExpression( localObjRefs.toIdArray() ) ), new int[] {} );

            querySpec.appendAnd();

            ClassAttribute localObjectClass = new ClassAttribute( collaborationInfoClass, LOCALCLASSNAME );
            querySpec.appendWhere( new SearchCondition( localObjectClass, "IN", new ArrayExpression( referencedClassNames ) ), new int[] {} );

            querySpec.appendAnd();

            querySpec.appendWhere( new SearchCondition( collaborationInfoClass, "repositoryType", "=", type ), new int[] {} );

            QueryResult results = null;
            results = PersistenceHelper.manager.find( querySpec );
            while ( results.hasMoreElements() ) {
                CollaborationInfo cInfo = ( CollaborationInfo ) results.nextElement();
                // Keyed by the stored local reference; if two rows share one, the later row
                // replaces the earlier in the map.
                objId2CollaborationInfoMap.put( cInfo.getLocalObjectReference(), cInfo );
            }

            return objId2CollaborationInfoMap;
        } catch ( WTException e ) {
            throw new WTException( e );
        }
    }

    /**
     * Returns the stored info of one type for one local object. The info repository type is
     * refused because it can hold several rows per object.
     */
    @Override
    public CollaborationInfo getCollaborationInfo( ObjectReference localObjectRef, RepositoryType type ) throws WTException {
        if ( RepositoryType.INFO_REPOSITORY.equals( type ) ) {
            throw new WTException( "Please use getInfoRepositoryCollaborationInfo API for INFO_REPOSITORY!" );
        }
        CollaborationInfo cInfo = null;

        String referencedClassName = localObjectRef.getReferencedClass().getName();
        // The object id is read as a string and parsed back to Long for the id condition.
        String localId = localObjectRef.getObjectId().idAsString();

        String repositoryType = type.toString();

        if ( localId == null || referencedClassName == null || repositoryType == null ) {
            return null;
        }
        Class collaborationInfoClass = wt.fedInfra.collaboration.CollaborationInfo.class;
        QuerySpec querySpec = new QuerySpec( collaborationInfoClass );
        SearchCondition localIdSearchCond = new SearchCondition( collaborationInfoClass, LOCALID, "=", Long.valueOf( localId ) );
        SearchCondition localObjectClassNameSerachCond = new SearchCondition( collaborationInfoClass, LOCALCLASSNAME, "=", referencedClassName );
        SearchCondition repositoryTypeSearchCond = new SearchCondition( collaborationInfoClass, "repositoryType", "=", type );

        querySpec.appendWhere( localIdSearchCond );
        querySpec.appendAnd();
        querySpec.appendWhere( localObjectClassNameSerachCond );
        querySpec.appendAnd();
        querySpec.appendWhere( repositoryTypeSearchCond );

        QueryResult results = null;
        try {
            results = PersistenceHelper.manager.find( querySpec );
            // A row is returned only when exactly one matches. Zero rows, or two owning rows for
            // the same object, both give null.
            if ( results != null && results.size() == 1 ) {
                cInfo = ( CollaborationInfo ) results.nextElement();
            }
        } catch ( InvalidAssociationException e ) {

            throw new WTException( e );
        }
        return cInfo;
    }

    /**
     * Lists every info-repository row for the object, whatever its repository id.
     */
    @Override
    public List<CollaborationInfo> getInfoRepositoryCollaborationInfo( ObjectReference localObjectRef ) throws WTException {
        return getInfoRepositoryCollaborationInfoObjects( localObjectRef, null );
    }

    /**
     * Returns the first row for that repository id, or null when there is none. With several rows,
     * the query result order decides which one comes back.
     */
    @Override
    public CollaborationInfo getInfoRepositoryCollaborationInfo( ObjectReference localObjectRef, String informationRepositoryId ) throws WTException {
        List<CollaborationInfo> collabInfoObjects = getInfoRepositoryCollaborationInfoObjects( localObjectRef, informationRepositoryId );
        if ( collabInfoObjects.isEmpty() ) {
            return null;
        }
        return collabInfoObjects.get( 0 );
    }

    /**
     * Queries info-repository rows for one local object, adding a repository id condition only
     * when an id is given, and returns them in result order.
     */
    private List<CollaborationInfo> getInfoRepositoryCollaborationInfoObjects( ObjectReference localObjectRef, String informationRepositoryId ) throws WTException {
        String referencedClassName = localObjectRef.getReferencedClass().getName();
        // The reference is resolved to its object to read the id from its persist info.
        String objectId = localObjectRef.getObject().getPersistInfo().getObjectIdentifier().idAsString();
        List<CollaborationInfo> collabInfoObjects = new ArrayList<CollaborationInfo>();
        if ( objectId == null || referencedClassName == null ) {
            return collabInfoObjects;
        }

        QuerySpec querySpec = new QuerySpec( CollaborationInfo.class );
        // The class is added as a selectable entry, and every condition below is bound to that
        // position in the class list.
        int classPostion = querySpec.addClassList( wt.fedInfra.collaboration.CollaborationInfo.class, true );

        SearchCondition localIdSearchCond = new SearchCondition( CollaborationInfo.class, LOCALID, "=", Long.valueOf( objectId ) );
        SearchCondition localObjectClassNameSerachCond = new SearchCondition( CollaborationInfo.class, LOCALCLASSNAME, "=", referencedClassName );
        SearchCondition repositoryTypeSearchCond = new SearchCondition( CollaborationInfo.class, "repositoryType", "=", RepositoryType.INFO_REPOSITORY );

        querySpec.appendWhere( localIdSearchCond, new int[] {
                classPostion
        } );
        querySpec.appendAnd();
        querySpec.appendWhere( localObjectClassNameSerachCond, new int[] {
                classPostion
        } );
        querySpec.appendAnd();
        querySpec.appendWhere( repositoryTypeSearchCond, new int[] {
                classPostion
        } );
        if ( informationRepositoryId != null ) {
            SearchCondition repositoryIdSearchCond = new SearchCondition( CollaborationInfo.class, "repositoryID", "=", informationRepositoryId );
            querySpec.appendAnd();
            querySpec.appendWhere( repositoryIdSearchCond, new int[] {
                    classPostion
            } );
        }
        QueryResult infoRepQueryResult = null;
        try {
            infoRepQueryResult = PersistenceHelper.manager.find( querySpec );
            // The loop ends when the result is null or exhausted, so an empty result gives an
            // empty list.
            while ( infoRepQueryResult != null ) {
                if ( ! infoRepQueryResult.hasMoreElements() ) {
                    break;
                }
                CollaborationInfo cInfo = ( CollaborationInfo ) infoRepQueryResult.nextElement();
                collabInfoObjects.add( cInfo );
            }
        } catch ( Exception e ) {
            throw new WTException( e );
        }

        return collabInfoObjects;
    }

    /**
     * Batch info-repository lookup: rows for the given objects, optionally limited to one
     * repository id, keyed by each row's local object.
     */
    private WTValuedMap getInfoRepositoryCollaborationInfoObjects( WTCollection persistables, String informationRepositoryId ) throws WTException {
        WTValuedMap infoRepCollabInfoObjects = new WTValuedHashMap();
        List<String> classNames = new ArrayList<String>();
        Iterator itr = persistables.classIterator();
        while ( itr.hasNext() ) {
            Class referencedClass = ( Class ) itr.next();
            classNames.add( referencedClass.getName() );
        }

        // The ids are taken from the collection before the empty check, so they must be readable
        // even for the empty case.
        long[] ids = persistables.toIdArray();
        if ( persistables == null || persistables.isEmpty() ) {
            return infoRepCollabInfoObjects;
        }

        final QuerySpec querySpec = new QuerySpec( CollaborationInfo.class );
        final int classPostion = querySpec.addClassList( CollaborationInfo.class, true );

        final ClassAttribute localObjectIdClassAttr = new ClassAttribute( CollaborationInfo.class, LOCALID );
        final ClassAttribute localObjectClassNameClassAttr = new ClassAttribute( CollaborationInfo.class, LOCALCLASSNAME );

        querySpec.appendWhere( new SearchCondition( localObjectIdClassAttr, "IN", new ArrayExpression( ids ) ), new int[] {
                classPostion
        } );
        querySpec.appendAnd();
        // As in the generic batch lookup, ids and class names are separate IN lists matched
        // independently.
        querySpec.appendWhere( new SearchCondition( localObjectClassNameClassAttr, "IN", new ArrayExpression( classNames.toArray() ) ), new int[] {
                classPostion
        } );
        querySpec.appendAnd();
        querySpec.appendWhere( new SearchCondition( CollaborationInfo.class, "repositoryType", "=", RepositoryType.INFO_REPOSITORY ), new int[] {
                classPostion
        } );
        if ( informationRepositoryId != null ) {
            SearchCondition repositoryIdSearchCond = new SearchCondition( CollaborationInfo.class, "repositoryID", "=", informationRepositoryId );
            querySpec.appendAnd();
            querySpec.appendWhere( repositoryIdSearchCond, new int[] {
                    classPostion
            } );
        }

        QueryResult infoRepQueryResult = null;

        try {
            infoRepQueryResult = PersistenceHelper.manager.find( querySpec );
            // Rows are wrapped in a WTArrayList to iterate them as persistables. They are keyed by
            // local object, so with several rows per object the last one stays in the map.
            for ( Iterator<CollaborationInfo> iterator = new WTArrayList( infoRepQueryResult ).persistableIterator(); iterator.hasNext(); ) {
                final CollaborationInfo collabInfo = iterator.next();
                infoRepCollabInfoObjects.put( collabInfo.getLocalObject(), collabInfo );
            }
        } catch ( Exception e ) {
            throw new WTException( e );
        }
        return infoRepCollabInfoObjects;
    }

    /**
     * Maps a remote object reference to the local reference recorded in an info of the given type
     * and repository id. Null is returned when no row matches or when an input is null.
     */
    @Override
    public ObjectReference getLocalObjectReference( ObjectReference remoteObjectReference, RepositoryType type, String repositoryId ) throws WTException {
        // The remote key's string form is what gets compared with the stored remoteID column.
        String remoteId = remoteObjectReference.getKey().toString();
        ObjectReference localObjectReference = null;

        if ( remoteId == null || repositoryId == null || type == null ) {
            return localObjectReference;
        }

        Class collaborationInfoClass = CollaborationInfo.class;
        QuerySpec spec = new QuerySpec();

        // The class is not selectable and only LOCALID is selected, so each result row is an
        // Object array with the local id in slot 0.
        int position = spec.addClassList( collaborationInfoClass, false );
        spec.appendSelectAttribute( LOCALID, position, false );

        SearchCondition remoteIdSrchCond = new SearchCondition( collaborationInfoClass, "remoteID", "=", remoteId );
        spec.appendWhere( remoteIdSrchCond, new int[] {} );
        spec.appendAnd();

        SearchCondition repositoryIdSrchCond = new SearchCondition( collaborationInfoClass, "repositoryID", "=", repositoryId );
        spec.appendWhere( repositoryIdSrchCond, new int[] {} );
        spec.appendAnd();

        SearchCondition repositoryTypeSrchCond = new SearchCondition( collaborationInfoClass, "repositoryType", "=", type );
        spec.appendWhere( repositoryTypeSrchCond, new int[] {} );

        try {
            QueryResult result = PersistenceHelper.manager.find( spec );
            // Only the first matching row is used, even if several match.
            if ( result != null && result.hasMoreElements() ) {
                Object[] objectArr = ( Object[] ) result.nextElement();
                long id = Long.valueOf( objectArr[ 0 ].toString() ).longValue();
                // The local reference reuses the remote reference's class. Example: a remote
                // reference of class X whose row holds id 4711 becomes a local reference to X with
                // id 4711.
                ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier( remoteObjectReference.getReferencedClass(), id );
                localObjectReference = ObjectReference.newObjectReference( oid );
            }
        } catch ( InvalidAssociationException e ) {

            throw new WTException( e );
        }

        return localObjectReference;
    }

    /**
     * Batch form: returns a map from a reference built from each matching row's remoteID to that
     * row's local reference.
     */
    @Override
    public WTValuedMap getLocalObjectReference( WTCollection remotePersistables, RepositoryType repositoryType, String repositoryId ) throws WTException {

        WTValuedMap mapResult = new WTValuedHashMap();

        // A null type is allowed and only drops the type condition; a null repository id, or no
        // references, returns an empty map.
        if ( remotePersistables == null || remotePersistables.isEmpty() || repositoryId == null ) {
            return mapResult;
        }

        String[] ids = new String[ remotePersistables.size() ];
        int i = 0;
        for ( Iterator<WTReference> iterator = remotePersistables.referenceIterator(); iterator.hasNext(); ) {
            final WTReference ref = iterator.next();
            // Each key must be an ObjectIdentifier, whose string value is matched against
            // remoteID.
            ids[ i ] = ( ( ObjectIdentifier ) ref.getKey() ).getStringValue();
            i++;
        }

        Class collaborationInfoClass = CollaborationInfo.class;
        QuerySpec spec = new QuerySpec( collaborationInfoClass );

        spec.appendWhere( new SearchCondition( new ClassAttribute( collaborationInfoClass, "remoteID" ), "IN", new ArrayExpression( ids ) ), new int[] {} );
        spec.appendAnd();

        SearchCondition repositoryIdSrchCond = new SearchCondition( collaborationInfoClass, "repositoryID", "=", repositoryId );
        spec.appendWhere( repositoryIdSrchCond, new int[] {} );

        if ( repositoryType != null ) {
            spec.appendAnd();
            SearchCondition repositoryTypeSrchCond = new SearchCondition( collaborationInfoClass, "repositoryType", "=", repositoryType );
            spec.appendWhere( repositoryTypeSrchCond, new int[] {} );
        }

        QueryResult result = PersistenceHelper.manager.find( spec );

        if ( result != null ) {
            ReferenceFactory rf = new ReferenceFactory();
            while ( result.hasMoreElements() ) {
                CollaborationInfo collaborationInfo = ( CollaborationInfo ) result.nextElement();
                // Rows that share a remoteID produce the same key, so the later row's local
                // reference replaces the earlier one.
                mapResult.put( rf.getReference( collaborationInfo.getRemoteID() ), collaborationInfo.getLocalObjectReference() );
            }
        }

        return mapResult;
    }

    /**
     * Builds an unsaved info from a map of named values. A null map gives null, and the local
     * reference is left for the caller to set.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public CollaborationInfo createCollaborationInfo( HashMap<String, Object> collaborationInfo ) throws WTException {
        CollaborationInfo cInfo = null;
        if ( collaborationInfo != null ) {
            cInfo = new CollaborationInfo();
            try {
                Timestamp exportedTime = ( Timestamp ) collaborationInfo.get( "exportedTime" );
                String lcName = ( String ) collaborationInfo.get( "lcName" );
                String lcState = ( String ) collaborationInfo.get( "lcState" );
                String localObjectReferenceLocation = ( String ) collaborationInfo.get( "location" );
                // The three integer entries are unboxed, so a missing revisionPosition,
                // iterationPosition or updateCount throws a NullPointerException. String and
                // timestamp entries may be absent and are set as null.
                int revisionPosition = ( ( Integer ) collaborationInfo.get( "revisionPosition" ) ).intValue();
                String revisionLabel = ( String ) collaborationInfo.get( "revisionLabel" );
                String iterationLabel = ( String ) collaborationInfo.get( "iterationLabel" );
                int iterationPosition = ( ( Integer ) collaborationInfo.get( "iterationPosition" ) ).intValue();
                String remoteID = ( String ) collaborationInfo.get( "remoteID" );
                String repositoryID = ( String ) collaborationInfo.get( "repositoryID" );
                RepositoryType repositoryType = ( RepositoryType ) collaborationInfo.get( "repositoryType" );
                int updateCount = ( ( Integer ) collaborationInfo.get( "updateCount" ) ).intValue();
                cInfo.setExportedTime( exportedTime );
                cInfo.setLcName( lcName );
                cInfo.setLcState( lcState );
                cInfo.setLocation( localObjectReferenceLocation );
                cInfo.setRevisionPosition( revisionPosition );
                cInfo.setRevisionLabel( revisionLabel );
                cInfo.setIterationLabel( iterationLabel );
                cInfo.setIterationPosition( iterationPosition );
                cInfo.setRemoteID( remoteID );
                cInfo.setRepositoryID( repositoryID );
                cInfo.setRepositoryType( repositoryType );
                cInfo.setUpdateCount( updateCount );

                try {
                    // The default info type is looked up by name and applied when found; a remote
                    // failure of that lookup is wrapped.
                    final TypeDefinitionReference typeDefRef =
                        TypedUtilityServiceHelper.service.getTypeDefinitionReference( COLLABORATIONINFO_DEFAULT_TYPE_DEF );
                    if ( typeDefRef != null ) {
                        cInfo.setTypeDefinitionReference( typeDefRef );
                    }
                } catch ( RemoteException e ) {
                    throw new WTException( e );
                }

                // A soft attribute container is attached only when the map carries one under this
                // key.
                Object obj = collaborationInfo.get( "IBA_ATTRIBUTE_CONTAINER" );
                if ( obj != null ) {
                    AttributeContainer ibaContainer = ( AttributeContainer ) obj;
                    cInfo.setAttributeContainer( ibaContainer );
                }
            } catch ( WTPropertyVetoException e ) {
                throw new WTException( e );
            }
        }
        return cInfo;
    }

    /**
     * Stale means the stored update count is greater than the incoming one. Example: stored 4 and
     * incoming 3 is stale; 4 and 4 is not.
     */
    private boolean isObjectStale( CollaborationInfo updatedCollaborationInfo, CollaborationInfo dbCollaborationInfo ) {
        if ( dbCollaborationInfo.getUpdateCount() <= updatedCollaborationInfo.getUpdateCount() ) {
            return false;
        }
        return true;
    }

    /**
     * Runs the info, owning and last-known import passes in that order. The info pass must come
     * first because it takes the objects it handled out of objAndParamMap.
     */
    private void processFederationImportEvent( WTKeyedMap objAndParamMap ) throws WTException {
        try {
            processFederationImportEventForInfoRep( objAndParamMap );
            Repository localRepository = FederatableServerHelper.getLocalRepository();
            // The key joins the local guid and the last-known domain with '|', for example "G1"
            // and "D1" give "G1|D1", and is compared with the whole stored repository id.
            String localRepMapKey = localRepository.getGuid() + "|" + localRepository.getLastKnownDomain();
            processFederationImportEventForOwningRep( objAndParamMap, localRepMapKey );
            processFederationImportEventForLastKnownRep( objAndParamMap, localRepMapKey );
        } catch ( WTPropertyVetoException e ) {
            throw new WTException( e );
        }
    }

    /**
     * Last-known pass: builds last-known infos for the objects and their masters, drops those to
     * be skipped, then stores new ones and updates existing ones.
     */
    private void processFederationImportEventForLastKnownRep( WTKeyedMap objAndParamMap, String localRepMapKey ) throws WTException, WTPropertyVetoException {
        WTCollection objCol;
        objCol = new WTArrayList( objAndParamMap.wtKeySet().persistableCollection() );
        // Masters are added to the lookup so that stored master rows are found and updated instead
        // of stored again.
        objCol.addAll( getMasterObjects( objCol ) );

        WTValuedMap dbLocalObjRef2CollaborationInfo = getCollaborationInfo( objCol, RepositoryType.LAST_KNOWN_REPOSITORY );
        WTValuedMap temp2DBCol = createCollaborationInfo( objAndParamMap, RepositoryType.LAST_KNOWN_REPOSITORY );

        // Master infos join the same map, keyed by master references, so one persist call covers
        // objects and masters.
        temp2DBCol.putAll( createMasterCollaborationInfo( objAndParamMap, RepositoryType.LAST_KNOWN_REPOSITORY ) );

        WTArrayList lastObjectsWithLastKnownDomain = new WTArrayList();

        // infos without repository id or pointing at the local repository are not persisted
        for ( Iterator iterator = temp2DBCol.wtValues().persistableIterator(); iterator.hasNext(); ) {
            CollaborationInfo collaborationInfo = ( CollaborationInfo ) iterator.next();

            String repId = collaborationInfo.getRepositoryID();
            if ( repId != null && ! repId.equalsIgnoreCase( localRepMapKey ) ) {
                continue;
            }

            lastObjectsWithLastKnownDomain.add( collaborationInfo );
        }

        // The collected infos, those with no repository id or pointing at this system's repository
        // key, are taken out before persisting.
        temp2DBCol.wtValues().removeAll( lastObjectsWithLastKnownDomain );

        persistCollaborationInfos( temp2DBCol, dbLocalObjRef2CollaborationInfo, RepositoryType.LAST_KNOWN_REPOSITORY );
    }

    /**
     * Owning pass: only federatable objects whose last-known repository is remote and equals their
     * owning repository trigger it. Their infos are built as last-known ones and relabeled as
     * owning before persisting.
     */
    private void processFederationImportEventForOwningRep( WTKeyedMap objAndParamMap, String localRepMapKey ) throws WTException, WTPropertyVetoException {
        // owning collaboration infos for imported federatable objects
        WTCollection objCol = objAndParamMap.wtKeySet().subCollection( Federatable.class );
        if ( ! objCol.isEmpty() ) {
            // first get all ufids for those objects for which collaboration infos are set
            WTCollection nonLocalMasters = getMasterObjects( objCol );
            WTCollection allRequestedObjects = new WTArrayList( nonLocalMasters );
            allRequestedObjects.addAll( objCol );

            // Ufids are requested for the objects and their masters together; the returned keys
            // carry the federatable info read below.
            WTKeyedMap objReq2ObjUfidM = FederatableServerHelper.service.getUfids( allRequestedObjects, true );

            WTCollection ufidObjCol = objReq2ObjUfidM.wtKeySet().subCollection( Federatable.class );

            // Keyed and valued by the same object, so an original object that equals a returned
            // key yields the ufid-bearing instance.
            final HashMap<Federatable, Federatable> ufidFederatableMap = new HashMap<>();
            Iterator i = ufidObjCol.persistableIterator();
            while ( i.hasNext() ) {
                Federatable f = ( Federatable ) i.next();
                ufidFederatableMap.put( f, f );
            }

            // Input parameters are re-keyed from each original object to its ufid-bearing
            // instance. Every federatable object is re-keyed, including ones the filter below
            // leaves out.
            WTKeyedMap obj2InputParamMap = new WTKeyedHashMap();
            i = objCol.persistableIterator();
            while ( i.hasNext() ) {
                Federatable originalFederatable = ( Federatable ) i.next();
                Federatable ufidFederatable = ufidFederatableMap.get( originalFederatable );
                Object inputParams = objAndParamMap.get( originalFederatable );
                obj2InputParamMap.put( ufidFederatable, inputParams );
            }

            WTCollection ufidFederatableObjColl = new WTArrayList();
            i = objCol.persistableIterator();
            while ( i.hasNext() ) {
                Federatable originalFederatable = ( Federatable ) i.next();
                Federatable ufidFederatable = ufidFederatableMap.get( originalFederatable );
                Repository lastKnownRepository = ufidFederatable.getFederatableInfo().getLastKnownRepository();
                // skip objects whose last known repository is unknown or local
                if ( lastKnownRepository == null || lastKnownRepository.isLocal() ) {
                    continue;
                }

                // As in validation, an iteration without its own owning repository falls back to
                // its master's one, when the master has federatable info.
                Repository owningRepository = ufidFederatable.getFederatableInfo().getOwningRepository();
                if ( owningRepository == null ) {
                    if ( ufidFederatable instanceof Iterated ) {
                        Mastered master = ( ( Iterated ) ufidFederatable ).getMaster();
                        if ( master != null ) {
                            if ( ( ( Federatable ) master ).getFederatableInfo() != null ) {
                                owningRepository = ( ( Federatable ) master ).getFederatableInfo().getOwningRepository();
                            }
                        }
                    }
                }

                // An object last known somewhere other than its owning repository gets no owning
                // info in this pass.
                if ( ! lastKnownRepository.equals( owningRepository ) ) {
                    continue;
                }

                ufidFederatableObjColl.add( ufidFederatable );
                if ( ufidFederatable instanceof Iterated ) {
                    // The master is added so that its stored owning row is also found by the
                    // lookup below.
                    ufidFederatableObjColl.add( ( ( Iterated ) ufidFederatable ).getMaster() );
                }
            }

            // only objects last known at their owning repository get owning collaboration infos
            if ( ! ufidFederatableObjColl.isEmpty() ) {
                WTValuedMap objRef2DBVersion = getCollaborationInfo( ufidFederatableObjColl, RepositoryType.OWNING_REPOSITORY );

                // Creation covers every entry of obj2InputParamMap; the filtered collection only
                // decides whether this block runs and which stored rows are looked up.
                WTValuedMap temp2DBCol = createCollaborationInfo( obj2InputParamMap, RepositoryType.LAST_KNOWN_REPOSITORY );

                WTValuedMap masterTemp2DBCol = createMasterCollaborationInfo( obj2InputParamMap, RepositoryType.LAST_KNOWN_REPOSITORY );

                WTArrayList lastObjectsWithLastKnownDomain = new WTArrayList();

                // master infos without repository id or pointing at the local repository are not persisted
                for ( Iterator iterator = masterTemp2DBCol.wtValues().persistableIterator(); iterator.hasNext(); ) {
                    final CollaborationInfo collaborationInfo = ( CollaborationInfo ) iterator.next();

                    final String repId = collaborationInfo.getRepositoryID();
                    if ( repId != null && ! repId.equalsIgnoreCase( localRepMapKey ) ) {
                        continue;
                    }

                    lastObjectsWithLastKnownDomain.add( collaborationInfo );
                }

                // Master infos with no repository id, or equal to this system's key, are dropped
                // before the merge with object infos.
                masterTemp2DBCol.wtValues().removeAll( lastObjectsWithLastKnownDomain );

                temp2DBCol.putAll( masterTemp2DBCol );

                for ( Iterator infoItr = temp2DBCol.wtValues().persistableIterator(); infoItr.hasNext(); ) {
                    final CollaborationInfo collaborationInfo = ( CollaborationInfo ) infoItr.next();
                    // Relabeling before persisting makes validation apply the owning rules and the
                    // update match stored owning rows.
                    collaborationInfo.setRepositoryType( RepositoryType.OWNING_REPOSITORY );
                }

                persistCollaborationInfos( temp2DBCol, objRef2DBVersion, RepositoryType.OWNING_REPOSITORY );
            }
        }
    }

    /**
     * Info pass: builds info-repository infos for objects and masters, persists them, and removes
     * the handled objects from the caller's map.
     */
    private void processFederationImportEventForInfoRep( WTKeyedMap objAndParamMap ) throws WTPropertyVetoException, WTException {
        {
            // Get CollaborationInfo objects for info repositories
            WTValuedMap temp2DBCol = createCollaborationInfo( objAndParamMap, RepositoryType.INFO_REPOSITORY );
            // With no object infos, the map is left untouched, so the later passes see every
            // object.
            if ( temp2DBCol == null || temp2DBCol.isEmpty() ) {
                return;
            }
            WTValuedMap masterTemp2DBCol = createMasterCollaborationInfo( objAndParamMap, RepositoryType.INFO_REPOSITORY );

            // Master infos are built before the keys are removed. The removal changes the caller's
            // map, so the owning and last-known passes skip these objects.
            objAndParamMap.wtKeySet().removeAll( temp2DBCol.wtKeySet() ); // Remove already processed Objects
            if ( masterTemp2DBCol != null && ! masterTemp2DBCol.isEmpty() ) {
                // Add Collab info for Master objects
                temp2DBCol.putAll( masterTemp2DBCol );
            }
            // The first info's repository id is used to find stored rows for every key of the
            // combined map.
            CollaborationInfo firstInfo = ( CollaborationInfo ) temp2DBCol.wtValues().persistableIterator().next();
            WTValuedMap dbCol = getInfoRepositoryCollaborationInfoObjects( temp2DBCol.wtKeySet(), firstInfo.getRepositoryID() );

            persistCollaborationInfos( temp2DBCol, dbCol, RepositoryType.INFO_REPOSITORY );
        }
    }

    /**
     * Splits imported infos into new and existing by matching the keys of the stored map. New ones
     * are stored with validation; existing ones go through the batch update.
     */
    private void persistCollaborationInfos( WTValuedMap fedImportedCollaborationInfoColl, WTValuedMap dbCollaborationInfoColl, RepositoryType repositoryType ) throws WTException {
        WTValuedMap updateCollabInfoObjList = new WTValuedHashMap();

        for ( Iterator i = dbCollaborationInfoColl.wtKeySet().iterator(); i.hasNext(); ) {
            Object k = i.next();

            // The key is taken out of the imported map. A database key with no imported
            // counterpart is not put into the update map.
            Object importedInfo = fedImportedCollaborationInfoColl.remove( k );
            if ( importedInfo != null ) {
                updateCollabInfoObjList.put( k, importedInfo );
            }
        }
        final WTCollection objectsToBeStored = fedImportedCollaborationInfoColl.wtValues();
        if ( ! objectsToBeStored.isEmpty() ) {
            // New infos are stored before the updates run, and a store failure stops the updates
            // from running.
            storeCollaborationInfo( objectsToBeStored );
        }
        if ( ! updateCollabInfoObjList.isEmpty() ) {
            updateCollaborationInfo( updateCollabInfoObjList, repositoryType );
        }
    }

    /**
     * Collects the masters of the Iterated members; the hash set keeps a master shared by several
     * iterations only once.
     */
    private WTCollection getMasterObjects( WTCollection nonMasterDocs ) throws WTException {
        WTCollection masterDefaultableObjects = nonMasterDocs.subCollection( Iterated.class );
        WTCollection masterObjectColl = new WTHashSet();
        for ( Iterator<Iterated> iterator = masterDefaultableObjects.persistableIterator(); iterator.hasNext(); ) {
            final Iterated iterated = iterator.next();
            masterObjectColl.add( iterated.getMaster() );
        }
        return masterObjectColl;
    }

    /**
     * Returns the text before the first '|' of a repository id. Example: "abc|dom" gives "abc",
     * while "|dom", "abc" or null give null.
     */
    private String getGuildFromRepositoryString( String repositoryId ) {
        String guid = null;
        if ( repositoryId != null ) {
            int index = repositoryId.indexOf( '|' );
            if ( index > 0 ) {
                guid = repositoryId.substring( 0, index );
            }
        }
        return guid;
    }

}
