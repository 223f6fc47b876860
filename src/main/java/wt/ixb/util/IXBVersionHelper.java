package wt.ixb.util;

import com.symantec.itools.util.StringTokenizer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import wt.clients.vc.CheckInOutTaskLogic;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictSet;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.series.IntegerSeries;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.series.SeriesIncrementOutOfBoundsException;
import wt.series.SeriesLevelOutOfBoundsException;
import wt.series.SeriesVersionSchemeMismatchException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * IXBVersionHelper - Utility class to handle versions of Versioned objects.
 */
public class IXBVersionHelper
{

    /**
     * Public key constant; its use is not shown in this class.
     */
    public static final String CHECKOUT_WORKSPACE_NAME_KEY = "CHECKOUT_WORKSPACE_NAME";
    
    // Version mapping types
    private static final String MAP_NONE = "NONE"; 

    private static final String MAP_VERSION = "VERSION"; 

    private static final String MAP_VERSION_ITERATION = "VERSION_ITERATION"; 

    private static final String VERSION_SERIES_CLASS = "wt.vc.VersionIdentifier";

    private static final String ITERATION_SERIES_CLASS = "wt.vc.IterationIdentifier";

    /**
     * Caches keyed by unique series name. Each inner map goes from a series value string to its
     * 1-based index. They are static, so entries live for the whole class lifetime and are shared
     * by all callers.
     */
    private static HashMap<String, HashMap> SERIES_REVISION_INDEX_MAP = new HashMap<String, HashMap>();
    private static HashMap<String, HashMap> SERIES_ITERATION_INDEX_MAP = new HashMap<String, HashMap>();

    /*
     * XML Version element and attributes
     */
    public static String XML_ATTR_VERSIONID_ID = "versionIdentifier/versionId";
    /**
     * Paths are relative to the version identifier element; export writes them and import reads
     * them back under the same names.
     */
    public static String XML_ATTR_VERSIONID_LEVEL = "versionIdentifier/versionLevel";
    public static String XML_ATTR_VERSIONID_SERIES = "versionIdentifier/series";
    public static String XML_ATTR_VERSIONID_POSITION = "versionIdentifier/versionPosition";
 
    private static boolean DEBUG = true;

