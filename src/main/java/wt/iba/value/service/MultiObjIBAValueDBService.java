/*
 * Keeps holders' attribute values in the database in step with the holders' own persistence
 * events. Startup registers listeners: after store or modify, each holder's changed container
 * values are written; before removal, the holders' values and the reference values pointing at
 * removed referenceables are deleted; on a new iteration or a copy, the source object's values are
 * duplicated onto the new one. The batch write sorts value views by state into inserts, updates
 * and deletes, and loads their targets. It inserts reference values before the contextual values
 * that point at them, then reloads the containers. Copies run in one transaction, through a stored
 * procedure or by duplicating rows in Java.
 */
package wt.iba.value.service;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.csm.navigation.ClassificationNode;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.epm.EPMObject;
import wt.epm.structure.EPMDependencyLink;
import wt.fc.IdOidObject;
import wt.fc.IdOidObjectList;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.BooleanDefinitionReference;
import wt.iba.definition.FloatDefinition;
import wt.iba.definition.FloatDefinitionReference;
import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.IntegerDefinitionReference;
import wt.iba.definition.RatioDefinition;
import wt.iba.definition.RatioDefinitionReference;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.ReferenceDefinitionReference;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.StringDefinitionReference;
import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.TimestampDefinitionReference;
import wt.iba.definition.URLDefinition;
import wt.iba.definition.URLDefinitionReference;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.UnitDefinitionReference;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionDBService;
import wt.iba.definition.service.IBADefinitionServiceEvent;
import wt.iba.value.AbstractContextualValue;
import wt.iba.value.AbstractValue;
import wt.iba.value.AttributeContainer;
import wt.iba.value.BooleanValue;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.DefaultAttributeContainerHelper;
import wt.iba.value.FloatValue;
import wt.iba.value.IBAContainerException;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAHolderReference;
import wt.iba.value.IBAReferenceable;
import wt.iba.value.IBAReferenceableReference;
import wt.iba.value.IntegerValue;
import wt.iba.value.RatioValue;
import wt.iba.value.ReferenceValue;
import wt.iba.value.StringValue;
import wt.iba.value.TimestampValue;
import wt.iba.value.URLValue;
import wt.iba.value.UnitValue;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.AbstractValueViewMap;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.DefaultLiteIBAReferenceable;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.lite.AbstractLiteObject;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompoundQuerySpec;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.tools.profiler.ProfilerServerHelper;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.ClassCache;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.struct.IteratedReferenceLink;
import wt.vc.struct.IteratedUsageLink;
import wt.vc.wip.Workable;

/**
 * Single-holder refresh, constraint and delete requests are handed to the shared IBAValueDBService
 * instance. The collection-wide write, delete and copy paths are implemented here and are reached
 * mostly from the event listeners registered at startup.
 */
