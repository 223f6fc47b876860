package wt.org;

import java.util.ArrayList;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class QueryPrincipalsServerHelper {

    private static final String RESOURCE = "wt.org.orgResource";

    private QueryPrincipalsServerHelper() {
    }

    public static WTUser findPersistedUser(String[] userNames, String email, String fullName, String description, PrincipalStatus status,
            Boolean returnInternal, Boolean withOrgAttr) throws WTException {
        QueryResult result = PersistenceHelper.manager.find(userQuery(userNames, email, fullName, status, returnInternal));
        if (result.size() > 1) {
            throw new AmbiguousPrincipalException(null, RESOURCE, "AMBIGUOUS_PRINCIPAL",
                    new Object[] { userNames == null ? email : String.join(",", userNames) });
        }
        WTUser user = result.hasMoreElements() ? (WTUser) result.nextElement() : null;
        if (user != null && Boolean.TRUE.equals(withOrgAttr)) {
            user.getOrganization();
        }
        return user;
    }

    public static ArrayList queryUsersFromDB(String[] userNames, String email, String fullName, String description, PrincipalStatus status,
            Boolean returnInternal, Boolean withOrgAttr) throws WTException {
        QueryResult result = PersistenceHelper.manager.find(userQuery(userNames, email, fullName, status, returnInternal));
        ArrayList identifiers = new ArrayList(result.size());
        while (result.hasMoreElements()) {
            identifiers.add(PersistenceHelper.getObjectIdentifier((WTUser) result.nextElement()));
        }
        return identifiers;
    }

    public static boolean isUserNamePresent(String name) throws WTException {
        QuerySpec spec = new QuerySpec(WTUser.class);
        spec.appendWhere(new SearchCondition(WTUser.class, WTUser.NAME, SearchCondition.EQUAL, name), 0);
        return PersistenceHelper.manager.find(spec).size() > 0;
    }

    private static QuerySpec userQuery(String[] userNames, String email, String fullName, PrincipalStatus status, Boolean returnInternal)
            throws QueryException {
        QuerySpec spec = new QuerySpec(WTUser.class);
        if (userNames != null && userNames.length > 0) {
            spec.appendOpenParen();
            spec.appendWhere(new SearchCondition(WTUser.class, WTUser.AUTHENTICATION_NAME, userNames, true), 0);
            spec.appendOr();
            spec.appendWhere(new SearchCondition(WTUser.class, WTUser.NAME, userNames, true), 0);
            spec.appendCloseParen();
        }
        if (email != null && !email.trim().isEmpty()) {
            append(spec, new SearchCondition(WTUser.class, WTUser.EMAIL, SearchCondition.EQUAL, email.trim(), false));
        }
        if (fullName != null && !fullName.trim().isEmpty()) {
            append(spec, new SearchCondition(WTUser.class, WTUser.FULL_NAME, SearchCondition.EQUAL, fullName.trim()));
        }
        if (status != null) {
            append(spec, new SearchCondition(WTUser.class, "status", SearchCondition.EQUAL, status.toString()));
        }
        if (Boolean.FALSE.equals(returnInternal)) {
            append(spec, new SearchCondition(WTUser.class, "internal", SearchCondition.IS_FALSE));
        }
        return spec;
    }

    private static void append(QuerySpec spec, SearchCondition condition) throws QueryException {
        if (spec.getConditionCount() > 0) {
            spec.appendAnd();
        }
        spec.appendWhere(condition, 0);
    }
}
