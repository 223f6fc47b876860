package wt.epm.familytable;

import wt.epm.structure.EPMContainedIn;
import wt.fc.ForeignKeyLink;

public class EPMFamilyTableCellContainedInLink extends ForeignKeyLink {

	static final long serialVersionUID = 1;

	public static final String CONTAINER_ROLE = "container";
	public static final String CELL_ROLE = "cell";

	public EPMContainedIn getContainer() {
		return (EPMContainedIn) getRoleAObject();
	}

	public EPMFamilyTableCell getCell() {
		return (EPMFamilyTableCell) getRoleBObject();
	}

	public String getConceptualClassname() {
		return EPMFamilyTableCellContainedInLink.class.getName();
	}
}
