/*
 * An interactive console menu lets a user query, create, associate, delete and expand business
 * objects, and list, upload and download file content, across one or more information systems.
 * Every request to a system goes through FederationHelper.doAction with an action name and an
 * array of {name, value} argument pairs. The constructor sets up the naming service and a
 * DirectoryService, which resolveRepositories uses to expand "*" into system names. Each menu
 * operation prompts through getResponse, whose defaults come from instance fields holding
 * last-used values, and writes those fields back only when it reaches its end without an
 * exception. A WTException whose nested cause is ServiceUnavailableException is reported for that
 * system only; any other exception prints a stack trace and returns to the menu.
 */
package wt.federation.reference;

import com.infoengine.au.DirectoryService;
import com.infoengine.au.NamingService;
import com.infoengine.au.ServiceUnavailableException;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.federation.FederationHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * One instance owns the console reader, the directory access and the remembered prompt defaults,
 * and every operation runs on the thread that calls run.
 */
public class Client {
	// fully-qualified action names
	private static final String ADD_CONTENT_ITEMS =
			"com.ptc.windchill.federation.reference.AddContentItems";
	/**
	 * Each action name is the first argument to FederationHelper.doAction; QUERY serves doQuery,
	 * doLink and doExpand, and LIST_CONTENT_ITEMS serves both listing and the first step of
	 * retrieval.
	 */
	private static final String CREATE =
			"com.ptc.windchill.federation.reference.Create";
	private static final String DELETE =
			"com.ptc.windchill.federation.reference.Delete";
	private static final String EXPAND =
			"com.ptc.windchill.federation.reference.Expand";
	private static final String GET_CONTENT_ITEMS =
			"com.ptc.windchill.federation.reference.GetContentItems";
	private static final String LINK =
			"com.ptc.windchill.federation.reference.Link";
	private static final String LIST_CONTENT_ITEMS =
			"com.ptc.windchill.federation.reference.ListContentItems";
	private static final String QUERY =
			"com.ptc.windchill.federation.reference.Query";

	// to access DirectoryService on naming service based resolution
	private String directorySearchBase = null;
	/**
	 * Used only by resolveRepositories to expand "*", with queries rooted at directorySearchBase.
	 */
	private DirectoryService ds = null;

	// last-used values (defaults)
	private String linkType = "wt.part.WTPartUsageLink";
	/**
	 * Default for the parent role prompt in doExpand, and updated only there.
	 */
	private String roleName = "uses";
	/**
	 * The "2" variants (objectFilter2, targetType2, repositoryNames2) feed only the child lookups
	 * in doLink and change only when a child match is found.
	 */
	private String objectFilter = "()";
	private String objectFilter2 = "()";
	private String targetType = "wt.part.WTPart";
	private String targetType2 = "wt.part.WTPartMaster";
	/**
	 * "*" asks resolveRepositories for every repository definition in the directory.
	 */
	private String repositoryNames = "*";
	private String repositoryNames2 = "*";

	/**
	 * Toggled by setDisplayMode and read by displayObjects; displayTree prints plain text whatever
	 * its value.
	 */
	private boolean xmlDisplay = false;

	/**
	 * The single source of user input, wrapping standard input; only getResponse reads from it.
	 */
	private BufferedReader reader;

	/**
	 * Each setting is looked up in the local WTProperties first and falls back to a JVM system
	 * property: propFile, myName, or namingServiceName, which itself defaults to "namingService".
	 */
	public Client() throws WTException, IEException, IOException {
		// initialize the naming service
		WTProperties globalProperties = WTProperties.getLocalProperties();
		// May be null when neither source defines it, and is passed to newInstance as is.
		String propertyResource = globalProperties.getProperty(
				"wt.federation.ie.propertyResource",
				System.getProperty("propFile"));
		String vmNameOverride = globalProperties.getProperty(
				"wt.federation.ie.VMName",
				System.getProperty("myName"));
		String namingServiceName = globalProperties.getProperty(
				"wt.federation.ie.namingService",
				System.getProperty("namingServiceName", "namingService"));
		// The VM name is set only when configured, and before the naming service instance is
		// created.
		if (vmNameOverride != null) {
			NamingService.setVMName(vmNameOverride);
		}
		// The directory provider and search base are read only after newInstance and
		// setGlobalProperties.
		NamingService.newInstance(namingServiceName, propertyResource);
		NamingService.setGlobalProperties();

		// get things ready for directory service based name resolution
		directorySearchBase = NamingService.getDirectoryProvider()
				+ NamingService.getSearchBase();
		// The search base is the provider and base joined with no separator; resolveRepositories
		// appends a "??sub?" filter suffix to it.
		ds = new DirectoryService();

		// Opened once, so prompts share buffered input across all menu operations.
		reader = new BufferedReader(new InputStreamReader(System.in));
	}