public class MultiObjIBAValueDBService extends StandardManager
implements IBAValueDBServiceInterface, Serializable {

    private static final String CLASSNAME = MultiObjIBAValueDBService.class.getName();
    private static final String RESOURCE = "wt.iba.value.service.serviceResource";

    /**
     * Delegate for every single-holder refresh, constraint and delete call. It is static, so all
     * instances of this manager share the same one.
     */
    public static final IBAValueDBService theStandardIBAValueDBService = new IBAValueDBService();
    private static final String KEY_ID = ".key.id";
    private static final String KEY_CLASS = ".key.classname";
    /**
     * Turns the definition identifiers carried by lite value views into full AttributeDefinition
     * objects before new values are constructed from those views.
     */
    private static final IBADefinitionDBService theIBADefinitionDBService = new IBADefinitionDBService();
    /** Key into the MethodContext under which an AbstractValueViewMap
     * collects the values persisted by updateAttributeContainer.
     **/
    public static final String METHOD_CONTEXT_KEY = "MultiObjIBAValueDBService.METHOD_CONTEXT_KEY";

    /**
     * When the method context holds a Map under this key, copies take the row-by-row Java path
     * even on Oracle. Each original value is put into that map with its new copy as the value, for
     * both reference and contextual values.
     */
    public static final String COPY_METHOD_CONTEXT_KEY = "MultiObjIBAValueDBService.COPY_METHOD_CONTEXT_KEY";

    /**
     * Column positions in a result row read by CopyResultProcessor, each one past the previous: id
     * 0, value type 1, hierarchy id 2, definition id 3, holder id 4, context id 5, number 6,
     * number precision 7, string 8, second string 9, timestamp 10.
     */
    protected static final int ID_INDEX = 0;
    protected static final int VALUE_TYPE_INDEX = ID_INDEX + 1;
    protected static final int HIERARCHY_ID_INDEX = VALUE_TYPE_INDEX + 1;
    protected static final int DEFINITION_ID_INDEX = HIERARCHY_ID_INDEX + 1;
    protected static final int HOLDER_ID_INDEX = DEFINITION_ID_INDEX + 1;
    protected static final int CONTEXT_ID_INDEX = HOLDER_ID_INDEX + 1;
    protected static final int NUMBER_INDEX = CONTEXT_ID_INDEX + 1;
    protected static final int NUMBER_PRECISION_INDEX = NUMBER_INDEX + 1;
    protected static final int STRING_INDEX = NUMBER_PRECISION_INDEX + 1;
    protected static final int STRING2_INDEX = STRING_INDEX + 1;
    protected static final int TIMESTAMP_INDEX = STRING2_INDEX + 1;

    /**
     * Stored procedure called by the set-based copy. That copy is used only when the datastore is
     * Oracle and no copy map is present in the method context.
     */
    private static final String IBA_COPY_STORED_PROCEDURE_NAME =
        "IBAValuesPK.CopyIBAValuesMultiple";

    /**
     * Key into the transaction's global map. A WTCollection stored there lists new iterations
     * whose values must not be copied forward from their predecessor.
     */
    public static final Object DO_NOT_COPY_FORWARD_IBAS_KEY = new Object();

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Also serves as the owner name of every listener registered in performStartupProcess.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Registers the listeners that drive this service. Nothing here runs until the matching
     * persistence, version control or definition event is dispatched, and each listener works on
     * the whole multi-object batch at once.
     */
    protected void performStartupProcess()
        throws ManagerException
    {
        getManagerService()
            .addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
        {
                public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException
                {
                    // The event target is the whole stored batch; only its IBAHolder members are
                    // passed on.
                    PersistenceManagerEvent pme = (PersistenceManagerEvent)theEvent;
                    WTCollection persistables = (WTCollection) pme.getEventTarget();
                    // If the stored batch contains even one ClassificationNode, none of its
                    // holders are processed by this listener.
                    if(persistables.containsInstance(IBAHolder.class) &&
                        !persistables.containsInstance(ClassificationNode.class))
                    {
                        // The false flag means containers are reloaded afterwards only when
                        // something was actually written. Otherwise, containers not marked as
                        // coming from the server, or marked dirty, are cleared.
                        updateAttributeContainer((WTCollection)persistables
                            .subCollection(IBAHolder.class), false);
                    }
                }
        }, PersistenceManagerEvent.generateEventKey("POST_STORE"));

        getManagerService().addEventListener(
            new ServiceEventListenerAdapter(getConceptualClassname()) {
                public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException
                {
                    PersistenceManagerEvent pme = (PersistenceManagerEvent)theEvent;
                    WTCollection persistables = (WTCollection) pme.getEventTarget();
                    if(persistables.containsInstance(IBAHolder.class))
                    {
                        // Uses the public overload, which always reloads every holder's container
                        // from the database after the write, even when no value changed.
                        updateAttributeContainer((WTCollection)persistables
                        .subCollection(IBAHolder.class));
                    }
                }
            },
            PersistenceManagerEvent.generateEventKey
            ("POST_MODIFY"));

        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                    public void notifyVetoableEvent(Object theEvent) throws WTException
                    {
                        AbstractAttributeDefinition ad =
                                (AbstractAttributeDefinition) ((IBADefinitionServiceEvent)theEvent).getTarget();
                        // The definition's hierarchy id changed, so every stored value that points
                        // at it is rewritten with the definition's current reference.
                        updateValueDefinitionReference(ad);
                    }
                },
                IBADefinitionServiceEvent.generateEventKey("POST_HIERARCHYID_CHANGE"));

        getManagerService().addEventListener(
            new ServiceEventListenerAdapter(getConceptualClassname()) {
                public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException
                {
                    PersistenceManagerEvent pme = (PersistenceManagerEvent)theEvent;
                    WTCollection persistables = (WTCollection) pme.getEventTarget();
                    if(persistables.containsInstance(IBAHolder.class))
                    {
                        // Values owned by the removed holders are deleted in two statements,
                        // reference values and then contextual values, both matched by holder id.
                        deleteAllIBAsForIBAHolders((persistables.subCollection(IBAHolder.class)).toIdArray());
                    }
                    if(persistables.containsInstance(IBAReferenceable.class))
                    {
                        // Referenceables being removed lose the reference values that point at
                        // them. The holders of those values are checked first, and an exception
                        // raised during that check propagates out of this vetoable listener.
                        deleteAllIBAsForIBAReferenceables((persistables.subCollection(IBAReferenceable.class)).toIdArray());
                    }
                }
            },
            PersistenceManagerEvent.generateEventKey
            ("PRE_REMOVE"));

        getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object theEvent)
                throws WTException
            {
                VersionControlServiceEvent vse =
                    (VersionControlServiceEvent) theEvent;
                // The version control event targets a collection that may mix iterated and
                // non-iterated objects.
                final WTCollection everything = (WTCollection) vse.getEventTarget();
                // Only objects that are both Iterated and IBAHolder are considered for copying
                // forward.
                final WTCollection iterations =
                    everything.subCollection(Iterated.class)
                    .subCollection(IBAHolder.class);
                if (!iterations.isEmpty())
                {
                    // Holders listed here earlier in the same transaction keep their new iteration
                    // without copied values.
                    final WTCollection noCopyForwardIBAs = (WTCollection)
                        Transaction.getGlobalMap().get(
                            DO_NOT_COPY_FORWARD_IBAS_KEY);
                    final WTCollection toCopyForwardIBAs;
                    if (noCopyForwardIBAs != null)
                    {
                        // A fresh list is filtered, so the event's own target collection is left
                        // unchanged.
                        toCopyForwardIBAs = new WTArrayList(iterations);
                        for (final Object noCopy : noCopyForwardIBAs)
                        {
                            toCopyForwardIBAs.remove(noCopy);
                        }
                    }
                    else
                    {
                        toCopyForwardIBAs = iterations;
                    }
                    if (!toCopyForwardIBAs.isEmpty())
                    {
                        // Copies from each iteration's predecessor, or from the derived-from
                        // object for checked-out working copies. It then announces the copied
                        // holders in an unmodifiable collection.
                        copyAllIBAs(toCopyForwardIBAs);
                        IBAValueManagerEvent newEvent = new IBAValueManagerEvent("POST_COPY_ALL_IBAS",
                            CollectionsHelper.unmodifiableWTCollection(toCopyForwardIBAs));
                        getManagerService().dispatchVetoableMultiObjectEvent(newEvent, newEvent.getEventKey());
                    }
                }
            }
        },
        VersionControlServiceEvent.generateEventKey
        ("NEW_ITERATION"));

        // Copy the IBA values of copied IBAHolder objects, except EPM dependency links,
        // from each original to its copy.
        getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(final Object theEvent)
                throws WTException {
                // The event target maps each object that was copied to its copy.
                final WTValuedMap copied =
                    (WTValuedMap) ((PersistenceManagerEvent) theEvent).
                    getEventTarget();
                WTSet rightSides = (WTSet) copied.keySet();
                // Only keys that are IBAHolders qualify; the key side of the map is what the
                // values are copied from.
                WTCollection values = ((WTSet) copied.keySet())
                    .subCollection(IBAHolder.class);
                if (values != null && values.size() > 0) {
                    final WTArrayList copyValues = new WTArrayList(values);
                    // EPMDependencyLink instances are removed before copying. If nothing else
                    // remains, no copy is made and no event is sent.
                    copyValues.removeAll(EPMDependencyLink.class, true);
                    if (copyValues.size() > 0) {
                        final WTValuedMap copySet = new WTValuedHashMap();
                        final Iterator i = copyValues.persistableIterator();
                        while (i.hasNext()) {
                            final Persistable o = (Persistable) i.next();
                            final Object value = copied.get(o);
                            // The map is flipped, because copyAllIBAs expects the target (the
                            // copy) as key and the source (the original) as value.
                            copySet.put(value, o);
                        }
                        // The false flag means the new copies' existing values are not deleted
                        // first.
                        copyAllIBAs(copySet, false);
                        // The event carries all values of the copied map, including copies whose
                        // originals are not IBAHolders or were EPMDependencyLinks.
                        final IBAValueManagerEvent less =
                            new IBAValueManagerEvent("POST_COPY_ALL_IBAS",
                                                     CollectionsHelper
                                                     .unmodifiableWTCollection(copied
                                                                               .wtValues()));
                        getManagerService()
                            .dispatchVetoableMultiObjectEvent
                            (less, less.getEventKey());
                    }
                }
            }
        }, PersistenceManagerEvent.generateEventKey(
            "COPY_LINK"));
        // Registers this service with IBAServiceProfilingKey, whose PROFILING_KEY gates the timing
        // reports in the copy methods.
        IBAServiceProfilingKey.register(this);
    }

    /**
     * Builds an instance and runs StandardManager's initialize on it before returning it.
     */
    public static MultiObjIBAValueDBService newMultiObjIBAValueDBService()
        throws WTException
    {
        MultiObjIBAValueDBService instance = new MultiObjIBAValueDBService();
        instance.initialize();
        return instance;
    }

    /**
     * A holder with no container gets an empty one marked as coming from the server, and only its
     * constraints are loaded, so nothing is written. Otherwise the holder goes through the batch
     * write, and the refreshed container is returned.
     */
    public AttributeContainer updateAttributeContainer(IBAHolder theIBAHolder,
                                                       Object theConstraintParameter,
                                                       Locale theLocale,
                                                       MeasurementSystemDefaultView theMeasurementSystem)
        throws IBAContainerException, WTException {
        if(theIBAHolder.getAttributeContainer() == null) {
            DefaultAttributeContainer ac = new DefaultAttributeContainer();
            ac.setFromServer("DefaultAttributeContainerFromServer");
            theIBAHolder.setAttributeContainer(ac);
            return (DefaultAttributeContainer)refreshAttributeConstraint(theIBAHolder,
                                              theConstraintParameter,
                                              theLocale);
        }
        else {
            WTArrayList inputlist = new WTArrayList();
            inputlist.add(theIBAHolder);
            // The public collection overload always reloads containers, so the returned container
            // reflects the database after the write.
            WTArrayList rc = (WTArrayList)updateAttributeContainer(inputlist);
            // The one-element input list yields a one-element result, so index 0 is this holder.
            return ((IBAHolder)rc.getPersistable(0)).getAttributeContainer();
        }
    }

    /**
     * Handled entirely by the shared delegate, not by this class's batch deletes.
     */
    public void deleteAttributeContainer(IBAHolder theIBAHolder,
                                         Object theConstraintParameter)
        throws IBAContainerException, WTException, NotAuthorizedException {
        theStandardIBAValueDBService.deleteAttributeContainer
            (theIBAHolder, theConstraintParameter);
    }

    /**
     * The refresh overloads all pass straight to the shared delegate, with locale and measurement
     * system forwarded unchanged.
     */
    public AttributeContainer refreshAttributeContainer
        (IBAHolder theIBAHolder,
         Object theConstraintParameter,
         Locale theLocale,
         MeasurementSystemDefaultView theMeasurementSystem)
        throws WTException {
        return theStandardIBAValueDBService.refreshAttributeContainer
            (theIBAHolder, theConstraintParameter, theLocale,
             theMeasurementSystem);
    }

    public IBAHolder[] refreshAttributeContainer(IBAHolder[] theIBAHolders)
        throws WTException {
        return theStandardIBAValueDBService.refreshAttributeContainer
            (theIBAHolders);
    }

    public WTCollection refreshAttributeContainer(WTCollection theIBAHolders)
        throws WTException
    {
        return theStandardIBAValueDBService.refreshAttributeContainer
            (theIBAHolders);
    }

    /**
     * Like the refresh above but without loading constraints. Array and collection forms follow.
     */
    public AttributeContainer refreshAttributeContainerWithoutConstraints(IBAHolder theIBAHolder)
        throws WTException {
        return theStandardIBAValueDBService.refreshAttributeContainerWithoutConstraints
            (theIBAHolder);
    }

    public IBAHolder[] refreshAttributeContainerWithoutConstraints
        (IBAHolder[] theIBAHolders)
        throws WTException {
        return theStandardIBAValueDBService.refreshAttributeContainerWithoutConstraints
            (theIBAHolders);
    }
    public WTCollection refreshAttributeContainerWithoutConstraints(WTCollection theIBAHolders)
    	throws WTException
    {
    	return theStandardIBAValueDBService.refreshAttributeContainerWithoutConstraints
    		(theIBAHolders);
    }

    /**
     * Reloads the holder's constraints through the delegate. The batch write uses it to check EPM
     * containers before writing and to refresh EPM holders afterwards.
     */
    public AttributeContainer refreshAttributeConstraint(IBAHolder theIBAHolder,
                                                         Object theConstraintParameter,
                                                         Locale theLocale)
        throws WTException {
        return theStandardIBAValueDBService.refreshAttributeConstraint
            (theIBAHolder, theConstraintParameter, theLocale);
    }

    /**
     * Delegated to the shared service.
     */
    public void updateIBAReferenceableReferenceID(IBAReferenceable theIBAReferenceable)
        throws WTException{
        theStandardIBAValueDBService.updateIBAReferenceableReferenceID(theIBAReferenceable);
    }

    /**
     * Public entry to the map-based copy. Keys are the targets and values the sources;
     * deleteExisting clears the targets' current values inside the same transaction first.
     */
    public void copyAttributes( WTValuedMap theOriginIBAHolderMap, boolean deleteExisting )
        throws WTException, RemoteException {
        copyAllIBAs( theOriginIBAHolderMap, deleteExisting );
    }

    /**
     * Finds every stored value of the definition's value class that points at this definition.
     * Each one's definition reference is set to the definition's current reference, and the values
     * are saved in batches.
     */
    private void updateValueDefinitionReference(AbstractAttributeDefinition ad)
    throws WTException {
    	AttributeDefinitionReference adRef = ad.getAttributeDefinitionReference();
    	Object valueClass = null;
    	try {
			// The value class is named by the definition itself, so one query covers the table
			// holding this definition's values.
			valueClass = ClassCache.getClass(ad.getValueClassname());
		} catch (ClassNotFoundException e) {
			throw new WTException(e);
		}
        QuerySpec vqs = new QuerySpec((Class)valueClass);
        // Matches on the definition's object id. The int[] {0} applies the condition to the first
        // and only class in the spec.
        vqs.appendWhere(new SearchCondition((Class)valueClass,"definitionReference.key.id","=",ad.getPersistInfo().getObjectIdentifier().getId()),new int[] {0});

        UpdateValueResultProcessor uvrp = new UpdateValueResultProcessor(adRef);
        // Rows are handed to the processor as they are read, and it saves every full batch of 100
        // itself.
        PersistenceServerHelper.manager.query(vqs, uvrp);
        // Only the remainder below 100 is left to save here. Example: 250 matching values are
        // saved as 100 and 100 inside the processor and 50 here.
        if(uvrp.size() > 0) {
	        WTArrayList values = uvrp.getNewValues();
	        PersistenceHelper.manager.modify(values);
        }

}

    /**
     * Finds the usage and reference links whose usedBy or referencedBy side is one of the given
     * objects, and prepares them for modification. An exception from that step propagates and
     * stops the caller.
     */
    protected void validateMasteredDelete(WTCollection objects)
    	throws WTException
    {
    	try {
            int[] allResults1 = new int[] { 0 };
            NavigateSpec msft1 = new NavigateSpec(IteratedUsageLink.class, "usedBy",
                objects);
            msft1.appendSelect(
                    new ClassAttribute(IteratedUsageLink.class,
                        "thePersistInfo.theObjectIdentifier.id"), allResults1,
                        false);
            msft1.appendSelect(
                    new ClassAttribute(IteratedUsageLink.class,
                        "thePersistInfo.theObjectIdentifier.classname"),
                        allResults1, false);
            // The reference-link side mirrors the usage-link side and appends its columns to the
            // same result index.
            NavigateSpec msft2 = new NavigateSpec(IteratedReferenceLink.class, "referencedBy",
                objects);
            msft2.appendSelect(
                    new ClassAttribute(IteratedReferenceLink.class,
                        "thePersistInfo.theObjectIdentifier.id"), allResults1,
                        false);
            msft2.appendSelect(
                    new ClassAttribute(IteratedReferenceLink.class,
                        "thePersistInfo.theObjectIdentifier.classname"),
                        allResults1, false);

            // The two navigations select the same id and classname columns, so they can be joined
            // with UNION, which drops duplicate rows.
            CompoundQuerySpec msft = new CompoundQuerySpec();
            msft.setAdvancedQueryEnabled(true);
            msft.setSetOperator(SetOperator.UNION);
            msft.addComponent(msft1);
            msft.addComponent(msft2);
            // Results are collected into the supplied WTArrayList.
            WTArrayList msftObjs = (WTArrayList) PersistenceHelper.manager.find(msft,
                    new WTArrayList());
            // An empty result skips the modification check entirely.
            if(msftObjs.size() >0) {
	            PersistenceHelper.manager.prepareForModification(msftObjs);
            }

        }
    	catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
    }

    /**
     * Two set-based deletes by holder id over the ReferenceValue and AbstractContextualValue
     * tables, with reference values removed first. The values are not loaded as objects.
     */
    private void deleteAllIBAsForIBAHolders(final long[] id)
    throws WTException {
    	try {
	        DeleteBatchSpec delete = new DeleteBatchSpec();
	        delete.setTarget(new ClassTableExpression(ReferenceValue.class));
	        delete.setWhere(new SearchCondition(new ClassAttribute(ReferenceValue.class, "theIBAHolderReference.key.id"), "IN",
	            new ArrayExpression(id)));

	        PersistenceServerHelper.manager.execute(delete);

	        DeleteBatchSpec delete2 = new DeleteBatchSpec();
	        delete2.setTarget(new ClassTableExpression(AbstractContextualValue.class));
	        delete2.setWhere(new SearchCondition(new ClassAttribute(AbstractContextualValue.class, "theIBAHolderReference.key.id"),
	            "IN", new ArrayExpression(id)));

	        PersistenceServerHelper.manager.execute(delete2);
    	}
    	catch (WTPropertyVetoException e)
    	{
    		// Property vetoes raised while building the delete specs are rethrown wrapped in a
    		// WTException.
    		throw new WTException(e);
    	}
        return;
    }

    /**
     * Deletes the reference values whose referenceable side is one of the given ids, after
     * validateModifiable has checked the holders of those values.
     */
    private void deleteAllIBAsForIBAReferenceables(final long[] id)
    throws WTException {
    	try {
            // Runs before the delete, so a failed check leaves every reference value in place.
            validateModifiable(id);

        	DeleteBatchSpec delete = new DeleteBatchSpec();
            delete.setTarget(new ClassTableExpression(ReferenceValue.class));
            delete.setWhere(new SearchCondition(new ClassAttribute(ReferenceValue.class, "theIBAReferenceableReference.key.id"), "IN",
	            new ArrayExpression(id)));

	        PersistenceServerHelper.manager.execute(delete);
        }
        catch (WTPropertyVetoException e)
        {
        	throw new WTException(e);
        }
        return;

    }

    /**
     * Deletes values of any type by their own object ids. The batch write uses it for views in the
     * delete state.
     */
    private void deleteAllIBAsForIDs(final long[] id)
    throws WTException {
    	try {
	        DeleteBatchSpec delete = new DeleteBatchSpec();
	        delete.setTarget(new ClassTableExpression(AbstractValue.class));
	        delete.setWhere(new SearchCondition(new ClassAttribute(AbstractValue.class, "thePersistInfo.theObjectIdentifier.id"), "IN",
	            new ArrayExpression(id)));

	        PersistenceServerHelper.manager.execute(delete);
    	}
    	catch ( WTPropertyVetoException e)
    	{
    		throw new WTException(e);
    	}
        return;
    }

    /**
     * Loads the stored values of the given class whose holder id is in the array. The Java copy
     * path uses it to read the sources' values.
     */
    private QueryResult getIBAValues(Class cls, final long[] id)
    throws WTException {
        final QuerySpec qs = new QuerySpec(cls);
        SearchCondition sc = new SearchCondition(
            new ClassAttribute(cls, "theIBAHolderReference.key.id"),
            "IN", new ArrayExpression(id));
        qs.appendWhere(sc, new int[] { 0 });
        return PersistenceHelper.manager.find(qs);
    }

    /**
     * For every reference value pointing at one of the referenceables, reads its holder's class
     * and id without loading the holder. Mastered holders go to validateMasteredDelete, and all
     * others go to prepareForModification.
     */
    protected void validateModifiable(final long[] idArray)
    throws WTException {
    	try {
            final QuerySpec vqs = new QuerySpec();
            final int vrefs = vqs.addClassList(ReferenceValue.class, false);
            final int[] allResults = new int[] { vrefs };
            // Each result row holds the two attributes appended here, with classname at index 0
            // and id at index 1.
            vqs.appendSelect(new ClassAttribute(ReferenceValue.class,
                "theIBAHolderReference.key.classname"), allResults, false);
            vqs.appendSelect(new ClassAttribute(ReferenceValue.class,
                "theIBAHolderReference.key.id"), allResults, false);

            SearchCondition sc = new SearchCondition(new ClassAttribute(
                ReferenceValue.class, "theIBAReferenceableReference.key.id"),
                "IN", new ArrayExpression(idArray));
            vqs.appendWhere(sc, allResults);
            QueryResult holders = PersistenceHelper.manager.find(vqs);

            WTArrayList mList = null;
            WTArrayList aList = null;

        	// iterate through each result.
            for(int i=0; i < holders.size(); i++)
            {
            	Object[] result = (Object[])holders.nextElement();
        		String classname = (String)result[0];
        		// Numeric columns come back as BigDecimal and are narrowed to the long object id.
        		long oid = (((BigDecimal)result[1])).longValue();
        		Class iba_holder = ClassCache.getClass(classname);
        		// The decision is made on the holder's class alone; the holder object itself is
        		// never loaded here.
        		boolean isMastered =Mastered.class.isAssignableFrom(iba_holder);

                if(isMastered) {
                	// mastered holders are validated
                	 if(mList == null)
                		mList = new WTArrayList();

                	 mList.add(ObjectIdentifier.newObjectIdentifier(iba_holder, oid));

                }
                else {
                	// other holders are prepared for modification
                    if(aList == null)
                    	aList = new WTArrayList();

                    aList.add(ObjectIdentifier.newObjectIdentifier(iba_holder, oid));
                }

                // validate the holders collected so far
                if(mList != null && mList.size() > 0) {
                	validateMasteredDelete(mList);
                }

                if(aList != null && aList.size() > 0) {
                	PersistenceHelper.manager.prepareForModification(aList);
                }
            }

    	}
    	catch (ClassNotFoundException e)
    	{
    		throw new WTException(e);
    	}
    	return;
    }

    /**
     * Public batch write. It passes prevTransaction true, so containers are always reloaded at the
     * end.
     */
    public WTCollection updateAttributeContainer(WTCollection theIBAHolders)
        throws IBAContainerException, WTException
    {
        return updateAttributeContainer(theIBAHolders, true);
    }

    // prevTransaction forces the containers to be refreshed from the database
    // afterwards; it is also set as soon as any value is written here.
    private WTCollection updateAttributeContainer(WTCollection theIBAHolders, boolean prevTransaction)
        throws IBAContainerException, WTException
    {
        // A null or empty collection is returned as given, with no query issued.
        if (theIBAHolders == null || theIBAHolders.size() < 1)
        {
            return theIBAHolders;
        }

        // EPM holders are checked before anything is written. Their constraints are reloaded, and
        // the resulting container must report itself valid, or the whole batch fails with
        // CONTAINER_INVALID.
        WTCollection allEPMObjs = theIBAHolders.subCollection(EPMObject.class);
        Iterator it = allEPMObjs.persistableIterator();
        while (it.hasNext())
        {
            IBAHolder holder = (IBAHolder)it.next();
            DefaultAttributeContainer dac = (DefaultAttributeContainer)holder.getAttributeContainer();
            if (dac != null)
            {
	            DefaultAttributeContainer containerFromClient = (DefaultAttributeContainer)refreshAttributeConstraint(holder,dac.getConstraintParameter(),null);
	            if (!containerFromClient.isContainerValid(containerFromClient))
	            {
	            	throw new IBAContainerException(RESOURCE, serviceResource.CONTAINER_INVALID, null);
	            }
            }
        }

        // ids of reference definitions
        WTHashSet uniqueRefAbsV = new WTHashSet();
        // ids of referenced IBAReferenceables
        WTHashSet uniqueTargetsRefAbsV = new WTHashSet();
        // ids of existing values
        WTHashSet uniqueTargetsRefAbsV2 = new WTHashSet();
        // Maps the key from getKey (the object id, or the view itself when unsaved) to the owning
        // holder. One value may belong to only one holder in the batch.
        HashMap IBAHolderMap2 = new HashMap();
        // reference value views to be created
        HashSet newRefViews = new HashSet();
        // New reference values to insert, filled from newRefViews once all holders are scanned.
        ArrayList refAVInputList = new ArrayList();
        // State 3 views of contextual types, which are new values inserted after the reference
        // values.
        ArrayList contextAVInputList = new ArrayList();
        // State 1 views, which are existing values updated in place.
        ArrayList avInputList = new ArrayList();
        // State 2 views, which are existing values deleted by id.
        ArrayList flushValueList = new ArrayList();


        Iterator iter = theIBAHolders.persistableIterator();
        while (iter.hasNext())
        {
            IBAHolder theIBAHolder = (IBAHolder)iter.next();
            // Unsaved reference views are shared by key only within one holder, because this map
            // is rebuilt for each holder.
            HashMap targetsRefStringMap = new HashMap();
            DefaultAttributeContainer ac = (DefaultAttributeContainer)theIBAHolder.getAttributeContainer();
            // Holders without a container are left untouched and nothing is written for them.
            if (ac == null)
            {
                continue;
            }

            //--- lite objects support
            ObjectIdentifier holderID = null;
            if (theIBAHolder instanceof AbstractLiteObject)
		            holderID = ((AbstractLiteObject)theIBAHolder).getObjectID();
            else
            holderID = ((Persistable)theIBAHolder).getPersistInfo().getObjectIdentifier();
            //---
            //-- Create input lists

            AbstractValueView[] abvViews = DefaultAttributeContainerHelper.getUnclonedAttributeValues(ac);
            // Views to delete are read separately from the full list; their ids are loaded too, so
            // their ownership is checked like the others.
            AbstractValueView[] abvViews2 = DefaultAttributeContainerHelper.getUnclonedAttributeValuesByState(ac,2);


            //flush list
            for (int i=0; abvViews2 != null && i<abvViews2.length; i++)
            {
                addToValueIBAHolderMap(IBAHolderMap2, abvViews2[i], theIBAHolder);
                flushValueList.add(abvViews2[i]);
                // Loading values to be deleted lets getRefreshMap reject a delete of a value
                // stored under another holder.
                uniqueTargetsRefAbsV2.add(abvViews2[i].getObjectID());

            }

            for (int i=0; abvViews != null && i<abvViews.length; i++)
            {
                // Views in states other than 1 and 3 are ignored by this switch; state 2 was
                // handled above.
                switch (abvViews[i].getState())
                {
                    // State 1 is an existing value to update. Its stored row is loaded through
                    // uniqueTargetsRefAbsV2 so the changes can be applied to it.
                    case 1:
                        addToValueIBAHolderMap(IBAHolderMap2, abvViews[i], theIBAHolder);
                        avInputList.add(abvViews[i]);
                        uniqueTargetsRefAbsV2.add(abvViews[i].getObjectID());

                        // An updated contextual value may point at a reference that is new (no id)
                        // or already stored (id present).
                        if (abvViews[i] instanceof AbstractContextualValueDefaultView)
                        {
                            ReferenceValueDefaultView contextualReference = ((AbstractContextualValueDefaultView)abvViews[i]).getReferenceValueDefaultView();
                            if (contextualReference != null)
                            {
                                ObjectIdentifier refID = contextualReference.getObjectID();
                            	if (refID == null)
                            	{
                            		// Unsaved reference values are shared by key, so that all
                            		// contextual values of this holder that point to the same
                            		// reference use a single view instance.
                					String key = String.valueOf(contextualReference.getKey());
                					ReferenceValueDefaultView fromMap = (ReferenceValueDefaultView)targetsRefStringMap.get(key);
                					if (fromMap == null)
                					{
                						fromMap = contextualReference;
	                                    targetsRefStringMap.put(key, fromMap);
                					}
                					else
                					{
                						try {
											((AbstractContextualValueDefaultView)abvViews[i]).
												setReferenceValueDefaultView(fromMap);
										} catch (WTPropertyVetoException e) {
											logger.error(e.getLocalizedMessage(), e);
										}
                					}
                                    // The shared new reference is collected once, since
                                    // newRefViews is a set, and its referenceable and definition
                                    // ids are queued for loading.
                                    uniqueTargetsRefAbsV.add(((AbstractLiteObject)fromMap.getLiteIBAReferenceable()).getObjectID());
                                    uniqueRefAbsV.add(fromMap.getDefinition().getObjectID());
                                    newRefViews.add(fromMap);
                                    addToValueIBAHolderMap(IBAHolderMap2, fromMap, theIBAHolder);
                            	}
	                            else
	                            {
		                            // For an already stored reference, its row is loaded so it can
		                            // be set as context, and its holder is recorded for the
		                            // ownership check.
		                            uniqueTargetsRefAbsV2.add(refID);
		                            addToValueIBAHolderMap(IBAHolderMap2, contextualReference, theIBAHolder);
	                            }
                            }
                        }
                        else if (abvViews[i] instanceof ReferenceValueDefaultView)
                        {
                            ReferenceValueDefaultView reference = (ReferenceValueDefaultView)abvViews[i];
                            uniqueTargetsRefAbsV.add(((AbstractLiteObject)reference.getLiteIBAReferenceable()).getObjectID());
                            uniqueRefAbsV.add(reference.getDefinition().getObjectID());
                        }
                        break;

                    // State 3 is a new value to insert. Contextual values are inserted later,
                    // while a new plain reference value only becomes fromMap and is inserted with
                    // the other new references.
                    case 3:
                        addToValueIBAHolderMap(IBAHolderMap2, abvViews[i], theIBAHolder);
                        ReferenceValueDefaultView fromMap = null;
                        if (abvViews[i] instanceof AbstractContextualValueDefaultView)
                        {
                            contextAVInputList.add(abvViews[i]);

                            ReferenceValueDefaultView contextualReference = ((AbstractContextualValueDefaultView)abvViews[i]).getReferenceValueDefaultView();
                            if (contextualReference != null)
                            {
                                ObjectIdentifier refID = contextualReference.getObjectID();
                            	if (refID == null)
                            	{
                            		String key = String.valueOf(contextualReference.getKey());
                            		fromMap = (ReferenceValueDefaultView)targetsRefStringMap.get(key);
                            		if (fromMap == null)
                            		{
                            			fromMap = contextualReference;
                                        targetsRefStringMap.put(key, fromMap);
                            		}
                            		else
                            		{
                            			try {
                            				((AbstractContextualValueDefaultView)abvViews[i]).
                            					setReferenceValueDefaultView(fromMap);
                            			} catch (WTPropertyVetoException e) {
                            				logger.error(e.getLocalizedMessage(), e);
                            			}
                            		}
                            	}
	                            else
	                            {
		                            uniqueTargetsRefAbsV2.add(refID);
		                            addToValueIBAHolderMap(IBAHolderMap2, contextualReference, theIBAHolder);
	                            }
                            }
                        }
                        else if (abvViews[i] instanceof ReferenceValueDefaultView)
                        {
                        	// Two new reference views with the same key on one holder collapse
                        	// into the first one seen, so only one row is inserted.
                        	String key = String.valueOf(((ReferenceValueDefaultView)abvViews[i]).getKey());
                           	fromMap = (ReferenceValueDefaultView)targetsRefStringMap.get(key);
                       		if (fromMap == null)
                            {
                                fromMap = (ReferenceValueDefaultView)abvViews[i];
                                targetsRefStringMap.put(key, fromMap);
                            }
                        }

                        // Each new reference that survived sharing is queued for insert, with its
                        // holder, referenceable and definition ids.
                        if (fromMap != null)
                        {
                            uniqueTargetsRefAbsV.add(((AbstractLiteObject)fromMap.getLiteIBAReferenceable()).getObjectID());
                            uniqueRefAbsV.add(fromMap.getDefinition().getObjectID());
                            newRefViews.add(fromMap);
                            addToValueIBAHolderMap(IBAHolderMap2, fromMap, theIBAHolder);
                        }
                        break;
                }
            }
        }

        // refAVInputList keeps the set's iteration order, and newRefAbsV is built in that same
        // order, so index i pairs a view with its new value below.
        refAVInputList.addAll(newRefViews);
        // Three lookups, each null when its id set is empty. They give stored values by id with
        // ownership checked, referenceables by id, and referenced class names by reference
        // definition id.
        HashMap refreshMap = getRefreshMap(uniqueTargetsRefAbsV2, IBAHolderMap2);
        HashMap targetsRefAbsVMap = getReferenceableMap(uniqueTargetsRefAbsV);
        HashMap refClassMap = getDefinitionClassMap(uniqueRefAbsV);
        WTArrayList newRefAbsV = new WTArrayList();

        // Builds one unsaved ReferenceValue per new reference view, appends it to newRefAbsV and
        // maps the view to it.
        HashMap refAbVMap = getReferenceAttributeValueMap (refAVInputList, newRefAbsV, IBAHolderMap2, refClassMap, targetsRefAbsVMap);

        AbstractValueViewMap avMap = null;
        // The optional recording map is taken from the current method context; without it, nothing
        // is recorded.
        if(MethodContext.getContext().containsKey(METHOD_CONTEXT_KEY))
        	avMap = (AbstractValueViewMap)MethodContext.getContext().get(METHOD_CONTEXT_KEY);

        if (refAbVMap != null && refAbVMap.size() > 0)
        {
            // Reference values are inserted first, so the contextual values created next can point
            // at persisted rows. The same objects are held in refAbVMap.
            PersistenceServerHelper.manager.insert(newRefAbsV);

            if(avMap != null) {
		            // Index i of the view list and of newRefAbsV describe the same reference, as
		            // both lists follow one order.
		            for(int i=0; i < refAVInputList.size() ; i++) {
	            	    avMap.putValue((AbstractValueView)refAVInputList.get(i),newRefAbsV.get(i));
		            }
            }
        }
        // For contexts, a reference view with an id is found among the loaded stored values
        // (refreshMap), and an unsaved one among the new reference values (refAbVMap).
        WTArrayList coll = (WTArrayList)getContextualAttributeValues(contextAVInputList, IBAHolderMap2, refreshMap, refAbVMap);
        if (coll != null && coll.size() > 0)
        {
            PersistenceServerHelper.manager.insert(coll);
            // Any write forces the containers to be reloaded below.
            prevTransaction = true;
            if(avMap != null) {
                for(int i=0; i < contextAVInputList.size() ; i++) {
                   // Index i of coll matches index i of contextAVInputList, because the builder
                   // keeps input order.
                   avMap.putValue((AbstractValueView)contextAVInputList.get(i),coll.get(i));
                }
            }
        }

        // refreshMap serves both as the source of the stored values to change and as the lookup
        // for stored contexts. refAbVMap resolves contexts that were just inserted.
        coll = (WTArrayList)getAttributeValuesToUpdate(avInputList, IBAHolderMap2,refreshMap,refClassMap,refreshMap,refAbVMap,targetsRefAbsVMap);
        if (coll != null && coll.size() > 0)
        {
            // Updated values keep their ids; index i of coll matches index i of avInputList.
            PersistenceServerHelper.manager.update(coll);
            prevTransaction = true;
            if(avMap != null) {
                for(int i=0; i < avInputList.size() ; i++) {
                   avMap.putValue((AbstractValueView)avInputList.get(i),coll.get(i));
                }
            }
        }
        if(flushValueList != null && flushValueList.size() > 0) {
            // Ids are taken from the views, and each view is recorded in the map with null before
            // the single delete statement runs.
            long ids[] = new long[flushValueList.size()];
            int counter = 0;
            prevTransaction = true;
            for(Iterator ii = flushValueList.iterator(); ii.hasNext() ; counter++) {
                AbstractValueView view = (AbstractValueView)ii.next();
                ids[counter] = view.getObjectID().getId();
                if(avMap != null) {
                  avMap.putValue(view, null);
                }
            }
            deleteAllIBAsForIDs(ids);
        }

        if (prevTransaction)
        {
            //--- values were written, reload the containers from the database
            theIBAHolders = refreshAttributeContainer(theIBAHolders);
        }
        else {
            // Nothing was written: drop containers that did not come from the
            // server or have unsaved changes.
            final Iterator si = theIBAHolders.persistableIterator();
            while (si.hasNext()) {
                final IBAHolder ibah = (IBAHolder) si.next();

                DefaultAttributeContainer ac =
                    (DefaultAttributeContainer) ibah.getAttributeContainer();

                if (ac != null)
                {
                    if (ac.getFromServer() == null || ac.isContainerDirty())
                    {
                        ibah.setAttributeContainer(null);
                    }
                }
            }
        }

        // EPM holders get their constraints reloaded once more, with no constraint parameter, on
        // the collection that is returned.
        Iterator rids = (theIBAHolders.subCollection(EPMObject.class)).persistableIterator();

        while (rids.hasNext())
        {
            refreshAttributeConstraint((IBAHolder)rids.next(),
                                       null, null);
        }
        return theIBAHolders;
    }

    /**
     * Returns the identity used for a value in the holder map: its object id when assigned,
     * otherwise the view instance.
     */
    private Object getKey(final AbstractValueView view) {
        if(view == null) {
            return null;
        }
        final ObjectIdentifier oid = view.getObjectID();
        if(oid == null) {
            return view;
        }
        // Example: an id of 0 with classname null or the text NULL means the view has never been
        // saved, so the view object itself becomes the key.
        if(oid.getId() == 0 &&
                (oid.getClassname() == null ||
                "NULL".equals(oid.getClassname()))) {
            //--- unassigned identifier: key by the view instance itself
            return view;
        }
        else {
            return oid;
        }
    }

    /**
     * Fails with a WTException when the view is null or was never registered by
     * addToValueIBAHolderMap during the scan.
     */
    private IBAHolder getFromIBAHolderMap(Map map, AbstractValueView view)
        throws WTException{
        Object key = getKey(view);
        if((key == null) || (map == null) || (!map.containsKey(key))) {
            throw new WTException("no iba holder found.");
        }
        return (IBAHolder)map.get(key);
    }

    /**
     * Registers the holder for a value. Registering the same value again for an equal holder is
     * allowed, while registering it for a different holder raises VALUE_OF_OTHER_HOLDER.
     */
    private void addToValueIBAHolderMap(HashMap map, AbstractValueView view,
                                        IBAHolder holder)
        throws IBAContainerException, WTException{
        Object key = getKey(view);
        IBAHolder data = (IBAHolder)map.get(key);
        if(data != null && !data.equals(holder)) {
            throw new IBAContainerException(RESOURCE, serviceResource.VALUE_OF_OTHER_HOLDER, null);
        }
        else {
            map.put(key, holder);
        }
    }

    /**
     * Loads every collected stored value and returns a map from object id to value, or null when
     * there is none.
     */
    private HashMap getRefreshMap(WTHashSet allRefAbV, HashMap IBAHolderMap)
        throws IBAContainerException, WTException{
        if (allRefAbV == null || allRefAbV.size() < 1)
        {
            return null;
        }
        HashMap result = new HashMap();
        // One refresh call turns the set of identifiers into the stored value objects.
        CollectionsHelper.manager.refresh(allRefAbV);
        Iterator refIt = allRefAbV.persistableIterator();
        while (refIt.hasNext())
        {
            AbstractValue abV = (AbstractValue)refIt.next();
            ObjectIdentifier oid = (ObjectIdentifier)PersistenceHelper.getObjectIdentifier(abV);
            // Ownership check. Example: the view was registered under a holder with id 42, but the
            // stored row names holder 17, so the batch fails before any write.
            long key = ((ObjectIdentifier)abV.getIBAHolderReference().getKey()).getId();
            IBAHolder value = (IBAHolder)IBAHolderMap.get(oid);
            if (value != null &&
                key != PersistenceHelper.getObjectIdentifier((Persistable)value).getId())
            {
                throw new IBAContainerException(RESOURCE, serviceResource.VALUE_OF_OTHER_HOLDER, null);
            }
            result.put(oid, abV);
        }
        return result;
    }


    /**
     * Loads the referenceables named by new or updated reference views. Returns a map from object
     * id to referenceable, or null when the set is empty.
     */
    private HashMap getReferenceableMap(WTHashSet allTargetsRefAbsV2)
        throws WTException{
        if (allTargetsRefAbsV2 == null || allTargetsRefAbsV2.size() < 1)
        {
            return null;
        }
        HashMap result = new HashMap();
        CollectionsHelper.manager.refresh(allTargetsRefAbsV2);
        Iterator refIt = allTargetsRefAbsV2.persistableIterator();
        while (refIt.hasNext())
        {
            IBAReferenceable ref = (IBAReferenceable)refIt.next();
            result.put(PersistenceHelper.getObjectIdentifier(ref), ref);
        }
        return result;
    }

    /**
     * Reads only the id and referencedClassname columns of the reference definitions in the set.
     * Returns null both for an empty set and when no row matches.
     */
    private HashMap getDefinitionClassMap(WTHashSet allRefAbsV)
        throws WTException{

    	if (allRefAbsV == null || allRefAbsV.size() < 1)
        {
            return null;
        }

    	HashMap result = null;
        long[] ids = allRefAbsV.toIdArray();
        QuerySpec query = new QuerySpec();
        int refAttAtClass = query.addClassList( ReferenceDefinition.class, false );
        int[] allResults = new int[] { refAttAtClass };
        query.appendSelect(
                new ClassAttribute(ReferenceDefinition.class,
                                   "thePersistInfo.theObjectIdentifier.id"), allResults, false );
        query.appendSelect(
                new ClassAttribute(ReferenceDefinition.class,
                                   "referencedClassname"), allResults, false );

        SearchCondition sc = new SearchCondition (
                new ClassAttribute(ReferenceDefinition.class,
                                   "thePersistInfo.theObjectIdentifier.id"), "IN",
                                   new ArrayExpression(ids));

        query.appendWhere(sc, allResults);
        QueryResult qr = PersistenceHelper.manager.find(query);
        while (qr.hasMoreElements()) {
            Object[] result2 = (Object[])qr.nextElement();
            if(result == null)
            	result = new HashMap();
            // Keyed by Long, so callers look it up with new Long(definition id).
            result.put(new Long(((BigDecimal)result2[0]).longValue()), ((String)(result2[1])));
        }
        return result;
    }

    /**
     * For each new reference view, builds an unsaved ReferenceValue tied to the view's holder,
     * definition and loaded referenceable. The value is appended to newRefAbsV and also mapped
     * from the view.
     */
    private HashMap getReferenceAttributeValueMap(ArrayList refAbsV,
            WTArrayList newRefAbsV, HashMap IBAHolderMap, HashMap refClassMap,
            HashMap targetsRefAbsVMap)
        throws WTException
    {
        if (refAbsV == null || refAbsV.size() < 1)
        {
            return null;
        }
        HashMap result = new HashMap();
        Object[] refArray = refAbsV.toArray();
        for (int i = 0; i < refArray.length; i++)
        {
            ReferenceValueDefaultView ref = (ReferenceValueDefaultView)refArray[i];
            IBAHolder holder = getFromIBAHolderMap(IBAHolderMap, ref);
            ReferenceDefView definition = ref.getReferenceDefinition();
            AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());

            // The referenced object's class name must equal the definition's referencedClassname
            // string exactly. Example: a reference to an object whose class name differs from the
            // one the definition names fails with WRONG_REFERENCED_CLASS.
            if (!(ref.getLiteIBAReferenceable().getReferencedLiteObject().getObjectID().getClassname()).
                equals((String)refClassMap.get(new Long(definition.getObjectID().getId()))))
            {
                throw new IBAContainerException(RESOURCE, serviceResource.WRONG_REFERENCED_CLASS, null);
            }

            // The referenceable comes from the map loaded by getReferenceableMap, looked up by the
            // lite referenceable's object id.
            IBAReferenceable referenceable = (IBAReferenceable)targetsRefAbsVMap.get(((AbstractLiteObject)((ReferenceValueDefaultView)refArray[i]).getLiteIBAReferenceable()).getObjectID());
            AbstractValue refValue = ReferenceValue.newReferenceValue((ReferenceDefinition)def, holder, referenceable);
            // newRefAbsV follows the order of refAbsV, which the caller relies on when recording
            // views.
            newRefAbsV.add(refValue);

            result.put(refArray[i], refValue);
        }
        return result;
    }

    /**
     * Builds one new contextual value per state 3 view, in input order, so the caller can pair
     * index i of the result with index i of its view list.
     */
    private WTCollection getContextualAttributeValues(ArrayList avInputList, HashMap IBAHolderMap, HashMap refAbVMap, HashMap contextAVMap)
        throws WTException
    {
        if (avInputList == null || avInputList.size() < 1)
        {
            return null;
        }
        WTArrayList newAbsV2 = new WTArrayList();
        Object[] avInputArray = avInputList.toArray();
        for (int i = 0; i < avInputArray.length; i++)
        {
            AbstractContextualValue abValue = null;
            ReferenceValue refValue = null;
            IBAHolder holder = getFromIBAHolderMap(IBAHolderMap, (AbstractValueView)avInputArray[i]);
            AbstractContextualValueDefaultView contextValue = (AbstractContextualValueDefaultView)avInputArray[i];
            ReferenceValueDefaultView refView = contextValue.getReferenceValueDefaultView();
            // A view without a reference gets a null context.
            if (refView != null)
            {
                if (refView.getObjectID() != null)
                {
                    refValue = (ReferenceValue)refAbVMap.get(refView.getObjectID());
                }
                else
                {
                    refValue = (ReferenceValue)contextAVMap.get(refView);
                }
            }
            // Each branch loads the full definition by the view's definition id and builds the
            // matching value type with the holder and the resolved context.
            if (avInputArray[i] instanceof BooleanValueDefaultView)
            {
            	BooleanValueDefaultView contextV = (BooleanValueDefaultView)avInputArray[i];
            	BooleanDefView definition = contextV.getBooleanDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                abValue = BooleanValue.newBooleanValue((BooleanDefinition)def, holder, refValue, ((BooleanValueDefaultView)contextV).isValue());
            }
            else if (avInputArray[i] instanceof FloatValueDefaultView)
            {
                FloatValueDefaultView contextN = (FloatValueDefaultView)avInputArray[i];
            	FloatDefView definition = contextN.getFloatDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                // Float values carry their precision from the view as well as the number.
                abValue = FloatValue.newFloatValue((FloatDefinition)def, holder, refValue, contextN.getValue(), contextN.getPrecision());
            }
            else if (avInputArray[i] instanceof IntegerValueDefaultView)
            {
                IntegerValueDefaultView contextL = (IntegerValueDefaultView)avInputArray[i];
            	IntegerDefView definition = contextL.getIntegerDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                abValue = IntegerValue.newIntegerValue
                	((IntegerDefinition)def, holder, refValue, contextL.getValue());
            }
            else if (avInputArray[i] instanceof RatioValueDefaultView)
            {
                RatioValueDefaultView contextR = (RatioValueDefaultView)avInputArray[i];
                RatioDefView definition = contextR.getRatioDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                // Ratio values take both the value and the denominator from the view.
                abValue = RatioValue.newRatioValue
                	((RatioDefinition)def, holder, refValue, contextR.getValue(), contextR.getDenominator());
            }
            else    if (avInputArray[i] instanceof StringValueDefaultView)
            {
                StringValueDefaultView contextSR = (StringValueDefaultView)avInputArray[i];
                StringDefView definition = contextSR.getStringDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                abValue = StringValue.newStringValue
                ((StringDefinition)def, holder, refValue, contextSR.getValue());
            }
            else    if (avInputArray[i] instanceof TimestampValueDefaultView)
            {
                TimestampValueDefaultView contextT = (TimestampValueDefaultView)avInputArray[i];
                TimestampDefView definition = contextT.getTimestampDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                abValue = TimestampValue.newTimestampValue
                	((TimestampDefinition)def, holder, refValue, contextT.getValue());
            }
            else    if (avInputArray[i] instanceof UnitValueDefaultView)
            {
                UnitValueDefaultView contextU = (UnitValueDefaultView)avInputArray[i];
                UnitDefView definition = contextU.getUnitDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                abValue = UnitValue.newUnitValue
                	((UnitDefinition)def, holder, refValue, contextU.getValue(), contextU.getPrecision());
            }
            else    if (avInputArray[i] instanceof URLValueDefaultView)
            {
                URLValueDefaultView contextU = (URLValueDefaultView)avInputArray[i];
                URLDefView definition = contextU.getUrlDefinition();
                AttributeDefinition def = theIBADefinitionDBService.getAttributeDefinitionByObjectId(definition.getObjectID());
                // URL values take both the address and the description from the view.
                abValue = URLValue.newURLValue
                	((URLDefinition)def, holder, refValue, contextU.getValue(), contextU.getDescription());
            }
            newAbsV2.add(abValue);
        }
        return newAbsV2;
    }

    /**
     * Applies each state 1 view to its stored value in place and returns those values in input
     * order for one update call.
     */
    private WTCollection getAttributeValuesToUpdate(ArrayList avInputList2,
                                                    HashMap IBAHolderMap,
                                                    HashMap avMap,
                                                    HashMap refClassMap,
                                                    HashMap contextAVMap,
                                                    HashMap refAbVMap,
                                                    HashMap targetsRefAbsVMap)
        throws WTException
    {
        if (avInputList2 == null || avInputList2.size() < 1)
        {
            return null;
        }
        WTArrayList newAbsV2 = new WTArrayList();
        Object[] avInputArray2 = avInputList2.toArray();
        for (int i = 0; i < avInputArray2.length; i++)
        {
            IBAHolder holder = getFromIBAHolderMap(IBAHolderMap, (AbstractValueView)avInputArray2[i]);
            // The stored value is found in the map of loaded values by the view's own object id.
            AbstractValue abValue = (AbstractValue)avMap.get(((AbstractValueView)avInputArray2[i]).getObjectID());
            ReferenceValue refValue = null;
            // Context is resolved only for contextual values. For an id-bearing reference view it
            // comes from the loaded stored values; for an unsaved one it comes from the references
            // inserted earlier in this write.
            if (abValue instanceof AbstractContextualValue) {
	            AbstractContextualValueDefaultView thisView = (AbstractContextualValueDefaultView)avInputArray2[i];
	            ReferenceValueDefaultView refView = thisView.getReferenceValueDefaultView();
	            if (refView != null)
	            {
	                if (refView.getObjectID() != null)
	                {
	                    refValue = (ReferenceValue)contextAVMap.get(refView.getObjectID());
	                }
	                else
	                {
	                    refValue = (ReferenceValue)refAbVMap.get(refView);
	                }
	            }
            }
            else if (abValue instanceof ReferenceValue) {
            	ReferenceDefView reference = ((ReferenceValueDefaultView)avInputArray2[i]).getReferenceDefinition();
                if(!(((DefaultLiteIBAReferenceable)((ReferenceValueDefaultView)avInputArray2[i]).getLiteIBAReferenceable()).getReferencedLiteObject().getObjectID().getClassname())
                    .equals((String)refClassMap.get(new Long(reference.getObjectID().getId()))))
                
                {
                    throw new IBAContainerException(RESOURCE, serviceResource.WRONG_REFERENCED_CLASS, null);
                }
            }
            try
            {
                // Each branch copies the view's data onto the stored value and re-points it at the
                // holder it was registered under.
                if (avInputArray2[i] instanceof BooleanValueDefaultView)
                {
                	BooleanValueDefaultView contextV = (BooleanValueDefaultView)avInputArray2[i];
                	((BooleanValue)abValue).setValue(((BooleanValueDefaultView)contextV).isValue());
                    ((BooleanValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                    ((BooleanValue)abValue).setContext(refValue);
                }
                else if (avInputArray2[i] instanceof FloatValueDefaultView)
                {
                    FloatValueDefaultView contextN = (FloatValueDefaultView)avInputArray2[i];
                	((FloatValue)abValue).setValue(contextN.getValue());
                	((FloatValue)abValue).setPrecision(contextN.getPrecision());
                	((FloatValue)abValue).setContext(refValue);
                    ((FloatValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                }
                else if (avInputArray2[i] instanceof IntegerValueDefaultView)
                {
                    IntegerValueDefaultView contextL = (IntegerValueDefaultView)avInputArray2[i];
                	((IntegerValue)abValue).setValue(contextL.getValue());
                	((IntegerValue)abValue).setContext(refValue);
                    ((IntegerValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                }
                else if (avInputArray2[i] instanceof RatioValueDefaultView)
                {
                    RatioValueDefaultView contextR = (RatioValueDefaultView)avInputArray2[i];
                    ((RatioValue)abValue).setValue(contextR.getValue());
                    ((RatioValue)abValue).setContext(refValue);
                    ((RatioValue)abValue).setDenominator(contextR.getDenominator());
                    ((RatioValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                } else if (avInputArray2[i] instanceof ReferenceValueDefaultView)
                {
                    // A reference value gets only its holder and referenceable reset, because it
                    // has no context.
                    IBAReferenceable refAbsV = (IBAReferenceable)targetsRefAbsVMap.get(((AbstractLiteObject)(((ReferenceValueDefaultView)avInputArray2[i]).getLiteIBAReferenceable())).getObjectID());
                    ((ReferenceValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                    ((ReferenceValue)abValue).setIBAReferenceableReference(IBAReferenceableReference.newIBAReferenceableReference(refAbsV));
                }
                else if (avInputArray2[i] instanceof StringValueDefaultView)
                {
                    StringValueDefaultView contextSR = (StringValueDefaultView)avInputArray2[i];
                    ((StringValue)abValue).setValue(contextSR.getValue());
                    ((StringValue)abValue).setContext(refValue);
                    ((StringValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                }
                else if (avInputArray2[i] instanceof TimestampValueDefaultView)
                {
                    TimestampValueDefaultView contextT = (TimestampValueDefaultView)avInputArray2[i];
                    ((TimestampValue)abValue).setValue(contextT.getValue());
                    ((TimestampValue)abValue).setContext(refValue);
                    ((TimestampValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                }
                else if (avInputArray2[i] instanceof UnitValueDefaultView)
                {
                    UnitValueDefaultView contextU = (UnitValueDefaultView)avInputArray2[i];
                    ((UnitValue)abValue).setValue(contextU.getValue());
                    ((UnitValue)abValue).setContext(refValue);
                    ((UnitValue)abValue).setPrecision(contextU.getPrecision());
                    ((UnitValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                }
                else if (avInputArray2[i] instanceof URLValueDefaultView)
                {
                    URLValueDefaultView contextU = (URLValueDefaultView)avInputArray2[i];
                    ((URLValue)abValue).setValue(contextU.getValue());
                    ((URLValue)abValue).setContext(refValue);
                    ((URLValue)abValue).setDescription(contextU.getDescription());
                    ((URLValue)abValue).setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
                }
            }
            catch (WTPropertyVetoException ex)
            {
            	if(logger.isTraceEnabled())
            	{
            		logger.trace(ex.getLocalizedMessage(), ex);
            	}
                // Only the veto's message is carried into the WTException; the full exception is
                // logged at trace level.
                throw new WTException(ex.getMessage());
            }
            newAbsV2.add(abValue);
        }
        return newAbsV2;
    }

    /**
     * Builds a target-to-source map for new iterations and hands it to the map-based copy without
     * deleting existing values.
     */
    private void copyAllIBAs(final WTCollection theIteratedIBAHolders)
        throws WTException
    {
        long start = 0;
        if(IBAServiceProfilingKey.PROFILING_KEY.isEnabled()) {
        	start = System.currentTimeMillis();
        }
        WTValuedHashMap allIBAHolders = null;
        Iterator iter = theIteratedIBAHolders.persistableIterator();
        while (iter.hasNext())
        {
            Iterated iteratedIBAHolder = (Iterated)iter.next();
            IterationInfo ii = iteratedIBAHolder.getIterationInfo();
            // Objects without iteration info are skipped.
            if (ii == null) {
                continue;
            }
            // Checked-out working copies copy from the object they were derived
            // from, all other iterations from their predecessor.
            final ObjectReference predecessorRef;
            if((iteratedIBAHolder instanceof Workable) && ((Workable)iteratedIBAHolder).getCheckoutInfo() != null) {
                predecessorRef = VersionControlHelper.getDerivedFrom(iteratedIBAHolder);
            }
            else {
                predecessorRef = ii.getPredecessor();
            }
            if (predecessorRef != null){
             ObjectIdentifier pred = (ObjectIdentifier)predecessorRef.getKey();
                // Sources whose identifier is missing or not yet assigned are skipped. If none
                // qualify, the map stays null and the copy below does nothing beyond profiling.
                if (pred != null && pred.isAssigned()){
                    if (allIBAHolders == null){
                        allIBAHolders = new WTValuedHashMap();
                    }
                    // Each new iteration maps to the reference of the object its values come from.
                    allIBAHolders.put(iteratedIBAHolder, predecessorRef);
                }

            }
        }
        if(IBAServiceProfilingKey.PROFILING_KEY.isEnabled()) {
            ProfilerServerHelper.repProfilingData(IBAServiceProfilingKey.PROFILING_KEY, "COPY_COLLECTION",
                                                  (int)(System.currentTimeMillis() - start),
                                                  IBAServiceProfilingKey.getIBAInfo(theIteratedIBAHolders));
        }
        copyAllIBAs(allIBAHolders, false);
    }

    /**
     * Runs the copy in its own transaction, with targets as keys and sources as values. A null or
     * empty map only reports profiling data.
     */
    private void copyAllIBAs(final WTValuedMap allIBAHolders, boolean deleteExisting)
        throws WTException
    {
        long start = 0;
        if(IBAServiceProfilingKey.PROFILING_KEY.isEnabled()) {
        	start = System.currentTimeMillis();
        }
        if (allIBAHolders != null && !allIBAHolders.isEmpty())
        {
            // Read before the transaction starts. A map stored here selects the Java copy path and
            // receives each original value with its copy.
            final Map methodContext = (Map)MethodContext.getContext().get(COPY_METHOD_CONTEXT_KEY);
            Transaction tx = new Transaction();
            try
            {
                tx.start();
                if (deleteExisting)
                {
                    // Targets' current values are removed inside the transaction, so a failed copy
                    // rolls the delete back too.
                    deleteAllIBAsForIBAHolders(allIBAHolders.wtKeySet().toIdArray());
                }
                // The stored procedure is used only for Oracle and only when no copy map was
                // requested.
                if (methodContext == null && DataServiceFactory.getDefault().getDatastore() instanceof Oracle) {
                    copyAllIBAs(allIBAHolders);
                }
                else {
                    copyAllIBAs(allIBAHolders, methodContext);
                }
                tx.commit();
                // Clearing tx after commit keeps the finally block from rolling back a committed
                // transaction.
                tx = null;
            } catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            finally
            {
                // Any exception before commit leaves tx set, so the transaction is rolled back and
                // the exception propagates.
                if (tx != null)
                {
                    tx.rollback();
                }
            }
        }
        if(IBAServiceProfilingKey.PROFILING_KEY.isEnabled()) {
            ProfilerServerHelper.repProfilingData(IBAServiceProfilingKey.PROFILING_KEY, "COPY_MAP",
                                                  (int)(System.currentTimeMillis() - start),
                                                  IBAServiceProfilingKey.getIBAInfo(allIBAHolders, null));
        }
    }

    /**
     * Calls a stored procedure to copy Source and Target IBAs.
     * This is for use with databases supporting stored procedures.
     */
    private void copyAllIBAs(final WTValuedMap allIBAHolders)
    throws WTException

    {
        final StatementParameterFactory spFactory =
            StatementParameterFactory.getInstance();
        // Third argument of executeCall below, created once per call.
        final StatementParameter int2long =
            spFactory.newStatementParameter(null, 2);
        IdOidObjectList picks = null;
        int counter = 0;
        WTValuedMap.WTValuedEntry wve;
        for(Iterator si= allIBAHolders.entrySet().iterator();si.hasNext();) {
            wve =(WTValuedMap.WTValuedEntry) si.next();
            final ObjectReference holderRef = (ObjectReference)
                wve.getKeyAsReference();
            // Entries whose key is not an IBAHolder, or whose value has no query key, are left
            // out.
            if (IBAHolder.class.isAssignableFrom(holderRef.getReferencedClass()))
            {
                final ObjectIdentifier predecessor = (ObjectIdentifier)
                    wve.getValueAsQueryKey();
                if(predecessor != null)
                {
                    if (picks == null) {
                        picks = new IdOidObjectList();
                    }
                    IdOidObject fields =null;
                    try {
                         // Each pair holds the source's numeric id and the target's full
                         // identifier.
                         fields = IdOidObject.newIdOidObject(
                            predecessor.getId(), (ObjectIdentifier) holderRef.getKey());
                    }
                    catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    picks.add(fields);
                    counter++;
                }
            }
        }
        // One call copies all pairs, and nothing is called when no pair was built.
        copyAllIBAs(IBA_COPY_STORED_PROCEDURE_NAME, spFactory, int2long, picks);
    }

    /**
     * Calls the stored procedure with the collected id pairs.
     */
    private void copyAllIBAs(
        final String methodName, final StatementParameterFactory spFactory,
        final StatementParameter int2long, final IdOidObjectList picks)
        throws WTException
    {
        if (picks != null && picks.size() > 0){
            // The whole pair list travels as a single array parameter.
            final StatementParameter[] p1 =
                 spFactory.newStatementParameterArray(new Object[] { picks });
            PersistentObjectManager.getPom().
                executeCall(methodName, p1, int2long);
        }
        return;
    }

    /**
     * Copy IBAs from source to target WITHOUT the use of a stored procedure.
     * Used when the datastore is not Oracle or when a copy map is
     * requested in the method context; the map then receives each
     * original value and its copy.
     */
    private void copyAllIBAs(final WTValuedMap allIBAHolders,
                             final Map methodContext
                             )
    throws WTException, WTPropertyVetoException
    {
        // Maps the source holder id to the target reference. A source listed for two targets keeps
        // only the last target seen.
        HashMap allRefAbsVs = new HashMap();
        long[] ids = new long[allIBAHolders.size()];
        WTValuedMap.WTValuedEntry wve;
        int counter = 0;

        for(Iterator si= allIBAHolders.entrySet().iterator();si.hasNext();) {

            wve =(WTValuedMap.WTValuedEntry) si.next();
            final ObjectReference holderRef = (ObjectReference) wve.getKeyAsReference();
            if (IBAHolder.class.isAssignableFrom(holderRef.getReferencedClass()))
            {
                final ObjectIdentifier predecessor = (ObjectIdentifier) wve.getValueAsQueryKey();
                if(predecessor != null)
                {
                    final long predID = predecessor.getId();
                    ids[counter] = predID;
                    Long idTwo = new Long(predID);
                    // Boxed as Long, because the lookups below use new Long(old holder id).
                    allRefAbsVs.put(idTwo, holderRef);
                    counter++;
                }
            }
        }

        if (ids.length < 1)
        {
            return;
        }

        // Reference values are copied first, so the contextual copies can be pointed at the new
        // references.
        QueryResult qr = getIBAValues(ReferenceValue.class, ids);
        HashMap oldNew = new HashMap();
        WTArrayList newRefAbsVs = new WTArrayList();
        HashMap refAbVMap = new HashMap();
        if (qr.size() > 0) {
            while (qr.hasMoreElements()) {
                final ReferenceValue abVOld = (ReferenceValue)qr.nextElement();
                // Each duplicate is re-pointed at the target holder found by the old value's
                // holder id.
                final ReferenceValue abVNew =  (ReferenceValue)abVOld.duplicate();
                long oldID = ((ObjectIdentifier)abVOld.getIBAHolderReference().getKey()).getId();
                abVNew.setIBAHolderReference(IBAHolderReference.newIBAHolderReference((ObjectReference)allRefAbsVs.get(new Long(oldID))));

                //--- this is necessary as persistinfo is cloned along with the tree
                abVNew.setPersistInfo(null);
                // oldNew lets the contextual copies below find the new reference that replaces an
                // old context.
                oldNew.put(abVOld, abVNew);
                newRefAbsVs.add(abVNew);

                if(methodContext != null) {
            	    methodContext.put(abVOld,abVNew);
                }
            }
            // The insert happens only when at least one reference value was found.
            PersistenceServerHelper.manager.insert(newRefAbsVs);
        }


        // Contextual values of all types held by the same source holders.
        QueryResult contextAbVals = getIBAValues(AbstractContextualValue.class, ids);
        WTArrayList copies = new WTArrayList();
        while (contextAbVals.hasMoreElements())
        {
            AbstractContextualValue abVOld2 = (AbstractContextualValue)contextAbVals.nextElement();
            AbstractContextualValue abVNew2 =  (AbstractContextualValue)abVOld2.duplicate();
            long oldID = ((ObjectIdentifier)abVOld2.getIBAHolderReference().getKey()).getId();
            abVNew2.setIBAHolderReference(IBAHolderReference.newIBAHolderReference((ObjectReference)allRefAbsVs.get(new Long(oldID))));

            //--- this is necessary as persistinfo is cloned along with the tree
            abVNew2.setPersistInfo(null);

            // A context is swapped for the new copy of the same old reference value; values
            // without a context keep none.
            if(abVNew2.getContext() != null) {
                abVNew2.setContext((ReferenceValue)oldNew.get(abVNew2.getContext()));
            }

            copies.add(abVNew2);

            if(methodContext != null) {
        	    methodContext.put(abVOld2,abVNew2);
            }
        }
        // All contextual copies are inserted in one call.
        PersistenceServerHelper.manager.insert(copies);
    }



    /**
     * Turns raw copy-query rows into new contextual values. Each row must follow the column
     * positions set by the index constants.
     */
    static class CopyResultProcessor implements ResultProcessor
    {
        /**
         * Maps a source holder id, as a Long, to the target holder reference that every built
         * value is attached to.
         */
        private Map srcTargetMap;

        /**
         * Keyed by ReferenceValue object identifier, it gives the new reference value that a
         * copied row's context should point at. It may be null, and then copies get no context.
         */
        private WTKeyedMap srcTargetRefMap;

        /**
         * Optional. For each built value it receives an identifier made from the new value's class
         * name and the row's old id, mapped to the new value.
         */
        private WTKeyedMap replacementMap;

        private WTArrayList newValues = new WTArrayList();

        public CopyResultProcessor(final Map srcTargetMap, final WTKeyedMap srcTargetRefMap,
                                   final WTKeyedMap replacementMap)
        {
            this.srcTargetMap = srcTargetMap;
            this.srcTargetRefMap = srcTargetRefMap;
            this.replacementMap = replacementMap;
        }

        public WTArrayList getNewValues() throws WTException
        {
            return newValues;
        }

        /**
         * Called once per row. It builds the value, keeps it for getNewValues, and records it in
         * replacementMap when one was given.
         */
        public void addElement(Object o) throws WTException
        {
            try
            {
                final AbstractContextualValue abVNew = buildValue((Object[])o);
                newValues.add(abVNew);

                // Update the Map that the caller holds
                if(replacementMap != null) {
                    // The old id is the row's first column, at ID_INDEX.
                    final long oldID = ((BigDecimal)((Object[])o)[0]).longValue();
                    final ObjectIdentifier originID = ObjectIdentifier
                        .newObjectIdentifier(ClassCache.getClass(abVNew.getPersistInfo()
                        .getObjectIdentifier().getClassname()), oldID);
                    replacementMap.put(originID, abVNew);
                }
            }
            catch(ClassNotFoundException cfe) {
                throw new WTException(cfe);
            }
            catch(WTPropertyVetoException wpv) {
                throw new WTException(wpv);
            }
        }

        public int size()
        {
          return (newValues == null) ? 0 : newValues.size();
        }

        /**
         * Builds one unsaved value from a row; type codes 0 to 6 are handled.
         */
        public AbstractContextualValue buildValue(final Object[] result)
            throws WTException, WTPropertyVetoException{
                AbstractContextualValue av = null;

                // Numeric columns arrive as BigDecimal, and the hierarchy id column is taken as
                // text.
                final int type = ((BigDecimal)result[VALUE_TYPE_INDEX]).intValue();
                final long definitionID = ((BigDecimal)result[DEFINITION_ID_INDEX]).longValue();
                final String hierarchyID = result[HIERARCHY_ID_INDEX].toString();

                // type codes: 0 boolean, 1 float, 2 integer, 3 string, 4 timestamp, 5 unit, 6 URL
                switch(type)
                {
                    case 0:
                       av = BooleanValue.newBooleanValue();
                       // A boolean is stored as a number in column 6 (NUMBER_INDEX): exactly 1
                       // gives true, and any other number gives false.
                       Boolean value = (((java.math.BigDecimal)result[6]).intValue() == 1)
                       ? Boolean.TRUE : Boolean.FALSE;
                       ((BooleanValue)av).setValue(value);

                       final BooleanDefinitionReference bDefRef = new BooleanDefinitionReference();
                       ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(BooleanDefinition.class, definitionID);
                       bDefRef.setKey(oid);
                       bDefRef.setHierarchyID(hierarchyID);
                       ((BooleanValue)av).setDefinitionReference(bDefRef);
                       break;

                    case 1:
                        final double f = ((java.math.BigDecimal)result[NUMBER_INDEX]).doubleValue();
                        av = FloatValue.newFloatValue();
                        ((FloatValue)av).setValue(f);

                        // Column 7 carries the precision for float values, as it does for unit
                        // values below.
                        final int p = ((java.math.BigDecimal)result[NUMBER_PRECISION_INDEX]).intValue();
                        ((FloatValue)av).setPrecision(p);

                        final FloatDefinitionReference fDefRef = new FloatDefinitionReference();
                        oid = ObjectIdentifier.newObjectIdentifier(FloatDefinition.class, definitionID);
                        fDefRef.setKey(oid);
                        fDefRef.setHierarchyID(hierarchyID);
                        ((FloatValue)av).setDefinitionReference(fDefRef);

                        break;

                    case 2:
                        final long l = ((java.math.BigDecimal)result[NUMBER_INDEX]).longValue();
                        av = IntegerValue.newIntegerValue();
                        ((IntegerValue)av).setValue(l);

                        final IntegerDefinitionReference iDefRef = new IntegerDefinitionReference();
                        oid = ObjectIdentifier.newObjectIdentifier(IntegerDefinition.class, definitionID);
                        iDefRef.setKey(oid);
                        iDefRef.setHierarchyID(hierarchyID);
                        ((IntegerValue)av).setDefinitionReference(iDefRef);

                        break;

                    case 3:
                       av = StringValue.newStringValue();
                       ((StringValue)av).setValue(result[STRING_INDEX].toString());

                        final StringDefinitionReference sDefRef = new StringDefinitionReference();
                        oid = ObjectIdentifier.newObjectIdentifier(StringDefinition.class, definitionID);
                        sDefRef.setKey(oid);
                        sDefRef.setHierarchyID(hierarchyID);
                        ((StringValue)av).setDefinitionReference(sDefRef);
                        break;

                    case 4:
                        // The timestamp comes from column 10 (TIMESTAMP_INDEX) as a
                        // java.sql.Timestamp.
                        av = TimestampValue.newTimestampValue();
                        ((TimestampValue)av).setValue((java.sql.Timestamp)result[10]);

                        final TimestampDefinitionReference tDefRef = new TimestampDefinitionReference();
                        oid = ObjectIdentifier.newObjectIdentifier(TimestampDefinition.class, definitionID);
                        tDefRef.setKey(oid);
                        tDefRef.setHierarchyID(hierarchyID);
                        ((TimestampValue)av).setDefinitionReference(tDefRef);
                        break;

                    case 5:
                        final double dblVal = ((java.math.BigDecimal)result[NUMBER_INDEX]).doubleValue();
                        av = UnitValue.newUnitValue();
                        ((UnitValue)av).setValue(dblVal);
                        final int p2 = ((java.math.BigDecimal)result[NUMBER_PRECISION_INDEX]).intValue();
                        ((UnitValue)av).setPrecision(p2);

                        final UnitDefinitionReference uDefRef = new UnitDefinitionReference();
                        oid = ObjectIdentifier.newObjectIdentifier(UnitDefinition.class, definitionID);
                        uDefRef.setKey(oid);
                        uDefRef.setHierarchyID(hierarchyID);
                        ((UnitValue)av).setDefinitionReference(uDefRef);
                        break;

                    // A URL value takes its address from column 8 and its description from column
                    // 9.
                    case 6:
                        av = URLValue.newURLValue();
                        ((URLValue)av).setValue(result[STRING_INDEX].toString());
                        ((URLValue)av).setDescription(result[STRING2_INDEX].toString());

                        final URLDefinitionReference uRefDef = new URLDefinitionReference();
                        oid = ObjectIdentifier.newObjectIdentifier(URLDefinition.class, definitionID);
                        uRefDef.setKey(oid);
                        uRefDef.setHierarchyID(hierarchyID);
                        ((URLValue)av).setDefinitionReference(uRefDef);
                }

                // The holder is the target reference looked up by the row's source holder id in
                // column 4.
                final long holderID = ((BigDecimal)result[HOLDER_ID_INDEX]).longValue();

                av.setIBAHolderReference(IBAHolderReference.newIBAHolderReference((ObjectReference)
                    srcTargetMap.get(new Long(holderID))));

                Persistable abv = null;

                // The context is looked up by the row's column 5 as a ReferenceValue identifier.
                // Without a map or a match, the value gets no context.
                if(srcTargetRefMap!= null) {
                    long abvID = ((BigDecimal)result[CONTEXT_ID_INDEX]).longValue();
                    final ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(ReferenceValue.class, abvID);
                    abv = (Persistable) srcTargetRefMap.get(key);
                }

                if(abv != null) {
                    av.setContextReference(ObjectReference.newObjectReference(abv));
                }

                return av;
        }
    }

    /**
     * Receives each row of the definition-value query and sets the value's definition reference to
     * the one given at construction. It saves full batches of 100 as it goes.
     */
    private class UpdateValueResultProcessor implements ResultProcessor
    {
        private WTArrayList newValues = new WTArrayList();
        private AttributeDefinitionReference defReference = null;

        public UpdateValueResultProcessor(AttributeDefinitionReference adRef)
        {
        	defReference = adRef;
        }

        public void addElement(Object o) throws WTException
        {
        	// The query selects one class, so element 0 of each row is the value object.
        	AbstractValue value = (AbstractValue)((Object[])o)[0];
            try
            {
	        	// The reference is cast to the kind matching the value's type, so a reference of
	        	// another kind fails with a ClassCastException.
	        	if(value instanceof BooleanValue) {
	            	((BooleanValue)value).setDefinitionReference((BooleanDefinitionReference)defReference);
	        	}
	        	else if(value instanceof FloatValue) {
	            	((FloatValue)value).setDefinitionReference((FloatDefinitionReference)defReference);
	        	}
	        	else if(value instanceof IntegerValue) {
	            	((IntegerValue)value).setDefinitionReference((IntegerDefinitionReference)defReference);
	        	}
	        	else if(value instanceof RatioValue) {
	            	((RatioValue)value).setDefinitionReference((RatioDefinitionReference)defReference);
	        	}
	        	else if(value instanceof ReferenceValue) {
	            	((ReferenceValue)value).setDefinitionReference((ReferenceDefinitionReference)defReference);
	        	}
	        	else if(value instanceof StringValue) {
	            	((StringValue)value).setDefinitionReference((StringDefinitionReference)defReference);
	        	}
	        	else if(value instanceof TimestampValue) {
	            	((TimestampValue)value).setDefinitionReference((TimestampDefinitionReference)defReference);
	        	}
	        	else if(value instanceof UnitValue) {
	            	((UnitValue)value).setDefinitionReference((UnitDefinitionReference)defReference);
	        	}
	        	else if(value instanceof URLValue) {
	            	((URLValue)value).setDefinitionReference((URLDefinitionReference)defReference);
	        	}
            }
            catch (WTPropertyVetoException ex)
            {
                throw new WTException(ex.getMessage());
            }
            newValues.add(value);
            //--- write the modified values in batches of 100 to limit memory use
            if(size() > 99) {
                // After a batch is saved the list is cleared, so size() counts only unsaved
                // values.
                PersistenceHelper.manager.modify(newValues);
                newValues.clear();
            }
        }

        public int size()
        {
            return (newValues == null) ? 0 : newValues.size();
        }

        /**
         * Returns the values not yet saved, which the caller then saves.
         */
        public WTArrayList getNewValues()
        {
            return newValues;
        }
    }
}
