package wt.org;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class MembershipLinkServerHelper {

    private static final String GROUP_ID = "roleAObjectRef.key.id";

    public static void createGroupMembershipLinks(WTGroup group, WTCollection members) throws WTException {
        WTCollection links = new WTHashSet(members.size());
        try {
            for (Iterator i = members.persistableIterator(); i.hasNext();) {
                MembershipLink link = new MembershipLink();
                link.setGroup(group);
                link.setMember((WTPrincipal) i.next());
                links.add(link);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        if (!links.isEmpty()) {
            PersistenceHelper.manager.store(links);
        }
    }

    public static void deleteGroupMembershipLinks(WTKeyedMap groupsToMembers) throws WTException {
        WTCollection links = new WTHashSet();
        for (Iterator g = groupsToMembers.wtKeySet().persistableIterator(); g.hasNext();) {
            WTGroup group = (WTGroup) g.next();
            WTCollection members = (WTCollection) groupsToMembers.get(group);
            for (Iterator m = members.persistableIterator(); m.hasNext();) {
                QueryResult found = PersistenceHelper.manager.find(MembershipLink.class, group, MembershipLink.GROUP_ROLE, (WTPrincipal) m.next());
                while (found.hasMoreElements()) {
                    links.add(found.nextElement());
                }
            }
        }
        if (!links.isEmpty()) {
            PersistenceHelper.manager.delete(links);
        }
    }

    public static Set<ObjectIdentifier> getMemberOids(WTGroup group) throws WTException {
        QuerySpec spec = new QuerySpec(MembershipLink.class);
        spec.appendWhere(new SearchCondition(MembershipLink.class, GROUP_ID, SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(group).getId())), new int[] { 0 });
        QueryResult links = PersistenceHelper.manager.find(spec);
        Set<ObjectIdentifier> members = new HashSet<ObjectIdentifier>(links.size());
        while (links.hasMoreElements()) {
            members.add((ObjectIdentifier) ((MembershipLink) links.nextElement()).getRoleBObjectRef().getKey());
        }
        return members;
    }
}
