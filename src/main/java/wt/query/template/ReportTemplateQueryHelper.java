package wt.query.template;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ReportTemplateQueryHelper
{
    public static ReportTemplate find(String name, WTContainerRef containerRef, boolean includeParents) throws WTException
    {
        for (WTContainerRef current = containerRef; current != null;)
        {
            QuerySpec spec = new QuerySpec(ReportTemplate.class);
            spec.appendWhere(WTContainerHelper.getWhereContainerIs(current), new int[] { 0 });
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(ReportTemplate.class, ReportTemplate.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
            QueryResult result = PersistenceHelper.manager.find(spec);
            if (result.hasMoreElements())
            {
                return (ReportTemplate) result.nextElement();
            }
            WTContainer container = includeParents ? current.getContainer() : null;
            WTContainerRef parent = (container instanceof WTContained) ? ((WTContained) container).getContainerReference() : null;
            current = current.equals(parent) ? null : parent;
        }
        return null;
    }
}
