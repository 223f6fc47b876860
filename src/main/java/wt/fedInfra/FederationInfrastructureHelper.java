package wt.fedInfra;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTCollection;
import wt.services.ServiceFactory;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;

public class FederationInfrastructureHelper {

    public static final FederationInfrastructureService service = ServiceFactory.getService(FederationInfrastructureService.class);

    private static final char SEPARATOR = '|';

    public static String toUfidString(Ufid ufid) {
        return ufid.getObjectId() + SEPARATOR + ufid.getGuid() + SEPARATOR + ufid.getDomain();
    }

    public static Federatable getObjectOfUfid(String ufidString) throws WTException {
        int last = ufidString.lastIndexOf(SEPARATOR);
        int middle = (last < 0) ? -1 : ufidString.lastIndexOf(SEPARATOR, last - 1);
        String objectId = (middle < 0) ? ufidString : ufidString.substring(0, middle);
        String guid = (middle < 0) ? null : ufidString.substring(middle + 1, last);
        Repository repository = (guid == null) ? FederatableServerHelper.getLocalRepository() : FederatableServerHelper.getRepository(guid);
        if (repository == null) {
            return null;
        }
        return FederatableServerHelper.service.findCorrespondingObject(new Ufid(objectId, repository));
    }

    public static HashMap<String, Federatable> getObjectsOfUfids(Collection<String> ufidStrings) throws WTException {
        HashMap<String, Federatable> objects = new HashMap<String, Federatable>(ufidStrings.size());
        for (String ufidString : ufidStrings) {
            Federatable federatable = getObjectOfUfid(ufidString);
            if (federatable != null) {
                objects.put(ufidString, federatable);
            }
        }
        return objects;
    }

    public static Set<String> getUfidsOfObjects(WTCollection objects) throws WTException {
        Set<String> ufids = new HashSet<String>(objects.size());
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Ufid ufid = FederatableServerHelper.service.getUfid((Federatable) i.next());
            if (ufid != null) {
                ufids.add(toUfidString(ufid));
            }
        }
        return ufids;
    }

    public static String getLastKnownRepositoryOfObject(Federatable federatable) {
        Repository repository = (federatable.getFederatableInfo() == null) ? null : federatable.getFederatableInfo().getLastKnownRepository();
        return (repository == null) ? "" : repository.getGuid() + '@' + repository.getLastKnownDomain();
    }

    public static boolean checkEqual(IxbElement first, IxbElement second) throws WTException {
        if (first == null || second == null) {
            return first == second;
        }
        if (!first.getTag().equals(second.getTag())) {
            return false;
        }
        if (!first.getAttributeValuePairs().equals(second.getAttributeValuePairs())) {
            return false;
        }
        if (first.isTextElement() || second.isTextElement()) {
            return first.isTextElement() == second.isTextElement() && Objects.equals(first.getValue(), second.getValue());
        }
        Enumeration firstChildren = first.getElements();
        Enumeration secondChildren = second.getElements();
        while (firstChildren.hasMoreElements() && secondChildren.hasMoreElements()) {
            if (!checkEqual((IxbElement) firstChildren.nextElement(), (IxbElement) secondChildren.nextElement())) {
                return false;
            }
        }
        return !firstChildren.hasMoreElements() && !secondChildren.hasMoreElements();
    }
}
