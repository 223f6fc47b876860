package wt.inf.container.ix;

import java.io.Serializable;

import wt.inf.template.TemplateFilterInfo;

public class TemplateFilterExportHolder implements Serializable {

    static final long serialVersionUID = 1;

    private final TemplateFilterInfo[] templates;

    public TemplateFilterExportHolder(TemplateFilterInfo[] templates) {
        this.templates = templates;
    }

    public TemplateFilterInfo[] getTemplates() {
        return templates;
    }
}
