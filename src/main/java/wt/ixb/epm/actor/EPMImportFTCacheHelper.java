package wt.ixb.epm.actor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import wt.epm.EPMDocument;
import wt.epm.familytable.CompatibleFamilyTables;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainer;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;

/**
 * <P>Cache helper class for EPM import.</P>
 */
public class EPMImportFTCacheHelper
{

    /**
     * Key in the importer's general context for a map from family table name to a map from version
     * identifier to working copy. The cache lives as long as the importer's context.
     */
    private static final String COMPATIBLE_WORKING_COPY_FTS = "COMPATIBLE_WORKING_COPY_FTS";
    
    /**
     * Cache all the working copy family table of the compatible family table of the given
     * component.
     * 
     * @param doc The component for which all compatible family table's working copy
     *            to be cached.
     * @param importer The importer which holds the cache for the given component.
     * @throws WTException Thrown when family table compatible objects cannot be found &
     *                     loaded for the component, or when a different working copy is
     *                     already cached for the same name and version.
     */
    public static void cacheWorkingCopyFT(EPMDocument doc, Importer importer) throws WTException
    {
        WTHashSet docSet = new WTHashSet();
        docSet.add(doc);
        WTContainer context = (WTContainer) importer.getTargetContainerRef().getReferencedContainer();
        // The result is keyed by component. Only its values are used, because one document can
        // belong to several compatible family tables.
        WTKeyedMap compatibleFamilyTablesMapByComp = EPMFamilyTableHelper.manager.getCompatibleFamilyTables(docSet, context);
        if (null != compatibleFamilyTablesMapByComp && !compatibleFamilyTablesMapByComp.isEmpty())
        {
            HashMap compatibleFamilyTablesMapByFTName = (HashMap)importer.generalContext.get(COMPATIBLE_WORKING_COPY_FTS);
            if(compatibleFamilyTablesMapByFTName == null)
            {
            	compatibleFamilyTablesMapByFTName = new HashMap();
            	importer.generalContext.put(COMPATIBLE_WORKING_COPY_FTS, compatibleFamilyTablesMapByFTName);
            }
        	
            Collection collection = compatibleFamilyTablesMapByComp.values();
            Iterator collItor = collection.iterator();            
            while (collItor.hasNext())
            {
                CompatibleFamilyTables compatibleFTs = (CompatibleFamilyTables)collItor.next();
                Iterator ftItor = compatibleFTs.getCompatibleFamilyTables().persistableIterator();
                while(ftItor.hasNext())
                {
                    EPMSepFamilyTable ft = (EPMSepFamilyTable) ftItor.next();
                    
                    //Only cache EPM Sep family table working copy
                    if (WorkInProgressHelper.isWorkingCopy(ft))
                    {                    	
                        String version = (ft.getVersionInfo().getIdentifier()).getValue();
                        String name = ft.getName();
                                                
                        HashMap ftMapByVersion = (HashMap)compatibleFamilyTablesMapByFTName.get(name);
                        if(ftMapByVersion == null)
                        {
                        	ftMapByVersion = new HashMap();
                        	compatibleFamilyTablesMapByFTName.put(name, ftMapByVersion);
                        }                    
                    
                        EPMSepFamilyTable cachedFT = (EPMSepFamilyTable)ftMapByVersion.get(version);
                        // The same name and version may be cached more than once when several
                        // checked out documents share a family table. That is fine only if it is
                        // the same object; a different working copy for the same key is an error.
                        if(cachedFT != null)
                        {
                        	if(!cachedFT.equals(ft)) {
                        		throw new WTException("Error: Incompatible Family Table members getting imported.");
                        	}
                        }
                        else
                        {
                        	ftMapByVersion.put(version, ft);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Try to retrieve the working copy of the given family table which is cached 
     * within the given importer.
     * 
     * @param ft The family table for which the working copy to be retrieved. 
     * @param importer The importer which hold the necessary information.
     * @return The cached working copy, or null if none is cached.
     */
    public static Versioned getCachedWorkingCopyFT(EPMSepFamilyTable ft, Importer importer)
    {
        HashMap compatibleFamilyTablesMapByFTName = (HashMap)importer.generalContext.get(COMPATIBLE_WORKING_COPY_FTS);
        
        if (compatibleFamilyTablesMapByFTName != null)
        {
            String version = (ft.getVersionInfo().getIdentifier()).getValue();
            String name = ft.getName();
            
            HashMap ftMapByVersion = (HashMap)compatibleFamilyTablesMapByFTName.get(name);
            if(ftMapByVersion != null)
            {
            	Versioned result = (Versioned)ftMapByVersion.get(version);
            	return result;
            }
        }
         
        return null;
    }
    
    
    /**
     * Retrieves the cached working copy family table by name and version, or null if none is cached.
     */
    public static EPMSepFamilyTable getCachedWorkingCopyFT(String ftName, String ftVersion, Importer importer)
    {
        HashMap compatibleFamilyTablesMapByFTName = (HashMap)importer.generalContext.get(COMPATIBLE_WORKING_COPY_FTS);
        
        // A null name or version yields null instead of a lookup.
        if (compatibleFamilyTablesMapByFTName != null && ftName != null && ftVersion != null)
        {
            HashMap ftMapByVersion = (HashMap)compatibleFamilyTablesMapByFTName.get(ftName);
            if(ftMapByVersion != null)
            {
            	EPMSepFamilyTable ft = (EPMSepFamilyTable)ftMapByVersion.get(ftVersion);
            	return ft;
            }
        }
         
        return null;
    }
}
