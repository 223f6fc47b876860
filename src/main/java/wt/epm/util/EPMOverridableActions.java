package wt.epm.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.enterprise.RevisionControlled;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.wip.wipResource;

/**
 * Container class for EPM's overridable actions
 * 
 */
public class EPMOverridableActions 
{

    /**
     * When trying to check out an earlier iteration.
     */
    public static EPMOverridableAction getCheckoutOfEarlierIteration()
    {
        // Each factory returns a new instance with its own element map, so callers do not share
        // state.
        EPMOverridableActionImpl actionImpl = new EPMOverridableActionImpl(
                EPMConflictType.NONLATEST_ITERATION_CHECKOUT, EPMResolutionType.ALLOW_NONLATEST_ITERATION_CHECKOUT,
                new WTMessage(wipResource.class.getName(), "10", null));
        return actionImpl;
    }
    
    /**
     * In case more than one compatible family table exists.
     * 
     */
    public static EPMOverridableAction getMoreThenOneCompatibleFT()
    {
        EPMOverridableActionImpl actionImpl = new EPMOverridableActionImpl(
                EPMConflictType.MORE_THAN_ONE_COMPATIBLE_FT, EPMResolutionType.ADD_LATEST_COMPATIBLE_TO_WS,
                new WTMessage(EPMNonoverridableConflictsRB.class.getName(), "1010", null));
        return actionImpl;
    }
    
    /**
     * In case different iteration of this object exists in the workspace.
     * 
     */
    public static EPMOverridableAction getDifferentIterationExistsInWs() 
    {
        // The master variant is used so that any iteration of an object maps to one key, which is
        // what detecting a different iteration in the workspace needs.
        EPMOverridableActionMasterImpl actionImpl = new EPMOverridableActionMasterImpl(
                EPMConflictType.WORKASPACE_ADD_EXISTING_OBJECT, EPMResolutionType.WORKSPACE_SUBSTITUTE_EXISTING_OBJECT,
                new WTMessage(EPMNonoverridableConflictsRB.class.getName(), "1020", null));
        return actionImpl;
    }

    /**
     * When some not compatible family table already exists in workspace.
     * 
     */
    public static EPMOverridableAction getFtInWsNotCompatible() 
    {
        EPMOverridableActionImpl actionImpl = new EPMOverridableActionImpl(EPMConflictType.NONCOMPATIBLE_FT_IN_WORKASPACE,
                EPMResolutionType.MERGE_INTO_NONCOMPATIBLE_FT, new WTMessage(
                        EPMNonoverridableConflictsRB.class.getName(), "1030", null));
        return actionImpl;
    }

    /**
     * When we try to check in drawing without model.
     * 
     */
    public static EPMOverridableAction getCheckinDrwWithoutModel() 
    {
        EPMOverridableActionImpl actionImpl = new EPMOverridableActionImpl(EPMConflictType.CHECKIN_DRAWING_WITHOUT_MODEL,
                EPMResolutionType.FIND_MODEL_FOR_DRAWING, new WTMessage(
                EPMNonoverridableConflictsRB.class.getName(), "1040", null));
        return actionImpl;
    }
    
    /**
     * When undoing a checkout conflicts with the family table in the workspace.
     * 
     */
    public static EPMOverridableAction getUncheckoutFTIncompatibility()
    {
        EPMOverridableActionImpl actionImpl = new EPMOverridableActionImpl(EPMConflictType.UNCHECKOUT_FT_INCOMPATIBILITY,
                EPMResolutionType.DO_NOT_ADD_TO_WS, new WTMessage(
                EPMNonoverridableConflictsRB.class.getName(), "1050", null));
        return actionImpl;
    }
    
    /**
     * When restoring a frame with a WTPart; the default resolution discards the WTPart changes.
     * 
     */
    public static EPMOverridableAction getRestoreFrameWithWTPart()
    {
        EPMOverridableActionImpl actionImpl = new EPMOverridableActionImpl(EPMConflictType.RESTORE_FRAME_WITH_WTPART,
                EPMResolutionType.DISCARD_WTPART_CHANGES, new WTMessage(
                EPMNonoverridableConflictsRB.class.getName(), "1060", null));
        return actionImpl;
    }
    
    /*
     * EPMOverridableActionImpl class implementation
     */
    public static class EPMOverridableActionImpl implements EPMOverridableAction, Serializable
    {
        private ResolutionType[] m_defaultResolutions = null;
        private WTMessage m_defaultMessage = null;
        private ConflictType conflict;

        /*
         * WTKeyedHashMap of element -> MsgResolutionsPair (WTMessage, ResolutionType[])
         */
        private WTKeyedHashMap mapElements = null;

