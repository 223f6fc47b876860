package wt.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.PersistableConfigSpec;

public class NavCriteriaConfigSpecLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static final String CONFIG_SPEC_ORDER = "configSpecOrder";

	int configSpecOrder;

	public static NavCriteriaConfigSpecLink newNavCriteriaConfigSpecLink(NavigationCriteria navCriteria, PersistableConfigSpec configSpec) throws WTException {
		NavCriteriaConfigSpecLink link = new NavCriteriaConfigSpecLink();
		link.initialize(navCriteria, configSpec);
		return link;
	}

	public NavigationCriteria getNavCriteria() {
		return (NavigationCriteria) getRoleAObject();
	}

	public PersistableConfigSpec getConfigSpec() {
		return (PersistableConfigSpec) getRoleBObject();
	}

	public int getConfigSpecOrder() {
		return configSpecOrder;
	}

	public void setConfigSpecOrder(int configSpecOrder) throws WTPropertyVetoException {
		this.configSpecOrder = configSpecOrder;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeInt(configSpecOrder);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		configSpecOrder = input.readInt();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setInt(CONFIG_SPEC_ORDER, configSpecOrder);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		configSpecOrder = input.getInt(CONFIG_SPEC_ORDER);
	}
}
