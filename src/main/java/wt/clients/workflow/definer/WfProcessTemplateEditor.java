package wt.clients.workflow.definer;

import java.awt.Component;

public class WfProcessTemplateEditor extends WfContainerTemplateEditor {

    public Component getComponent() {
        if (super.getComponent() == null)
            setComponent(new WfProcessTemplateProperties(this));
        return super.getComponent();
    }
}
