package wt.org.delegate;

import java.util.Iterator;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;

public class ReplicatedUserMatchDelegate implements PrincipalMatchDelegate {

    public WTPrincipal match(WTPrincipal criteria) throws WTException {
        if (criteria.getName() == null) {
            return null;
        }
        QuerySpec spec = new QuerySpec(WTUser.class);
        spec.appendWhere(new SearchCondition(WTUser.class, WTUser.NAME, SearchCondition.EQUAL, criteria.getName(), false), new int[] { 0 });
        QueryResult result = PersistenceServerHelper.manager.query(spec);
        WTArrayList users = new WTArrayList();
        while (result.hasMoreElements()) {
            users.add((WTUser) result.nextElement());
        }
        Iterator replicated = FederatableServerHelper.getRemotelyOwnedAmong(users).persistableIterator();
        return replicated.hasNext() ? (WTPrincipal) replicated.next() : null;
    }
}
