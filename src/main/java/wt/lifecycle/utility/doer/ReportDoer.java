package wt.lifecycle.utility.doer;

import java.util.Properties;

import wt.lifecycle.utility.helper.DBHelper;

public class ReportDoer extends UtilityAbstractDoer {

	public ReportDoer(Properties props) throws Exception {
		super(props);
		initAttrs();
	}

	public void initAttrs() throws Exception {
		objectType = getTrimmedProperty(props, "objectType");
		topContainerClass = "wt.inf.container.OrgContainer";
		organizationName = getTrimmedProperty(props, "organizationName");
		containerClass = getTrimmedProperty(props, "containerClass");
		containerName = getTrimmedProperty(props, "containerName");
		aLCName = getTrimmedProperty(props, "sourceLC");
		bLCName = getTrimmedProperty(props, "targetLC");
	}

	public boolean execute() throws Exception {
		String where = useContainerSpec ? containerName : (organizationName.length() > 0 ? organizationName : "all containers");
		logger.output("************* Life cycle report for " + objectType + " in " + where + " *************");
		report("Source", aLCName);
		report("Target", bLCName);
		return true;
	}

	private void report(String role, String lcName) throws Exception {
		logger.output(role + " life cycle \"" + lcName + "\": " + count(lcManagedObjects(lcName, DBHelper.LC_ALL)) + " objects, "
				+ count(lcManagedObjects(lcName, DBHelper.LC_ADV)) + " on advanced and "
				+ count(lcManagedObjects(lcName, DBHelper.LC_BASIC)) + " on basic iterations");
	}

	public boolean postValidate() {
		return true;
	}
}
