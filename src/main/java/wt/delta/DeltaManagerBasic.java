package wt.delta;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.shadow.DeltaHelper;
import wt.shadow.ShadowObjectRole;
import wt.util.WTException;

/**
 * Delta manager that creates a context and target and records each input object in the delta list
 * by its difference from the parent context.
 */
public class DeltaManagerBasic extends DeltaManagerImpl {
    private static final String CLASSNAME = DeltaManagerBasic.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final long serialVersionUID = 2740255497646996661L;
    /**
     * When true, the shadow and delta list getters return null. Callers of those getters must
     * handle null.
     */
    private boolean onlyContext = false;

    /**
     * Creates a Delta Manager instance with the given context name, parent name, and a list of objects
     *
     * @param contextName
     * @param parentName
     * @param objects
     * @throws wt.util.WTException
     */
    public DeltaManagerBasic(String contextName, String parentName, WTCollection objects) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("DeltaManagerBasic called with: currentContext=" + contextName + " parent=" + parentName + " objectssize=" + objects.size());
        }

        // Scope is always "UNKNOWN" here. Embedded mode is off, so computeDiff takes the
        // primary-role path.
        this.initialize(contextName, parentName, "UNKNOWN", objects, false, null);
    }

    /**
     * Creates a Delta Manager instance with the given context name, parent name, and a list of objects It checks it pass the isEmbedded flag and set of classnames in this mode
     *
     * @param contextName
     * @param parentName
     * @param objects
     * @param isEmbedded
     * @param classnames
     * @throws wt.util.WTException
     */
    public DeltaManagerBasic(String contextName, String parentName, WTCollection objects, boolean isEmbedded, Set classnames) throws WTException {

        // objects must be non-null here, because size() is called on it when debug logging is
        // enabled.
        if (logger.isDebugEnabled()) {
            logger.debug("DeltaManagerBasic called with: currentContext=" + contextName + " parent=" + parentName + " objectssize=" + objects.size());
        }

        this.initialize(contextName, parentName, "UNKNOWN", objects, isEmbedded, classnames);
    }

    /**
     * Creates a Delta Manager instance for an existing context
     *
     * @param contextName
     * @throws wt.util.WTException
     */
    public DeltaManagerBasic(String contextName) throws WTException {
        // Only loads an existing context. No target is created and no diff is computed.
        this.initialize(contextName);
        this.onlyContext = true;
    }

    /**
     * Gets the Shadow Manager
     *
     * @return shadowManager
     */
    @Override
    public ShadowManager getShadowManager() {
        if (onlyContext) {
            return null;
        }
        return super.getShadowManager();
    }

    /**
     * Gets the DeltaListManager
     *
     * @return deltaListManager
     */
    @Override
    public DeltaListManager getDeltaListManager() {
        if (onlyContext) {
            return null;
        }
        return super.getDeltaListManager();
    }

    /**
     * Initializes a Delta Manager with an existing context
     *
     * @param contextName
     * @throws wt.util.WTException
     */
    private void initialize(String contextName) throws WTException {

        // Precondition: the context must already exist. A null lookup fails construction instead
        // of leaving currentContext unset.
        this.currentContext = this.getContext(contextName);
        if (this.currentContext == null) {
            throw new WTException("context " + contextName + " does not exist in the database.");
        }

    }

    /**
     * Creates the context, target, and deltaList for a Delta Manager instance. Also computes the delta if necessary
     *
     * @param contextName
     * @param parentName
     * @param scope
     * @param objects
     * @throws wt.util.WTException
     */
    private void initialize(String contextName, String parentName, String scope, WTCollection objects, boolean isEmbedded, Set classnames)
            throws WTException {
        // computeDiff reads currentContext, shadowTarget and parentContext, so the context and
        // target are created first.
        this.createContextTarget(contextName, parentName, scope);
        this.computeDiff(objects, isEmbedded, classnames);
    }

    /**
     * Computes the diff bases on the objects provided
     *
     * @param objects
     * @param isEmbedded
     * @param classnames
     * @throws wt.util.WTException
     */
    private void computeDiff(WTCollection objects, boolean isEmbedded, Set classnames) throws WTException {

        // A null collection leaves the delta list empty. Nothing is diffed.
        if (objects == null) {
            return;
        }

        // if there is no parent then all objects are new
        if (parentContext == null) {
            // With nothing to compare against, every input object is recorded as NEW and no shadow
            // diff is run.
            DeltaListManager deltaListManager = this.getDeltaListManager();
            deltaListManager.add(DeltaType.NEW, objects);
        }

        // there is a parent so compute the differences
        else {
            HashMap diffMap = new HashMap();

            // Embedded mode needs a non-null class set. Embedded with null classnames falls
            // through to the primary-role branch.
            if (isEmbedded && classnames != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("computeDiff classNames : " + classnames.toString());
                }
                long start = System.currentTimeMillis();
                // The secondary-role diff gets no master map and does not fill the
                // changed-plus-unchanged set or the secondary shadow set.
                diffMap = DeltaHelper.computeShadowDiff(currentContext, shadowTarget,
                        new WTHashSet(objects), getRelatedContextsFromChildToRoot(), classnames, ShadowObjectRole.SECONDARY, null);
                if (logger.isDebugEnabled()) {
                    logger.debug("DeltaHelper.computeShadowDiff for embedded took: " + (System.currentTimeMillis() - start));
                }
                this.printSummary(diffMap);
            } else {
                long start = System.currentTimeMillis();

                // The primary-role diff passes masterObjRefToPrimaryMap. The CHANGED and UNCHANGED
                // results below feed the secondary shadow lookup.
                diffMap = DeltaHelper.computeShadowDiff(currentContext, shadowTarget,
                        new WTHashSet(objects), getRelatedContextsFromChildToRoot(), null, ShadowObjectRole.PRIMARY, masterObjRefToPrimaryMap);

                if (logger.isDebugEnabled()) {
                    logger.debug("DeltaHelper.computeShadowDiff took: " + (System.currentTimeMillis() - start));
                }
                this.printSummary(diffMap);

                // Either key may be absent from the map. The union of CHANGED and UNCHANGED is
                // gathered from whichever are present.
                if (diffMap.get(DeltaType.CHANGED) != null) {
                    this.inputChangedPlusUnChangedShadowObjectSet.addAll(
                            (Collection) diffMap.get(DeltaType.CHANGED));

                }
                if (diffMap.get(DeltaType.UNCHANGED) != null) {
                    this.inputChangedPlusUnChangedShadowObjectSet.addAll(
                            (Collection) diffMap.get(DeltaType.UNCHANGED));
                }

                // A fresh map is created on every diff and handed to the helper together with the
                // changed-plus-unchanged set.
                this.primaryToEmbeddedExisting = new HashMap();

                this.setSecondaryShadowObjectSetForChangedPlusUnChanged(DeltaHelper.getSecondaryShadowObjectSetForChangedPlusUnChangedAlternate(
                        inputChangedPlusUnChangedShadowObjectSet, primaryToEmbeddedExisting, masterObjRefToPrimaryMap));

            }

            // Each non-null entry goes into the delta list under its own type. The values are cast
            // to WTHashSet, so computeShadowDiff must return WTHashSet values.
            Set types = diffMap.keySet();
            int size = 0;
            for (Iterator it = types.iterator(); it.hasNext();) {
                DeltaType type = (DeltaType) it.next();
                if (diffMap.get(type) != null) {
                    WTHashSet set = (WTHashSet) diffMap.get(type);
                    DeltaListManager deltaListManager = this.getDeltaListManager();
                    deltaListManager.add(type, set);
                    size += set.size();
                }
            } // end for iterating over diffSet
        } // if e/l

    }

    /**
     * Debug summary. ABSENT, NEW and CHANGED log their size and each object as classname:id.
     * UNCHANGED logs only its size. Types mapped to null are skipped.
     */
    private void printSummary(HashMap diffMap) {

        WTHashSet absentSet = (WTHashSet) diffMap.get(DeltaType.ABSENT);
        if (absentSet != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" DeltaType.ABSENT=" + absentSet.size());
            }
            for (Iterator iter = absentSet.iterator(); iter.hasNext();) {
                ObjectReference objRef = (ObjectReference) iter.next();
                if (logger.isDebugEnabled()) {
                    logger.debug("Object=" + objRef.getObjectId().getClassname() + ":" + objRef.getObjectId().getId());
                }
            }
        }
        WTHashSet newSet = (WTHashSet) diffMap.get(DeltaType.NEW);
        if (newSet != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" DeltaType.NEW=" + newSet.size());
            }
            for (Iterator iter = newSet.iterator(); iter.hasNext();) {
                ObjectReference objRef = (ObjectReference) iter.next();
                if (logger.isDebugEnabled()) {
                    logger.debug("Object=" + objRef.getObjectId().getClassname() + ":" + objRef.getObjectId().getId());
                }
            }
        }
        WTHashSet changedSet = (WTHashSet) diffMap.get(DeltaType.CHANGED);
        if (changedSet != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" DeltaType.CHANGED=" + changedSet.size());
            }
            for (Iterator iter = changedSet.iterator(); iter.hasNext();) {
                ObjectReference objRef = (ObjectReference) iter.next();
                if (logger.isDebugEnabled()) {
                    logger.debug("Object=" + objRef.getObjectId().getClassname() + ":" + objRef.getObjectId().getId());
                }
            }
        }
        WTHashSet unchangedSet = (WTHashSet) diffMap.get(DeltaType.UNCHANGED);
        if (unchangedSet != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" DeltaType.UNCHANGED=" + unchangedSet.size());
            }
        }
    }
}
