package wt.epm.workspaces;

abstract public class _EPMWorkspace extends wt.fc.WTObject implements java.io.Externalizable {
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	static final String CLASSNAME = wt.epm.workspaces.EPMWorkspace.class.getName();
	
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
}
