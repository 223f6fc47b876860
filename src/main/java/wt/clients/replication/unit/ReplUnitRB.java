package wt.clients.replication.unit;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.replication.unit.ReplUnitRB")
public final class ReplUnitRB extends WTListResourceBundle {

	@RBEntry("The object {0} could not be viewed: {1}")
	public static final String PRIVATE_CONSTANT_0 = "5";

	@RBEntry("No view task is defined for objects of class {0}.")
	public static final String PRIVATE_CONSTANT_1 = "26";

	@RBEntry("The configuration specification selects no version of {0}.")
	public static final String PRIVATE_CONSTANT_2 = "100";

	@RBEntry("The class information has no property of that name.")
	public static final String PRIVATE_CONSTANT_3 = "126";

	@RBEntry("No class information was found.")
	public static final String PRIVATE_CONSTANT_4 = "127";

	@RBEntry("The usage of {0} cannot be removed: it is managed by {1}.")
	public static final String PRIVATE_CONSTANT_5 = "163";

	@RBEntry("The {0} of the usage of {1} cannot be changed: it is managed by {2}.")
	public static final String PRIVATE_CONSTANT_6 = "164";

	@RBEntry("Find Part")
	public static final String PRIVATE_CONSTANT_7 = "findPartTitle";

	@RBEntry("Uses:")
	public static final String PRIVATE_CONSTANT_8 = "usesTitle";

	@RBEntry("Finding uses...")
	public static final String PRIVATE_CONSTANT_9 = "findingUsesLbl";

	@RBEntry("Qty:")
	public static final String PRIVATE_CONSTANT_10 = "quantityLbl";

	@RBEntry("Unit:")
	public static final String PRIVATE_CONSTANT_11 = "unitLbl";

	@RBEntry("View")
	public static final String PRIVATE_CONSTANT_12 = "viewButton";

	@RBEntry("Add")
	public static final String PRIVATE_CONSTANT_13 = "addButton";

	@RBEntry("Remove")
	public static final String PRIVATE_CONSTANT_14 = "removeButton";

	@RBEntry("ID")
	public static final String PRIVATE_CONSTANT_15 = "idHeading";

	@RBEntry("Number")
	public static final String PRIVATE_CONSTANT_16 = "numberHeading";

	@RBEntry("Name")
	public static final String PRIVATE_CONSTANT_17 = "nameHeading";

	@RBEntry("Qty")
	public static final String PRIVATE_CONSTANT_18 = "quantityHeading";

	@RBEntry("Unit")
	public static final String PRIVATE_CONSTANT_19 = "unitHeading";

	@RBEntry("Managed By")
	public static final String PRIVATE_CONSTANT_20 = "managedByHeading";
}
