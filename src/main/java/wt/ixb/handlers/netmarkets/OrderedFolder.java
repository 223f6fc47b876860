/*
 * Walks the folder tree under a root folder and records, for each nesting level, the paths of the
 * subfolders found there with the root's own path cut off. The constructor resolves the root's
 * administrative domain, stores the root path and starts the recursive initialize at level 0; when
 * ACL capture is on, each non-cabinet subfolder in a Project2 container also gets a list of
 * RolePermissionMap entries, one per project access group, keyed by its trimmed path. Callers then
 * read and edit the per-level path lists and fetch the role permission maps by path.
 */
package wt.ixb.handlers.netmarkets;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.org.WTGroup;
import wt.projmgmt.admin.Project2;
import wt.util.WTException;

public class OrderedFolder {
    private static final String _rb;

    static {
        try {
            _rb = NMIxResources.class.getName();
        }
        catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Deepest level reached by initialize; level 0 holds the root's direct subfolders.
     */
    private int depth = 0;
    private String rootPath;
    /**
     * Level (Integer) to the list of trimmed subfolder paths found at that level.
     */
    private Map rootMap = new HashMap();
    private boolean doAcls;
    /**
     * Trimmed folder path to the RolePermissionMap list captured for it; filled only when doAcls
     * is true.
     */
    private Map folderRolePermMap = new HashMap();
    private AdminDomainRef domRef;

    public OrderedFolder(Folder folder, String project)
            throws WTException {
        this(folder);
    }

    public OrderedFolder(Folder f)
            throws WTException {
        this(f, false);
    }

    public OrderedFolder(Folder folder, boolean doAcls)
            throws WTException {
        // Folders that are not DomainAdministered are rejected with a WTException before any state
        // is set.
        if (folder instanceof DomainAdministered) {
            this.domRef =
                    DomainAdministeredHelper.getAdminDomainRef(
                            (DomainAdministered) folder);
        }
        else {
            throw new WTException(_rb, "112",null);
        }
        // rootPath must be set before initialize runs, because trimLocation cuts paths by its
        // length.
        this.rootPath = folder.getFolderPath();
        this.doAcls = doAcls;
        initialize(folder, this.depth);
    }

    public OrderedFolder(Folder folder, String project, boolean doAcls)
            throws WTException {
        this(folder, doAcls);
    }

    public AdminDomainRef getDomainRef() {
        return this.domRef;
    }

    public int getDepth() {
        return this.depth;
    }

    /**
     * Returns the stored list when there is one, so changes to it affect this object; an unknown
     * level yields a new empty list that is not stored.
     */
    public List getFolderPaths(int index) {
        List l = (List) this.rootMap.get(new Integer(index));
        if (l == null) {
            l = new ArrayList();
        }
        return l;
    }

    public void removeFolderPath(int depth, String path) {
        List l = getFolderPaths(depth);
        if (l.contains(path)) {
            l.remove(path);
        }
        // Removing and re-putting the list also stores it for a level that had no entry, leaving
        // an empty list there.
        this.rootMap.remove(new Integer(depth));
        this.rootMap.put(new Integer(depth), l);
    }

    public boolean hasFolderPath(int depth, String path) {
        List l = getFolderPaths(depth);
        return l.contains(path);
    }

    /**
     * Appends the path even if it is already present at that level, then puts the list back so a
     * new level gets an entry.
     */
    public void addFolderPath(int depth, String path) {
        List l = getFolderPaths(depth);
        if (l.size() < 0) {
            this.rootMap.remove(new Integer(depth));
        }
        l.add(path);
        this.rootMap.put(new Integer(depth), l);

    }

    public String getRootPath() {
        return this.rootPath;
    }

    /**
     * Paths without captured maps, such as cabinets, non-project containers or any path when ACLs
     * were off, give an empty array rather than null.
     */
    public RolePermissionMap[] getRolePermissionMap(String path) {
        if (NMImportProperties.VERBOSE) {
            System.out.println("=> getRolePermissionMap: " + path);
        }

        List l = (List) this.folderRolePermMap.get(path);
        RolePermissionMap[] m = null;
        if (l == null) {
            m = new RolePermissionMap[0];
        }
        else {
            m = (RolePermissionMap[]) l.toArray(new RolePermissionMap[l.size()]);
        }

        if (NMImportProperties.VERBOSE) {
            System.out.println("   getRolePermissionMap - OUT: " + m.length);
        }
        return m;
    }

    private void initialize(Folder folder, int depth) throws WTException {
        // Each recursive call passes depth + 1, so this.depth rises by at most one per call and
        // ends at the deepest level visited, leaves included. Example: a root holding A, which
        // holds B, gives level 0 [/A], level 1 [/A/B], level 2 [] and depth 2.
        if (depth > this.depth) {
            this.depth++;
        }
        Integer deep = new Integer(depth);

        // An existing list at this level is taken over so paths from siblings visited earlier
        // stay, and this folder's subfolders are appended to it.
        List folderLoc = (List) this.rootMap.get(deep);
        if (folderLoc == null) {
            folderLoc = new ArrayList();
        }
        else {
            this.rootMap.remove(deep);
        }

        QueryResult result = FolderHelper.service.findSubFolders(folder);
        List tFolders = new ArrayList();
        while (result.hasMoreElements()) {
            Folder subFolder = (Folder) result.nextElement();
            String folderPath = trimLocation(subFolder.getFolderPath());
            folderLoc.add(folderPath);

            if (this.doAcls) {
                doAcls(subFolder, folderPath);
            }
            tFolders.add(subFolder);
        }
        // The list is stored before recursing so the deeper calls find and extend the entries for
        // their own levels.
        this.rootMap.put(deep, folderLoc);
        int size = tFolders.size();
        for (int i = 0; i < size; i++) {
            Folder folderTmp = (Folder) tFolders.get(i);
            initialize(folderTmp, depth + 1);
        }
    }

    public java.lang.String toString() {
        StringBuffer buf = new StringBuffer();
        Set keys = this.folderRolePermMap.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String path = (String) iter.next();
            buf.append("\n" + path);

            List permissions = (List) this.folderRolePermMap.get(path);
            int size = permissions.size();

            for (int i = 0; i < size; i++) {
                RolePermissionMap map = (RolePermissionMap) permissions.get(i);
                buf.append("\n   " + map.toString());
            }
        }
        return buf.toString();
    }

