/*
 * Turns the attribute constraints attached to a classification node into comma-delimited text
 * lines for the export output vector, and removes duplicate constraints from the node as it goes.
 * getExportVector loads the node's default view, writes a header element, and passes each
 * constraint through exportConstraints. It then drops a line equal to one already seen, deleting
 * that constraint from the view and from the "Sourcing Factor" group. Any such deletions are saved
 * back with a single node update before the unique lines and an end marker are written. Output
 * builds up in a static ExportUtility shared by every call, so each call resets it before adding
 * its own elements.
 */
package wt.export;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.csm.constraint.liteconstraint.AbstractCSMAttributeConstraintView;
import wt.csm.constraint.liteconstraint.CSMContainerConstraintDefaultView;
import wt.csm.constraint.liteconstraint.CSMSingleDefConstraintDefaultView;
import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.csm.navigation.service.ClassificationService;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.ConstraintGroup;
import wt.iba.constraint.FloatContentDiscreteSet;
import wt.iba.constraint.FloatContentRange;
import wt.iba.constraint.Immutable;
import wt.iba.constraint.IntegerContentDiscreteSet;
import wt.iba.constraint.IntegerContentRange;
import wt.iba.constraint.SingleValued;
import wt.iba.constraint.StringContentDiscreteSet;
import wt.iba.constraint.UnitContentRange;
import wt.iba.constraint.UnitFloatContentDiscreteSet;
import wt.iba.constraint.ValueConstraint;
import wt.iba.constraint.ValueContentConstraint;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.DefaultAttributeContainer;
import wt.lite.WSFDebug;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.Unit;
import wt.util.WTException;

public class CSMConstraintExport implements Exportable, Externalizable
{

	private static final String RESOURCE = "wt.export.exportResource";
	private static final String CLASSNAME = CSMConstraintExport.class.getName();
	private static final String versionID = "$Header: $";

	/**
	 * Externalized data holds only the version long written by writeExternal, so this class keeps
	 * no fields in its stream.
	 */
	static final long serialVersionUID = 1;  // make local class I/O compatible
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID = 30220164818791543L;

	/**
	 * Gates every WSFDebug.trace call in this class.
	 */
	private static final boolean VERBOSE = WSFDebug.WSF_LOADER;
	/**
	 * Shared by all calls; getExportVector resets its output vector and element before building
	 * new content, so a call leaves nothing from an earlier node.
	 */
	private static ExportUtility util= new ExportUtility();
	/**
	 * The first field of each exported constraint line, telling the two constraint view kinds
	 * apart.
	 */
	public static final String SINGLE_DEF_CONSTRAINT_KEY = "SingleDefinitionConstraint";
	public static final String CONTAINER_CONSTRAINT_KEY = "ContainerConstraint";
	public static final String BEGIN_CSM_CONSTRAINT_KEY = "BeginCSMConstraints";
	public static final String END_CSM_CONSTRAINT_KEY = "EndCSMConstraints";
	/**
	 * Keys of the Hashtable built by the parseConstraintValues overloads; a missing key means that
	 * bound is not set.
	 */
	private static final String MINIMUM = "minimum";
	private static final String MAXIMUM = "maximum";
	private static final String UNIT = "Units";
	public static final String SINGLEVALUED = "SingleValued";
	public static final String VALUEREQUIRED = "ValueRequired";
	public static final String IMMUTABLE = "Immutable";
	public static final String FLOATCONTENTRANGE = "FloatContentRange";
	public static final String INTEGERCONTENTRANGE = "IntegerContentRange";
	public static final String UNITCONTENTRANGE = "UnitContentRange";
	public static final String STRINGCONTENTDISCRETESET = "StringContentDiscreteSet";
	public static final String INTEGERCONTENTDISCRETESET = "IntegerContentDiscreteSet";
	public static final String FLOATCONTENTDISCRETESET = "FloatContentDiscreteSet";
	public static final String UNITCONTENTDISCRETESET = "UnitContentDiscreteSet";

