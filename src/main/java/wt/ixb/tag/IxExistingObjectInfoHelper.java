/*
 * Looks up the stored IxExistingObjectInfo records whose objectKey is in a given key list and
 * whose context equals a given context. getExistingObjInfo runs one query and returns the matches
 * as a collection. getExistingObjInfoMap reuses that query and folds its results into a map from
 * key to stored reference.
 */
package wt.ixb.tag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class IxExistingObjectInfoHelper {
    public IxExistingObjectInfoHelper() {
        super();
    }

    public WTCollection getExistingObjInfo(List<String> objectKeys, String context) throws WTException {
        try {
            QuerySpec querySpec = new QuerySpec(IxExistingObjectInfo.class);
            SearchCondition condition =
                new SearchCondition(IxExistingObjectInfo.class, "context", "=", context);
            querySpec.appendWhere(condition, new int[0]);
            querySpec.appendAnd();

            condition =
                    new SearchCondition(new ClassAttribute(IxExistingObjectInfo.class, "objectKey"), "IN",
                                        new ArrayExpression((String[])objectKeys.toArray(new String[objectKeys.size()])));
            querySpec.appendWhere(condition, new int[0]);
            QueryResult queryResult = PersistenceHelper.manager.find((StatementSpec)querySpec);

            return new WTArrayList(queryResult);
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    public Map<String, ObjectReference> getExistingObjInfoMap(List<String> objectKeys,
                                                              String context) throws WTException {
        // The map is built only from the records the query returns, so keys with no stored record
        // are simply absent from it.
        WTCollection existingObjInfo = getExistingObjInfo(objectKeys, context);
        HashMap map = new HashMap();
        Iterator iterator = existingObjInfo.persistableIterator();
        while (iterator.hasNext()) {
            IxExistingObjectInfo info = (IxExistingObjectInfo)iterator.next();
            // If two records share a key, the one iterated later replaces the earlier entry.
            map.put(info.getObjectKey(), info.getObjectValue());
        }

        return map;
    }
}
