package wt.inf.sharing;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import wt.access.AccessControlHelper;
import wt.access.AdHocControlled;
import wt.access.WTAclEntry;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteMethodServer;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class DataSharingHelper {

    private static final String CLASSNAME = DataSharingHelper.class.getName();

    public static final DataSharingService service = (DataSharingService) ServiceFactory.getService(DataSharingService.class);

    private static volatile Set shareableClasses;

    public enum SharingFilterStatus {
        IN_SYNC, OUT_OF_SYNC, NO_SYNC
    }

    public static Set getShareableClasses() throws WTException {
        if (shareableClasses == null) {
            synchronized (DataSharingHelper.class) {
                if (shareableClasses == null) {
                    shareableClasses = Collections.unmodifiableSet(loadShareableClasses());
                }
            }
        }
        return shareableClasses;
    }

    private static Set loadShareableClasses() throws WTException {
        Set classes = new HashSet();
        try {
            WTProperties properties = RemoteMethodServer.ServerFlag ? WTProperties.getLocalProperties() : WTProperties.getServerProperties();
            String names = properties.getProperty(CLASSNAME + ".shareableClasses", "");
            StringTokenizer tokens = new StringTokenizer(names, ", ");
            while (tokens.hasMoreTokens()) {
                classes.add(Class.forName(tokens.nextToken()));
            }
        } catch (Exception e) {
            throw new WTException(e);
        }
        return classes;
    }

    public static boolean isShareable(Class c) throws WTException {
        for (Iterator it = getShareableClasses().iterator(); it.hasNext();) {
            if (((Class) it.next()).isAssignableFrom(c))
                return true;
        }
        return false;
    }

    public static boolean isShareable(Object object) throws WTException {
        return object instanceof Persistable && isShareable(object.getClass());
    }

    public static WTContainerRef getContainerReference(Persistable object) {
        return (object instanceof WTContained) ? ((WTContained) object).getContainerReference() : null;
    }

    public static ObjectIdentifier getOid(Object object) {
        if (object == null)
            return null;
        if (object instanceof Persistable)
            return PersistenceHelper.getObjectIdentifier((Persistable) object);
        if (object instanceof ObjectReference)
            return (ObjectIdentifier) ((ObjectReference) object).getKey();
        return (ObjectIdentifier) object;
    }

    public static boolean isGreaterAndLater(Iterated first, Iterated second) throws WTException {
        if (first instanceof Versioned && second instanceof Versioned) {
            if (VersionControlHelper.getVersionIdentifier((Versioned) first).getSeries()
                    .greaterThan(VersionControlHelper.getVersionIdentifier((Versioned) second).getSeries()))
                return true;
            if (!VersionControlHelper.getVersionIdentifier((Versioned) first).getValue()
                    .equals(VersionControlHelper.getVersionIdentifier((Versioned) second).getValue()))
                return false;
        }
        return VersionControlHelper.getIterationIdentifier(first).getSeries().greaterThan(VersionControlHelper.getIterationIdentifier(second).getSeries());
    }

    public static Iterated getGreatestAndLatest(QueryResult iterations) throws WTException {
        Iterated greatest = null;
        while (iterations.hasMoreElements()) {
            Iterated next = (Iterated) iterations.nextElement();
            if (greatest == null || isGreaterAndLater(next, greatest))
                greatest = next;
        }
        return greatest;
    }

    public static String showAdHocAcl(Persistable object) throws WTException {
        if (!(object instanceof AdHocControlled))
            return "not ad hoc controlled";
        StringBuilder text = new StringBuilder("[");
        for (Enumeration entries = AccessControlHelper.manager.getEntries((AdHocControlled) object); entries.hasMoreElements();) {
            WTAclEntry entry = (WTAclEntry) entries.nextElement();
            text.append(entry.getPrincipalReference().getName()).append(' ').append(entry.getPermissionSet())
                    .append(' ').append(entry.getOwnerKey()).append(':').append(entry.getOwnerId());
            if (entries.hasMoreElements())
                text.append(", ");
        }
        return text.append(']').toString();
    }
}
