package wt.workflow.templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardTaskFormTemplateService extends StandardManager implements TaskFormTemplateService, Serializable {

    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardTaskFormTemplateService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardTaskFormTemplateService newStandardTaskFormTemplateService() throws WTException {
        StandardTaskFormTemplateService instance = new StandardTaskFormTemplateService();
        instance.initialize();
        return instance;
    }

    public ArrayList getAllTaskFormTemplateName(WTContainerRef containerRef, String taskType, String typeFormat) throws WTException {
        TreeSet<String> names = new TreeSet<String>();
        if (containerRef == null)
            return new ArrayList<String>(names);
        QuerySpec spec = new QuerySpec(TaskFormTemplate.class);
        spec.appendWhere(new SearchCondition(TaskFormTemplate.class, "containerReference.key.id", SearchCondition.EQUAL,
                Long.valueOf(containerRef.getKey().getId())), new int[] { 0 });
        for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
            TaskFormTemplate template = (TaskFormTemplate) result.nextElement();
            if (template.isEnabled() && (taskType == null || taskType.equals(template.getTaskType()))
                    && (typeFormat == null || typeFormat.equals(template.getTypeFormat())))
                names.add(template.getName());
        }
        return new ArrayList<String>(names);
    }
}
