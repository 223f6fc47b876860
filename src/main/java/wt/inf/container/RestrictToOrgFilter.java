package wt.inf.container;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

final class RestrictToOrgFilter {

    private RestrictToOrgFilter() {
    }

    static void filterSearchResults(List identifiers) throws WTException {
        WTContainerRef orgRef = WTContainerHelper.getOrgContainerSearchScope();
        if (orgRef == null) {
            return;
        }

        Map visible = new HashMap();
        for (Iterator i = identifiers.iterator(); i.hasNext();) {
            ObjectIdentifier oid = (ObjectIdentifier) i.next();
            Boolean keep = (Boolean) visible.get(oid);
            if (keep == null) {
                keep = Boolean.valueOf(isVisible(oid, orgRef));
                visible.put(oid, keep);
            }
            if (!keep.booleanValue()) {
                i.remove();
            }
        }
    }

    private static boolean isVisible(ObjectIdentifier oid, WTContainerRef orgRef) throws WTException {
        if (!WTContainer.class.isAssignableFrom(oid.getReferencedClass())) {
            return true;
        }
        WTContainerRef ref = WTContainerRef.newWTContainerRef(oid);
        if (WTContainerHelper.isExchangeRef(ref)) {
            return true;
        }
        ContainerIterator ancestors = WTContainerHelper.getAncestors(ref);
        while (ancestors.hasNext()) {
            if (orgRef.equals(ancestors.nextContainerRef())) {
                return true;
            }
        }
        return false;
    }
}