	/**
	 * Loops until option 10, "quit" or "exit", then ends the JVM itself, so run never returns to
	 * its caller normally.
	 */
	public void run() {
		// loop through user options until user chooses the exit option
		while (true) {
			System.out.println("\nOptions:");
			System.out.println("  1. Query objects");
			System.out.println("  2. Create a new object");
			System.out.println("  3. Create an association between two objects");
			System.out.println("  4. Display a tree of related objects");
			System.out.println("  5. Delete objects");
			System.out.println("  6. List contents of content holder objects");
			System.out.println("  7. Add content to a content holder object");
			System.out.println("  8. Get content from a content holder object");
			System.out.println("  9. Set object display mode");
			System.out.println(" 10. Exit");
			// With a null default, getResponse re-prompts on blank lines and exits the JVM when
			// input ends, so option is never null here.
			String option = getResponse("Choice", null);
			if (option.equals("1")) {
				doQuery();
			} else if (option.equals("2")) {
				doCreate();
			} else if (option.equals("3")) {
				doLink();
			} else if (option.equals("4")) {
				doExpand();
			} else if (option.equals("5")) {
				doDelete();
			} else if (option.equals("6")) {
				doListContentItems();
			} else if (option.equals("7")) {
				doAddContentItems();
			} else if (option.equals("8")) {
				doGetContentItems();
			} else if (option.equals("9")) {
				setDisplayMode();
			} else if (option.equals("10")
					|| option.equalsIgnoreCase("quit")
					|| option.equalsIgnoreCase("exit")) {
				break;
			} else {
				System.out.println(
						"Please choose a number from the options listed.");
			}
		}
		// Exit status 0 on a menu exit; getResponse exits with 1 if input fails.
		System.exit(0);
	}

