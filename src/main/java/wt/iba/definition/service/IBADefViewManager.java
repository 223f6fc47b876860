/*
 * Builds views of attribute definitions and caches them in a static table keyed by numeric object
 * id, shared by every caller. getAttDefView looks in LOCAL_CACHE first. On a miss it takes the
 * definition (fetched from IBADefinitionCache when only an id is given) and builds a view of the
 * matching subclass in createNewAttDefView. It then applies any logical identifier from
 * LogicalIdentifierMap and stores the view under its object id. Clearing runs through the
 * CacheManager subclass: remove(null) leads to removeEntry, which calls reset, and reset empties
 * LOCAL_CACHE before resetting the manager itself.
 */
package wt.iba.definition.service;

import com.ptc.core.meta.server.impl.LogicalIdentifierMap;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.FloatDefinition;
import wt.iba.definition.IBADefinitionException;
import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.RatioDefinition;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.URLDefinition;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.log4j.LogR;
import wt.units.dbService.UnitCache;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.units.service.UnitsObjectsFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class manages the storage and retrieval of AttDefDefaultViews. The cache can be reset
 * through {@link #clearCache()} or through CacheManager's mechanism.
 */
public class IBADefViewManager {

    private static final Logger logger = LogR.getLogger(IBADefViewManager.class.getName());

    private static final String RESOURCE = "wt.iba.definition.service.serviceResource";

    // cache for attribute definition views
    private static final Hashtable LOCAL_CACHE = new Hashtable(71);

    /**
     * Created once in the static initializer. A RemoteException there is logged and turned into
     * ExceptionInInitializerError, so the class cannot be initialized at all.
     */
    private static final IBADefViewCache CACHE;

    static {
        try {
            CACHE = new IBADefViewCache();
        } catch (RemoteException re) {
            logger.error("Error initializing the IBADefViewCache", re);
            throw new ExceptionInInitializerError(re);
        }
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private IBADefViewManager() {
    }

    /**
     * Retrieves a <em>deep instance</em> of a view depending on the class of its id.
     *
     * @param identifier                  unique identifier of the view
     * @param quantityOfMeasureViewLookup map of QuantityOfMeasureDefaultView objects with reference id
     *                                    as the key. Pass null if you don't need units classes
     * @return AttributeDefDefaultView view of correct subclass.  Can be null if the <code>identifier</code> is
     * null or if no attribute definition is found for it
     */
    public static AttributeDefDefaultView getAttDefView(Long identifier, Map<?, ?> quantityOfMeasureViewLookup) throws WTException {

        if (identifier == null) {
            return null;
        }

        // The lookup uses the caller's id directly, while inserts use the id taken from the built
        // view.
        AttributeDefDefaultView view = (AttributeDefDefaultView) LOCAL_CACHE.get(identifier);

        if (view == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("AttributeDefDefaultView for '" + identifier + "' was not cached.");
            }
            AttributeDefinition definition = IBADefinitionCache.getIBADefinitionCache().
                    getAttributeDefinition(identifier);
            // Nothing is cached for a missing definition, so each later call with the same id
            // repeats the IBADefinitionCache lookup and again returns null.
            if (definition == null) {
                if(logger.isDebugEnabled()) {
                    logger.debug("no attribute definition was found for id: " + identifier);
                }
            } else {
                view = createNewAttDefView(definition, quantityOfMeasureViewLookup);
                // The key comes from the view's object id, which createNewAttDefView copies from
                // the definition's persist info.
                LOCAL_CACHE.put(view.getObjectID().getId(), view);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("AttributeDefDefaultView for '" + identifier + "' was cached.");
            }
        }
        return view;
    }

    /**
     * Retrieves a <em>deep instance</em> of a view depending on the class of the <code>definition</code> passed in.
     *
     * @param definition                  the full attribute definition instance (not just a proxy)
     * @param quantityOfMeasureViewLookup map of QuantityOfMeasureDefaultView objects with reference id
     *                                    as the key. Pass null if you don't need units classes
     * @return AttributeDefDefaultView view of correct subclass.  Can be null if the <code>definition</code> is
     * null.
     */
    public static AttributeDefDefaultView getAttDefView(AttributeDefinition definition, Map<?, ?> quantityOfMeasureViewLookup) throws WTException {

        if (definition == null) {
            return null;
        }

        // The object id is the cache key, so a definition without one is rejected with an
        // exception instead of returning null.
        if (definition.getPersistInfo() == null || definition.getPersistInfo().getObjectIdentifier() == null) {
            throw new IllegalStateException("AttributeDefinition must have valid persist info and object identifier data.");
        }

        Long identifier = definition.getPersistInfo().getObjectIdentifier().getId();
        // On a hit the stored view is returned without comparing it to the passed definition.
        // Changes to the definition become visible only after the cache is cleared.
        AttributeDefDefaultView view = (AttributeDefDefaultView) LOCAL_CACHE.get(identifier);

        if (view == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("AttributeDefDefaultView for '" + definition.getDisplayName() + "' was not cached.");
            }
            view = createNewAttDefView(definition, quantityOfMeasureViewLookup);
            LOCAL_CACHE.put(view.getObjectID().getId(), view);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("AttributeDefDefaultView for '" + definition.getDisplayName() + "' was cached.");
            }
        }
        return view;
    }

    /**
     * Passes a null lookup, so any unit view builds its quantity-of-measure view from the
     * definition.
     */
    public static AttributeDefDefaultView getAttDefView(AttributeDefinition definition) throws WTException {
        return getAttDefView(definition, null);
    }

    /**
     * Passes a null lookup, so any unit view builds its quantity-of-measure view from the
     * definition.
     */
    public static AttributeDefDefaultView getAttDefView(Long identifier) throws WTException {
        return getAttDefView(identifier, null);
    }

    /**
     * Creates a new view depending on the class of the AttributeDefinition
     *
     * @param definition a definition instance
     * @param quantityOfMeasureViewLookup map of QuantityOfMeasureDefaultView objects with reference id
     * as the key. Pass null if you don't need units classes
     * @return a <em>deep instance</em> of a view of the correct subclass.  Can be null if the def
     *         parameter is null.
     */
    private static AttributeDefDefaultView createNewAttDefView(AttributeDefinition definition, Map quantityOfMeasureViewLookup) throws WTException {
        AttributeDefDefaultView view = null;
        if (definition != null) {
            ObjectIdentifier parentIdentifier = definition.getDefinitionParentReference().getObjectId();
            PersistInfo localInfo = definition.getPersistInfo();
            // Each branch copies the same persist and definition fields into its view type, with
            // two exceptions. Ratio views take no counterpart id, and Reference views also take
            // the referenced class name.
            if (definition instanceof BooleanDefinition) {
                view = new BooleanDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof StringDefinition) {
                view = new StringDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof FloatDefinition) {
                view = new FloatDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof URLDefinition) {
                view = new URLDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof RatioDefinition) {
                // This constructor takes nine arguments; the counterpart id is not passed.
                view = new RatioDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID());
            } else if (definition instanceof TimestampDefinition) {
                view = new TimestampDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof IntegerDefinition) {
                view = new IntegerDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof ReferenceDefinition) {
                // The referenced class name is read through a cast, because only
                // ReferenceDefinition provides it.
                view = new ReferenceDefView(localInfo.getUpdateCount(),
                        definition.getName(),
                        definition.getHierarchyDisplayName(),
                        localInfo.getObjectIdentifier(),
                        parentIdentifier,
                        definition.getDescription(),
                        definition.getDisplayName(),
                        definition.getConceptualClassname(),
                        ((ReferenceDefinition) definition).getReferencedClassname(),
                        definition.getHierarchyID(),
                        definition.getCounterpartID());
            } else if (definition instanceof UnitDefinition) {
                // Unit views also need a quantity-of-measure view and per-system display units, so
                // they are built in a separate method.
                view = createNewUnitDefView((UnitDefinition) definition, localInfo, parentIdentifier, quantityOfMeasureViewLookup);
            } else {
                //this shouldnt ever happen
                throw new IBADefinitionException(RESOURCE, serviceResource.UNKNOWN_DEFINITION_TYPE, null);
            }
            // The logical identifier is set before the caller caches the view, so cached views
            // already carry it.
            setLogicalId(view);
        }
        return view;
    }

    private static void setLogicalId(AttributeDefDefaultView view) throws WTException {
        if (view != null) {
            // The map is queried with an ObjectReference made from the view's id. A null result
            // leaves the view's logical identifier unchanged.
            String manuallySetLogicalIdentifier = LogicalIdentifierMap.getLogicalIdentifier(ObjectReference.newObjectReference(view.getObjectID()));

            if(manuallySetLogicalIdentifier != null) {
                try {
                    view.setLogicalIdentifier(manuallySetLogicalIdentifier);
                } catch (WTPropertyVetoException we) {
                    // The veto is wrapped so callers only have to handle WTException.
                    throw new WTException(we);
                }
            }
        }
    }

    private static UnitDefView createNewUnitDefView(UnitDefinition unitDef,
                                                    PersistInfo def_localInfo,
                                                    ObjectIdentifier parentIdentifier, Map quantityOfMeasureViewLookup) throws WTException {
        QuantityOfMeasureDefaultView qomView = null;
        // The lookup is keyed by the quantity-of-measure reference's ObjectIdentifier. If the map
        // is null or has no entry for that key, a new view is built from the definition below.
        if(quantityOfMeasureViewLookup != null) {
            qomView = (QuantityOfMeasureDefaultView)quantityOfMeasureViewLookup.get(unitDef.getQuantityOfMeasureReference().getObjectId());
        }

        if(qomView == null) {
            qomView = UnitsObjectsFactory.newQuantityOfMeasureDefaultView(unitDef.getQuantityOfMeasure());
        }

        UnitDefView udv = new UnitDefView(def_localInfo.getUpdateCount(),
                unitDef.getName(),
                unitDef.getHierarchyDisplayName(),
                def_localInfo.getObjectIdentifier(),
                parentIdentifier,
                unitDef.getDescription(),
                unitDef.getDisplayName(),
                qomView,
                unitDef.getConceptualClassname(),
                unitDef.getHierarchyID(),
                unitDef.getCounterpartID());
        // Keys are measurement-system names and values are DefaultUnitDisplayInfo. For example, a
        // table with two entries where UnitCache knows only one system gives the view a single
        // display unit string.
        Map unitDisplays = unitDef.getDisplayUnitsTable();
        if (unitDisplays != null) {
            UnitCache unitCache = UnitCache.getUnitCache();
            Iterator i = unitDisplays.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                String mSysOntValue = (String) me.getKey();
                // Entries whose measurement system is unknown to UnitCache are skipped rather than
                // copied onto the view.
                if (unitCache.getMeasurementSystem(mSysOntValue) != null) {
                    DefaultUnitDisplayInfo duDi = (DefaultUnitDisplayInfo) me.getValue();
                    udv.setDisplayUnitString(mSysOntValue, duDi.getDisplayUnitString());
                }

            }
        }
        return udv;
    }

    /**
     * Reset the cache.
     */
    public static void clearCache() throws RemoteException {
        logger.debug("Clearing AttributeDefDefaultView cache.");
        if (CACHE != null) {
            // As in IBADefViewCache.clear, remove(null) leads to removeEntry, which resets the
            // cache and empties LOCAL_CACHE.
            CACHE.remove(null);
        }
    }

    // for internal use only!
    protected static class IBADefViewCache extends CacheManager {

        /**
         * The superclass constructor may throw RemoteException; the static initializer of the
         * outer class handles it.
         */
        public IBADefViewCache() throws RemoteException {
            super();
        }

        //When objects are removed from cache using "clear" method those object's keys are passed into
        //this method, and that enables us to appropriately clear the LOCAL_CACHE Hashtable.
        protected synchronized void removeEntry(Object key) {
            // The key is ignored, so removing any entry clears every cached view. The method is
            // synchronized, so concurrent removals reset one at a time.
            try {
                reset();
            } catch (RemoteException e) {
                // A failed reset is only logged, so callers of removeEntry do not see the
                // RemoteException.
                logger.error(e.getLocalizedMessage(), e);
            }
        }

        //This (empty code) is used so we can conform to contract with CacheManager.
        public void putEntry(Object key,
                             Object objectToBeCached) {
        }

        //This (empty code) is used so we can conform to contract with CacheManager.
        public int getDefaultSize() {
            // LOCAL_CACHE stores the views itself, so this manager reports a default size of zero.
            return 0;
        }

        //This causes the #removeEntry method to be executed.  That causes the Hashtable, LOCAL_CACHE
        //to be cleared.
        protected void clear() {
            super.remove(null);
        }

        public void reset() throws RemoteException {
            // LOCAL_CACHE is emptied before super.reset runs, so the views are gone even if
            // super.reset throws RemoteException.
            LOCAL_CACHE.clear();
            super.reset();
        }
    }
}