	/**
	 * Nothing but the version number is written, so readExternal only has to read and check that
	 * long.
	 */
	public void writeExternal (ObjectOutput output) throws IOException {
		output.writeLong (EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong ();
		boolean isNotBackedOff;
		isNotBackedOff = readVersion (this, input, version, false, false);
	}

	/**
	 * The current version is accepted at once; any other number goes to readOldVersion, which
	 * either accepts it or throws.
	 */
	protected boolean readVersion(CSMConstraintExport export,  ObjectInput input, long version, boolean firstFlag, boolean secondFlag) throws IOException, ClassNotFoundException {
		boolean isNotBackedOff=true;
		if (version != EXTERNALIZATION_VERSION_UID) {
			isNotBackedOff = readOldVersion (input, version, firstFlag, secondFlag);
		}
		return isNotBackedOff;
	}

	/**
	 * Only OLD_FORMAT_VERSION_UID is accepted as an older stream, and it needs no extra reads; any
	 * other number raises InvalidClassException, which names both ids.
	 */
	private boolean readOldVersion (ObjectInput input, long version, boolean firstFlag, boolean secondFlag) throws IOException, ClassNotFoundException {
		boolean isNotBackedOff = true;
		if (version == OLD_FORMAT_VERSION_UID) {
			// old format
		}
		else {
			throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
										 + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		return isNotBackedOff;
	}

	public void CSMConstraintExport() {}

	/**
	 * Returns null for a non-node argument, a node without constraints, missing cached options, or
	 * a failed lookup or update; otherwise the vector holds "CSV file", a header element, one
	 * element per unique constraint line, and END_CSM_CONSTRAINT_KEY.
	 */
	public Vector getExportVector(Object obj) throws ExporterException
	{
		ClassificationNode node=null;
		if (!(obj instanceof ClassificationNode))
		{
			if ( obj == null )
				System.out.println("CSMConstraintExport.getExportVector: null ClassificationNode argument");
			else
				System.out.println("Wrong Object! It should be ClassificationNode type instead of "+obj.getClass().getName());
			return null;
		}
		else
			node = (ClassificationNode) obj;

		ClassificationNodeDefaultView classNodeDefView=null;
		AbstractCSMAttributeConstraintView[] constraints=null;
		ClassificationService cs = ClassificationHelper.service;
		try {
			// Refreshes a view built from the node, so the constraints and the later update both
			// work on the current server state.
			classNodeDefView = cs.refreshClassificationNodeDefaultView( ClassificationObjectsFactory.newClassificationNodeDefaultView(node));
			constraints = classNodeDefView.getCSMAttributeConstraints();
			// A node without constraints adds nothing to the export, so it returns before the
			// shared output vector is touched.
			if ( constraints ==null || constraints.length <1 )
			{
				WSFDebug.trace( "\n#No Constraints on ===> " + node.getName(),VERBOSE);
				return null;
			}
		}
		catch(CSMClassificationNavigationException e) {
			System.out.println("ERROR: Cannot get Node Query Form!");
			e.printStackTrace();
			return null;
		}
		catch(RemoteException e) {
			System.err.println( e.getMessage());
			e.printStackTrace();
			return null;
		}
		catch(WTException e) {
			System.err.println( e.getMessage());
			e.printStackTrace();
			return null;
		}

		String classID=null;
		String nodeName=null;
		String nodeLocation=null;
		String options=null;
		String myConstraint;
		Vector constraintVec = new Vector(1);
		/* get options cached for the export */
		options = (String)Export.getCachedString(Export.CSV_MAP_KEYS);
		// Without the cached export options the header element cannot be completed, so no vector
		// is made for this node.
		if (options == null) {
			System.out.println("Don't know the export Option! Assume Insert without duplicates");
			return null;
		}
		/* get class ID - internal ID, the java class name */
		classID = node.getClassifStruct().getClassName();

		/* get NodeName to be exported */
        nodeName = node.getName();
        /* get NodeLocation - Full name of Classification Node */
        nodeLocation = ClassificationNodeExport.getClassificationNodeLocation( node.getParent(), null);
		/* reset and add a message to raw object vector */
		util.resetOutputVector();
		// Resetting first makes the vector hold only this node's output, since util is static and
		// shared across calls.
		util.addToOutputVector("CSV file");
		util.resetElement();
		// Header element order: begin key, classification class name, node name, node location,
		// options.
		util.appendToElement(BEGIN_CSM_CONSTRAINT_KEY);
		util.appendToElement(classID);
		// Commas are replaced by the character 0xFF, which keeps them out of the name and location
		// fields of this comma-delimited element.
		util.appendToElement(nodeName.replace(',', (char)0xFF));
		if (nodeLocation != null)
			nodeLocation = nodeLocation.replace(',', (char)0xFF);
		// A null location is still appended, holding the fifth header position.
		util.appendToElement(nodeLocation);
		util.appendToElement(options);
		util.addToOutputVector(null);
		// Not read anywhere below; duplicates are found by the size check on constraintVec.
		Vector duplicateConstraints=new Vector(constraints.length);
		boolean needUpdate =false;
		try {
			for(int i=0;i<constraints.length;i++) {

				//We need to check for duplicate constraints
				int beforeChecking = constraintVec.size();
				// Returns null for an unknown view kind or a failure while classifying, and such
				// constraints are skipped without any duplicate check.
				myConstraint = exportConstraints(constraints[i]);
				if (myConstraint != null) {
					constraintVec = checkDuplicateConstraints(myConstraint, constraintVec);
					// checkDuplicateConstraints adds the line only if it is new, so an unchanged
					// size marks a duplicate; e.g. a second "ContainerConstraint,SingleValued,,,"
					// finds size 1 before and 1 after, and that constraint is deleted.
					if ((constraintVec.size()) ==  beforeChecking) {
						needUpdate = true;
						System.out.println("====> Remove duplicate constraint: " + myConstraint);
						// The view is changed in memory only here; the change reaches the server
						// in the single update after the loop.
						classNodeDefView.deleteCSMAttributeConstraint(constraints[i]);
						// Keeps the deleted constraint out of the node's Sourcing Factor group as
						// well.
						removeFromConstraintGroups(classNodeDefView, constraints[i]);
					}  // end of if duplicate
				} // end of myConstraint != null
			} // end of looping to check dup constraints
			// The node is updated only if at least one duplicate was removed, and a failed update
			// drops the export of this node.
			if (needUpdate) {
				try {
					cs.updateClassificationNode(classNodeDefView);
				}
				catch(RemoteException e) {
					System.out.println("ERROR: Cannot delete duplicate constraint from Classification Node!");
					e.printStackTrace();
					return null;
				}
				catch(CSMClassificationNavigationException e) {
					System.out.println("ERROR: Cannot delete duplicate constraint from Classification Node!");
					e.printStackTrace();
					return null;
				}
				catch(NotAuthorizedException e) {
					System.out.println("ERROR: Cannot delete duplicate constraint from Classification Node!");
					e.printStackTrace();
					return null;
				}
				catch(WTException e) {
					System.out.println("ERROR: Cannot delete duplicate constraint from Classification Node!");
					e.printStackTrace();
					return null;
				}

			}
		}
		catch(CSMClassificationNavigationException e) {
			System.out.println("ERROR: Cannot delete constraint from Classification Node!");
			e.printStackTrace();
			return null;
		}

		// Only unique lines are written, in the order their constraints were first met.
		for (int i=0; i < constraintVec.size(); i++) {
			util.resetElement();
			util.appendToElement((String)constraintVec.elementAt(i));
			util.addToOutputVector(null);
		}

		util.addToOutputVector(END_CSM_CONSTRAINT_KEY);
		// Read through the static accessor, which returns the vector that util has been filling.
		return ExportUtility.getOutputVector();
	}

	/** Removes the given constraint from the node's Sourcing Factor
	  * ConstraintGroup.
	  */
	public static void removeFromConstraintGroups(ClassificationNodeDefaultView def,
		AbstractCSMAttributeConstraintView csmConstraintView){

		// The groups come from the node's attribute container, so removals here change the same
		// view that getExportVector later saves.
		Vector constraintGrp = ( (DefaultAttributeContainer)def.getAttributeContainer()).getConstraintGroups();

		ObjectIdentifier csmConstraintID = csmConstraintView.getObjectID();
		WSFDebug.trace( "\n+++++ Begin: Remove constraint from ConstraintGroup from (" + def.getName()+")",VERBOSE);
		WSFDebug.trace( "To Be removed constraint ID = "+csmConstraintID,VERBOSE);
		boolean found=false;
		int cnt=0;
		// The loop ends after the first group labelled "Sourcing Factor"; later groups with that
		// label are not searched.
		while (!found && cnt < constraintGrp.size()) {
			ConstraintGroup g = (ConstraintGroup)constraintGrp.elementAt(cnt);
			if (g.getConstraintGroupLabel().equals("Sourcing Factor")) {
				found = true;
				Enumeration groupConstraints = g.getConstraints();
				while (groupConstraints != null && groupConstraints.hasMoreElements()) {
					ObjectIdentifier objectID=null;
					PersistInfo persistInfo=null;
					AttributeConstraint constraint = (AttributeConstraint)groupConstraints.nextElement();
					/* CSM Constraint is either a heavyweight (persistable) object
					 * or a light view.
					 */
					if (constraint instanceof Persistable)
						persistInfo = ((Persistable) constraint).getPersistInfo();
					else if ( constraint instanceof AbstractCSMAttributeConstraintView) {
						// A light view is matched by the identity of its value constraint, not by
						// equals; after the first light view the method returns whether it matched
						// or not.
						if (csmConstraintView.getValueConstraint() == constraint.getValueConstraint())
							g.removeConstraint(constraint);
						WSFDebug.trace( "----- End: Remove constraint from ConstraintGroup",VERBOSE);
						return;
					}
					// Persistable constraints are matched by object identifier against the view's
					// ObjectID, and every match in the group is removed.
					if (persistInfo != null) {
						objectID = persistInfo.getObjectIdentifier();
						WSFDebug.trace( "Persisted constraint ID = "+objectID,VERBOSE);
						if ( objectID != null) {
							if ( objectID.equals(csmConstraintID))
								g.removeConstraint(constraint);
						}
					}
					//Otherwise, just skip it because it is not a CSM Constraint
				}
			}
		cnt++;
		}
		WSFDebug.trace( "----- End: Remove constraint from ConstraintGroup",VERBOSE);
	}

	/**
	 * Returns null, after printing the stack trace, when the factory cannot build the view.
	 */
	public static ClassificationNodeDefaultView newClassificationNodeDefaultView( ClassificationNode node)
	{
		ClassificationNodeDefaultView defView =null;
		try {
	  		defView = ClassificationObjectsFactory.newClassificationNodeDefaultView(node);
		}
		catch (CSMClassificationNavigationException e) {
			System.out.println("ERROR: Cannot convert heavy Classification Node to Default View!");
			e.printStackTrace();
			return null;
		}
		return defView;
	}
	/**
	  * Take parsed information from the constraint view in order to
	  * generate output string, one for a constraint to be later exported to a file
	  *@param constraintView comes from AbstractCSMAttributeConstraint
	  */
	public static String exportConstraints(AbstractCSMAttributeConstraintView constraintView)
	{
		// Returns one line: for a single-definition view
		// "SingleDefinitionConstraint,hierarchyID,type,lower,upper,set,appliesToDescendents"; for
		// a container view "ContainerConstraint,type,lower,upper,set". Unset parts stay empty.
		ValueConstraint valueConstraint = constraintView.getValueConstraint();
		AttributeDefDefaultView defDefView = null;
		String defIdentity = null;
		// Starts as the fully qualified class name, so a value constraint that matches none of the
		// branches below is exported under that name.
		String constraintType = valueConstraint.getClass().getName();
		String constraintLowerLimit = null;
		String constraintUpperLimit = null;
		String constraintDiscreteSet = null;
		String appliesToDescendents = null;
		// Only single-definition views carry an attribute definition, so container lines have no
		// hierarchy ID or descendents flag.
		if ( constraintView instanceof CSMSingleDefConstraintDefaultView) {
			defDefView = ((CSMSingleDefConstraintDefaultView)constraintView)
						.getAttributeDefDefaultView();
			/* the hierarchyID identifies the attribute definition */
			defIdentity = defDefView.getHierarchyID();

			appliesToDescendents = (((CSMSingleDefConstraintDefaultView)constraintView)
					.isAppliesToDefinitionDescendents()) ? "TRUE" : "FALSE";
		}
		try {
		// The tests run in a fixed order, so an object of several of these types gets the first
		// matching label.
		if ( valueConstraint instanceof SingleValued) {
				constraintType = SINGLEVALUED;
		}
		else if  ( valueConstraint instanceof Immutable) {
				constraintType = IMMUTABLE;
		}
		else if ( valueConstraint instanceof ValueContentConstraint)
		{
			if ( valueConstraint instanceof FloatContentRange) {
				constraintType = FLOATCONTENTRANGE;
				Hashtable constraintValues = parseConstraintValues((FloatContentRange)valueConstraint);
				constraintLowerLimit = (String) constraintValues.get(MINIMUM);
				constraintUpperLimit = (String) constraintValues.get(MAXIMUM);
			}
			else if ( valueConstraint instanceof IntegerContentRange) {
				constraintType = INTEGERCONTENTRANGE;
				Hashtable constraintValues = parseConstraintValues((IntegerContentRange)valueConstraint);
				constraintLowerLimit = (String) constraintValues.get(MINIMUM);
				constraintUpperLimit = (String) constraintValues.get(MAXIMUM);
			}
			else if ( valueConstraint instanceof UnitContentRange) {
				constraintType = UNITCONTENTRANGE;
				Hashtable constraintValues = parseConstraintValues((UnitContentRange)valueConstraint);
				constraintLowerLimit = (String) constraintValues.get(MINIMUM);
				constraintUpperLimit = (String) constraintValues.get(MAXIMUM);
				// Bounds of a unit range get the definition's base unit added; e.g. minimum 2.5
				// with base unit "m" exports "2.5 m", and with no base unit "2.5 ".
				if ((constraintView instanceof CSMSingleDefConstraintDefaultView) &&
					(defDefView instanceof UnitDefView))
				{
					String unitMap = getDisplayUnit((UnitDefView)defDefView);
					if (unitMap == null) unitMap = "";
					if (constraintLowerLimit != null)
						constraintLowerLimit = constraintLowerLimit + " " + unitMap;
					if (constraintUpperLimit != null)
						constraintUpperLimit = constraintUpperLimit + " " + unitMap;
				} // end of if the constraint is on sinle def and it is a unit definition
			} // end of if valueConstraint instance of UnitContentRange
			else if ( valueConstraint instanceof StringContentDiscreteSet)
			{
				constraintType = STRINGCONTENTDISCRETESET;
				// Set members are joined with "|" so the whole set fits in one comma field; e.g.
				// "a","b","c" becomes "a|b|c", and an empty set gives an empty field.
				Vector tmpV = ((StringContentDiscreteSet)valueConstraint).getDiscreteSet();
				if ( tmpV !=null)
				{
					StringBuffer setBuf = new StringBuffer();
					Enumeration values = tmpV.elements() ;
					int i=0;
					while ( values.hasMoreElements()) {
						String strValue = (String) values.nextElement();
						if ( i<=0) {
							setBuf.append(strValue);
							i++;
						}
	    				else
	    					setBuf.append("|" + strValue);
					}
					constraintDiscreteSet = setBuf.toString();
				} // end of if tmpV != null
			} // end of if valueConstraint is instance of String DiscreteSet

			else if ( valueConstraint instanceof IntegerContentDiscreteSet)
			{
				constraintType = INTEGERCONTENTDISCRETESET;
				Vector tmpV = ((IntegerContentDiscreteSet)valueConstraint).getDiscreteSet();
				if ( tmpV !=null)
				{
					int i=0;
					StringBuffer setBuf = new StringBuffer();
					Enumeration values = tmpV.elements() ;
					while ( values.hasMoreElements()) {
						String strValue = ((Integer) values.nextElement()).toString();
						if ( i<=0) {
							setBuf.append(strValue);
							i++;
						}
	    				else
	    					setBuf.append("|" + strValue);
					}
					constraintDiscreteSet = setBuf.toString();
				} // end of if tmpV != null
			} // end of if valueConstraint is instance of Integer DiscreteSet
			else if ( valueConstraint instanceof FloatContentDiscreteSet)
			{
				constraintType = FLOATCONTENTDISCRETESET;
				Vector tmpV = ((FloatContentDiscreteSet)valueConstraint).getDiscreteSet();
				if ( tmpV !=null)
				{
					int i=0;
					StringBuffer setBuf = new StringBuffer();
					Enumeration values = tmpV.elements() ;
					while ( values.hasMoreElements()) {
						// Each element is cast to Double, so a member of any other type would
						// raise ClassCastException and the catch below would return null.
						String strValue = ((Double) values.nextElement()).toString();
						if ( i<=0) {
							setBuf.append(strValue);
							i++;
						}
	    				else
	    					setBuf.append("|" + strValue);
					}
					constraintDiscreteSet = setBuf.toString();
				} // end of if tmpV != null
			} // end of if valueConstraint is instance of Float DiscreteSet
			else if ( valueConstraint instanceof UnitFloatContentDiscreteSet)
			{
				// Each Unit member is written as value, units and significant figures separated by
				// spaces, and members are joined with "|"; elements that are not Unit are skipped.
				constraintType = UNITCONTENTDISCRETESET;
				Vector tmpV = ((UnitFloatContentDiscreteSet)valueConstraint).getDiscreteSet();
				if ( tmpV !=null)
				{
					StringBuffer setBuf = new StringBuffer();
					boolean setFirstVal = true;
					Enumeration values = tmpV.elements() ;
					while ( values.hasMoreElements()) {
						Object obj = values.nextElement();
						if ( obj instanceof wt.units.Unit ) {
							Unit curUnit = (Unit)obj;
							if ( setFirstVal)
								setFirstVal = false;
		    				else {
		    					setBuf.append("|");
		    				}
		    				setBuf.append(curUnit.getValue());
		    				setBuf.append(" ");
		    				setBuf.append(curUnit.getUnits());
		    				setBuf.append(" ");
		    				setBuf.append(curUnit.getSigFigs());
						} // end of if element is Unit
					} // end of while
					constraintDiscreteSet = setBuf.toString();
				} // end of if tmpV != null
			} // end of check unit discrete set
		} // end of else
		else if (Class.forName("wt.iba.constraint.ValueRequired").isInstance(valueConstraint)) {
			constraintType = VALUEREQUIRED;
		}
		} // end of try
		catch (ClassNotFoundException e) {
			System.out.println("NOTE: ValueRequired class not found.  Possibly you are running R4!");
			return null;
		}
		catch (Exception e) {
			System.out.println("NOTE: ValueRequired class not found.  Possibly you are running R4!");
			return null;
		}
		//buf has all the values separated by a comma and will be returned using
		//toString(), so the caller creates a String from this StringBuffer

		StringBuffer buf = null;
		// Tokens are appended in a fixed order because each field is read by its position on the
		// line.
		if ( constraintView instanceof CSMSingleDefConstraintDefaultView)
		{
			buf = appendToConstraintBuffer( buf, SINGLE_DEF_CONSTRAINT_KEY);
			buf = appendToConstraintBuffer( buf, defIdentity);
			buf = appendToConstraintBuffer( buf, constraintType);
			buf = appendToConstraintBuffer( buf, constraintLowerLimit);
			buf = appendToConstraintBuffer( buf, constraintUpperLimit);
			buf = appendToConstraintBuffer( buf, constraintDiscreteSet);
			buf = appendToConstraintBuffer( buf, appliesToDescendents);
		}
		else if (constraintView instanceof CSMContainerConstraintDefaultView)
		{
			buf = appendToConstraintBuffer( buf, CONTAINER_CONSTRAINT_KEY);
			buf = appendToConstraintBuffer( buf, constraintType);
			buf = appendToConstraintBuffer( buf, constraintLowerLimit);
			buf = appendToConstraintBuffer( buf, constraintUpperLimit);
			buf = appendToConstraintBuffer( buf, constraintDiscreteSet);
		}
		else
		{
			System.out.println("ERROR: Unknown Constraint Type!");
			return null;
		}
		// buf is non-null here, since each branch that reaches this point appends a key token
		// first.
		return (buf.toString());
	}

	/**
	  *  Adds the constraint to the vector unless an equal one is already there.
	  */
	public static Vector checkDuplicateConstraints(String myConstraint, Vector constraintVec) {
		// Compares full line text, so constraints count as duplicates only when every exported
		// field is equal.
		for (int i=0; i<constraintVec.size(); i++) {
			if (myConstraint.equals((String)constraintVec.elementAt(i)))
				return constraintVec;
		}
		constraintVec.addElement(myConstraint);
		return constraintVec;
	}

	public static String getDisplayUnit(UnitDefView defDefView)
	{
		// Returns the empty string when the quantity of measure has no base unit, so callers can
		// append it at once.
		String unit = defDefView.getQuantityOfMeasureDefaultView().getBaseUnit();
		if ( unit == null)
			unit = "";
		return unit;
	}

	/**
	 * With isDouble true the string must parse as a double, otherwise as an int; a string that
	 * fails to parse gives false.
	 */
	public static boolean isNumber(String s, boolean isDouble) {
		try {
			if ( isDouble)
				Double.valueOf(s).doubleValue();
			else {
				Integer.parseInt(s);
			}
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Only the bounds that are set are put in the table, so an open-ended range leaves the other
	 * key absent and that field empty.
	 */
	public static Hashtable parseConstraintValues(IntegerContentRange constraint) {
		Hashtable contentValues = new Hashtable();
		Long minValue = constraint.getMinimum();
		Long maxValue = constraint.getMaximum();
		if ( minValue != null )
			contentValues.put(MINIMUM, minValue.toString());
		if ( maxValue != null )
			contentValues.put( MAXIMUM, maxValue.toString());

		return contentValues;
	}

	public static Hashtable parseConstraintValues(FloatContentRange constraint) {

		Hashtable contentValues = new Hashtable();
		Double minValue = (Double) constraint.getMinimum();
		Double maxValue = (Double) constraint.getMaximum();
		if ( minValue != null )
			contentValues.put(MINIMUM, minValue.toString());
		if ( maxValue != null )
			contentValues.put( MAXIMUM, maxValue.toString());

		return contentValues;
	}

	/**
	 * Only the numeric values are taken here; exportConstraints adds the unit text afterwards.
	 */
	public static Hashtable parseConstraintValues(UnitContentRange constraint) {
		Hashtable contentValues = new Hashtable();
		Unit minValue = constraint.getMinimum();
		Unit maxValue = constraint.getMaximum();
		if ( minValue != null )
			contentValues.put(MINIMUM, Double.toString(minValue.getValue()));
		if ( maxValue != null )
			contentValues.put( MAXIMUM, Double.toString(maxValue.getValue()));

		return contentValues;
	}

	/**
	 * The first call creates the buffer and puts in the token with no comma; each later call puts
	 * a comma first, so a null token still gives an empty field.
	 */
	public static StringBuffer appendToConstraintBuffer (StringBuffer buf, String token)
	{
		if ( buf == null) {
			buf = new StringBuffer();
			buf.append(token);
		}
		else
		{
			buf.append(","); // append a comma first for delimiter
			if (token !=null) buf.append(token);
		}
		return buf;
	}

	/**
	 * Returns null if the class name cannot be loaded, if the query fails, or if the hierarchy ID
	 * does not match exactly one definition.
	 */
	public static AttributeDefDefaultView dePersistDefinition( String hierarchyID, String className)
	{
		try {
			AttributeDefDefaultView defView = null;
			Class definitionClass=null;
			try {
				definitionClass = Class.forName( className);
			} catch (java.lang.ClassNotFoundException e)
			{
				System.out.println("ERROR: The "+className+" is not a fully qualified class name!");
				e.printStackTrace();
				return null;
			}
			//	query the definition class by hierarchy ID
			QuerySpec qs = new QuerySpec(definitionClass);

			// Matches the persisted hierarchyID attribute exactly against the given value.
			SearchCondition sc = new SearchCondition(definitionClass, "hierarchyID", "=", hierarchyID);
			//	append the SearchCondition
			qs.appendSearchCondition(sc);
			QueryResult qr = PersistenceHelper.manager.find(qs);
			// Zero or several matches both give null, so only one unambiguous definition is turned
			// into a view.
			if (qr.size() == 1) {
				defView = IBADefinitionObjectsFactory.newAttributeDefDefaultView((AttributeDefinition)qr.nextElement());
				return defView;
			}
			else {
				System.out.println("ERROR: Query found " + qr.size() + " result(s). It is supposed to find only one definition.  Return null!");
				return null;
			}
		}
		catch(WTException e) {
			System.out.println("AttributeDefinizerObjectLocator: Exception: " + e.getMessage());
			return null;
		}
	}

} // end of CSMConstraintExport
