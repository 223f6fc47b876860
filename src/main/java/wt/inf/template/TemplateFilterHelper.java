package wt.inf.template;

import java.util.ArrayList;
import java.util.List;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

public final class TemplateFilterHelper {

    private TemplateFilterHelper() {
    }

    public static TemplateFilterInfo[] getFilteredTemplates(WTContainer container) throws WTException {
        QuerySpec spec = new QuerySpec(WTContainerTemplateMaster.class);
        spec.appendWhere(WTContainerHelper.getWhereContainerIs(container), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
        List infos = new ArrayList();
        while (result.hasMoreElements()) {
            WTContainerTemplateMaster master = (WTContainerTemplateMaster) result.nextElement();
            infos.add(new TemplateFilterInfo(master.getName(), master.getContainerClassName(), master.getLocale(), master.isEnabled()));
        }
        return (TemplateFilterInfo[]) infos.toArray(new TemplateFilterInfo[infos.size()]);
    }
}
