/*
 * Answers questions about which Windchill container an object or container reference belongs to:
 * plain equality, same "solution" (both are products or non-classic libraries), project
 * membership, and whether a link may cross containers. The boolean checks build on one another:
 * canCreateLink falls back from isSameSolution to isSharingAllowed, and both rest on
 * isPDMLinkContainer and isProject, which test the class the reference points to. Other helpers
 * query the latest workspace checkpoints in a container, resolve an object's default cabinet,
 * check sandbox working copies, and scan loaded packages for subclasses of a given class.
 */
package wt.epm.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.library.WTLibrary;
import wt.pdmlink.PDMLinkProduct;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMContainerHelper {

    /**
     * Container classes that count as PDMLink containers; any subclass of either entry also
     * matches in isAssignableFromPDMLinkContainerClasses.
     */
    private static final Class[] PDMLinkContainerClasses =
    {
        wt.inf.library.WTLibrary.class, wt.pdmlink.PDMLinkProduct.class
    };

    /**
     * Not symmetric: a link from a project to a product passes through isSharingAllowed, but from
     * a product to a project both checks fail, because a project is not a PDMLink container.
     */
    public static boolean canCreateLink(WTContainerRef containerRef, WTContainerRef otherContainerRef) throws WTException {
        return isSameSolution(containerRef, otherContainerRef) || isSharingAllowed(containerRef, otherContainerRef);
    }

    /**
     * A null on either side gives false, unlike isSameContainer, where two nulls count as equal;
     * two different products, or a product and a non-classic library, still count as the same
     * solution.
     */
    public static boolean isSameSolution(WTContainerRef containerRef, WTContainerRef otherContainerRef) {
        if (containerRef == null || otherContainerRef == null) {
            return false;
        }
        if (containerRef.equals(otherContainerRef)) {
            return true;
        }
        if (isPDMLinkContainer(containerRef) && isPDMLinkContainer(otherContainerRef)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean inSameContainer(WTContained contained, WTContained otherContained) throws WTException {
        return isSameContainer(WTContainerHelper.getContainerRef(contained), WTContainerHelper.getContainerRef(otherContained));
    }

    /**
     * Two nulls count as the same container, so two objects that both lack a container compare
     * equal here.
     */
    public static boolean isSameContainer(WTContainerRef containerRef, WTContainerRef otherContainerRef) throws WTException {
        if (containerRef == null && otherContainerRef == null) {
            return true;
        } else if (containerRef == null || otherContainerRef == null) {
            return false;
        } else {
            return containerRef.equals(otherContainerRef);
        }
    }

    /**
     * Only objects in a project can qualify. A non-iterated object there always does; an iterated
     * one qualifies only if its master's container is the same solution, so a project iteration
     * whose master sits in a product yields false, because a project is never a PDMLink container.
     */
    public static boolean isCreatedInSandbox(WTContained contained) throws WTException {
        WTContainerRef wtcontainerref = contained.getContainerReference();
        boolean flag = false;
        if (isProject(wtcontainerref)) {
            if (contained instanceof Iterated) {
                flag = isSameSolution(wtcontainerref, ((WTContained) ((Iterated) contained).getMaster()).getContainerReference());
            } else {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * The first reference must be a project; the second may be a classic container or any PDMLink
     * container.
     */
    private static boolean isSharingAllowed(WTContainerRef containerRef, WTContainerRef otherContainerRef) throws WTException {
        return isProject(containerRef) && (WTContainerHelper.isClassicRef(otherContainerRef) || isPDMLinkContainer(otherContainerRef));
    }

    private static boolean isAssignableFromPDMLinkContainerClasses(Class class1) {
        boolean flag = false;
        for (int i = 0; i < PDMLinkContainerClasses.length; i++) {
            if (!PDMLinkContainerClasses[i].isAssignableFrom(class1)) {
                continue;
            }
            flag = true;
            break;
        }
        return flag;
    }

    /**
     * Products always qualify; libraries qualify only when they are not classic references.
     */
    public static boolean isPDMLinkContainer(WTContainerRef wtcontainerref) {
        boolean flag = false;
        Class class1 = wtcontainerref.getReferencedClass();
        if (isAssignableFromPDMLinkContainerClasses(class1)) {
            if (wt.inf.library.WTLibrary.class.isAssignableFrom(class1)) {
                flag = !WTContainerHelper.isClassicRef(wtcontainerref);
            } else {
                flag = true;
            }
        }
        return flag;
    }

    public static boolean inPDMLinkContainer(WTContained contained) throws WTException {
        return isPDMLinkContainer(WTContainerHelper.getContainerRef(contained));
    }

    public static boolean isProject(WTContainerRef wtcontainerref) {
        return Project2.class.isAssignableFrom(wtcontainerref.getReferencedClass());
    }

    public static boolean inProject(WTContained contained) throws WTException {
        return isProject(WTContainerHelper.getContainerRef(contained));
    }

    /**
     * Joins workspaces in the given container to the checkpoint each one points at, keeping only
     * the latest checkpoint iteration; the ".key.id" suffix compares stored object ids rather than
     * whole references.
     */
    public static QueryResult getSBWorkspaceCheckpoints(WTContainerRef wtcontainerref)
            throws WTException, WTPropertyVetoException {
        final String key_id = ".key.id";
        QuerySpec queryspec = new QuerySpec();
        int i = queryspec.addClassList(EPMWorkspace.class, false);
        // The true flag marks checkpoints as the selected class; workspaces take part only in the
        // where clause, through index i.
        int j = queryspec.addClassList(EPMCheckpoint.class, true);
        queryspec.appendWhere(new SearchCondition(EPMWorkspace.class, "containerReference" + key_id, "=",
                wtcontainerref.getObjectId().getId()), i);

        queryspec.appendAnd();
        // Join condition: the checkpoint's master must be the master the workspace refers to.
        queryspec.appendWhere(new SearchCondition(EPMCheckpoint.class, "masterReference" + key_id,
                EPMWorkspace.class, "theEPMCheckpointMasterReference" + key_id), j, i);

        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(EPMCheckpoint.class, "iterationInfo.latest", "TRUE"), j);

        QueryResult qresult = PersistenceServerHelper.manager.query(queryspec);
        return EPMQueryHelper.extractObjects(qresult, 0);
    }

    /**
     * The cast fails with ClassCastException for a Workable that is not WTContained.
     */
    public static Folder getContainerDefaultCabinet(Workable workable) throws WTException {
        WTContainer wtcontainer = WTContainerServerHelper.getContainer((WTContained) workable, true);
        return wtcontainer.getDefaultCabinet();
    }

    /**
     * A checked-out copy inside a project is swapped for its original before the sandbox check, so
     * the answer concerns the object the user checked out from.
     */
    public static boolean isSandboxWorkingCopy(Versioned iteration) throws WTException {
        if (inProject((WTContained)iteration) && WorkInProgressHelper.isWorkingCopy((Workable)iteration)) {
            iteration = (Versioned)WorkInProgressHelper.service.originalCopyOf((Workable)iteration);
        }
        return SandboxHelper.service.isWorkingCopy(iteration);
    }

    /**
     * Returns null when the package has no resource on the class path, otherwise a possibly empty
     * collection. Each candidate is loaded with Class.forName, which runs static initializers, and
     * load failures are silently skipped.
     */
    private static Collection findInPackage(String pckgName, Class aClass) {
        String s = new String(pckgName);
        s = s.replace('.', '/');
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        URL url = EPMContainerHelper.class.getResource(s);
        if (url == null) {
            return null;
        }
        Vector names = new Vector();
        // A package on the file system resolves to a real directory; anything else is tried as an
        // entry inside a jar.
        File file = new File(url.getFile());
        if (file.exists()) {
            String directory[] = file.list();
            String className = null;
            for (int i = 0; i < directory.length; i++) {
                if (!directory[i].endsWith(".class")) {
                    continue;
                }
                className = directory[i].substring(0, directory[i].length() - ".class".length());
                try {
                    String fullName = pckgName + "." + className;
                    Class cls = java.lang.Class.forName(fullName);
                    // isAssignableFrom also accepts aClass itself, so the base class is listed
                    // when it lives in this package.
                    if (aClass.isAssignableFrom(cls)) {
                        names.add(fullName);
                    }
                } catch (Throwable ex) {
                    // Unable to find class
                }
            }
        } else {
            try {
                URLConnection urlConn = url.openConnection();
                if (urlConn instanceof JarURLConnection) {
                    JarURLConnection conn = (JarURLConnection) urlConn;
                    String path = conn.getEntryName();
                    JarFile jfile = conn.getJarFile();
                    Enumeration entries = jfile.entries();
                    String name = null;
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        name = entry.getName();
                        // Keeps only direct children of the package: with path "a/b",
                        // "a/b/C.class" has its last slash at 3, which is not greater than 3, so
                        // it is kept, while "a/b/c/D.class" has it at 5 and is skipped.
                        if (!name.startsWith(path)) {
                            continue;
                        }
                        if (name.lastIndexOf('/') > path.length()) {
                            continue;
                        }
                        if (!name.endsWith(".class")) {
                            continue;
                        }
                        name = name.substring(0, name.length() - ".class".length());
                        if (name.startsWith("/")) {
                            name = name.substring(1);
                        }
                        // Turns an entry path into a binary class name, e.g. "a/b/C" into "a.b.C",
                        // for Class.forName.
                        name = name.replace('/', '.');
                        try {
                            String fullName = name;
                            Class cls = java.lang.Class.forName(fullName);
                            fullName = fullName.substring(fullName.lastIndexOf('.') + 1);
                            if (aClass.isAssignableFrom(cls)) {
                                names.add(fullName);
                            }
                        } catch (Throwable ex) {
                            // Unable to find class
                        }
                    }
                }
            } catch (IOException ioe) {
                // Unable to find jar file
            }
        }
        return names;
    }

    /**
     * Only packages already defined for this class's loader and its parents are scanned, so
     * classes in packages not yet loaded are not found.
     */
    private static String[] getSubclasses(Class baseClass) {

        Vector classes = new Vector();

        Package pkgs[] = Package.getPackages();

        for (int i = 0; i < pkgs.length; i++) {

            Collection classNames = findInPackage(pkgs[i].getName(), baseClass);
            if (classNames != null) {
                classes.addAll(classNames);
            }
        }

        // Once we have all of the subclasses from all of the packages,
        // convert them back into a standard array of string class names.
        Iterator it = classes.iterator();
        String array[] = new String[classes.size()];
        // Copies the gathered names into an array of the same size, keeping their scan order.
        for (int i = 0; i < array.length && it.hasNext(); i++) {
            array[i] = it.next().toString();
        }

        return array;
    }

    /**
     * Holds only the name of Project2; getProjectClasses returns this same array on every call.
     */
    private static String[] projectSubclasses =
    {
        Project2.class.getName()
    };
    public static String[] getProjectClasses() {
        return projectSubclasses;
    }
}
