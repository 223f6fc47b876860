package wt.vc.config;

import java.util.Vector;

import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ConfigHelper {

    public static final ConfigService service = ServiceFactory.getService(ConfigService.class);

    public static QueryResult iterationsOf(QueryResult results, int position) {
        if (results == null || !(results.getObjectVectorIfc() instanceof ObjectSetVector)) {
            return results;
        }
        Vector iterations = new Vector(results.size());
        results.reset();
        while (results.hasMoreElements()) {
            Object element = results.nextElement();
            iterations.addElement(element instanceof Persistable[] ? ((Persistable[]) element)[position] : element);
        }
        results.reset();
        return new QueryResult(new ObjectVector(iterations));
    }

    public static QuerySpec relationalizeQuerySpec(QuerySpec querySpec, int index, RelationalConfigSpec configSpec, boolean advancedQuery) throws WTException {
        if (advancedQuery) {
            querySpec.setAdvancedQueryEnabled(true);
        }
        if (index == 0) {
            return configSpec.appendSearchCriteria(querySpec);
        }
        Class target = querySpec.getClassAt(index);
        QuerySpec subSelect = new QuerySpec();
        try {
            subSelect.getFromClause().setAliasPrefix("R");
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        subSelect.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", subSelect.appendClassList(target, false), false);
        subSelect.setAdvancedQueryEnabled(true);
        subSelect = configSpec.appendSearchCriteria(subSelect);
        if (querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        querySpec.appendWhere(new SearchCondition(new ClassAttribute(target, "thePersistInfo.theObjectIdentifier.id"), "IN", new SubSelectExpression(subSelect)), new int[] { index });
        return querySpec;
    }
}