    /**
     * Cuts by length alone, so path must start with the root path: root /Default/Proj and path
     * /Default/Proj/Docs give /Docs.
     */
    private String trimLocation(String path) {
        int i = this.rootPath.length();
        String tmp = path.substring(i);
        return tmp;
    }

    private void doAcls(Folder folder, String pathName)
            throws WTException {
        if (NMImportProperties.VERBOSE) {
            System.out.println("=> doAcls: " + folder.getName() + ", pathName = " + pathName);
        }

        // Cabinets get no entry, so getRolePermissionMap returns an empty array for them.
        if (folder instanceof Cabinet) {
            if (NMImportProperties.VERBOSE) {
                System.out.println("   doAcls - OUT: cabinet");
            }
            return;
        }

        WTContainerRef ref = folder.getContainerReference();
        WTContainer cont = (WTContainer) ref.getReferencedContainer();

        // Only Project2 containers store a list; for other containers nothing is recorded for this
        // path.
        if (cont instanceof Project2) {
            Project2 proj = (Project2) cont;
            List list = new ArrayList();
            // One RolePermissionMap per group returned for the project's accessGroups, each
            // reading that group's permissions on this folder.
            Enumeration roles =
                    ContainerTeamHelper.service.
                            findContainerTeamGroups(proj, "accessGroups");
            while (roles.hasMoreElements()) {
                WTGroup group = (WTGroup) roles.nextElement();
                RolePermissionMap m = new RolePermissionMap(group,
                        (AdHocControlled) folder, ref);
                list.add(m);
            }
            this.folderRolePermMap.put(pathName, list);
        }

        if (NMImportProperties.VERBOSE) {
            System.out.println("   doAcls - OUT");
        }
    }
}
