package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="thePhaseTemplate", type=PhaseTemplate.class),
		roleB=@GeneratedRole(name="criteria", type=Criterion.class)
		)
public class DefaultCriterion extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = DefaultCriterion.class.getName();



	public static DefaultCriterion newDefaultCriterion(PhaseTemplate phaseTemplate, Criterion criterion) throws WTException {
		DefaultCriterion link = new DefaultCriterion();
		link.initialize(phaseTemplate, criterion);
		return link;
	}

	public PhaseTemplate getPhaseTemplate() {
		return (PhaseTemplate) getRoleAObject();
	}

	public Criterion getCriterion() {
		return (Criterion) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}
}
