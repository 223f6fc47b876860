package wt.clients.workflow.initiate;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import wt.fc.ReferenceFactory;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.WfProcessTemplate;

public class InitiateWorkflowFrame extends Frame
{
	private static final String RESOURCE = "wt.clients.workflow.initiate.InitiateRB";

	InitiateWorkflowApplet applet;

	public InitiateWorkflowFrame(WfProcessTemplate template, InitiateWorkflowApplet applet, Applet parent) throws WTException
	{
		this.applet = applet;
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		setTitle(rb.getString("45") + (template == null ? "" : template.getName()));
		setLayout(new BorderLayout());
		applet.setTemplate(template);
		if (template != null && template.getContainerReference() != null)
			applet.setContainerOid(new ReferenceFactory().getReferenceString(template.getContainerReference()));
		if (parent != null) {
			applet.setAppContext(parent.getAppletContext());
			applet.setCodebase(parent.getCodeBase());
		}
		applet.setFrameParent(this);
		add("Center", applet);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				InitiateWorkflowFrame.this.applet.stop();
				InitiateWorkflowFrame.this.applet.destroy();
				dispose();
			}
		});
		ThreadGroup group = WTContext.getContextGroup();
		WTContext.setContextGroup(new ThreadGroup(group, "InitiateWorkflow"));
		try {
			applet.init();
		}
		finally {
			WTContext.setContextGroup(group);
		}
		applet.start();
		pack();
		setVisible(true);
	}
}
