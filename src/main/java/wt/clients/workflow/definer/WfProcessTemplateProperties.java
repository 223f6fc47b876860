/*
 * Property panel for a process template: addTabs fills the tab panel with eight tabs. initialize,
 * save and cancel run the superclass step first, then the same step on the overview and roles tabs
 * held in this class. getHelpTag maps the selected tab index, which follows the order in which
 * tabs are added, to a help tag name.
 */
package wt.clients.workflow.definer;

import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

final class WfProcessTemplateProperties extends WfTemplateObjectPanel {

    //================= Protected Data ===============================

    protected WfTemplateObjectOverview wfTemplateObjectOverview;

    //================= Private Data =================================

    private WfTemplateRoles wfTemplateRoles;

    /**
     * Order is superclass, overview, roles; an exception from an earlier step skips the later
     * ones.
     */
    protected void initialize() throws WTException {
	super.initialize();
	wfTemplateObjectOverview.initialize();
	wfTemplateRoles.initialize();
    }

    /**
     * A WTException from the superclass save leaves the overview and roles tabs unsaved.
     */
    protected void save() throws WTException {
	super.save();
	wfTemplateObjectOverview.save();
	wfTemplateRoles.save();
    }

    protected void cancel() throws WTException {
	super.cancel();
	wfTemplateObjectOverview.cancel();
	wfTemplateRoles.cancel();
    }

    /**
     * Index 0 is the identity tab, 4 the transition tab and 7 the overview tab. With no tab panel,
     * or an index outside 0 to 7, the superclass tag is used.
     */
    public String getHelpTag() {

        if (propertiesTabPanel != null) {
            switch (propertiesTabPanel.getCurrentPanelNdx()) {
                case 0:
                    return "ProcessIdentityHelp";
                case 1:
                    return "ProcessDeadlineHelp";
                case 2:
                    return "ProcessVariablesHelp";
                case 3:
                    return "ProcessEventsHelp";
                case 4:
                    return "ProcessTransitionHelp";
		case 5:
                    return "ProcessErrorsHelp";
                case 6:
                    return "ProcessErrorsHelp";
                case 7:
                    return "ProcessLPViewerHelp";
            }
        }
        return super.getHelpTag();

    }

    //================ Constructors ================================

    WfProcessTemplateProperties(WfProcessTemplateEditor wfNodeTemplateEditor) {
        super(wfNodeTemplateEditor);

    }

    //=============== Protected Methods =============================

    protected void addTabs() {
	// The order of these tabs fixes the indices getHelpTag switches on, so adding or moving a tab
	// means updating that switch.
	ResourceBundle resources =
	    ResourceBundle.getBundle(
		"wt.clients.workflow.definer.DefinerRB",
		WTContext.getContext().getLocale());

	wfTemplateObjectIdentity =
	    new WfTemplateObjectIdentity(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("84"), true, wfTemplateObjectIdentity);

	wfTemplateObjectTiming =
	    new WfTemplateObjectTiming(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("164"), true, wfTemplateObjectTiming);

	wfTemplateObjectVariables =
	    new WfTemplateObjectVariables(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("85"), true, wfTemplateObjectVariables);

	wfTemplateObjectEvents =
	    new WfTemplateObjectEvents(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("87"), true, wfTemplateObjectEvents);

	wfTemplateObjectTransition =
	    new WfTemplateObjectTransition(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("86"), true, wfTemplateObjectTransition);

	// Roles and overview go into this class's own fields because initialize, save and cancel call
	// them directly.
	wfTemplateRoles =
	    new WfTemplateRoles(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("417"), true, wfTemplateRoles);


	wfConfig =
	    new WfConfiguration(
				(WfTemplateObjectEditor) wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("32"), true, wfConfig);

	wfTemplateObjectOverview =
	    new WfTemplateObjectOverview(
		(WfTemplateObjectEditor)wfNodeTemplateEditor);
	propertiesTabPanel.addTabPanel(
	    resources.getString("289"), true, wfTemplateObjectOverview);
    }
}
