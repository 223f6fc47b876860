/*
 * Builds an object graph template by class introspection, starting from a root class name. Each
 * WTReference-typed property becomes an edge to a node for the referenced class. Each link role
 * not on the exclusion list becomes one or two edges, and the walk recurses into the linked
 * classes. After the walk, edges that point at nodes missing from the node list are re-pointed by
 * class name, alias lists are filled in, and the template is fragmented. Off the server, the
 * public entry point forwards the call to the method server by reflection, while externalization
 * writes and checks only a version number.
 */
package wt.graph.template;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.WTReference;
import wt.fc.fcResource;
import wt.graph.ObjectGraphException;
import wt.graph.ObjectGraphNode;
import wt.graph.ObjectGraphUtilities;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.PDSObjectInput;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.visitor.WalkerFactory;

/**
 * Holds no instance state, so a new instance can be created freely, as main does; the only shared
 * state is the static link exclusion list.
 */
public final class ObjectGraphTemplateFactory implements RemoteAccess,
		Externalizable {
	private static final String RESOURCE = "wt.graph.template.templateResource";
	private static final String CLASSNAME = ObjectGraphTemplateFactory.class
			.getName();
	/**
	 * Chooses between building the template in this process and forwarding the call through
	 * RemoteMethodServer in newGraphTemplate.
	 */
	static final boolean SERVER = RemoteMethodServer.ServerFlag;
	private static final String FC_RESOURCE = "wt.fc.fcResource";

	/**
	 * version information for immutable externalizable implementation
	 **/
	static final long serialVersionUID = 1;
	/**
	 * writeExternal writes this value; readOldVersion accepts OLD_FORMAT_VERSION_UID as an
	 * out-of-date format, and any other value raises InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID = -4378684879188075997L;

	/**
	 * Fully qualified link class names whose links getNeighboringNodesOf skips; it is filled once
	 * in the static block and only read afterwards.
	 */
	private static Vector linkExclusionList = new Vector();
	static {
		try {
			String propName = null;
			int i = 0;
			WTProperties props = WTProperties.getLocalProperties();
			// Reads numbered properties from .1 upward and stops at the first missing number, so
			// with .1, .2 and .4 set, only .1 and .2 are loaded.
			do {
				i++;
				propName = props.getProperty(CLASSNAME + ".linkExclusion." + i);
				if (propName != null)
					linkExclusionList.addElement(propName);
			} while (propName != null);
			linkExclusionList.trimToSize();
		} catch (Throwable t) {
			System.err.println("Error initializing " + CLASSNAME);
			t.printStackTrace(System.err);
			// Rethrowing makes class loading fail instead of leaving the factory running with an
			// incomplete exclusion list.
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Only the version number is written, because the factory keeps no per-instance data.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// be sure to change this to the correct version when external
		// representation changes
		out.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The in-memory blob and header flags are always false on this path.
		readVersion(this, in, in.readLong(), false, false);
	}

	protected boolean readVersion(ObjectGraphTemplateFactory thisObject,
			ObjectInput in, long thisVersionID,
			boolean isImMemoryBlobInflation, boolean readHeaderData)
			throws IOException, ClassNotFoundException {
		// The current format carries nothing after the version, and the returned true is passed
		// back unchanged.
		if (thisVersionID == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(in, thisVersionID,
					readHeaderData);
		} else {
			// This may be an old version. Attempt to read
			// from the old version of the data format.
			boolean outOfDate = readOldVersion(in, thisVersionID,
					isImMemoryBlobInflation, readHeaderData);
			// Data in the old format that came from a PDSObjectInput requests that the stored blob
			// be rewritten in the current format.
			if (in instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return outOfDate;
		}
	}

	private boolean readOldVersion(ObjectInput in, long thisVersionID,
			boolean isImMemoryBlobInflation, boolean readHeaderData)
			throws IOException, ClassNotFoundException {
		// Returning true tells the caller the stored data is out of date.
		boolean outOfDate = true;
		if (thisVersionID == OLD_FORMAT_VERSION_UID) {
			// If there is something to do to handle the old
			// format, do it here.
			return outOfDate;
		} else {
			throw new InvalidClassException(
					CLASSNAME,
					"Local class not compatible: stream classdesc externalizationVersionUID="
							+ thisVersionID
							+ " local class externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);
		}
	}

	/**
	 * On the server this builds the template directly; otherwise it invokes this same four-String
	 * method remotely, with this factory as the target and the argument types matching this
	 * overload.
	 */
	public ObjectGraphTemplate newGraphTemplate(String rootClassName,
			String walkerImplName, String nodeImplName, String edgeImplName)
			throws WTException, WTPropertyVetoException, ObjectGraphException {
		ObjectGraphTemplate template = null;
		if (SERVER) {
			template = _newGraphTemplate(rootClassName, walkerImplName,
					nodeImplName, edgeImplName);
		} else {
			try {
				Class[] argTypes = { String.class, String.class, String.class,
						String.class };
				Object[] args = { rootClassName, walkerImplName, nodeImplName,
						edgeImplName };
				RemoteMethodServer rms = RemoteMethodServer.getDefault();
				template = (ObjectGraphTemplate) rms.invoke(
						"newGraphTemplate", null, this, argTypes, args);
			} catch (InvocationTargetException ite) {
				// Checked exceptions that this method declares are rethrown unchanged; any other
				// target is wrapped in a WTException with the persistence error message naming the
				// method.
				Throwable target = ite.getTargetException();
				if (target instanceof WTException) {
					throw (WTException) target;
				} else if (target instanceof WTPropertyVetoException) {
					throw (WTPropertyVetoException) target;
				} else if (target instanceof ObjectGraphException) {
					throw (ObjectGraphException) target;
				} else {
					Object[] args = { "newGraphTemplate" };
					throw new WTException(target, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
				}
			} catch (RemoteException re) {
				// A communication failure is wrapped the same way as an unexpected server-side
				// exception.
				Object[] args = { "newGraphTemplate" };
				throw new WTException(re, FC_RESOURCE, fcResource.PERSISTENCE_ERROR, args);
			}
		}
		return template;
	}

	/**
	 * Builds the template locally, and checks that the node and edge implementations are template
	 * types before any walking starts. Class.forName fails with ClassNotFoundException for an
	 * unknown name, which is converted into ObjectGraphException below.
	 */
	protected ObjectGraphTemplate _newGraphTemplate(String rootClassName,
			String walkerImplName, String nodeImplName, String edgeImplName)
			throws WTException, WTPropertyVetoException, ObjectGraphException {
		try {
			Class edgeTemplateClass = ObjectGraphEdgeTemplate.class;
			Class nodeTemplateClass = ObjectGraphNodeTemplate.class;

			// the edge class is only loaded when the node class fits
			if (nodeTemplateClass.isAssignableFrom(Class.forName(nodeImplName))
					&& edgeTemplateClass.isAssignableFrom(Class.forName(edgeImplName))) {
				Vector nodeVector = new Vector();
				Vector edgeVector = new Vector();

				// instantiate the walker implementation
				WalkerFactory walkerFactory = new WalkerFactory();

				// construct the template and initialize the ivars
				ObjectGraphTemplate template = (ObjectGraphTemplate) walkerFactory
						.newWalker(ObjectGraphUtilities.newInstance(walkerImplName));
				// The root node is created here but enters the node list only if
				// getNeighboringNodesOf finds link roles for its class.
				ObjectGraphNodeTemplate rootNode = ObjectGraphNodeTemplateFactory
						.newNodeTemplate(rootClassName, nodeImplName);
				template.setRoot(rootNode);
				// Empty arrays are placeholders; getAllNodesOf replaces the node and edge lists
				// with what the walk collects.
				template.setNodeList(ObjectGraphUtilities
						.getNodeArrayFrom(new Vector(0)));
				template.setEdgeList(ObjectGraphUtilities
						.getEdgeArrayFrom(new Vector(0)));
				// These must be set before getAllNodesOf, which reads the implementation names
				// back from the template to create nodes and edges.
				template.setNodeImpl(nodeImplName);
				template.setEdgeImpl(edgeImplName);
				template.setFragmentList(ObjectGraphUtilities
						.getFragArrayFrom(new Vector(0)));
				template.setId(ObjectGraphUtilities.newId());
				template = getAllNodesOf(template, nodeVector, edgeVector);

				// fragment the constructed template
				template.fragment();
				// The returned template is already fragmented; main shows defragment being called
				// to undo this.
				return template;
			} else {
				throw new ObjectGraphException(
						"The given node/edge implementation(s) is not of an object graph template type.");
			}
		} catch (ClassNotFoundException ce) {
			throw new ObjectGraphException(ce);
		}
	}

	/**
	 * Uses only the class name, so the call goes through the same local or remote dispatch as the
	 * String overload.
	 */
	public ObjectGraphTemplate newGraphTemplate(Class rootTemplateClass,
			String walkerImplName, String nodeImplName, String edgeImplName)
			throws WTException, WTPropertyVetoException, ObjectGraphException {
		return newGraphTemplate(rootTemplateClass.getName(), walkerImplName,
				nodeImplName, edgeImplName);
	}

	/**
	 * Nothing beyond the version number is stored in this format, so nothing more is read.
	 */
	private boolean readVersion957977401221134810L(ObjectInput in,
			long thisVersionID, boolean readHeaderData) throws IOException,
			ClassNotFoundException {
		return true;
	}

	/**
	 * Linear search by class name; both sides are trimmed, so " a.B" matches "a.B". Returns the
	 * first match, or null if none matches or the list is empty.
	 */
	private ObjectGraphNodeTemplate getNode(String idenity, Vector nodeList) {
		ObjectGraphNodeTemplate ontNode = null;
		for (int ii = 0; ii < nodeList.size(); ii++) {
			ObjectGraphNodeTemplate candidate = (ObjectGraphNodeTemplate) nodeList
					.elementAt(ii);
			if (candidate.getInfo().getImage().trim().equals(idenity.trim())) {
				ontNode = candidate;
				break;
			}
		}
		return ontNode;
	}

	/**
	 * Same search over an array; each element must be an ObjectGraphNodeTemplate or the cast
	 * fails.
	 */
	private ObjectGraphNodeTemplate getNode(String idenity,
			ObjectGraphNode[] nodeArray) {
		ObjectGraphNodeTemplate ontNode = null;
		for (int ii = 0; ii < nodeArray.length; ii++) {
			ObjectGraphNodeTemplate candidate = (ObjectGraphNodeTemplate) nodeArray[ii];
			if (candidate.getInfo().getImage().trim().equals(idenity.trim())) {
				ontNode = candidate;
				break;
			}
		}
		return ontNode;
	}

	/**
	 * Reuses the source node when the identity matches its image exactly, with no trimming.
	 * Otherwise it takes a listed node or creates a new one without adding it to nodeList. An edge
	 * can therefore hold a node object that never reaches the list, and resolveOrphanedNodesOf
	 * re-points such edges later.
	 */
	private ObjectGraphNodeTemplate getRole(String idenity,
			ObjectGraphNodeTemplate sourceNode, Vector nodeList,
			String nodeImplName) throws WTException, WTPropertyVetoException,
			ObjectGraphException {
		ObjectGraphNodeTemplate role = null;

		if (idenity.equals(sourceNode.getInfo().getImage())) {
			role = sourceNode;
		} else {
			role = getNode(idenity, nodeList);
			if (role == null) {
				role = ObjectGraphNodeTemplateFactory.newNodeTemplate(idenity,
						nodeImplName);
			}
		}
		return role;
	}

	/**
	 * Collects the class names of listed nodes for which isAssignableFromButNotSameAs holds
	 * against this node, with each name kept once; the result is empty if none match.
	 */
	private String[] getAliasListOf(ObjectGraphNodeTemplate thisNode,
			Vector nodeList) {
		Vector aliases = new Vector();
		for (int ii = 0; ii < nodeList.size(); ii++) {
			ObjectGraphNodeTemplate candidateNode = (ObjectGraphNodeTemplate) nodeList
					.elementAt(ii);
			if (candidateNode.isAssignableFromButNotSameAs(thisNode)) {
				if (!aliases.contains(candidateNode.getInfo().getImage())) {
					aliases.addElement(candidateNode.getInfo().getImage());
				}
			}
		}
		return ObjectGraphUtilities.getStringArrayFrom(aliases);
	}

	/**
	 * This will go through the edges and reset origin and neighbor to nodes
	 * with the correct ids.
	 *
	 * @param template
	 *            The template to resolve.
	 **/
	private void resolveOrphanedNodesOf(ObjectGraphTemplate template,
			Vector nodeList, Vector edgeList) throws ObjectGraphException {
		// For each edge end whose id is not in the template's node list, the end is replaced by
		// the listed node with the same class name. For example, an edge whose neighbor is an
		// unlisted node for a.B is re-pointed to the listed a.B node. If no listed node has that
		// name, the edge is rejected with an exception.
		for (int jj = 0; jj < template.getEdgeList().length; jj++) {
			ObjectGraphEdgeTemplate edge = (ObjectGraphEdgeTemplate) template
					.getEdgeList()[jj];
			ObjectGraphNodeTemplate orphan = (ObjectGraphNodeTemplate) edge
					.getOrigin();
			ObjectGraphNodeTemplate neighborOrphan = (ObjectGraphNodeTemplate) edge
					.getNeighbor();

			if (ObjectGraphUtilities.getNode(orphan.getId(),
					template.getNodeList()) == null) {
				ObjectGraphNodeTemplate rightNode = getNode(orphan.getInfo()
						.getImage(), template.getNodeList());
				if (rightNode != null) {
					edge.setOrigin(rightNode);
				} else {
					throw new ObjectGraphException("The edge "
							+ edge.getInfo().getImage() + ", ID: "
							+ edge.getId()
							+ " points to the invalid origin node "
							+ orphan.getInfo().getImage() + ", ID: "
							+ orphan.getId());
				}
			}

			if (ObjectGraphUtilities.getNode(neighborOrphan.getId(),
					template.getNodeList()) == null) {
				ObjectGraphNodeTemplate rightNode = getNode(
						neighborOrphan.getInfo().getImage(),
						template.getNodeList());
				if (rightNode != null) {
					edge.setNeighbor(rightNode);
				} else {
					throw new ObjectGraphException(
							"The edge "
									+ edge.getInfo().getImage()
									+ ", ID: "
									+ edge.getId()
									+ " points to the invalid neighbor node "
									+ neighborOrphan.getInfo().getImage()
									+ ", ID: " + neighborOrphan.getId());
				}
			}
		}
	}

	/**
	 * The order matters: walk from the root, store the arrays, resolve orphans, then set aliases.
	 * resolveOrphanedNodesOf reads the template's arrays, not the vectors, so the arrays must be
	 * stored first.
	 */
	private ObjectGraphTemplate getAllNodesOf(ObjectGraphTemplate template,
			Vector nodeList, Vector edgeList) throws WTException,
			WTPropertyVetoException, ObjectGraphException {
		String nodeImplName = template.getNodeImpl();
		String edgeImplName = template.getEdgeImpl();

		getNeighboringNodesOf((ObjectGraphNodeTemplate) template.getRoot(),
				nodeList, edgeList, nodeImplName, edgeImplName);
		template.setNodeList(ObjectGraphUtilities.getNodeArrayFrom(nodeList));
		template.setEdgeList(ObjectGraphUtilities.getEdgeArrayFrom(edgeList));

		// re-point edges whose nodes are not in the template's node list
		resolveOrphanedNodesOf(template, nodeList, edgeList);

		// now get all of the node-alias relationships
		for (int ii = 0; ii < template.getNodeList().length; ii++) {
			ObjectGraphNodeTemplate sourceNode = (ObjectGraphNodeTemplate) template
					.getNodeList()[ii];
			sourceNode.setAliasList(getAliasListOf(sourceNode, nodeList));
		}

		return template;
	}

	/**
	 * Adds one edge per property whose type is a WTReference subclass, named after the reference
	 * class. Referenced nodes are added to nodeList but not expanded, so references are followed
	 * only one level from each expanded node.
	 */
	private void getNeighboringRefsOf(ObjectGraphNodeTemplate sourceNode,
			Vector nodeList, Vector edgeList, String nodeImplName,
			String edgeImplName) throws WTException, WTPropertyVetoException,
			ObjectGraphException {
		ClassInfo ci = WTIntrospector.getClassInfo(sourceNode.getInfo()
				.getImage());
		PropertyDescriptor[] properties = ci.getPropertyDescriptors();
		for (int ii = 0; ii < properties.length; ii++) {
			Class type = properties[ii].getPropertyType();
			if (WTReference.class.isAssignableFrom(type)) {
				String refName = type.getName();
				ClassInfo refCI = WTIntrospector.getClassInfo(type);
				// The target class comes from the ConstrainedType value on the reference's object
				// property, and falls back to that property's declared type when the value is
				// absent.
				String neighborName = (String) refCI.getPropertyDescriptor(
						"object").getValue("ConstrainedType");
				if (neighborName == null) {
					neighborName = refCI.getPropertyDescriptor("object")
							.getPropertyType().getName();
				}

				ObjectGraphNodeTemplate neighborNode = (ObjectGraphNodeTemplate) getNode(
						neighborName, nodeList);
				if (neighborNode == null) {
					neighborNode = ObjectGraphNodeTemplateFactory
							.newNodeTemplate(neighborName, nodeImplName);
					nodeList.addElement(neighborNode);
				}
				ObjectGraphEdgeTemplate edge = ObjectGraphEdgeTemplateFactory
						.newEdgeTemplate(sourceNode, neighborNode, refName,
								edgeImplName);
				// Edge equality decides duplicates; a duplicate is dropped, so the first edge
				// keeps its role name.
				if (!edgeList.contains(edge)) {
					edge.setNeighborRolename(properties[ii].getName());
					edgeList.addElement(edge);
				}
			}
		}
	}

	/**
	 * References are collected before the membership check below, so a node that is already listed
	 * still runs getNeighboringRefsOf again; its duplicate edges are then dropped by the contains
	 * checks.
	 */
	private void getNeighboringNodesOf(ObjectGraphNodeTemplate sourceNode,
			Vector nodeList, Vector edgeList, String nodeImplName,
			String edgeImplName) throws WTException, WTPropertyVetoException,
			ObjectGraphException {
		getNeighboringRefsOf(sourceNode, nodeList, edgeList, nodeImplName,
				edgeImplName);
		ClassInfo ci = WTIntrospector.getClassInfo(sourceNode.getInfo()
				.getImage());
		RoleDescriptor[] roleDescription = ci.getOtherSideRoles();
		// Membership in nodeList works as the visited set that ends recursion on cyclic links. A
		// node whose class has no other-side roles is never added here.
		if (roleDescription.length > 0 && !nodeList.contains(sourceNode)) {
			nodeList.addElement(sourceNode);
			for (int ii = 0; ii < roleDescription.length; ii++) {
				String linkName;
				LinkInfo linkinfo = roleDescription[ii].getLinkInfo();
				linkName = linkinfo.getBusinessClass().getName().trim();
				// The link class name is trimmed before comparison, so exclusion entries must hold
				// the bare fully qualified name.
				if (!linkExclusionList.contains(linkName)) {
					RoleDescriptor roleA = linkinfo.getRoleA();
					RoleDescriptor roleB = linkinfo.getRoleB();
					String roleAidentity = roleA.getValidClass().getName();
					String roleBidentity = roleB.getValidClass().getName();
					ObjectGraphNodeTemplate roleANode = getRole(roleAidentity,
							sourceNode, nodeList, nodeImplName);
					ObjectGraphNodeTemplate roleBNode = getRole(roleBidentity,
							sourceNode, nodeList, nodeImplName);
					// A forward edge from role A to role B exists only when role B is navigable.
					// The reverse edge is considered only when role A is also navigable and the
					// forward edge was new. For example, a link between X and Y that is navigable
					// both ways yields X to Y and Y to X, then expands X and Y.
					if (roleB.isNavigable()) {
						ObjectGraphEdgeTemplate edge = ObjectGraphEdgeTemplateFactory
								.newEdgeTemplate(roleANode, roleBNode,
										linkName, edgeImplName);
						if (!edgeList.contains(edge)) {
							try {
								edge.setNeighborRolename(roleB.getName());
							} catch (WTPropertyVetoException wtpve) {
								// a vetoed role name is ignored
							}
							edgeList.addElement(edge);
							if (roleA.isNavigable()) {
								ObjectGraphEdgeTemplate reverseEdge = ObjectGraphEdgeTemplateFactory
										.newEdgeTemplate(roleBNode, roleANode,
												linkName, edgeImplName);
								if (!edgeList.contains(reverseEdge)) {
									try {
										reverseEdge.setNeighborRolename(roleA
												.getName());
									} catch (WTPropertyVetoException wtpve) {
										// a vetoed role name is ignored
									}
									edgeList.addElement(reverseEdge);
									// Expanding role A happens only when the reverse edge was new;
									// role B is expanded whenever the forward edge was new.
									getNeighboringNodesOf(roleANode, nodeList,
											edgeList, nodeImplName,
											edgeImplName);
								}
							}
							getNeighboringNodesOf(roleBNode, nodeList,
									edgeList, nodeImplName, edgeImplName);
						}
					}
				}
			}
		}
	}

	/**
	 * Driver method used for testing and debugging.
	 * 
	 * @param args
	 *            String[] command-line arguments where args[0] is the fully
	 *            qualified class name of the root.
	 **/
	public static final void main(String[] args) {
		try {
			if (args.length != 1) {
				System.out
						.println("Usage: java wt.testbed.ExportTemplateConstructionTest <fully qualified classname of root>");
				System.out.println();
			} else {
				ObjectGraphTemplate template = null;
				ObjectGraphTemplateFactory factory = new ObjectGraphTemplateFactory();
				// Calls _newGraphTemplate directly, so the build runs in this process whatever
				// SERVER is set to, with the export template, node and edge implementations.
				template = factory
						._newGraphTemplate(
								args[0],
								"wt.transfer.filter.ExportObjectGraphTemplate",
								"wt.transfer.filter.ExportObjectGraphNodeTemplate",
								"wt.transfer.filter.ExportObjectGraphEdgeTemplate");
				ObjectGraphUtilities.print(template, "Constructed (i.e., fragmented)", args[0]);
				template.defragment();
				ObjectGraphUtilities.print(template, "Defragmented", args[0]);
			}
		} catch (UnableToCreateServiceException uce) {
			System.out
					.println("Usage: java wt.testbed.ExportTemplateConstructionTest <fully qualified classname of root>");
			System.out
					.println("   You must add the following properties to your Windchill codebase's service.properties file:");
			System.out
					.println("      wt.services/svc/default/wt.visitor.Visitor/visitor/wt.transfer.filter.ExportObjectGraphTemplate/0=wt.graph.ObjectGraphCallback/singleton");
			System.out
					.println("      wt.services/svc/default/wt.visitor.Walker/depthFirst/wt.transfer.filter.ExportObjectGraphTemplate/0=wt.transfer.filter.ExportObjectGraphTemplate/singleton");
			System.out
					.println("      wt.services/svc/default/wt.visitor.NodeExpander/nodeExpander/wt.transfer.filter.ExportObjectGraphTemplate/0=wt.graph.ObjectGraphNodeExpander/singleton");
			System.out.println();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
