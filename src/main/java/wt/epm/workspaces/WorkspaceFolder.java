package wt.epm.workspaces;

import wt.fc.ForeignKeyLink;
import wt.folder.Folder;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public class WorkspaceFolder extends ForeignKeyLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = WorkspaceFolder.class.getName();
	public static final String FOLDER_ROLE = "folder";
	public static final String WORKSPACE_ROLE = "workspace";

	public Folder getFolder() {
		return (Folder) getRoleAObject();
	}

	public EPMWorkspace getWorkspace() {
		return (EPMWorkspace) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
}
