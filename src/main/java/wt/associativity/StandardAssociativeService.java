/*
 * Branches view-managed objects into a new view and variations. newBranch groups the incoming
 * references by referenced class, hands each group to the new-branch delegate the factory returns
 * for that class, and joins the results. _newBranch does the per-object work for one collection:
 * it creates each branch through ViewHelper and moves it to the container and folder given in the
 * parameters when they differ.
 */
package wt.associativity;

import com.ptc.core.foundation.associativity.common.BOMHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

public class StandardAssociativeService extends StandardManager
    implements AssociativeService, Serializable
{

    private static final String RESOURCE = "wt.associativity.associativityResource";
    private static final Logger log;

    public StandardAssociativeService()
    {
    }

    /**
     * Factory method that runs initialize before returning, which the bare constructor does not
     * do.
     */
    public static StandardAssociativeService newStandardAssociativeService()
        throws WTException
    {
        StandardAssociativeService instance = new StandardAssociativeService();
        instance.initialize();
        return instance;
    }

    public WTCollection newBranch(WTCollection collectionOfRoots, AssociativeNewBranchParams iparams)
        throws WTException, WTPropertyVetoException
    {
        log.trace("newBranch: [Start]");
        AssociativeDelegateFactory associativeDelegateFactory = new AssociativeDelegateFactory();
        WTCollection result = new WTArrayList(collectionOfRoots.size());
        // There is one delegate call per referenced class, so a mixed collection is branched in
        // groups and the results come back grouped by class in HashMap order.
        Set entrySet = createTypeToRefMap(collectionOfRoots).entrySet();
        java.util.Map.Entry entry;
        // The for loop's update clause runs after its body, so each entry is read first and its
        // group is then branched and added to the result.
        for(Iterator i = entrySet.iterator(); i.hasNext(); result.addAll(associativeDelegateFactory.getAssociativeNewBranchDelegate((Class)entry.getKey()).newBranch((WTCollection)entry.getValue(), iparams)))
            entry = (java.util.Map.Entry)i.next();

        log.trace("newBranch: [End]");
        return result;
    }

    public WTCollection _newBranch(WTCollection collectionOfRoots, AssociativeNewBranchParams iparams)
        throws WTException, WTPropertyVetoException
    {
        log.trace("_newBranch: [Start]");
        WTContainerRef ref = iparams.getNewContainerRef();
        Folder newFolder = null;
        ObjectReference folderObj = iparams.getFolderRef();
        if(folderObj != null)
            newFolder = (Folder)folderObj.getObject();
        Collection roots = collectionOfRoots.persistableCollection();
        ViewManageable views[] = (ViewManageable[])(ViewManageable[])roots.toArray(new ViewManageable[roots.size()]);
        Collection nbList = new ArrayList();
        for(int i = 0; i < views.length; i++)
        {
            ViewManageable view = views[i];
            // A root with no view name cannot be branched, and the error text comes from resource
            // key 21.
            if(view.getViewName() == null)
                throw new WTException("wt.associativity.associativityResource", "21", null);
            // The view and variation values are the same for every root, so all branches go to one
            // target view.
            String viewName = iparams.getViewName();
            String var1 = iparams.getVariation1Value();
            String var2 = iparams.getVariation2Value();
            Variation1 v1 = Variation1.toVariation1(var1);
            Variation2 v2 = Variation2.toVariation2(var2);
            ViewManageable newBranch = ViewHelper.service.newBranchForViewAndVariations(view, viewName, v1, v2);
            // The container is changed only for contained branches, and only when a target
            // container is given and differs from the current one.
            if((newBranch instanceof WTContained) && ref != null && !ref.equals(((WTContained)newBranch).getContainerReference()))
                ((WTContained)newBranch).setContainerReference(ref);
            // A branch is refiled only when it is foldered, a target folder is given and the
            // folder paths differ. Refiling also copies the folder's domain, and the casts require
            // both the branch and the folder to be DomainAdministered.
            if((newBranch instanceof Foldered) && newFolder != null && !BOMHelper.areObjectsEquals(((Foldered)newBranch).getFolderPath(), newFolder.getFolderPath()))
            {
                FolderingInfo fi = FolderingInfo.newFolderingInfo(newFolder);
                ((Foldered)newBranch).setFolderingInfo(fi);
                ((DomainAdministered)newBranch).setDomainRef(((DomainAdministered)newFolder).getDomainRef());
            }
            nbList.add(newBranch);
        }

        log.trace("_newBranch: [End]");
        return new WTArrayList(nbList);
    }

    /**
     * Keys each reference by its referenced class, and every group list is presized to the full
     * input size.
     */
    Map<Class, WTCollection> createTypeToRefMap(WTCollection roots)
    {
        Map map = new HashMap();
        for(Iterator i = roots.iterator(); i.hasNext();)
        {
            WTReference ref = (WTReference)i.next();
            Class type = ref.getReferencedClass();
            WTCollection col = (WTCollection)map.get(type);
            if(col == null)
            {
                col = new WTArrayList(roots.size());
                map.put(type, col);
            }
            col.add(ref);
        }

        return map;
    }

    static 
    {
        try
        {
            // Logging goes under the StandardBomService class name, and a failure here aborts
            // class loading.
            log = LogR.getLogger(StandardBomService.class.getName());
        }
        catch(Exception e)
        {
            ExceptionInInitializerError ei = new ExceptionInInitializerError(e);
            throw ei;
        }
    }
}