        /**
         * Simple construction
         * 
         * @param conflictType
         * @param defResolution
         * @param defMessage
         */
        public EPMOverridableActionImpl(ConflictType conflictType, ResolutionType defResolution, WTMessage defMessage)
        {
            conflict = conflictType;

            m_defaultMessage = defMessage;
            // The default is a single-entry array; a null resolution still produces an array of
            // length one that holds null.
            m_defaultResolutions = new ResolutionType[] { defResolution };
        }

        public EPMOverridableActionImpl(ConflictType conflictType, ResolutionType defResolution)
        {
            this(conflictType, defResolution, null);
        }

        public EPMOverridableActionImpl(ConflictType conflictType)
        {
            this(conflictType, null);
        }

        public EPMConflictType getConflict()
        {
            return (EPMConflictType) conflict;
        }

        /**
         * Always null; the resolutions are read from m_defaultResolutions and the per-element
         * pairs instead.
         */
        public EPMResolutionType getResolution()
        {
            return null;
        }

        public WTMessage getMessage()
        {
            return null;
        }

        /**
         * This method add collection of elements using defined m_defaultResolutions and validate action
         * 
         * @param elements
         * @throws ConflictException
         * @throws WTException
         */
        public void validateAction(WTCollection elements) throws ConflictException, WTException
        {
            // The elements are added, validated and then always removed, even when a
            // ConflictException is thrown. Elements added before this call are removed as well,
            // because the whole map is cleared.
            addElements(elements, m_defaultResolutions, m_defaultMessage);
            try
            {
                validateAction();
            }
            finally
            {
                // remove added elements to make elements empty again
                removeAllElements();
            }
        }

        /**
         * This method validates the collected elements.
         * 
         * @throws ConflictException
         *             if any collected element has no matching resolution
         * @throws WTException
         */
        public void validateAction() throws ConflictException, WTException
        {
            if (mapElements != null)
            {
                WTCollection allElemsByKey = mapElements.wtKeySet();
                // With no collected elements, validation passes without consulting the conflict
                // server.
                if (allElemsByKey.isEmpty())
                {
                    return;
                }
                // Only the elements whose server-side resolution matches none of their allowed
                // resolutions are reported.
                WTCollection allElements = isActionAllowed(allElemsByKey);
                if (!allElements.isEmpty())
                {
                    // build ConflictElement[] to create ConflictException
                    ConflictElement[] eleArr = new ConflictElement[allElements.size()];
                    Iterator allElemsIter = allElements.persistableIterator();
                    int i = 0;
                    while (allElemsIter.hasNext())
                    {
                        Persistable elem = (Persistable) allElemsIter.next();
                        MsgResolutionsPair pair = (MsgResolutionsPair) mapElements.get(elem);
                        ResolutionType[] resTypesArr = pair.getResolutions();
                        // The first resolution in the array becomes the preselected one, so each
                        // element needs a non-empty array; the null defaults from the shorter
                        // constructors would make this fail.
                        ConflictElement ce = new ConflictElement(conflict, resTypesArr, // all
                                // possible
                                // resolutions
                                resTypesArr[0], // selected resolution
                                pair.getMessage(), // msg
                                elem); // conflict object
                        eleArr[i++] = ce;
                    }
                    throw new ConflictException(eleArr);
                }
            }
        }

