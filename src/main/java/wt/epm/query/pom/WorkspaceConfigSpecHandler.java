package wt.epm.query.pom;

import java.util.List;

import wt.epm.query.AbstractQuery;
import wt.epm.query.QueryException;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.WorkspaceConfigSpec;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public class WorkspaceConfigSpecHandler extends WTConfigSpecHandler {
	public ConfigSpec getConfigSpec(List params) throws QueryException {
		Object value = params.isEmpty() ? null : params.get(0);
		if (!(value instanceof EPMWorkspace))
			AbstractQuery.invalidParameterType("workspace", value == null ? "null" : value.getClass().getName(), EPMWorkspace.class.getName());
		EPMWorkspace workspace = (EPMWorkspace) value;
		try {
			return new WorkspaceConfigSpec(workspace, workspace.getDocConfigSpec());
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}
}
