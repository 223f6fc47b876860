package wt.ixb.conflictFramework.conflictResolution;

import java.util.ArrayList;
import java.util.Map;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.facade.ixb.IxbElement;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

/**
 * Conflict resolver that places the imported Foldered object in the folder named by the element's
 * folderPath, within the domain named by domainName.
 */
public class createFolderResolver
    implements IXConflictResolverIfc
{
    private String id = null;
    
    
    /** 
     * Read in the preferences for this conflict resolver.
     *
     * @parm    map     key:value entries from an xml config file
     */
    public void init(Map map)
    throws Exception
    {
        // The id is required. A missing id fails init, so getId is non-null after a successful
        // init.
        id = (String)map.get("id");
        if (id == null)
            throw new Exception("Malformed init-config for createFolderResolver");
    }

    
    
    /**
     * Obtain an id for this Conflict Resolver.  This will be used by IXConflictResolverFactory
     * to cache this processor.
     *
     * @return      String uniquely identifing this conflict resolver.  Maybe null.
     */
    public String getId()
    {
        return id;
    }
    
    
    
    /**
     * Assigns the folder named in the element to the object to be imported.
     *
     * @elem         IxbElement on which a conflict occurs
     * @importer     Importer instance used to get the container reference.
     * @param        map    key "object" holds the Foldered object to place
     *
     */
    public ArrayList resolve(Object manager, IxbElement elem, Importer importer,
    Map map)
    throws WTException
    {
        // The map entry "object" must hold a Foldered, otherwise this throws ClassCastException.
        Foldered foldered = (Foldered) map.get("object");
        String path = elem.getValue("folderPath");
        String domainPath = elem.getValue("domainName");
        WTContainerRef containerRef = IxbHndHelper.getContainerRefFromImporter(elem, importer);
        
        // In PDMLink the cabinet part of the path is replaced by the default cabinet before the
        // folder is looked up.
        if (IxbHndHelper.isRunningInPDMLink(containerRef))
        {
            path = replaceCabinet(path);
        }
        FolderHelper.assignLocation(foldered,
        IxbHndHelper.getFolder(path, getDomainRef(domainPath, containerRef), containerRef));
        
        ArrayList list = new ArrayList();
        list.add(foldered);
        return list;
    }
    
    /**
     * Change the cabinet name in the "path" parameter to reflect the cabinet name in 
     * the PDMLink environment.  
     *
     * @return String
     */
    private String replaceCabinet(String path)
    throws WTException
    {
        // Example, with C as the default cabinet name: "/X/A/B" becomes "/C/A/B", while "/X",
        // "/X/" and "X" all become "/C".
        String cabinetName = WTContainerHelper.DEFAULT_CABINET_NAME;
        // A leading slash keeps the result an absolute folder path.
        if (!cabinetName.startsWith("/"))
            cabinetName = "/" + cabinetName;
        String prunedPath = null;
        
        // Obtain substring after the cabinet name.
        prunedPath = getSubFolderSubstring(path);
        if (prunedPath == null || prunedPath.equals(""))
        {
            path = cabinetName;
        }
        else
        {
            path = cabinetName + "/" + prunedPath;
        }
        return path;
        
    }
    
    /**
     * Get domain reference
     *
     * @param domainName          domainName
     * @param parentContainerRef  parent container Reference
     */
    public static AdminDomainRef getDomainRef(String domainName, WTContainerRef parentContainerRef)
    throws WTException
    {
        AdminDomainRef domainRef = null;
        AdministrativeDomain exchDom = null;
        
        // A null domainName yields a null reference without any lookup.
        if(domainName != null)
        {
            exchDom = findDomain(domainName, parentContainerRef);
            if(exchDom != null)
                domainRef = AdminDomainRef.newAdminDomainRef(exchDom);
        }
        return domainRef;
    }
    
    
    /**
     * Search order is the parent container, then that container's parent, then the exchange
     * container. The first domain found wins.
     */
    private static AdministrativeDomain findDomain(String domainPath
            , WTContainerRef parentContainerRef)
    throws WTException
    {
        
        if(domainPath == null) {
            return parentContainerRef.getContainer().getDefaultDomain();
        }
        // look for domain in parent container
        AdministrativeDomain domain =  getDomain(domainPath, parentContainerRef);
        
        if(domain == null) {
            // look for domain in parent's parent container
            domain = getDomain(domainPath, parentContainerRef.getParentRef());
        }
        
        if(domain == null) {
            WTContainerRef exContainerRef = WTContainerHelper.getExchangeRef();
            // look for domain in exchange container
            domain = getDomain(domainPath, exContainerRef);
        }
        return domain;
    }
    
    
    /**
     * Any exception is logged and turned into null, so callers treat a failed lookup the same as a
     * domain not found.
     */
    public static AdministrativeDomain getDomain(String domainPath, WTContainerRef ref)
    {
        
        AdministrativeDomain domain = null;
        try {
            domain =
                AdministrativeDomainHelper.manager.getDomain(domainPath,ref);
        } catch(Exception ex) {
            LogHelper.devLog("Exception in getDomain(), domainPath="+domainPath+
                "container= "+ref.getName());
            LogHelper.devLog(ex.toString());
        }
        return domain;
    }
    
    
    
    
    
    // =================================   Helper methods  ===================================
    
    
    private String getSubFolderSubstring(String path)
    throws WTException
    {
        int pathLength = path.length();
        // The search starts at index 1 to skip the leading slash, so pos is the slash after the
        // cabinet name. For example, "/X/A/B" gives pos 2 and returns "A/B".
        int pos = path.indexOf('/', 1);
        
        // no second / therefore the string is not formatted
        // as /CabinetName/..... and has no sub folder part.
        if (pos < 0 || pos == pathLength)
        {
            return "";
        }
        else
            return path.substring(pos + 1, pathLength);
    }
    
    
    /**
     * Returns the cabinet name without slashes. For example, "/X/A" gives "X" and "/X" gives "X".
     */
    private String getCabinetSubstring(String path)
    throws WTException
    {
        int pathLength = path.length();
        int pos = path.indexOf('/', 1);
        
        // no second / therefore the string is not formatted
        // as /CabinetName/..... Therefore just drop the first slash.
        if (pos < 0 || pos == pathLength)
            return path.substring(1);
        else
            return path.substring(1, pos);
    }
    
    
    
}