        public boolean isActionAllowed(Object obj) throws WTException
        {
            // When the server has no resolution recorded for this conflict, the action is
            // disallowed.
            ResolutionType rtype = ConflictServerHelper.getResolution(obj, conflict);
            if (rtype != null)
            {

                // A null map at this point causes a NullPointerException; it is only safe after
                // addElement has created the map.
                MsgResolutionsPair msgResPair = (MsgResolutionsPair) mapElements.get(obj);
                if (msgResPair != null)
                {
                    ResolutionType[] rtypeArr = msgResPair.getResolutions();
                    for (int j = 0; j < rtypeArr.length; j++)
                    {
                        if (rtype.equals(rtypeArr[j]))
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public WTCollection isActionAllowed(WTCollection elements) throws WTException
        {
            WTCollection result = new WTArrayList(elements.size());
            for (Iterator iter = elements.persistableIterator(); iter.hasNext(); /* nothing */)
            {
                Object obj = iter.next();
                if (!isActionAllowed(obj))
                {
                    result.add(obj);
                }
            }
            return result;
        }

        public boolean removeElement(Persistable value)
        {
            boolean result = false;
            if (mapElements != null && mapElements.remove(value) != null)
            {
                result = true;
            }
            return result;
        }

        public void removeAllElements()
        {
            if (mapElements != null)
            {
                mapElements.clear();
            }
        }

        /**
         * Add element with value as an key to the map. Use default resolutions and default message.
         * 
         * @param persistable
         */
        public void addElement(Persistable persistable)
        {
            addElement(persistable, m_defaultMessage);
        }

        /**
         * Add element with value as an key to the map. Use m_defaultResolutions and given message.
         * 
         * @param persistable
         * @param message
         */
        public void addElement(Persistable persistable, WTMessage message)
        {
            addElement(persistable, m_defaultResolutions, message);
        }

        /**
         * Add element with value as an key to the map build from given params.
         * 
         * @param persistable
         */
        public void addElement(Persistable persistable, ResolutionType[] resolutions, WTMessage message)
        {
            if (mapElements == null)
            {
                mapElements = new WTKeyedHashMap();
            }
            // A repeated element replaces its earlier message and resolutions, so the last call
            // wins.
            mapElements.put(persistable, new MsgResolutionsPair(message, resolutions));
        }

        public void addElements(WTCollection collection, ResolutionType[] resolutions, WTMessage message)
                throws WTException
        {
            Persistable value = null;
            for (Iterator iter = collection.persistableIterator(); iter.hasNext(); /* nothing */)
            {
                value = (Persistable) iter.next();
                addElement(value, resolutions, message);
            }
        }

        /**
         * Returns a flag to indicate whether any elements have been collected.
         * 
         * @return boolean
         */
        public boolean hasConflicts()
        {
            return mapElements != null && !mapElements.isEmpty();
        }

        /**
         * This ActionOverride method overrides the checked conflict. Note that if checking in or checking out
         * multiple objects, the operation may still not be able to be performed if any overrides did not exist.
         * 
         * @exception WTException
         *                Indicates an error occurred.
         */
        public void overrideAction() throws WTException
        {
            if (mapElements == null)
            {
                return;
            }
            WTCollection collectionByKey = mapElements.wtKeySet();
            if (!collectionByKey.isEmpty())
            {
                WTArrayList singleElem = new WTArrayList();
                Persistable elem = null;
                ResolutionType[] resTypesArr;
                int i = 0;
                for (Iterator iterator = collectionByKey.persistableIterator(); iterator.hasNext(); /* nothing */)
                {
                    elem = (Persistable) iterator.next();
                    resTypesArr = ((MsgResolutionsPair) mapElements.get(elem)).getResolutions();
                    // Elements without resolutions are skipped silently. The others are submitted
                    // one at a time with their first resolution, because each element may carry
                    // different resolutions.
                    if ((resTypesArr != null) && (resTypesArr.length > 0))
                    {
                        singleElem.clear();
                        singleElem.add(elem);
                        overrideActionInternal(singleElem, resTypesArr[0]);
                    }
                    // The counter is incremented but never read.
                    i++;
                }
            }
        }

        private ConflictResolution[] prepareResolutions(ResolutionType defaultResolution, WTCollection elements)
                throws WTException
        {
            // Create ConflictResolution for this object
            ConflictResolution curConRes = new ConflictResolution(conflict, defaultResolution, elements);

            Vector mergedResolDefs = new Vector();
            mergedResolDefs.add(curConRes);

            // Get ResolutionDefs from context and merge them in
            HashMap contextRsltMap = (HashMap) MethodContext.getContext().get("RESOLUTIONS_STORE");
            if ((contextRsltMap != null) && !contextRsltMap.isEmpty())
            {
                Vector resolutionsPerDef = null;
                for (Iterator values = contextRsltMap.values().iterator(); values.hasNext(); /* nothing */)
                {
                    // populate all of ResolutionDefs from context to get other
                    // overriding resolutions.
                    resolutionsPerDef = (Vector) values.next();
                    if ((resolutionsPerDef != null) && !resolutionsPerDef.isEmpty())
                    {
                        mergedResolDefs.addAll(resolutionsPerDef);
                    }
                }
            }

            ConflictResolution[] curResolutionsArr = new ConflictResolution[mergedResolDefs.size()];
            mergedResolDefs.toArray(curResolutionsArr);
            return curResolutionsArr;
        }

        /**
         * This protected method overrides the checked conflict with given elements. Note that if checking in or checking
         * out multiple objects, the operation may still not be able to be performed if any overrides did not exist. Use
         * it with care, make sure you have the proper input for this object!
         * 
         * @exception WTException
         *                Indicates an error occurred.
         */
        protected void overrideActionInternal(WTCollection elements, ResolutionType resolution) throws WTException
        {
            ConflictResolution[] curConRes = prepareResolutions(resolution, elements);
            ConflictServerHelper.setInputConflictResolutions(curConRes);
        }

        /**
         * This ActionOverride method overrides the checked conflict with given elements. Note that if checking in or
         * checking out multiple objects, the operation may still not be able to be performed if any overrides did not
         * exist. Use it with care, make sure you have the proper input for this object!
         * 
         * @exception WTException
         *                Indicates an error occurred.
         */
        public void overrideAction(WTCollection elements, ResolutionType resolution) throws WTException
        {
            overrideActionInternal(elements, resolution);
        }

        /**
         * This ActionOverride method overrides the checked conflict with given elements by default resolution. Note that
         * if checking in or checking out multiple objects, the operation may still not be able to be performed if any
         * overrides did not exist. Use it with care, make sure you have the proper input for this object!
         * 
         * @exception WTException
         *                Indicates an error occurred.
         */
        public void overrideAction(WTCollection elements) throws WTException
        {
            // Without a usable default resolution, nothing is overridden and no error is raised.
            if ((m_defaultResolutions != null) && (m_defaultResolutions.length > 0))
            {
                overrideAction(elements, m_defaultResolutions[0]);
            }
        }

        public String toString()
        {
            if ((m_defaultResolutions != null) && (m_defaultResolutions.length > 0) && (m_defaultResolutions[0] != null))
            {
                return m_defaultResolutions[0].toString();
            }
            return "Resolution is UNKNOWN";
        }

        // //////////////////////////////////////////////////
        // -------- MsgResolutionsPair class
        // //////////////////////////////////////////////////

        /**
         * The pair WTMessage :: ResolutionType[]
         */
        class MsgResolutionsPair
        {

            private WTMessage msg;
            private ResolutionType[] resolutions;

            public MsgResolutionsPair(WTMessage msg, ResolutionType[] resolutions)
            {
                this.msg = msg;
                this.resolutions = resolutions;
            }

            public WTMessage getMessage()
            {
                return msg;
            }

            public ResolutionType[] getResolutions()
            {
                return resolutions;
            }
        }
    } // end: EPMOverridableActionImpl

    // //////////////////////////////////////////////////
    // -------- EPMOverridableActionMasterImpl
    // //////////////////////////////////////////////////

    public static class EPMOverridableActionMasterImpl extends EPMOverridableActionImpl
    {
        public EPMOverridableActionMasterImpl(ConflictType conflictType, ResolutionType defResolution,
                WTMessage defMessage)
        {
            super(conflictType, defResolution, defMessage);
        }

        public EPMOverridableActionMasterImpl(ConflictType conflictType, ResolutionType defResolution)
        {
            this(conflictType, defResolution, null);
        }

        public EPMOverridableActionMasterImpl(ConflictType conflictType)
        {
            this(conflictType, null);
        }

        /**
         * Ad-hoc method to make master from given persistable.
         * 
         * @param persistable
         * @return the master if one can be derived, otherwise the given persistable
         */
        private Persistable toMasterIfPossible(Persistable persistable)
        {
            Persistable result = persistable;
            // A separate family table maps to its family-table master; revision-controlled objects
            // map to their master; anything else is used as it is.
            if (persistable instanceof EPMSepFamilyTable)
            {
                result = ((EPMSepFamilyTable) persistable).getFamilyTableMaster();
            }
            else if (persistable instanceof RevisionControlled)
            {
                result = ((RevisionControlled) persistable).getMaster();
            }
            return result;
        }

        public void addElement(Persistable persistable, ResolutionType[] resolutions, WTMessage message)
        {
            // Elements are keyed by master, so two iterations of the same object share one entry
            // and the later call wins.
            super.addElement(toMasterIfPossible(persistable), resolutions, message);
        }

        public boolean isActionAllowed(Object obj) throws WTException
        {
            Object out = obj;
            if (obj instanceof Persistable)
            {
                // Lookups are also converted to the master, so they match the keys stored by
                // addElement.
                out = toMasterIfPossible((Persistable) obj);
            }
            return super.isActionAllowed(out);
        }

        public void overrideAction(WTCollection elements, ResolutionType resolution) throws WTException
        {
            // The override is applied to the masters, so it covers every iteration of each object.
            WTCollection collectElements = new WTArrayList(elements.size());
            for (Iterator iter = elements.persistableIterator(); iter.hasNext();)
            {
                collectElements.add(toMasterIfPossible((Persistable) iter.next()));
            }
            overrideActionInternal(collectElements, resolution);
        }
    } // end: EPMOverridableActionMasterImpl
}