    /**
     * A failure to read the debug property aborts class initialisation. In that case the class
     * cannot be used at all.
     */
    static
    {
        try
        {
            // The property defaults to false, so the initial true only holds until this line runs.
            DEBUG = WTProperties.getLocalProperties().getProperty("wt.ixb.util.debug", false);
        }
        catch (Throwable e)
        {
            System.err.println("IXBVersionHelper : Error reading wt.ixb.util.debug properties");
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }


    /** Utility class - static functions **/

    /**
     * Sets version and iteration on the Versioned object, choosing the
     * mapping type from the given series and iteration index.
     * 
     * @param versioned
     * @param version 
     * @param iterationIdx
     * @throws WTException
     */
    public static void setNewVersionIteration(Versioned versioned,
            MultilevelSeries version, int iterationIdx) throws WTException
    {

        String publishRevisionMapper = null;

        // A null series means a stub with no version change. An iteration index of -1 means only
        // the version is set. Any other index sets both version and iteration.
        if (version == null)
        {
            // stub
            publishRevisionMapper = MAP_NONE;
        } 
        else if (iterationIdx ==-1)
        {
            // create object on versionSeries, only
            publishRevisionMapper = MAP_VERSION;
        } 
        else
        {
           // create object on versionSeries and iterationSeries
           publishRevisionMapper = MAP_VERSION_ITERATION;
        }

        setNewVersionIteration(versioned, version, iterationIdx, publishRevisionMapper);
    }
   
    /**
     * Used internally
     * 
     * @param versioned
     * @param version
     * @param iterIdx
     * @param versionMappingType
     * @throws WTException
     */
    private static void setNewVersionIteration(Versioned versioned,
            MultilevelSeries version, int iterIdx, String versionMappingType) throws WTException
    {
        // Null or empty counts as NONE. Mapping names are compared ignoring case.
        if (versionMappingType == null || versionMappingType.equals(""))
        {
            versionMappingType = MAP_NONE;
        }

        if (versionMappingType.equalsIgnoreCase(MAP_NONE))
        {
            return;
        }
        else if (versionMappingType.equalsIgnoreCase(MAP_VERSION))
        {
            setNewVersion(versioned, version);
        }
        else if (versionMappingType.equalsIgnoreCase(MAP_VERSION_ITERATION))
        {
            setNewVersion(versioned, version);
            setNewIteration(versioned, iterIdx);
        }
        else
        {
            // An unknown mapping type is only logged; the object is left unchanged and no
            // exception is raised.
            debugLog("error - setNewVersionIteration()- unknown " + "versionMappingType - " + versionMappingType + " please use one of " + MAP_NONE + "/" + MAP_VERSION + "/" + MAP_VERSION_ITERATION);
        }
        return;
    }

    /**
     * Iterates or revises the given object according to the version mapping
     * type. revisedFlag[0] is set to TRUE when the object was revised.
     * 
     * @param revisedObject
     * @param targetVersionIndex
     * @param targetIterationIndex
     * @param versionMappingType
     * @param revisedFlag
     * @return the new object, or null if the operation is not supported
     * @throws WTException
     */
    private static Versioned iterateOrRevise(Versioned revisedObject,
            MultilevelSeries targetVersionIndex, int targetIterationIndex,
            String versionMappingType, Boolean[] revisedFlag) throws WTException
    {
        if (versionMappingType == null || versionMappingType.equals(""))
        {
            versionMappingType = MAP_NONE;
        }

        // The flag is cleared before any branch. Every path that does not call revise, including
        // the null returns, therefore leaves FALSE in revisedFlag[0]. Callers must pass an array
        // with at least one slot.
        revisedFlag[0] = Boolean.FALSE;

        if (versionMappingType.equalsIgnoreCase(MAP_NONE))
        {
            // no version/iteration rules
            return iterate(revisedObject);
        }
        else if (versionMappingType.equalsIgnoreCase(MAP_VERSION))
        {
            // compareVersion returns 1 when the object's version is before the target, which
            // allows a revise. Equal versions iterate, and a later version yields null.
            int cmpresult = compareVersion(revisedObject,targetVersionIndex);
            if (cmpresult == 0)
            {
                // equal, iterate
                return iterate(revisedObject);
            }
            else if (cmpresult > 0)
            {
                revisedFlag[0] = Boolean.TRUE;
                return revise(revisedObject, targetVersionIndex);
            }
            else
            {
                // can not revise back
                debugLog("iterateOrRevise: cannot revise back.");
                return null;
            }
        }
        else if (versionMappingType.equalsIgnoreCase(MAP_VERSION_ITERATION))
        {
            // Revise happens when the target version is later (2). Iterate happens when the
            // version is equal and the target iteration is later (1). Equal iteration (0), earlier
            // iteration (-1) and earlier version (-2) all return null.
            int result = isSuccessor(revisedObject, targetVersionIndex, targetIterationIndex);
            if (result == 2)
            {
                revisedFlag[0] = Boolean.TRUE;
                return revise(revisedObject, targetVersionIndex, targetIterationIndex);
            }
            else if (result == 1)
            {
                return iterate(revisedObject, targetIterationIndex);
            }
            else
            {
                return null;
            }
        }
        else
        {
            // As in setNewVersionIteration, an unknown mapping type is logged and gives null
            // rather than an exception.
            debugLog("error - setNewVersionIteration()- unknown " + "versionMappingType - " + versionMappingType + " please use one of " + MAP_NONE + "/" + MAP_VERSION + "/" + MAP_VERSION_ITERATION);
            return null;
        }
    }

    /**
     * Iterates or revises the given object, choosing the mapping type from
     * the given series and iteration index.
     * 
     * @param revisedObject
     * @param targetVersionIndex
     * @param targetIterationIndex
     * @param revisedFlag
     * @return
     * @throws WTException
     */
    public static Versioned iterateOrRevise(Versioned revisedObject,
            MultilevelSeries targetVersionIndex, int targetIterationIndex,
            Boolean[] revisedFlag) throws WTException
    {

        // Same mapping derivation as setNewVersionIteration: a null series gives NONE, iteration
        // -1 gives VERSION, and anything else gives VERSION_ITERATION.
        String versionMappingType = null;

        if (targetVersionIndex == null)
        {
            // stub
            versionMappingType = MAP_NONE;
        }
        else if (targetIterationIndex ==-1)
        {
            // create object on versionSeries, only
            versionMappingType = MAP_VERSION;
        }
        else
        {
            // create object on versionSeries and iterationSeries
            versionMappingType = MAP_VERSION_ITERATION;
        }

        return iterateOrRevise(revisedObject, targetVersionIndex,
                targetIterationIndex, versionMappingType, revisedFlag);
    }

    /**
     * Utility Method: Sets the new versionIdentifier value.
     * 
     * @param revisedObject
     * @param versionSeriesTarget
     * @throws WTException
     */
    public static void setNewVersion(Versioned revisedObject,
            MultilevelSeries versionSeriesTarget) throws WTException
    {

        // A null target leaves the object as it is.
        if (versionSeriesTarget == null)
        {
            return;
        }

        try
        {
            // Version and iteration info are created when missing, so the identifier can be set on
            // objects that have none yet.
            if (revisedObject.getVersionInfo() == null)
            {
                revisedObject.setVersionInfo(VersionInfo.newVersionInfo());
            }
            if (revisedObject.getIterationInfo() == null)
            {
                revisedObject.setIterationInfo(IterationInfo.newIterationInfo());
            }
            
            VersionIdentifier vid = VersionIdentifier.newVersionIdentifier(versionSeriesTarget);

            VersionControlHelper.setVersionIdentifier(revisedObject, vid);
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    /**
     * Utility Method: Sets the new iterationIdentifier value.
     * 
     * @param revisedObject
     * @param iterationIdx
     * @throws WTException
     */
    public static void setNewIteration(Versioned revisedObject, int iterationIdx)
            throws WTException
    { 
        
        // Index 0 leaves the iteration identifier unchanged.
        if (iterationIdx == 0)
        {
            return;
        }
        
        try 
        {    
            if (revisedObject.getIterationInfo() == null)
            {
                revisedObject.setIterationInfo(IterationInfo.newIterationInfo());
            }
            // The index is 1-based here: 1 gives the series start value and 3 gives it incremented
            // twice.
            IterationIdentifier itrIdentifier = IterationIdentifier.newIterationIdentifier(getIterationSeriesBasedOnIndex(iterationIdx));
            VersionControlHelper.setIterationIdentifier(revisedObject, itrIdentifier);
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }         
    }
    
    
    /**
     * Utility Method: Check if the revision position of the input object is
     * before a given target series or not.
     * 
     * @param obj           
     * @param targetVersionIndex
     * @return 1: the RevisionPosition of obj is before targetVersionIndex
     *         0: targetVersionIndex is equal to the RevisionPosition of obj
     *         -1: the RevisionPosition of obj is after targetVersionIndex
     * @throws WTException
     */

    public static int compareVersion(Versioned obj, MultilevelSeries targetVersionIndex)
            throws WTException
    {
        // A null target compares against a fresh version series at its start value.
        MultilevelSeries targetVersionSeries = null; 
        if ( targetVersionIndex == null )
        {
            targetVersionSeries = MultilevelSeries.newMultilevelSeries(VERSION_SERIES_CLASS);
        }
        else
        {
            targetVersionSeries = targetVersionIndex;
        }
         
        MultilevelSeries objSeries = null;
        objSeries = VersionControlHelper.getVersionIdentifier(obj).getSeries();
        // The return convention is inverted from compareTo: 1 means the object is before the
        // target.
        if (objSeries.lessThan(targetVersionSeries))
        {
            return 1;
        }
        else if (objSeries.equals(targetVersionSeries))
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Utility Method: Check if the iteration position of the input object is
     * before a given target iteration position or not.
     * 
     * @param obj
     * @param targetIterationSeries
     * @return 1 if the IterationIdentifier of obj is before targetIterationSeries
     *         0 if targetIterationSeries is equal to the IterationIdentifier of obj
     *         -1 if the IterationIdentifier of obj is after targetIterationSeries
     * @throws WTException
     */
    private static int compareIteration(Versioned obj, Series targetIterationSeries)
            throws WTException
    {
        Series targetSeries = null;
        
        if ( targetIterationSeries == null )
        {
            targetSeries = Series.newSeries(ITERATION_SERIES_CLASS);
        }
        else
        {
            targetSeries = targetIterationSeries;
        }
        
        Series objSeries = VersionControlHelper.getIterationIdentifier(obj).getSeries();
        
        if (objSeries.lessThan(targetSeries))
        {
            return 1;
        }
        else if (objSeries.equals(targetSeries))
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Utility Method: judges whether the target is a successor of the object.
     * Returns 2 if the object's version is before targetVersionIndex, -2 if it
     * is after; for equal versions the result of comparing the object's
     * iteration with targetIterationIndex (1, 0 or -1).
     * 
     * @param obj 
     * @param targetVersionIndex
     * @param targetIterationIndex
     * @return
     * @throws WTException
     */
    public static int isSuccessor(Versioned obj, MultilevelSeries targetVersionIndex, int targetIterationIndex) throws WTException
    {

        // Different versions give 2 or -2. Equal versions defer to the iteration comparison, which
        // gives 1, 0 or -1.
        int cmpresult = compareVersion(obj, targetVersionIndex);
        if (cmpresult < 0)
        {
            return -2;
        }
        else if (cmpresult > 0)
        {
            return 2;
        }
        else
        {
            Series targetIterationSeries = null;
            // The target iteration index is 1-based, so 1 compares against the series start value.
            targetIterationSeries = getIterationSeriesBasedOnIndex(targetIterationIndex);
            return compareIteration(obj, targetIterationSeries);
        }
    }

    /**
     * 
     * Revise the given object to its successor
     * 
     * @param obj
     * @param targetVersionIndex
     * @return
     * @throws WTException
     */

    private static Versioned revise(Versioned obj, MultilevelSeries targetVersionIndex)
            throws WTException
    {
        // Iteration index 0 maps to the iteration series start value, the same as index 1.
        return revise(obj, targetVersionIndex, 0);
    }

    private static Versioned revise(Versioned obj, MultilevelSeries targetVersionIndex, int targetIterationIndex)
            throws WTException
    {
        debugLog("targetVersionIndex = " + targetVersionIndex + ", targetIterationIndex = " + targetIterationIndex);
        
        Series targetIteratorIdentifierSeries = null;
        targetIteratorIdentifierSeries = getIterationSeriesBasedOnIndex(targetIterationIndex);
        
        Versioned vObj = null;
        
        // The folder is read before the new version is created, so the new version is placed in
        // the same folder as the source. obj must be a FolderEntry, and the result must be
        // Foldered.
        Folder folder = FolderHelper.getFolder((FolderEntry) obj);
        try
        {
            //Set version identifier;
            vObj = VersionControlHelper.service.newVersion(obj, VersionIdentifier.newVersionIdentifier(targetVersionIndex), IterationIdentifier.newIterationIdentifier(targetIteratorIdentifierSeries));

        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }    
        FolderHelper.assignLocation((Foldered) vObj, folder);
        return vObj;
    }

    /**
     * Iterate the given object and supersede
     * 
     * @param obj 
     * @param targetIterationIndex
     * @return
     * @throws WTException
     */
    private static Versioned iterate(Versioned obj, int targetIterationIndex)
            throws WTException
    {
        debugLog("iterate: targetIterationIndex = " + targetIterationIndex);
        
        Versioned oldVersion = null;
        Versioned newVersion = null;
        
        Series targetSeries =null;
        // Index 0 reuses the object's current iteration value. A positive index n selects the
        // series through getIterationSeriesBasedOnIndex, 1-based as in isSuccessor, so 4 gives the
        // first value incremented three times. Negative indexes are rejected before anything is created.
        if ( targetIterationIndex == 0 ) 
        {
            targetSeries = obj.getIterationIdentifier().getSeries();
        }
        else if (targetIterationIndex > 0)
        {
            targetSeries = getIterationSeriesBasedOnIndex(targetIterationIndex);
        }
        else
        {
            throw new WTException("targetIterationIndex can not be negative = " + targetIterationIndex);
        }
        
        // Only objects that are not checked out are iterated; a checked-out object raises a
        // WTException.
        if (!(WorkInProgressHelper.isCheckedOut((Workable) obj)))
        {
            
            Folder folder = FolderHelper.getFolder((FolderEntry) obj);
            try
            {
                newVersion = (Versioned) VersionControlHelper.service.newIteration(obj);
                VersionControlHelper.setIterationIdentifier(newVersion, IterationIdentifier.newIterationIdentifier(targetSeries));
                oldVersion = obj;
                // The reference is replaced with the object that supersede returns, and that
                // object is placed in the folder.
                newVersion = (Versioned) VersionControlHelper.service.supersede(oldVersion, newVersion);
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            FolderHelper.assignLocation((Foldered) newVersion, folder);
        }
        else
        {
            throw new WTException("Object is checked out");
        }
        return newVersion;
    }

    private static Versioned iterate(Versioned obj) throws WTException
    {
        // Keeps the object's current iteration value, as index 0 does in iterate(obj, int).
        return iterate(obj, 0);
    }

    /* Functions to obtain MultiLevelSeries */
    /**
     * Returns version series
     * @param index
     * @return 
     * @throws WTException
     */
    public static MultilevelSeries getVersionSeries(int index) throws WTException
    {
        // This overload is 0-based: 0 returns the start value and n returns the value incremented
        // n times. getSeriesBasedOnIndex is 1-based instead.
        MultilevelSeries mainSeries = MultilevelSeries.newMultilevelSeries(VERSION_SERIES_CLASS); 
        try
        {
            for (int i = 0; i < index; i++)
            {
                mainSeries.increment();
            }
                 
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        return mainSeries;
    }

    /* Functions to obtain Versions Positions */
    /**
     * returns the vp of each level of the versionized object. returns a string
     * that use dots to split the levels
     * 
     * @param obj Versionized object
     * @return the vp of each level separated by dots
     * @throws VersionControlException
     * @throws WTException
     */
    public static String getVersionPositionPerLevel(Versioned obj) throws VersionControlException, WTException
    {  
        // Builds the position string from the rightmost level leftwards. For example, a first
        // level at position 2 and a second at position 3 give "2.3".
        String result = null;  
        boolean finished = false;
        VersionIdentifier vi = VersionControlHelper.getVersionIdentifier(obj);   
        MultilevelSeries msObj = vi.getSeries(); 
        MultilevelSeries temp = vi.getSeries();
        try
        {
            while(finished == false)
            {
                int vp = getVersionPositionForLastLevel(msObj, temp);
                try 
                {
                    // When toLeft fails there is no level further left. The position already
                    // computed for this level is still prepended below before the loop ends.
                    temp.toLeft();
                    msObj.toLeft();
                }
                catch (SeriesLevelOutOfBoundsException e)
                {
                    finished = true;
                }
                if(result == null)
                {
                    result = vp + "";
                }
                else
                {
                    result = vp + "."+ result;
                }
            }
        }
        catch (WTPropertyVetoException e)
        { 
            throw new WTException(e);
        } 
        return result;
    }

    /**
     * Gets the vp of the last (right) level of a given versionized object.
     * 
     * @param msObj
     * @param temp
     * @return the vp of the last level
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    private static int getVersionPositionForLastLevel(MultilevelSeries msObj, MultilevelSeries temp) throws WTException, WTPropertyVetoException
    {  
        // Position 1 is the level's start value after reset; each increment needed to reach
        // msObj's value adds one.
        int result = 1;
        temp.reset(); 
        String allowSeedOverrun="ALLOW_SEED_OVERRUN";            
        // The ALLOW_SEED_OVERRUN key is set only while counting and is removed once the loop ends.
        MethodContext.getContext().put(allowSeedOverrun,allowSeedOverrun);
        while(temp.lessThan(msObj))
        {
            try
            {
                temp.increment();
                result++;
            }
            catch (SeriesIncrementOutOfBoundsException e)
            {
                throw new WTException(e);
            }
        }     
        MethodContext.getContext().remove(allowSeedOverrun);
        return result;
    }

    /* Functions to obtain Versions Positions */
    /**
     * Gets a given versionized object's version index.
     * 
     * @param obj
     *            Versionized : the given versionized object
     * @return the version index or position of the versionized object parameter
     * @throws WTException
     */
    public static int getVersionIndex(Versioned obj) throws VersionControlException, WTException
    {
        VersionIdentifier vID = VersionControlHelper.getVersionIdentifier(obj);
        return getVersionIndex(vID);
    }

    /**
     * Gets a given versionIdentifier index based on the versions series.
     * 
     * @param vID
     *                VersionIdentifier: the version identifier of a versionized object parameter
     * @return the version index or position of the versionized object parameter
     * @throws WTException
     */
    public static int getVersionIndex(VersionIdentifier vID) throws WTException
    {
       try
        {
            MultilevelSeries seriesTemp = vID.getSeriesNoClone();
            String versionValue = seriesTemp.getValue();

            String seriesName = seriesTemp.getUniqueSeriesName();            
            // If the series name is already cached, revMap is replaced below by that series' map,
            // so a new value is added to the existing map. Otherwise this fresh map becomes the
            // series' entry.
            HashMap revMap = new HashMap(); 

            // Cache lookup: a value seen before for the same unique series name returns its stored
            // index without walking the series.
            synchronized(SERIES_REVISION_INDEX_MAP)
            {
                if (SERIES_REVISION_INDEX_MAP.containsKey(seriesName))
                {
                    revMap = (HashMap)SERIES_REVISION_INDEX_MAP.get(seriesName); 
                    if (revMap.containsKey(versionValue))
                    {   
                        return  (Integer)revMap.get(versionValue);
                    }
                }                     
            }
            
            // Indexes are 1-based: the series start value is 1, and each increment needed to reach
            // the object's value adds one. For example, the third value in the series gives 3.
            int versionIndex = 1;  
            MultilevelSeries temp = vID.getSeries();
            
            try
            {
                temp.reset();
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            // The ALLOW_SEED_OVERRUN key is placed in the method context only for the counting
            // loop and is removed right after it.
            String allowSeedOverrun="ALLOW_SEED_OVERRUN";            
            MethodContext.getContext().put(allowSeedOverrun,allowSeedOverrun);
            while(temp.lessThan(seriesTemp))
            {
                try
                {
                    temp.increment();
                    versionIndex++;
                }
                catch (SeriesIncrementOutOfBoundsException e)
                {
                    throw new WTException(e);
                }
            }     
            MethodContext.getContext().remove(allowSeedOverrun);
            
            // The computed index is stored so that later calls for the same series name and value
            // hit the cache.
            synchronized(SERIES_REVISION_INDEX_MAP)
            {
                if (SERIES_REVISION_INDEX_MAP.containsKey(seriesName))
                {
                    revMap = (HashMap)SERIES_REVISION_INDEX_MAP.get(seriesName);
                }
                revMap.put(versionValue,new Integer(versionIndex));
                SERIES_REVISION_INDEX_MAP.put(seriesName,revMap); 
            }
            
            return versionIndex;
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }
    }
    
    /**
     * Gets a given iterationIdentifier index based on the iteration series.
     * 
     * @param it
     * @return the iteration index of the given Iterated
     * @throws WTException
     */
    public static int getIterationIndex(Iterated it) throws WTException
    {
        try
        {
            IterationIdentifier iID = VersionControlHelper.getIterationIdentifier((Iterated) it);
            Series seriesTemp = iID.getSeries();          
            String iterationValue = seriesTemp.getValue();
        
            String seriesName = seriesTemp.getUniqueSeriesName();              
            HashMap iterationMap = new HashMap(); 
      
            synchronized(SERIES_ITERATION_INDEX_MAP)
            {
                if (SERIES_ITERATION_INDEX_MAP.containsKey(seriesName))
                {
                    iterationMap = (HashMap)SERIES_ITERATION_INDEX_MAP.get(seriesName); 
                    if (iterationMap.containsKey(iterationValue))
                    {   
                        return  (Integer)iterationMap.get(iterationValue);
                    }
                }                     
            }
            
            // Same 1-based counting and caching as getVersionIndex, but kept in the separate
            // iteration cache.
            int iterationIndex = 1;  
            Series temp = iID.getSeries();
            
            try
            {
                temp.reset();
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            String allowSeedOverrun="ALLOW_SEED_OVERRUN";            
            MethodContext.getContext().put(allowSeedOverrun,allowSeedOverrun);
            
            while(temp.lessThan(seriesTemp))
            {
                try
                {
                    temp.increment();
                    iterationIndex++;
                }
                catch (SeriesIncrementOutOfBoundsException e)
                {
                    throw new WTException(e);
                }
            }     
            MethodContext.getContext().remove(allowSeedOverrun);
            
            synchronized(SERIES_ITERATION_INDEX_MAP)
            {
                if (SERIES_ITERATION_INDEX_MAP.containsKey(seriesName))
                {
                    iterationMap = (HashMap)SERIES_ITERATION_INDEX_MAP.get(seriesName);
                }
                iterationMap.put(iterationValue,new Integer(iterationIndex));
                SERIES_ITERATION_INDEX_MAP.put(seriesName,iterationMap); 
            }
            
            return iterationIndex;
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }       
    }
    
    /**
     * Gets a series based on the revision position per level string. The
     * format of the string is: "1.2". This would return the MultiLevelSeries
     * 1.2.
     *  
     * @param mas MultilevelSeries - the master or versions series
     * @param serPosition String - the position of each level, separated by dots
     * @return MultiLevelSeries 
     * @throws WTException
     * @throws WTPropertyVetoException
     */         
    public static MultilevelSeries getSeriesBasedOnVersionPositionPerLevel(MultilevelSeries mas, String serPosition) throws WTException, WTPropertyVetoException
    {  
        // Each dot-separated token sets one level, moving right between tokens. For example, "1.2"
        // puts the first level at position 1 and the next at position 2. An empty string leaves
        // mas unchanged, and a non-numeric token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(serPosition, "."); 
        while(st.hasMoreTokens()) 
        {
            String versionPositionTemp = st.nextToken(); 
            int versionPosition = Integer.parseInt(versionPositionTemp);
            mas = getSeriesBasedOnIndex(mas, versionPosition);
            if(st.hasMoreTokens())
            {
                mas.toRight(); 
            }             
        }
        return mas;
    }
    
    /**
     * Gets MultiLevelSeries based on index
     * 
     * @param mas
     * @param index
     * @return
     * @throws WTException
     */
    public static MultilevelSeries getSeriesBasedOnIndex(MultilevelSeries mas, int index) throws WTException
    {
        // A null series is returned as null. Otherwise the same object is reset and incremented in
        // place.
        if(mas != null)
        {
            try
            {
               mas.reset();
               // The index is 1-based: 1 or less leaves the start value, and 3 increments twice.
               for(int i=1; i<index ; i++)
               {
                   mas.increment();
               }
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            catch (SeriesIncrementOutOfBoundsException e)
            {
                throw new WTException(e);
            }
           
        }
        return mas;
    }

    public static Series getIterationSeriesBasedOnIndex(int index) throws WTException
    {
        Series S = Series.newSeries(ITERATION_SERIES_CLASS);
        try
        {
            // The index is 1-based, so 0 and 1 both give the start value, and 3 gives it
            // incremented twice.
            for (int i = 1; i < ( index); i++)
            {
                S.increment();
            }
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        catch (SeriesIncrementOutOfBoundsException e)
        {
            throw new WTException(e);
        }
        return S;
    }

    /**
     * Gets the versions series. A WTException is thrown if the value is not a
     * valid version series.
     * 
     * @param versionValue
     *            String - the version character value "A", "B","C",...,"AA"
     * @param level
     *            int
     * @return MultiLevelSeries
     * @throws WTException
     */
    public static MultilevelSeries getVersionSeries(String versionValue, int level) throws WTException
    {
        return MultilevelSeries.newMultilevelSeries(VERSION_SERIES_CLASS, versionValue, new Integer(level));
    }

    /* Functions to obtain Iterations Identifiers */
    /**
     * Gets the iterator series identifier based on the index value: a new
     * IntegerSeries incremented index times.
     * 
     * @param index
     *            index the iterator series identifier position.
     * @return IntegerSeries the return series.
     * @throws WTException
     */  
    public static IntegerSeries getIterationSeries(int index) throws WTException
    {
        // The index is 0-based: 0 returns a new IntegerSeries unchanged, and 3 returns it
        // incremented three times.
        IntegerSeries s = new IntegerSeries();
        try
        {
            for (int i = 0; i < index; i++)
            {
                s.increment();
            }
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        return s;
    }

    /**
     * Public method to get the index of iterator based on a given iterator
     * Series: the number of increments from a new IntegerSeries to reach it.
     * 
     * @param v
     * @return
     * @throws WTException
     */
    public static int getIterationIndex(IntegerSeries v) throws WTException
    {
        // Counts the increments from a new IntegerSeries, the reverse of getIterationSeries. For
        // example, the series from getIterationSeries(3) gives 3. Unlike
        // getIterationIndex(Iterated), the count starts at 0.
        int i = 0;
        try
        {
            IntegerSeries s = new IntegerSeries();
            while (s.lessThan(v))
            {
                i++;
                s.increment();
            }
        }
        catch (WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
        return i;
    }

    /**
     * Creates a Versioned Iterator object based on the passed IntegerSeries.
     * Returns null if the iteration could not be created.
     * 
     * @param versioned
     * @param series
     * @return
     * @throws WTException
     */
    public static Versioned createPreviousIterator(Iterated versioned, IntegerSeries series) throws WTException
    {
        String identifier = "";

        Versioned iterationObject = null;
        try
        {
            // Failures in any of these calls are wrapped here and then dropped by the outer catch.
            // Callers get null instead of an exception and must test the result.
            try
            {
                iterationObject = (Versioned) VersionControlHelper.service.newIteration(versioned);
                IterationIdentifier iID = IterationIdentifier.newIterationIdentifier(series);
                VersionControlHelper.setIterationIdentifier(iterationObject, iID);
                iterationObject = (Versioned) VersionControlHelper.service.supersede(versioned, iterationObject);
                // The iteration identifier is applied twice: once to the new iteration before
                // supersede, and again on the object that supersede returns.
                VersionControlHelper.setIterationIdentifier(iterationObject, iID);
            }
            catch (Exception e)
            {
                iterationObject = null;
                throw new WTException(e);
            }
        }
        catch (Throwable e)
        {
            // failures are not propagated; the result is returned as it stands
        }
        return iterationObject;
    }

    public static void main(String[] args)
    {
        try
        {
            debugLog("0=" + getIterationSeries(0));
            debugLog("1=" + getIterationSeries(1));
            debugLog("2=" + getIterationSeries(2));
            debugLog("3=" + getIterationSeries(3));
            debugLog("10=" + getIterationSeries(10));
            debugLog("100=" + getIterationSeries(100));
            debugLog("500=" + getIterationSeries(500));
        }
        catch (WTException e)
        {
        }

        // Terminates the JVM; the output appears only when debug logging is on.
        System.exit(0);
    }

    /** Utility Methods **/

   private static final ReentrantLock checkInCheckoutLock = new ReentrantLock();
   
    /**
     * Checkout the given Workable Object into the given checkout folder.
     * 
     * @param toCheckout
     * @param checkoutFolder
     * @return
     * @throws WTException
     */
    public static Workable checkoutWorkable(Workable toCheckout, Folder checkoutFolder) throws WTException
    {

        Workable wk = null;
        String objectIdentifier = getObjectIdentifier(toCheckout);

        // One lock serialises check-in and check-out across all threads of this JVM. Every return
        // after this point goes through the finally block, which releases it.
        checkInCheckoutLock.lock();

        // checkout
        CheckoutLink cpl = null;
        
        try
        {
            // see if checkout allowed
            debugLog("see if checkout allowed");
            // A null return means another user holds the check-out. The lock is released in finally.
            if (CheckInOutTaskLogic.isCheckedOutByOther(toCheckout))
            {
                WTPrincipal user = CheckInOutTaskLogic.getCheckedOutBy(toCheckout);
                debugLog(objectIdentifier + "hasBeenCheckedOutBy" + user.getName());
                return null;
            }

            debugLog("trying to checkout workable " + objectIdentifier + " to the folder :" + checkoutFolder.getFolderPath());

            // The check-out comment is fixed for every object checked out by the import.
            cpl = CheckInOutTaskLogic.checkOutObject(toCheckout, checkoutFolder, "Checked Out By Import Process");
        }
        catch (WorkInProgressException wipe)
        {
            debugLog("Exception in checkoutWorkable :" + wipe); 
            LogHelper.devExcFinalize(wipe, "Exception when check the object " + getObjectIdentifier(toCheckout) + " out.");
            throw new WTException(wipe);
        }
        catch (WTPropertyVetoException we)
        {
            debugLog("Exception in checkoutWorkable :" + we);             
            LogHelper.devExcFinalize(we, "Exception when check the object " + getObjectIdentifier(toCheckout) + " out.");
            throw new WTException(we);
        }
        finally
        {
            checkInCheckoutLock.unlock();
        }

        debugLog("Successfully checked out: " + objectIdentifier);
        // The working copy is returned, not the object that was passed in.
        wk = (Workable) cpl.getWorkingCopy();

        return wk;

    }

    /**
     * Checkout the given Workable Objects to the default checkout folder.
     * 
     * @param toCheckout
     * @return
     * @throws WTException
     */
    public static Workable checkoutWorkable(Workable toCheckout) throws WTException
    {
        // Uses the default check-out folder from CheckInOutTaskLogic.
        Folder checkoutFolder = CheckInOutTaskLogic.getCheckoutFolder();
        return checkoutWorkable(toCheckout, checkoutFolder);
    }

    /**
     * Checkin the given Workable
     * 
     * @param toCheckin
     * @return
     * @throws WTException
     */
    public static Workable checkinWorkable(Workable toCheckin) throws WTException
    {

        Workable checkedIn = null;
        checkInCheckoutLock.lock();

        try
        {
            // A check-in that is not allowed returns null; the lock is released in finally.
            if (!(CheckInOutTaskLogic.isCheckinAllowed(toCheckin)))
            {
                debugLog("Unable to check in the object: " + getObjectIdentifier(toCheckin));
                return null;
            }

            // The check-in comment is fixed; a veto is rethrown as WTException after the lock is
            // released in finally.
            checkedIn = (Workable) CheckInOutTaskLogic.checkInObject(toCheckin, "Checked In By Import Process");
        }
        catch (WTPropertyVetoException we)
        {
            debugLog("Exception in checkinWorkable :" + we);
             throw new WTException(we);
        }
        finally
        {
            checkInCheckoutLock.unlock();
        }
        debugLog("Successfully checked in : " + getObjectIdentifier(checkedIn));

        return checkedIn;
    }

    /**
     * Gets a Part identifier used to identify the part
     * 
     * @param p
     * @return
     * @throws WTException
     */
    private static String getPartIdentifier(WTPart p) throws WTException
    {
        // A null part gives an empty identifier. Otherwise the format is "Name ( #Number ) ", for
        // example "Bracket ( #0001 ) ".
        if (p == null)
        {
            debugLog("getPartIdentifier: part arg is NULL");
            return "";
        }
        String partNumber = p.getNumber();
        String partName = p.getName();

        String identifier = partName + " ( #" + partNumber + " ) ";

        return identifier;
    }

    /**
     * Gets an EPMDocument's identifier
     * 
     * @param p
     * @return
     * @throws WTException
     */
    private static String getEPMDocIdentifier(EPMDocument p) throws WTException
    {
        String partNumber = p.getNumber();
        String partName = p.getName();

        String identifier = partName + " ( #" + partNumber + " ) ";

        return identifier;
    }

    /**
     * Gets a WTDocument's identifier
     * @param p
     * @return
     * @throws WTException
     */
    private static String getWTDocIdentifier(WTDocument p) throws WTException
    {
        String partNumber = p.getNumber();
        String partName = p.getName();

        String identifier = partName + " ( #" + partNumber + " ) ";

        return identifier;
    }

    /**
     * Gets the Workable object identifier
     * 
     * @param toCheckin
     * @return
     * @throws WTException
     */
    public static String getObjectIdentifier(Workable toCheckin) throws WTException
    {
        // Types other than part, document and EPM document give an empty string.
        String identifier = "";
        if (toCheckin instanceof wt.part.WTPart)
        {
            identifier = getPartIdentifier((WTPart) toCheckin);
        }
        else if (toCheckin instanceof wt.doc.WTDocument)
        {
            identifier = getWTDocIdentifier((WTDocument) toCheckin);
        }
        else if (toCheckin instanceof wt.epm.EPMDocument)
        {
            identifier = getEPMDocIdentifier((EPMDocument) toCheckin);

        }

        return identifier;
    }

    /**
     * Gets the Versioned object identifier
     * @param toCheckin
     * @return
     * @throws WTException
     */
    public static String getObjectIdentifierForVersioned(Versioned toCheckin) throws WTException
    {
        String identifier = "";
        if (toCheckin instanceof wt.part.WTPart)
        {
            identifier = getPartIdentifier((WTPart) toCheckin);
        }
        else if (toCheckin instanceof wt.doc.WTDocument)
        {
            identifier = getWTDocIdentifier((WTDocument) toCheckin);
        }
        else if (toCheckin instanceof wt.epm.EPMDocument)
        {
            identifier = getEPMDocIdentifier((EPMDocument) toCheckin);

        }
        return identifier;
    }
    
    /**
     * Gets the latest versioned from a master, excluding copies and branches
     * 
     * @param master
     * @return
     * @throws WTException
     */
    public static Versioned getLatestInlineVersion(Mastered master) throws WTException
    {
        Versioned versionedObject = null;
        if (master != null)
        {
            debugLog("    getLatestInlineVersion - " + master);

            QueryResult qr = VersionControlHelper.service.allVersionsOf(master);
            if (qr.hasMoreElements())
            {
                // The last element of allVersionsOf is the starting point. The first element of
                // its inlined versions is returned, or null if there are none.
                Versioned lastVersion = (Versioned) qr.getObjectVectorIfc().lastElement();
                Enumeration eObjs = wt.vc.VersionControlHelper.getInlinedVersionsFrom(lastVersion, qr);

                if (eObjs.hasMoreElements())
                {
                    versionedObject = (Versioned) eObjs.nextElement();
                }
            }
            else
            {
                // No versions is only logged and gives null; only a null master raises an
                // exception.
                debugLog("Error in getLatestInlineVersion " + master);
            }

        }
        else
        {
            throw new WTException("master is null");
        }
        return versionedObject;
    }

    /**
     * Gets the latest iteration
     * 
     * @param master
     * @return
     * @throws WTException
     */
    public static Iterated getLatestIteration(Mastered master) throws WTException
    {
        Iterated itObject = null;
        if (master != null)
        {
            debugLog("    getLatestIteration - " + master);

            QueryResult qr = VersionControlHelper.service.allIterationsOf(master);
            if (qr.hasMoreElements())
            {
                // The first element of allIterationsOf is taken as the latest iteration. An empty
                // result gives null.
                itObject = (Iterated) qr.getObjectVectorIfc().firstElement();
            }
            else
            {
                debugLog("Error in getLatestIteration " + master);
            }

        }
        else
        {
            throw new WTException("master is null");
        }
        return itObject;
    }

    /**
     * Gets the version of the given master whose version identifier value
     * equals the given value.
     * 
     * @param master
     * @param versionPositionValue
     * @return
     * @throws WTException
     */
    public static Versioned getMatchingVersion(Mastered master, String versionPositionValue) throws WTException
    {
        Versioned versionedObject = null;
        if (master != null)
        {
            debugLog("    getMatchingVersion - " + master);

            QueryResult qr = VersionControlHelper.service.allVersionsOf(master);
            if (qr.hasMoreElements())
            {
                Enumeration eObjs = qr.getObjectVectorIfc().elements();
                versionedObject = null;
                while (eObjs.hasMoreElements())
                {
                    Versioned v1 = (Versioned) eObjs.nextElement();
                    // Matches on the version identifier value, for example "B". The first match is
                    // returned, and no match gives null.
                    if (v1.getVersionIdentifier().getValue().equals(versionPositionValue))
                    {
                        return v1;
                    }
                }
            }
            else
            {
                debugLog("Error in getMatchingVersion " + master);
            }

        }
        else
        {
            throw new WTException("master is null");
        }
        return versionedObject;
    }
    
    
    /**
     * 
     * Get a List of matching versions
     * 
     * @param targetVersions - Map<Mastered, Map<IxbElement, VersionString>> VersionString = "A" /"1.1"
     * @return Map<Master, Map<IxbElement, Versioned>> modifiable collection
     * @throws WTException
     */

    public static Map<Mastered, Map<IxbElement, Versioned>> getMatchingVersion(Map<Mastered, Map<IxbElement, String>> targetVersions) throws WTException
    {
        Map<Mastered, Map<IxbElement, Versioned>>  versionedMasterMap = new HashMap<Mastered, Map<IxbElement,Versioned>>();
 
        // Empty input returns an empty map without querying.
        if (targetVersions.size() == 0)
        {
            return versionedMasterMap;
        }

        // All masters are queried in one call instead of one call per master.
        WTHashSet masters = new WTHashSet(targetVersions.keySet());
        QueryResult qr = VersionControlHelper.service.allVersionsOf(masters, Iterated.class);
        
        Enumeration eObjs = qr.getObjectVectorIfc().elements();
          
        while (eObjs.hasMoreElements())
        {
            Versioned v1 = (Versioned) eObjs.nextElement();
             
            Mastered master =  v1.getMaster();
             
            Map targets = targetVersions.get(master);
             
            String versionPos = v1.getVersionIdentifier().getValue();
             
            
            // Inner maps are reused across versions of the same master. Every master with versions
            // gets an entry, even if none of its elements matched.
            Map<IxbElement, Versioned> versioneds = versionedMasterMap.get(master);
            
            if (versioneds == null)
            {
                versioneds = new HashMap<IxbElement, Versioned>();
            }
           
            for ( IxbElement toLinkIxb : (Set<IxbElement>)targets.keySet() )
            {
                // Each element maps to the version whose value equals its target string. If
                // several versions share a value, the last one seen stays, and several elements
                // may map to one version.
                if (versionPos.equals((String)targets.get(toLinkIxb) ))
                {
                    versioneds.put(toLinkIxb, v1);
                }
            }
            
            versionedMasterMap.put(master, versioneds);
        }     
        return versionedMasterMap;
    }
    
    /**
     * Gets a version by comparing the version position per level, one-off
     * version, view name and variation names
     * 
     * @param master
     * @param versionSeriesValue
     * @param offVersion
     * @param viewName
     * @param variation1
     * @param variation2
     * @return
     * @throws WTException
     */
    public static Versioned getMatchingVersion(Mastered master, String versionSeriesValue, String offVersion, String viewName, String variation1, String variation2) throws WTException
    {
        Versioned versionedObject = null;
        if (master != null)
        {
            debugLog("    getMatchingVersion - " + master);

            QueryResult qr = VersionControlHelper.service.allVersionsOf(master);
            if (qr.hasMoreElements())
            {
                Enumeration eObjs = qr.getObjectVectorIfc().elements();
                versionedObject = null;
                while (eObjs.hasMoreElements())
                {
                    Versioned v1 = (Versioned) eObjs.nextElement();
                    // Matches first on the position-per-level string, for example "2.1". The
                    // one-off, view and variation checks then filter, and the first version
                    // passing all of them is returned.
                    if (getVersionPositionPerLevel(v1).equals(versionSeriesValue))
                    {
                        if (verifyOffVersion(offVersion,v1) && verifyView(viewName, v1) && verifyVariation1(variation1, v1) && verifyVariation2(variation2, v1))
                            return v1;
                    }
                }
            }
            else
            {
                debugLog("Error in getMatchingVersion " + master);
            }

        }
        else
        {
            throw new WTException("master is null");
        }
        return versionedObject;
    }

    /**
     * compare variation 1 and object variation 1.
     * 
     * @param variationOne
     * @param object
     * @return
     */
    private static boolean verifyVariation1(String variationOne, Versioned object)
    {

        // Null or the literal "((null))" means no variation constraint. Objects that are not
        // ViewManageable always pass.
        if (variationOne == null || variationOne.equals("((null))"))
        {
            return true;
        }

        String varibaleVieName = "";
        if (object instanceof ViewManageable)
        {
            varibaleVieName = ViewHelper.getVariation((ViewManageable) object, Variation1.class).toString();
        }
        else
        {
            return true;
        }

        if (!(variationOne.equals(varibaleVieName)))
            return false;

        return true;
    }

    /**
     * compare variation 2 and object variation 2.
     * 
     * @param variationTwo
     * @param object
     * @return
     */
    private static boolean verifyVariation2(String variationTwo, Versioned object)
    {

        if (variationTwo == null || variationTwo.equals("((null))"))
        {
            return true;
        }

        String varibaleVieName = "";

        if (object instanceof ViewManageable)
        {
            varibaleVieName = ViewHelper.getVariation((ViewManageable) object, Variation2.class).toString();
        }
        else
        {
            return true;
        }

        if (!(variationTwo.equals(varibaleVieName)))
            return false;

        return true;
    }

    /**
     * compare view name and object view name
     * 
     * @param view
     * @param object
     * @return
     */
    private static boolean verifyView(String view, Versioned object)
    {

        // Null or "((null))" means no view constraint. Objects that are not ViewManageable always
        // pass.
        if (view == null || view.equals("((null))"))
        {
            return true;
        }

        String varibaleVieName = "";

        if (object instanceof ViewManageable)
        {
            varibaleVieName = ((ViewManageable) object).getViewName();
        }
        else
        {
            return true;
        }

        if (!(view.equals(varibaleVieName)))
            return false;

        return true;
    }

    /**
     * Checks the one-off version
     * @param offVersion
     * @param object
     * @return
     * @throws VersionControlException
     */
    private static boolean verifyOffVersion(String offVersion, Versioned object) throws VersionControlException
    {

        // Only null means no constraint here; "((null))" is compared like any other value. Objects
        // that are not OneOffVersioned always pass.
        if (offVersion == null)
        {
            return true;
        }

        String offVersionID = null;

        if (object instanceof OneOffVersioned)
        {
            offVersionID = VersionControlHelper.getOneOffVersionIdentifier((OneOffVersioned) object).getValue();
        }
        else
        {
            return true;
        }

        if (!(offVersion.equals(offVersionID)))
            return false;

        return true;
    }

    /**
     * Utility method used to write to stdout
     * 
     * @param split
     */
    private static void debugLog(String split)
    {
        // Debug output goes to standard output and appears only when the debug property is true.
        if (DEBUG)
        {
            System.out.println("IXBVersionHelper: " + split);
        }
    }

    public static String getVersionIdBasedOnVersionPosition(Class objClass,
            WTContainerRef pContainerRef,
            String versionPositionValue)
            throws WTException
        {
            try
            {
                Series S = VersionControlHelper.getSeries(objClass, pContainerRef);

                // Parsed before the null check, so a non-numeric position fails even when there is
                // no series. The failure is wrapped in WTException.
                int vp = Integer.parseInt(versionPositionValue);
                if (S == null)
                {
                    return null;
                }

                // The position is 1-based: "3" resets the series and increments twice, then
                // returns that value.
                S.reset();
                for (int i = 1; i < vp; i++)
                {
                    S.increment();
                }

                return S.getValue();
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            catch (Exception e)
            {
                throw new WTException(e);
            }
        }
    
    /**
     * Get a matching version based on vp
     * @param master
     * @param versionPositionValue
     * @return
     * @throws WTException
     */
    public static Versioned getMatchingVersionPosition(Mastered master,
                                               String versionPositionValue)
            throws WTException
    {
        Versioned versionedObject = null;

        if (master != null)
        {
            debugLog("    getMatchingVersion - " + master);

            QueryResult qr =
                VersionControlHelper.service.allVersionsOf(master);
            if (qr.hasMoreElements())
            {
                Enumeration eObjs = qr.getObjectVectorIfc().elements();
                versionedObject = null;
                while (eObjs.hasMoreElements())
                {
                    Versioned v1 = (Versioned)eObjs.nextElement();
                    
                    // Compares the 1-based index as a decimal string, for example "3". A value
                    // such as "03" does not match.
                    String vpv = Integer.valueOf(getVersionIndex(v1)).toString();
                                                
                    if ( vpv.toString().equals(versionPositionValue))
                    {                                             
                        return v1;
                    }               
               }
            }
            else
            {
                debugLog("Error in getMatchingVersion " + master);
            }

        }
        else
        {
            throw new WTException("master is null");
        }
        return versionedObject;
    }

    /**
     * Get the matching versions based on vp
     * @param targetVPs
     * @return
     * @throws WTException
     */
    public static Map<Mastered, Map<IxbElement, Versioned>>  getMatchingVersionPosition(Map<Mastered, Map<IxbElement, Integer>> targetVPs) throws WTException
    {
         Map<Mastered, Map<IxbElement, Versioned>>  versionedMasterMap = new HashMap<Mastered, Map<IxbElement,Versioned>>();
  
         if (targetVPs.size() == 0)
         {
             return versionedMasterMap;
         }
 
         WTHashSet masters = new WTHashSet(targetVPs.keySet());

         // Same grouping as the label-based overload, but each element is matched on its Integer
         // position against the cached 1-based index.
         QueryResult qr = VersionControlHelper.service.allVersionsOf(masters, Iterated.class);
         
         Enumeration eObjs = qr.getObjectVectorIfc().elements();
           
         while (eObjs.hasMoreElements())
         {
             Versioned v1 = (Versioned) eObjs.nextElement();
              
             Mastered master =  v1.getMaster();
              
             Map targets = targetVPs.get(master);
              
             Integer versionPos = getVersionIndex(v1);
                    
             Map<IxbElement, Versioned> versioneds = versionedMasterMap.get(master);
             
             if (versioneds == null)
             {
                 versioneds = new HashMap<IxbElement, Versioned>();
             }
            
             for ( IxbElement toLinkIxb : (Set<IxbElement>)targets.keySet() )
             {
                 if (((Integer)targets.get(toLinkIxb)).equals(versionPos))
                 {
                     versioneds.put(toLinkIxb, v1);
                 }
             }
             
             versionedMasterMap.put(master, versioneds);
         }     
        
         return versionedMasterMap;
       }
    
        public static void exportVersionIdentifier(VersionIdentifier vi,IxbElement versionIdentifiers,Exporter exporter) throws WTException
        {
           String versionSeries = vi.getSeries().getUniqueSeriesName();
           String versionLevel = vi.getSeries().getLevel().toString();
           String versionIdValue = vi.getValue();
           // The exported position is the 1-based index from getVersionIndex, so an import can
           // rebuild the version by position instead of by label.
           String vpvValue = Integer.toString(getVersionIndex(vi));

           versionIdentifiers.addValue( XML_ATTR_VERSIONID_ID , versionIdValue);
           versionIdentifiers.addValue( XML_ATTR_VERSIONID_LEVEL , versionLevel);
           versionIdentifiers.addValue( XML_ATTR_VERSIONID_SERIES , versionSeries);
           versionIdentifiers.addValue( XML_ATTR_VERSIONID_POSITION , vpvValue);

        }

       public static VersionIdentifier importVersionIdentifier(String versionseries, IxbElement versionIdentifiers,Importer importer) throws WTException
       {
           String series = null;
           // A non-null versionseries argument overrides the series name stored in the element.
           if ( versionseries == null)
           {
               series = versionIdentifiers.getValue(XML_ATTR_VERSIONID_SERIES);
           }
           else
           {
               series = versionseries;
           }

           String vpv = versionIdentifiers.getValue(XML_ATTR_VERSIONID_POSITION);
           String versionIdValue = versionIdentifiers.getValue(XML_ATTR_VERSIONID_ID);
           String versionLevel = versionIdentifiers.getValue(XML_ATTR_VERSIONID_LEVEL);
           VersionIdentifier vi = null;

           try
           {
               MultilevelSeries mainSeries = MultilevelSeries.newMultiLevelSeriesFromSeriesName(series);

    	       // For index-based imports, the position alone decides the value; a missing position
    	       // leaves the series at its start value. Other methods validate the label against
    	       // the stated level.
    	       if (importer.getMethodOfImport().equals("INDEX_BASED_IMPORT")) 
    	       {
    	           if (null != vpv)
    			   {
    			       mainSeries = getSeriesBasedOnIndex(mainSeries, Integer.parseInt(vpv));
    			   }
    		   }
               else
               {
                   // A non-numeric level or a label that does not fit the series is wrapped in
                   // WTException.
                   mainSeries.setValueWithValidation(versionIdValue, Integer.parseInt(versionLevel));
               }

               vi = VersionIdentifier.newVersionIdentifier(mainSeries);
           }
           catch (SeriesVersionSchemeMismatchException e)
           {
               throw new WTException(e);
           }
           catch (Exception e)
           {
               throw new WTException(e);
           }
           return vi;
       }
 
       public static void checkConflictForVersionIdentifier(String versionseries, IxbElement versionIdentifiers, Importer importer) throws WTException
       { 
           String series;
           
           // The series is chosen the same way as in importVersionIdentifier: the argument first,
           // then the element.
           if ( versionseries== null)
           {
               series = versionIdentifiers.getValue(XML_ATTR_VERSIONID_SERIES);
           }
           else
           {
               series = versionseries;
           }

           Integer vpv = versionIdentifiers.getIntValue(XML_ATTR_VERSIONID_POSITION);

           String versionIdValue = versionIdentifiers.getValue(XML_ATTR_VERSIONID_ID);
           String versionLevel = versionIdentifiers.getValue(XML_ATTR_VERSIONID_LEVEL);
           String sourceOid = importer.generalConflictSet.getCurrentObjectID();
           
           if (importer.getMethodOfImport().equals("INDEX_BASED_IMPORT"))
           {
         
               try
               {
                   MultilevelSeries mainSeries = MultilevelSeries.newMultiLevelSeriesFromSeriesName(series);
                   // i is advanced before the increment call, and the loop stops when
                   // increment throws. A position of vpv needs vpv - 1 increments from the series
                   // start; for example, vpv 3 needs two.
                   int i=1;
                   while(vpv != null && i < vpv)
                   {
                       try
                       {
                           i++;
                           mainSeries.increment();
                       }
                       catch(SeriesIncrementOutOfBoundsException seiooe)
                       {
                           
                           // An out-of-range position is recorded as a VERSION_NOT_FOUND conflict
                           // in the importer's conflict set rather than thrown. The loop then
                           // stops.
                           i = vpv;
                           importer.generalConflictSet
                                .addConflict(
                                             IXBConflictType.VERSION_NOT_FOUND,
                                             new IXBImpConflict(IXBImpConflictSet.CONFLICT_RB,
                                                            "VERSION_POSITION_NOT_FOUND",
                                                                new Object[] { sourceOid, versionIdValue, vpv },
                                                                XML_ATTR_VERSIONID_POSITION,
                                                                vpv,
                                                                sourceOid,
                                                                false), 
                                             versionIdentifiers, 
                                             importer, 
                                             null);
                           
                       }
                       catch (WTPropertyVetoException e)
                       {
                           throw new WTException(e);
                       }    
                   }                 

               }
               catch (Exception e)
               {
                   throw new WTException(e);
               }            
           }
           else if ( importer.getMethodOfImport().equals("LABEL_BASED_IMPORT"))
           {
               // The label is only checked against the series, and the series built here is
               // discarded. A scheme mismatch becomes a conflict entry; other failures are thrown.
               // Import methods other than these two get no check.
               try
               {
                   MultilevelSeries mainSeries = MultilevelSeries.newMultiLevelSeriesFromSeriesName(series);
                   mainSeries.setValueWithValidation(versionIdValue, Integer.parseInt(versionLevel));
               }
               catch (SeriesVersionSchemeMismatchException e)
               {
                   importer.generalConflictSet
                        .addConflict(
                        IXBConflictType.VERSION_NOT_FOUND,
                                     new IXBImpConflict(IXBImpConflictSet.CONFLICT_RB,
                                                    "106",
                                                        new Object[] { sourceOid, versionIdValue },
                                                        "versionInfo/versionId",
                                                        versionIdValue,
                                                        sourceOid,
                                                        true), 
                                     versionIdentifiers,
                                     importer,
                                     null);
               }
               catch (Exception e)
               {
                   throw new WTException(e);
               }
           }         
       } 
}
