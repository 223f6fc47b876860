package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

public class ModifyTeamSummaryInfo implements Serializable {

	static final long serialVersionUID = 1;

	private ArrayList rolePrincipalsAdded = new ArrayList();
	private ArrayList rolePrincipalsRemoved = new ArrayList();

	public ArrayList getRolePrincipalsAdded() {
		return rolePrincipalsAdded;
	}

	public void setRolePrincipalsAdded(ArrayList rolePrincipalsAdded) {
		this.rolePrincipalsAdded = rolePrincipalsAdded;
	}

	public ArrayList getRolePrincipalsRemoved() {
		return rolePrincipalsRemoved;
	}

	public void setRolePrincipalsRemoved(ArrayList rolePrincipalsRemoved) {
		this.rolePrincipalsRemoved = rolePrincipalsRemoved;
	}
}
