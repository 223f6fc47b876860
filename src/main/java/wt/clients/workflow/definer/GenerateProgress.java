package wt.clients.workflow.definer;

import java.awt.Frame;
import java.util.ResourceBundle;

import wt.util.WTContext;

class GenerateProgress extends CompileProgress {

    GenerateProgress(Frame parent, boolean modal) {
        super(parent, ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale()).getString("320"), modal);
    }
}
