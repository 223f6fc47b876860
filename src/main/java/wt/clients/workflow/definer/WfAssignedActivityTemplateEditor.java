package wt.clients.workflow.definer;

import java.awt.Component;

public class WfAssignedActivityTemplateEditor extends WfTemplateObjectEditor {

    public Component getComponent() {
        if (super.getComponent() == null)
            setComponent(new WfAssignedActivityTemplateProperties(this));
        return super.getComponent();
    }
}