	/**
	 * Sends one QUERY per resolved system in order; an unavailable system is reported and skipped,
	 * and the loop goes on to the next.
	 */
	private void doQuery() {
		System.out.println("\nQuery one or more information systems "
				+ "for business objects.\n");
		try {
			String type = getResponse("Type of objects", targetType);
			String query = getResponse("Query expression", objectFilter);
			String systems = getResponse("Information systems",
					repositoryNames);
			// resolveRepositories may throw IEException, which the outer catch reports, skipping
			// the saving of defaults.
			for (Enumeration names = resolveRepositories(systems);
					names.hasMoreElements(); ) {
				String repositoryName = (String) names.nextElement();

				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				// The Element carries the type through setFti and the target system through
				// setUfid, and is also passed as the "element" argument; every action here builds
				// this pattern.
				Element delegate = new Element();
				argVector.addElement(new Object[] {"element", delegate});
				argVector.addElement(new Object[] {"type", type});
				delegate.setFti(type);
				argVector.addElement(new Object[] {"where", query});
				// The ufid is '@' followed by the system name, for example "@alpha" when the
				// system is named alpha.
				delegate.setUfid('@' + repositoryName);

				// call the action
				System.out.print("Querying " + repositoryName + " ...");
				System.out.flush();
				try {
					// The pairs become an Object[n][2], one row per {name, value}; with three
					// pairs, as here, that is a 3 by 2 array.
					Group g = FederationHelper.doAction(QUERY,
							argVector.toArray(new Object[argVector.size()][2]));
					System.out.println("");

					// display the result
					if (g == null || g.getElementCount() < 1) {
						System.out.println("No matches for \"" + query
								+ "\" in type " + type);
					} else {
						displayObjects(g);
					}
				} catch (WTException e) {
					// Only a nested ServiceUnavailableException counts as unavailable; any other
					// WTException goes to the outer catch, which abandons the remaining systems
					// and keeps the old defaults.
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(repositoryName + " is unavailable");
					} else {
						throw e;
					}
				}
			}

			// on successful completion, remember user-entered values
			targetType = type;
			objectFilter = query;
			// Stores the typed systems string rather than the resolved names, so "*" stays a
			// wildcard next time.
			repositoryNames = systems;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Creation targets exactly one system, which must be chosen before any attributes are
	 * collected.
	 */
	private void doCreate() {
		System.out.println("\nCreate a new business object"
				+ " in an information system.\n");
		try {
			String type = getResponse("Type of object", targetType);
			String systems;
			Enumeration names;
			String repositoryName;
			// ask until exactly one information system is named
			while (true) {
				systems = getResponse("Information system",
						repositoryNames);
				// Repeats until the list resolves to exactly one name: an empty result or two or
				// more names prompts again, so with default "*" and several directory entries the
				// user must type a single name.
				names = resolveRepositories(systems);
				if (!names.hasMoreElements()) {
					System.out.println("No matching Windchill systems found."
							+ "  Please try again.");
					continue;
				}
				// Assigned on every path that leaves the loop, so repositoryName is always set
				// after it.
				repositoryName = (String) names.nextElement();
				if (!names.hasMoreElements()) {
					break;
				}
				System.out.println("Please specify one information"
						+ " system only.");
			}

			// build base args
			Vector<Object[]> argVector = new Vector<Object[]>();
			Element delegate = new Element();
			argVector.addElement(new Object[] {"element", delegate});
			argVector.addElement(new Object[] {"type", type});
			delegate.setFti(type);
			delegate.setUfid('@' + repositoryName);

			// collect attributes
			System.out.println("Enter name=value pairs specifying"
					+ " the names and values of the attributes");
			System.out.println("for the new object.  Enter a"
					+ " period (.) on a line by itself to indicate");
			System.out.println("when done.");
			while (true) {
				// No default, so blank lines re-prompt; "." alone ends the list.
				String attInfo = getResponse("name=value", null);
				if (attInfo.equals(".")) {
					break;
				} else if (attInfo.indexOf('=') < 1) {
					// indexOf('=') < 1 rejects text with no '=' and text starting with '=', for
					// example "=Bolt" (index 0); "name=Bolt" gives index 4 and is accepted.
					System.out.println("Invalid attribute specification."
							+ "  Please enter name=value where \"name\"");
					System.out.println("is an attribute name, and \"value\""
							+ " is its value.");
				} else {
					// The whole text goes as one "field" argument, with any split into name and
					// value left to the action; an empty value such as "name=" is accepted.
					argVector.addElement(new Object[] {"field", attInfo});
				}
			}

			// call the action, display the result
			System.out.print("Creating new object ...");
			System.out.flush();
			try {
				Group g = FederationHelper.doAction(CREATE,
						argVector.toArray(
								new Object[argVector.size()][2]));
				System.out.println("");
				displayObjects(g);
			} catch (WTException e) {
				// Returns without updating the defaults, because the single target system could
				// not be reached.
				if (isServiceUnavailable(e)) {
					System.out.println("");
					System.out.println(repositoryName + " is unavailable");
					return;
				} else {
					throw e;
				}
			}

			// on successful completion, remember user-entered values
			targetType = type;
			// Stores the one resolved name, not the typed string, so the next default is that
			// system.
			repositoryNames = repositoryName;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation before resolving any systems, then sends DELETE to each resolved
	 * system in turn.
	 */
	private void doDelete() {
		System.out.println("\nDelete business objects from one or more"
				+ " information systems.\n");
		try {
			String type = getResponse("Type of objects", targetType);
			String query = getResponse("Query expression", objectFilter);
			String systems = getResponse("Information systems",
					repositoryNames);
			// The default is "no"; only "yes" or "y", in any case, proceed, so a blank answer
			// cancels.
			String confirm = getResponse("Proceed with deletion", "no");
			if (!confirm.equalsIgnoreCase("yes")
					&& !confirm.equalsIgnoreCase("y")) {
				// Only proceed if user explicitly says so
				return;
			}
			for (Enumeration names = resolveRepositories(systems);
					names.hasMoreElements(); ) {
				String repositoryName = (String) names.nextElement();

				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				Element delegate = new Element();
				argVector.addElement(new Object[] {"element", delegate});
				argVector.addElement(new Object[] {"type", type});
				delegate.setFti(type);
				argVector.addElement(new Object[] {"where", query});
				delegate.setUfid('@' + repositoryName);

				// call the action
				System.out.print(
						"Deleting objects in " + repositoryName + " ...");
				System.out.flush();
				try {
					Group g = FederationHelper.doAction(DELETE,
							argVector.toArray(
									new Object[argVector.size()][2]));
					System.out.println("");

					// display the result
					String o;
					if (g == null || g.getElementCount() < 1) {
						System.out.println("No matches for \"" + query
								+ "\" in type " + type);
					} else {
						for (int i = 0, c = g.getElementCount();
								i < c; ++i) {
							// Reports each returned element by its obid; elements without one are
							// passed over silently.
							o = (String) g.getAttributeValue(i, "obid");
							if (o != null) {
								System.out.println("Deleted " + o);
							}
						}
					}
				} catch (WTException e) {
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(repositoryName + " is unavailable");
					} else {
						throw e;
					}
				}
			}

			// on successful completion, remember user-entered values
			targetType = type;
			objectFilter = query;
			repositoryNames = systems;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Runs in a fixed order: association attributes, a unique parent search across systems, a loop
	 * of child searches, then one LINK request in the parent's system.
	 */
	private void doLink() {
		System.out.println("\nCreate associations between one business"
				+ " object (the parent) and one or");
		System.out.println("more others (the children).\n");
		// Both stay null until a system yields exactly one parent with an obid; repositoryName
		// then names the system where the association is created.
		String parentRef = null;
		String repositoryName = null;
		Vector<Object> children = new Vector<Object>();
		try {
			String lt = getResponse("Type of association", linkType);

			// collect attributes
			System.out.println("Enter name=value pairs specifying"
					+ " the names and values of the attributes");
			System.out.println("for the new association.  Enter a period"
					+ " (.) on a line by itself to indicate");
			System.out.println("when done.");
			// Raw name=value strings, added later as "field" arguments to the LINK request.
			Vector<Object> ats = new Vector<Object>();
			while (true) {
				String a = getResponse("name=value", null);
				if (a.equals(".")) {
					break;
				} else if (a.indexOf('=') < 1) {
					System.out.println("Invalid attribute specification."
							+ "  Please enter name=value where \"name\"");
					System.out.println("is an attribute name, and \"value\""
							+ " is its value.");
				} else {
					ats.addElement(a);
				}
			}

			// query to find the parent object
			String parentType = getResponse("Type of parent object",
					targetType);
			String parentQuery = getResponse("Query expression for"
					+ " parent object", objectFilter);
			String repositoryList = getResponse("Information systems to"
					+ " query for parent object", repositoryNames);
			// Systems are searched in order and the first with a single match that has an obid
			// wins; more than one match in any system aborts the whole operation, while no match
			// or a missing obid moves on to the next system.
			for (Enumeration names = resolveRepositories(repositoryList);
					names.hasMoreElements(); ) {
				String systemName = (String) names.nextElement();

				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				Element d = new Element();
				argVector.addElement(new Object[] {"element", d});
				argVector.addElement(new Object[] {"type", parentType});
				d.setFti(parentType);
				argVector.addElement(new Object[] {"where", parentQuery});
				d.setUfid('@' + systemName);

				// call the action
				System.out.print("Querying " + systemName
						+ " for parent object ...");
				System.out.flush();
				try {
					Group g = FederationHelper.doAction(QUERY,
							argVector.toArray(
									new Object[argVector.size()][2]));
					System.out.println("");

					// display the result
					if (g == null || g.getElementCount() < 1) {
						System.out.println("No matches for \""
								+ parentQuery + "\" in type " + parentType);
					} else if (g.getElementCount() > 1) {
						System.out.println("More than one match for \""
								+ parentQuery + "\" in type " + parentType);
						// Returning here skips creating the association and keeps the old
						// defaults.
						return;
					} else {
						parentRef = (String) g.getAttributeValue(0, "obid");
						if (parentRef == null) {
							System.out.println("Matching object found,"
									+ " but it has no UFID");
						} else {
							System.out.println("One match found for \""
									+ parentQuery + "\" in type " + parentType
									+ ",\n  ufid is " + parentRef);
							repositoryName = systemName;
							break;
						}
					}
				} catch (WTException e) {
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(systemName + " is unavailable");
					} else {
						throw e;
					}
				}
			}

			// Also reached when every system was unavailable or had no usable match.
			if (parentRef == null) {
				System.out.println("No parent object found");
				return;
			}

			// query to find child objects
			System.out.println("Enter type, query expression,"
					+ " and systems to query for each child object.");
			System.out.println("Enter \".\" at type prompt to indicate"
					+ " end of entries.\n");
			// Each pass finds at most one child, which may come from any system, not only the
			// parent's; "." at the type prompt ends the loop.
			while (true) {
				String childType = getResponse("Type of child object",
						targetType2);
				if (childType.equals(".")) {
					break;
				}
				String childQuery = getResponse("Query expression for"
						+ " child object", objectFilter2);
				String systemList = getResponse("Information systems"
						+ " to query for child object", repositoryNames2);
				for (Enumeration names = resolveRepositories(systemList);
						names.hasMoreElements(); ) {
					String systemName = (String) names.nextElement();

					// build args
					Vector<Object[]> argVector = new Vector<Object[]>();
					Element delegate = new Element();
					argVector.addElement(new Object[] {"element", delegate});
					argVector.addElement(new Object[] {"type", childType});
					delegate.setFti(childType);
					argVector.addElement(new Object[] {"where", childQuery});
					delegate.setUfid('@' + systemName);

					// call the action
					System.out.print("Querying " + systemName
							+ " for child object ...");
					System.out.flush();
					try {
						Group g = FederationHelper.doAction(QUERY,
								argVector.toArray(
										new Object[argVector.size()][2]));
						System.out.println("");

						// display the result
						if (g == null || g.getElementCount() < 1) {
							System.out.println("No matches for \""
									+ childQuery + "\" in type " + childType);
						} else if (g.getElementCount() > 1) {
							System.out.println("More than one match for \""
									+ childQuery + "\" in type " + childType);
							// This break leaves only the system loop for this child, so the child
							// is skipped and the user is asked for the next one, unlike the parent
							// search, which aborts.
							break;
						} else {
							String childRef =
									(String) g.getAttributeValue(0, "obid");
							if (childRef == null) {
								System.out.println("Matching object found,"
										+ " but it has no UFID");
							} else {
								System.out.println("One match found for \""
										+ childQuery + "\" in type "
										+ childType + ",\n  ufid is "
										+ childRef);
								// Child defaults are updated as soon as a child is found, so they
								// persist even if the later LINK request fails.
								children.addElement(childRef);
								targetType2 = childType;
								objectFilter2 = childQuery;
								repositoryNames2 = systemList;
								break;
							}
						}
					} catch (WTException e) {
						if (isServiceUnavailable(e)) {
							System.out.println("");
							System.out.println(systemName + " is unavailable");
						} else {
							throw e;
						}
					}
				}
			}

			// create the association
			System.out.print("Creating association in " + repositoryName
					+ " ...");
			System.out.flush();
			try {
				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				Element delegate = new Element();
				delegate.setFti(lt);
				delegate.setUfid('@' + repositoryName);
				argVector.addElement(new Object[] {"element", delegate});
				argVector.addElement(new Object[] {"type", lt});
				argVector.addElement(new Object[] {
						"from_object_ref", parentRef});
				for (Enumeration a = ats.elements(); a.hasMoreElements(); ) {
					argVector.addElement(new Object[] {"field", a.nextElement()});
				}
				for (Enumeration c = children.elements(); c.hasMoreElements(); ) {
					argVector.addElement(new Object[] {
							"to_object_ref", c.nextElement()});
				}
				Group g = FederationHelper.doAction(LINK,
						argVector.toArray(
								new Object[argVector.size()][2]));
				System.out.println("");
				displayObjects(g);
			} catch (WTException e) {
				if (isServiceUnavailable(e)) {
					System.out.println("");
					System.out.println(repositoryName + " is unavailable");
					// Unlike the earlier searches, an unavailable parent system ends the operation
					// without updating the defaults.
					return;
				} else {
					throw e;
				}
			}

			// on successful completion, remember user-entered values
			targetType = parentType;
			objectFilter = parentQuery;
			repositoryNames = repositoryList;
			linkType = lt;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Prints one tree per root object found in each system, descending through EXPAND calls in
	 * displayTree.
	 */
	private void doExpand() {
		System.out.println("\nDisplay a tree of related business"
				+ " objects.\n");
		try {
			String type = getResponse("Type of root objects", targetType);
			String query = getResponse("Query expression for"
					+ " root objects", objectFilter);
			String systems = getResponse("Information systems",
					repositoryNames);
			// Systems are resolved before the link and role prompts, so a directory failure skips
			// those prompts.
			Enumeration names = resolveRepositories(systems);
			String lt = getResponse("Type of association"
					+ " between objects", linkType);
			String role = getResponse("Role of parent objects in association",
					roleName);
			// The attribute defaults to "name" every time and is not remembered.
			String displayAttribute = getResponse("Attribute to display",
					"name");
			while (names.hasMoreElements()) {
				String repositoryName = (String) names.nextElement();

				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				Element delegate = new Element();
				argVector.addElement(new Object[] {"element", delegate});
				argVector.addElement(new Object[] {"type", type});
				delegate.setFti(type);
				argVector.addElement(new Object[] {"where", query});
				delegate.setUfid('@' + repositoryName);

				// query
				System.out.print("Querying " + repositoryName
						+ " for root objects ...");
				System.out.flush();
				try {
					Group g = FederationHelper.doAction(QUERY,
							argVector.toArray(new Object[argVector.size()][2]));
					System.out.println("");

					// display the result tree(s)
					if (g == null) {
						System.out.println("No matches for \"" + query
								+ "\" in type " + type);
					} else {
						// Only a null result gives a no-match message; an empty group prints
						// nothing. Each root starts a tree at depth 0.
						for (int i = 0, c = g.getElementCount();
								i < c; ++i) {
							displayTree(g.getElementAt(i),
									displayAttribute, lt, role, 0);
						}
					}
				} catch (WTException e) {
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(repositoryName + " is unavailable");
					} else {
						throw e;
					}
				}
			}

			// on successful completion, remember user-entered values
			targetType = type;
			objectFilter = query;
			repositoryNames = systems;
			linkType = lt;
			roleName = role;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Each element of the LIST_CONTENT_ITEMS result is one content item, printed by obid, file
	 * name and size, with any missing attribute left out.
	 */
	private void doListContentItems() {
		System.out.println("\nList contents of content holder objects.\n");
		try {
			String type = getResponse("Type of content holder objects",
					targetType);
			String query = getResponse("Query expression", objectFilter);
			String systems = getResponse("Information systems",
					repositoryNames);
			for (Enumeration names = resolveRepositories(systems);
					names.hasMoreElements(); ) {
				String repositoryName = (String) names.nextElement();

				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				Element delegate = new Element();
				argVector.addElement(new Object[] {"element", delegate});
				argVector.addElement(new Object[] {"type", type});
				delegate.setFti(type);
				argVector.addElement(new Object[] {"where", query});
				delegate.setUfid('@' + repositoryName);

				// call the action
				System.out.print("Querying " + repositoryName + " ...");
				System.out.flush();
				try {
					Group g = FederationHelper.doAction(LIST_CONTENT_ITEMS,
							argVector.toArray(
									new Object[argVector.size()][2]));
					System.out.println("");

					// display the result
					String o, f, s;
					if (g == null || g.getElementCount() < 1) {
						System.out.println("No matches for \"" + query
								+ "\" in type " + type);
					} else {
						for (int i = 0, c = g.getElementCount(); i < c; ++i) {
							o = (String) g.getAttributeValue(i, "obid");
							f = (String) g.getAttributeValue(i, "fileName");
							s = (String) g.getAttributeValue(i, "fileSize");
							if (o != null) {
								System.out.println("Content item id: " + o);
							}
							if (f != null) {
								System.out.println("      File name: " + f);
							}
							if (s != null) {
								System.out.println("      File size: " + s);
							}
						}
					}
				} catch (WTException e) {
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(repositoryName + " is unavailable");
					} else {
						throw e;
					}
				}
			}

			// on successful completion, remember user-entered values
			targetType = type;
			objectFilter = query;
			repositoryNames = systems;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * The content holder is found on the server by the type and query, and exactly one system is
	 * required, as in doCreate.
	 */
	private void doAddContentItems() {
		System.out.println("\nAdd file content to a content holder object.\n");
		try {
			String type = getResponse("Type of content holder object",
					targetType);
			String query = getResponse("Query expression", objectFilter);
			String systems;
			Enumeration names;
			String repositoryName;
			// ask until exactly one information system is named
			while (true) {
				systems = getResponse("Information system",
						repositoryNames);
				names = resolveRepositories(systems);
				if (!names.hasMoreElements()) {
					System.out.println("No matching information systems found."
							+ "  Please try again.");
					continue;
				}
				repositoryName = (String) names.nextElement();
				if (!names.hasMoreElements()) {
					break;
				}
				System.out.println("Please specify one information"
						+ " system only.");
			}
			String fileName = getResponse("File pathname", null);
			// The file is opened only after a system is chosen; a bad path raises an exception
			// that the outer catch reports.
			FileInputStream in = new FileInputStream(fileName);

			// build args
			Vector<Object[]> argVector = new Vector<Object[]>();
			Element delegate = new Element();
			argVector.addElement(new Object[] {"element", delegate});
			argVector.addElement(new Object[] {"type", type});
			delegate.setFti(type);
			argVector.addElement(new Object[] {"where", query});
			delegate.setUfid('@' + repositoryName);
			// Unlike the other pairs, the argument name is the file pathname itself and the value
			// is the open stream.
			argVector.addElement(new Object[] {fileName, in});

			// call the action
			System.out.print("Uploading " + fileName + " to " + repositoryName
					+ " ...");
			System.out.flush();
			try {
				// The result group is not used; success is shown only by reaching the next line.
				FederationHelper.doAction(ADD_CONTENT_ITEMS,
						argVector.toArray(
								new Object[argVector.size()][2]));
				System.out.println("");
			} catch (WTException e) {
				if (isServiceUnavailable(e)) {
					System.out.println("");
					System.out.println(repositoryName + " is unavailable");
					return;
				} else {
					throw e;
				}
			} finally {
				// Closed on every path out of the request, including the unavailable return.
				in.close();
			}

			// on successful completion, remember user-entered values
			targetType = type;
			objectFilter = query;
			repositoryNames = repositoryName;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Retrieval takes two steps per system: LIST_CONTENT_ITEMS finds the item whose file name
	 * matches, then GET_CONTENT_ITEMS fetches it by obid into the output file; the first system
	 * that succeeds ends the search.
	 */
	private void doGetContentItems() {
		System.out.println("\nGet file content from a"
				+ " content holder object.\n");
		try {
			String type = getResponse("Type of content holder object",
					targetType);
			String query = getResponse("Query expression", objectFilter);
			String systems = getResponse("Information system",
					repositoryNames);
			// This local shadows the field of the same name, which is left untouched here.
			Enumeration repositoryNames2 = resolveRepositories(systems);
			// No default, so a name is required; it then becomes the default destination path.
			String name = getResponse("Content item file name", null);
			String path = getResponse("Pathname of file" +
					" to receive content", name);
			// The output file is created, or truncated, before any system is queried, so it exists
			// even when no content is found.
			FileOutputStream out = new FileOutputStream(path);
			try {
			while (repositoryNames2.hasMoreElements()) {
				String repositoryName = (String) repositoryNames2.nextElement();

				// build args
				Vector<Object[]> argVector = new Vector<Object[]>();
				Element delegate = new Element();
				argVector.addElement(new Object[] {"element", delegate});
				argVector.addElement(new Object[] {"type", type});
				delegate.setFti(type);
				argVector.addElement(new Object[] {"where", query});
				delegate.setUfid('@' + repositoryName);

				// query for the content holder
				System.out.print("Querying " + repositoryName
						+ " for content holder ...");
				System.out.flush();
				// Reset for each system, so a match in one system is never carried into the next.
				String obid = null, classname = null;
				try {
					Group g = FederationHelper.doAction(LIST_CONTENT_ITEMS,
							argVector.toArray(
									new Object[argVector.size()][2]));
					System.out.println("");

					// locate the content item of interest
					String n;
					if (g == null || g.getElementCount() < 1) {
						System.out.println("No matches for \"" + query
								+ "\" in type " + type);
						// continue from inside the try moves straight to the next system.
						continue;
					} else {
						for (int i = 0, c = g.getElementCount(); i < c; ++i) {
							n = (String) g.getAttributeValue(i, "fileName");
							// The match is exact and case-sensitive, and name.equals also handles
							// a null n; the first matching item wins.
							if (name.equals(n)) {
								obid = (String) g.getAttributeValue(i, "obid");
								classname =
										(String) g.getAttributeValue(i, "class");
								break;
							}
						}
					}
				} catch (WTException e) {
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(repositoryName + " is unavailable");
						continue;
					} else {
						throw e;
					}
				}
				if (obid == null) {
					System.out.println("No matches for \"" + query
							+ "\" in type " + type + " with content item "
							+ name);
					continue;
				}

				// build args
				argVector = new Vector<Object[]>();
				delegate = new Element();
				argVector.addElement(new Object[] {"element", delegate});
				// The class reported in the listing becomes the type, and the where clause selects
				// the item by obid, for example "obid='X'" for obid X.
				argVector.addElement(new Object[] {"type", classname});
				delegate.setFti(classname);
				argVector.addElement(new Object[] {"where",
						"obid='" + obid + '\''});
				delegate.setUfid('@' + repositoryName);
				// As with upload, the pathname is the argument name and the open stream is the
				// value.
				argVector.addElement(new Object[] {path, out});

				// call the action
				System.out.print("Retrieving " + name
						+ " from content holder ...");
				System.out.flush();
				try {
					FederationHelper.doAction(GET_CONTENT_ITEMS,
							argVector.toArray(
									new Object[argVector.size()][2]));
					System.out.println("");
					out.close();
				} catch (WTException e) {
					if (isServiceUnavailable(e)) {
						System.out.println("");
						System.out.println(repositoryName + " is unavailable");
						continue;
					} else {
						throw e;
					}
				}
				// Reached only after a successful retrieval; no match or an unavailable system
				// continues with the next system instead.
				break;
			}
			} finally {
				// Runs even when an exception leaves the loop, so the file handle is released on
				// every path.
				out.close();
			}

			// on successful completion, remember user-entered values
			targetType = type;
			objectFilter = query;
			// The typed systems string is saved, while the local shadow of repositoryNames2 is
			// discarded.
			repositoryNames = systems;
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		}
	}

	/**
	 * Repeats until the user picks 1 or 2; the choice lasts for the rest of the session.
	 */
	private void setDisplayMode() {
		System.out.println("\nSelect the format in which to"
				+ " display business bobjects.");
		while (true) {
			System.out.println("\nOptions:");
			System.out.println("  1. Plain text");
			System.out.println("  2. XML");
			String option = getResponse("Choice", null);
			if (option.equals("1")) {
				xmlDisplay = false;
				break;
			} else if (option.equals("2")) {
				xmlDisplay = true;
				break;
			} else {
				System.out.println(
						"Please choose a number from the options listed.");
			}
		}
	}

	/**
	 * Shows "prompt [default]: ", or "prompt: " without a default. A blank answer returns the
	 * default, or re-prompts when there is none.
	 */
	private String getResponse(String prompt, String defaultValue) {
		// get a line of user input
		// If user input is blank line, return defaultValue
		try {
			while (true) {
				System.out.print(prompt);
				if (defaultValue != null) {
					System.out.print(" [" + defaultValue + ']');
				}
				System.out.print(": ");
				System.out.flush();
				// Trimming makes whitespace-only input blank and strips spaces from real answers;
				// at end of input readLine returns null, and the resulting exception is caught
				// below and exits the JVM.
				String s = reader.readLine().trim();
				if (!s.equals("")) {
					return s;
				} else if (defaultValue != null) {
					return defaultValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Reached only if System.exit returns, which it does not do normally.
		return null;
	}

	/**
	 * Splits on commas and trims each token, dropping empty ones, expanding "*" from the directory
	 * and keeping other names literally; for example " a , ,b" gives a then b. Duplicates are
	 * kept, so "a,a" yields a twice.
	 */
	private Enumeration resolveRepositories(String replist) throws IEException {
		Vector<String> dsloList = new Vector<String>();
		for (StringTokenizer st =
				new StringTokenizer(replist, ",");
				st.hasMoreTokens(); ) {
			String s = st.nextToken().trim();
			if (s.equals("")) {
			} else if (s.equals("*")) {
				// Searches the whole subtree below the search base for repository definition
				// entries; a null result adds nothing.
				Group b = ds.queryObjects(directorySearchBase + "??sub?"
						+ "(objectclass=ptcRepositoryDefinition)");
				if (b == null) {
					continue;
				}

				// only entries whose dn starts with dc components are used
				String service, dn;
				for (int i = 0, n = b.getElementCount(); i < n; ++i) {
					dn = (String) b.getAttributeValue(i, "dn");
					// Entries whose distinguished name does not start with dc components give null
					// and are left out.
					service = dnToDomain(dn);
					if (service != null) {
						dsloList.addElement(service);
					}
				}
			} else {
				dsloList.addElement(s);
			}
		}
		return dsloList.elements();
	}

	/**
	 * Joins the values of the leading dc components with dots, stopping at the first component
	 * that has no '=' or is not dc, in any case. For example "dc=sales,dc=corp,o=x" gives
	 * "sales.corp", while "cn=a,dc=b" gives null.
	 */
	private String dnToDomain(String dn) {
		StringBuffer b = new StringBuffer();
		for (StringTokenizer st = new StringTokenizer(dn, ",");
				st.hasMoreTokens(); ) {
			String s = st.nextToken().trim();
			int i = s.indexOf('=');
			if (i == -1) {
				break;
			}
			String attributeName = s.substring(0, i).trim();
			s = s.substring(i + 1).trim();
			if (!attributeName.equalsIgnoreCase("dc")) {
				break;
			}
			if (b.length() > 0) {
				b.append('.');
			}
			b.append(s);
		}
		return b.length() < 1 ? null : b.toString();
	}

	/**
	 * XML mode hands the whole group to toXML; plain mode prints a blank line before each element
	 * and one "name: value" line for each attribute value.
	 */
	private void displayObjects(Group changed) {
		// where display of results are defined
		if (xmlDisplay) {
			// plenty easy when the output is XML
			changed.toXML(new PrintWriter(System.out), true, true);
		} else {
			// plain text by iterating through the Group pojo
			for (int i = 0, n = changed.getElementCount(); i < n; ++i) {
				System.out.println("");
				Element o = changed.getElementAt(i);
				for (Enumeration a = o.getAtts();
						a.hasMoreElements(); ) {
					Att at = (Att) a.nextElement();
					String name = at.getName();
					System.out.print(name + ": ");
					Object value;
					int j = 0;
					for (Enumeration values = at.getValues();
							values.hasMoreElements(); ) {
						value = values.nextElement();
						// Later values are indented by the name's length plus two, the width of
						// "name: ", so they line up under the first; for name "size", that is 6
						// spaces.
						if (j++ > 0) {
							System.out.print("  ");
							for (int k = 0; k < name.length(); ++k) {
								System.out.print(" ");
							}
						}
						System.out.println(value);
					}
				}
			}
			System.out.println("");
		}
	}

	/**
	 * Indents 3 spaces per level, prints the title attribute and the system suffix, then asks
	 * EXPAND for the children and recurses one level deeper; for lvl 2 the indent is 6 spaces.
	 */
	private void displayTree(Element d,
			String title, String lt, String role, int lvl)
			throws WTException {
		for (int i = 0; i < lvl; ++i) {
			System.out.print("   ");
		}
		String o = (String) d.getValue(title);
		// Falls back to obid when the title attribute is missing, unless the title already is
		// obid, so "null" can still be printed.
		if (o == null && !title.equalsIgnoreCase("obid")) {
			o = (String) d.getValue("obid");
		}
		System.out.print(o);
		o = (String) d.getValue("obid");
		if (o != null) {
			// The text after the last '@' in the obid is shown as the system, for example
			// "(alpha)" for "x@alpha".
			int i = o.lastIndexOf('@');
			if (i != -1) {
				System.out.print("  (" + o.substring(i + 1) + ")");
			}
		}
		System.out.println("");
		System.out.flush();

		// build args
		Vector<Object[]> argVector = new Vector<Object[]>();
		argVector.addElement(new Object[] {"parent", d});
		argVector.addElement(new Object[] {"linktype", lt});
		argVector.addElement(new Object[] {"role", role});

		// get the children
		Object g = null;
		// Any failure ends only this branch after printing its stack trace, so sibling subtrees
		// are still expanded.
		try {
			g = FederationHelper.doAction(EXPAND,
					argVector.toArray(new Object[argVector.size()][2]));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// A null result means no children; an empty group also ends recursion, because the loop
		// runs zero times.
		if (g == null) {
			return;
		}

		// recurse downward
		for (int i = 0, n = ((Group) g).getElementCount(); i < n; ++i) {
			displayTree(((Group) g).getElementAt(i),
					title, lt, role, lvl + 1);
		}
	}

	/**
	 * True only when the nested throwable is a ServiceUnavailableException; other causes and no
	 * cause give false.
	 */
	private boolean isServiceUnavailable(WTException e) {
		return e.getNestedThrowable() != null
				&& e.getNestedThrowable() instanceof ServiceUnavailableException;
	}

	/**
	 * Construction failures exit with status 1; a normal session ends inside run.
	 */
	public static void main(String args[]) {
		try {
			new Client().run();
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

}
