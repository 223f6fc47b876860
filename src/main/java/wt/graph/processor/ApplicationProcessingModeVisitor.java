/*
 * Builds a product object graph while a traversal calls back for each parent, link and child,
 * keeping only what an object graph template allows. Each callback first runs any filtering
 * visitors from the superclass, then matches the link and the classes of both ends against the
 * template's edge and node lists, which are copied into vectors when the template is set. Each
 * matched child becomes a node in graphNodeList, with its object identifier at the same index in
 * objectIDs, and each match adds an edge to graphEdgeList. Set the template before traversal
 * starts, and call getFinalGraph afterwards to write the collected nodes and edges into
 * objectGraph.
 */
package wt.graph.processor;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.BinaryLink;
import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.graph.ObjectGraph;
import wt.graph.ObjectGraphCallback;
import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphEdgeFactory;
import wt.graph.ObjectGraphNode;
import wt.graph.ObjectGraphNodeFactory;
import wt.graph.ObjectGraphUtilities;
import wt.graph.template.ObjectGraphEdgeTemplate;
import wt.graph.template.ObjectGraphNodeTemplate;
import wt.graph.template.ObjectGraphTemplate;
import wt.introspection.LinkInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.introspectionResource;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.visitor.Visitor;

/**
 * Template and product must be aligned!
 */


public class ApplicationProcessingModeVisitor extends ObjectGraphCallback implements Serializable{
	private static final String RESOURCE = "wt.graph.processor.processorResource";
	/**
	 * Passed to PropertyDisplayName so that veto messages name the property of this class.
	 */
	private static final String CLASSNAME = ApplicationProcessingModeVisitor.class.getName();	
	
	/**
	 * The product graph being built. Its existing root node is reused for the template root in
	 * processNode, and getFinalGraph overwrites its node and edge lists.
	 */
	private ObjectGraph objectGraph = null;
	/**
	 * The template that decides what is kept. Set it through setObjectGraphTemplate or the
	 * template constructor so that the two template vectors are filled from it.
	 */
	private ObjectGraphTemplate objectGraphTemplate = null;
	private ObjectGraph inputObjectGraph = null;

	/**
	 * Implementation names handed to ObjectGraphNodeFactory and ObjectGraphEdgeFactory for each
	 * new node or edge. The setters cap them at 200 characters.
	 */
	private String nodeImpl = "";
	private String edgeImpl = "";

	// templates stored as vectors
	private Vector templateNodeList = new Vector();
	/**
	 * Scanned in order, so when several edge templates match one link, the first one in the
	 * template's edge list wins.
	 */
	private Vector templateEdgeList = new Vector();
	
	/**
	 * Nodes created during traversal, in creation order. Index i here pairs with index i in
	 * objectIDs.
	 */
	private Vector graphNodeList = new Vector();
	/**
	 * Holds every edge processNode creates, including edges to duplicate children, so one node can
	 * be the neighbour of several edges.
	 */
	private Vector graphEdgeList = new Vector();

	/**
	 * Object identifiers of the persistables behind graphNodeList, kept at matching indices by
	 * storeObjectGraphNode. findObjectGraphNode depends on that alignment.
	 */
	private Vector objectIDs = new Vector();


	ObjectGraph getObjectGraph() {
		return objectGraph;
	}

	void setObjectGraph(ObjectGraph objectGraph)
		throws WTPropertyVetoException {
		this.objectGraph = objectGraph;
	}

	ObjectGraphTemplate getObjectGraphTemplate() {
		return objectGraphTemplate;
	}

	/**
	 * Setting the template also rebuilds templateNodeList and templateEdgeList. Changing the field
	 * without this setter would leave processNode matching against the old lists.
	 */
	void setObjectGraphTemplate(ObjectGraphTemplate objectGraphTemplate)
		throws WTPropertyVetoException {
		this.objectGraphTemplate = objectGraphTemplate;
		loadTemplateLists(objectGraphTemplate);
	}

	/**
	 * A null template, or one without node or edge lists, gives empty vectors. With those,
	 * processNode throws for any child reached through a real link, because no fromTemplateNode
	 * can be found.
	 */
	private void loadTemplateLists(ObjectGraphTemplate template) {
		ObjectGraphNode[] nodes = template == null ? null : template.getNodeList();
		ObjectGraphEdge[] edges = template == null ? null : template.getEdgeList();
		templateNodeList = nodes == null ? new Vector() : ObjectGraphUtilities.getNodeVectorFrom(nodes);
		templateEdgeList = edges == null ? new Vector() : ObjectGraphUtilities.getEdgeVectorFrom(edges);
	}

	ObjectGraph getInputObjectGraph() {
		return inputObjectGraph;
	}

	void setInputObjectGraph(ObjectGraph inputObjectGraph)
		throws WTPropertyVetoException {
		this.inputObjectGraph = inputObjectGraph;
	}

	String getNodeImpl() {
		return nodeImpl;
	}

	/**
	 * Validation runs before the assignment, so a rejected value leaves the old one in place.
	 */
	void setNodeImpl(String nodeImpl) throws WTPropertyVetoException {
		nodeImplValidate(nodeImpl);
		this.nodeImpl = nodeImpl;
	}

	/**
	 * Null and strings of up to 200 characters pass. A 201-character name is refused with a veto
	 * whose PropertyChangeEvent carries the old and the new value.
	 */
	private void nodeImplValidate(String value)
		throws WTPropertyVetoException {
		if (value != null && value.length() > 200) {
			Object[] o = { new PropertyDisplayName(CLASSNAME, "nodeImpl"), "200" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, o, new PropertyChangeEvent(this, "nodeImpl", nodeImpl, value));
		}
	}

	String getEdgeImpl() {
		return edgeImpl;
	}

	void setEdgeImpl(String edgeImpl) throws WTPropertyVetoException {
		edgeImplValidate(edgeImpl);
		this.edgeImpl = edgeImpl;
	}

	/**
	 * Applies the same 200-character rule as nodeImplValidate, here to the edge implementation
	 * name.
	 */
	private void edgeImplValidate(String value)
		throws WTPropertyVetoException {
		if (value != null && value.length() > 200) {
			Object[] o = { new PropertyDisplayName(CLASSNAME, "edgeImpl"), "200" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, o, new PropertyChangeEvent(this, "edgeImpl", edgeImpl, value));
		}
	}

	/**
	 * Leaves the template lists empty, so a template must be set before any child reached through
	 * a link can be processed.
	 */
	public ApplicationProcessingModeVisitor() {
		objectGraph = null;
		objectGraphTemplate = null;
		inputObjectGraph = null;
		nodeImpl = "";
		edgeImpl = "";
	}

	/**
	 * Assigns the names directly, so the 200-character check in the setters is not applied here.
	 */
	public ApplicationProcessingModeVisitor(String nodeImplName, String edgeImplName) {
		objectGraph = null;
		objectGraphTemplate = null;
		inputObjectGraph = null;

		nodeImpl = nodeImplName;
		edgeImpl = edgeImplName;
	}

	/**
	 * The only constructor that fills the template lists, through loadTemplateLists, so the
	 * visitor is ready for traversal.
	 */
	public ApplicationProcessingModeVisitor(	String nodeImplName,
												String edgeImplName,
												ObjectGraph productObjectGraph,
												ObjectGraphTemplate template) {
		objectGraph = productObjectGraph;
		objectGraphTemplate = template;
		loadTemplateLists(template);
		inputObjectGraph = null;

		nodeImpl = nodeImplName;
		edgeImpl = edgeImplName;
	}

	/**
	 * Takes no template, so objectGraphTemplate stays null until setObjectGraphTemplate is called.
	 */
	public ApplicationProcessingModeVisitor(	String nodeImplName,
												String edgeImplName,
												ObjectGraph productObjectGraph,
												ObjectGraph inputGraph) {
		objectGraph = productObjectGraph;
		objectGraphTemplate = null;
		inputObjectGraph = inputGraph;

		nodeImpl = nodeImplName;
		edgeImpl = edgeImplName;
	}

	/**
	 * When filtering visitors are registered, every visitor is asked, even after one has accepted,
	 * and at least one must accept before processNode runs. Without visitors, processNode alone
	 * decides. The result is false when every visitor rejects; otherwise it is whatever
	 * processNode returns.
	 */
	public boolean visit(Persistable parent, Link link, Persistable child, int level, boolean duplicate)
		throws WTException {
		boolean includeInGraph = false;

		if (getVisitors().size() > 0) {
			Enumeration enumeration = getVisitors().elements();
			while (enumeration.hasMoreElements()) {
				Visitor v = (Visitor) enumeration.nextElement();
				if (v.visit(parent, link, child, level, duplicate)) {
					includeInGraph = true;
				}
			}

			if (includeInGraph) {
				includeInGraph = processNode(parent, link, child, level, duplicate);
			}
		} // end if there are any visitos in filtering mode
		else {
			includeInGraph = processNode(parent, link, child, level, duplicate);
		}
		return includeInGraph;
	}

	/**
	 * Follows the same accept-then-process rule as visit. Here processLevel only checks the
	 * template and adds nothing to the graph.
	 */
	public boolean visitLevel( Persistable parent, Vector links, Vector children, int level)
		throws WTException {
		boolean includeInGraph = false;

		if (getVisitors().size() > 0) {
			Enumeration enumeration = getVisitors().elements();
			while (enumeration.hasMoreElements()) {
				Visitor v = (Visitor) enumeration.nextElement();
				if (v.visitLevel(parent, links, children, level)) {
					includeInGraph = true;
				}
			}

			if (includeInGraph) {
				includeInGraph = processLevel(parent, links, children, level);
			}
		} // end if there are any visitos in filtering mode
		else {
			includeInGraph = processLevel(parent, links, children, level);
		}
		return includeInGraph;
	}

	/**
	 * At level 0, when the first parent and the first link are null, the first child is treated as
	 * the root. Its class name must equal the template root's image exactly, or a WTException is
	 * thrown. Other levels go to processLevels. This check reads objectGraphTemplate, so a
	 * template is required.
	 */
	public boolean visitLevel( Vector parents, Vector links, Vector children, int level)
		throws WTException {
		boolean includeInGraph = false;

		Vector visitors = getVisitors();
		if (visitors.size() > 0) {
			Enumeration enumeration = visitors.elements();
			while (enumeration.hasMoreElements()) {
				Visitor v = (Visitor) enumeration.nextElement();
				if (v.visitLevel(parents, links, children, level)) {
					includeInGraph = true;
				}
			}

			if (includeInGraph) {
				// Unlike the root check in processNode, this one compares the names without
				// trimming and stores nothing in the graph.
				if (level == 0 && parents.firstElement() == null && links.firstElement() == null) {
					ObjectGraphNode node = objectGraphTemplate.getRoot();
					String templateNodeClassName = node.getInfo().getImage();
					String nodeClassName = children.firstElement().getClass().getName();

					if (!nodeClassName.equals(templateNodeClassName)) {
						throw new WTException("ApplicationProcessingModeVisitor found that Template and Persistable do no match");
					} else {
						includeInGraph = true;
					}

				} else {
					includeInGraph = processLevels(parents, links, children, level);
				}
			}
		} // end if there are any visitos in filtering mode
		else {
			// Performs the same root check as the filtering branch, used when no visitors are
			// registered.
			if (level == 0 && parents.firstElement() == null && links.firstElement() == null) {
				ObjectGraphNode node = objectGraphTemplate.getRoot();
				String templateNodeClassName = node.getInfo().getImage();
				String nodeClassName = children.firstElement().getClass().getName();

				if (!nodeClassName.equals(templateNodeClassName)) {
					throw new WTException("ApplicationProcessingModeVisitor found that Template and Persistable do no match");
				} else {
					includeInGraph = true;
				}
			} else {
				includeInGraph = processLevels(parents, links, children, level);
			}
		}
		return includeInGraph;
	}

	/**
	 * Writes the collected node and edge vectors into objectGraph and returns it. Each call
	 * rewrites both lists from the current vectors. A veto from either setter is only printed, and
	 * the graph is returned with whatever was set.
	 */
	public ObjectGraph getFinalGraph() {
		try {
			objectGraph.setNodeList(ObjectGraphUtilities.getNodeArrayFrom(graphNodeList));
			objectGraph.setEdgeList(ObjectGraphUtilities.getEdgeArrayFrom(graphEdgeList));
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
		}
		return objectGraph;
	}

	/**
	 * Stops at the first parent for which some link and child pair passes. For example, with
	 * parents [p1, p2] where only p2 has an allowed link, it returns true after checking p2. An
	 * empty parents vector gives false.
	 */
	private boolean processLevels( Vector parents, Vector links, Vector children, int level) {
		boolean includeInGraph = false;

		for (int i = 0; i < parents.size(); i++) {
			Persistable parent = (Persistable) parents.elementAt(i);

			includeInGraph = processLevel(parent, links, children, level);
			if (includeInGraph == true) {
				break;
			}
		}

		return includeInGraph;
	}

	/**
	 * links and children are read as parallel vectors, with link j joining the parent to child j,
	 * so children must be at least as long as links. Any WTException from the template check makes
	 * the whole level report false instead of propagating.
	 */
	private boolean processLevel( Persistable parent, Vector links, Vector children, int level) {
		boolean includeInGraph = false;

		for (int j = 0; j < links.size(); j++) {
			try {
				Link link = (Link) links.elementAt(j);
				Persistable child = (Persistable) children.elementAt(j);

				includeInGraph = checkForNotExcluded(parent, link, child, level);
				if (includeInGraph == true) {
					break;
				}
			} catch (WTException e) {
				return false;
			}
		}
		return includeInGraph;
	}

	/**
	 * Checks only and never adds anything. It returns true when the link's class equals an edge
	 * template's image, both ends match that template's origin and neighbour (by exact class, by
	 * master class for Iterated objects, or by being an instance of the template class), and that
	 * template is not excluded. A null link always gives false.
	 */
	private boolean checkForNotExcluded( Persistable from, Link link, Persistable to, int level)
		throws wt.util.WTException {
		boolean foundLink = false;

		String fromClassName = from.getClass().getName();
		String toClassName = to.getClass().getName();

		LinkInfo linkInfo = null;
		String linkClassName = null;
		BinaryLink binaryLink = null;
		RoleDescriptor roleA = null;
		RoleDescriptor roleB = null;

		if (link != null) {
			linkClassName = link.getClass().getName();
		}

		String fromTemplateClass = null;
		String toTemplateClass = null;
		ObjectGraphNodeTemplate fromTemplateNode = null;
		ObjectGraphNodeTemplate toTemplateNode = null;
		ObjectGraphEdgeTemplate edgeTemplate = null;
		String edgeTemplateClass = null;

		try {

			if (link != null) {
				linkInfo = link.getLinkInfo();

				fromTemplateClass = null;
				toTemplateClass = null;

				boolean isIterated = false;

				// For an Iterated end, its master's class name is also tried, so a template
				// written for the master class matches the iterations. The other end keeps its own
				// class name.
				if (from instanceof Iterated) {
					isIterated = true;
					Persistable master = ((Iterated) from).getMaster();
					fromTemplateClass = master.getClass().getName();
					toTemplateClass = toClassName;
				}

				if (to instanceof Iterated) {
					isIterated = true;
					Persistable master = ((Iterated) to).getMaster();
					toTemplateClass = master.getClass().getName();
					if (fromTemplateClass == null) {
						fromTemplateClass = fromClassName;
					}
				}

				Enumeration enumeration = templateEdgeList.elements();
				while (enumeration.hasMoreElements()) {
					edgeTemplate = (ObjectGraphEdgeTemplate) enumeration.nextElement();
					edgeTemplateClass = edgeTemplate.getInfo().getImage();
					String fromImage = ((ObjectGraphNode) edgeTemplate.getOrigin()).getInfo().getImage();
					String toImage = ((ObjectGraphNode) edgeTemplate.getNeighbor()).getInfo().getImage();

					// Class.forName loads each template image, so an image naming no loadable
					// class raises ClassNotFoundException, which is rethrown below as a
					// WTException.
					if (edgeTemplateClass.equals(linkClassName)
						&& (fromImage.equals(fromClassName) || (isIterated && fromImage.equals(fromTemplateClass)) || (Class.forName(fromImage).isAssignableFrom(from.getClass())))
						&& (toImage.equals(toClassName) || (isIterated && toImage.equals(toTemplateClass)) || (Class.forName(toImage).isAssignableFrom(to.getClass())))) {

						// A matching but excluded template does not end the loop, so a later
						// matching template that is not excluded can still make the result true.
						if (!edgeTemplate.isExcluded()) { // Found the Edge in the corresponding object graph template and it is not excluded
							foundLink = true;
							break;
						}
					} // end of if found aquivalent edge in template
				} // end of while more links in the template
			} // end of link != null
		} // end of try
		catch (WTIntrospectionException wtie) {

			throw new wt.util.WTException("Couldn't get LinkInfo from link.  " + wtie.getMessage());
		} catch (ClassNotFoundException cnfe) {

			throw new wt.util.WTException("class not found.  " + cnfe.getMessage());
		}

		return foundLink;
	}

	/**
	 * Decides whether the child joins the product graph and, if it does, records its node and the
	 * edge from its parent. There are three cases. With no parent and no link, the child is the
	 * root. A parent without a link gets a placeholder link and bypasses the template. Otherwise
	 * the link must match an edge template. Returns false for an excluded match or a duplicate
	 * child.
	 */
	private boolean processNode( Persistable from, Link link, Persistable to, int level, boolean duplicate)
		throws wt.util.WTException {
		boolean addTo = true;

		String fromClassName = null;
		
		String toClassName = to.getClass().getName();

		LinkInfo linkInfo = null;
		String linkClassName = null;
		BinaryLink binaryLink = null;
		RoleDescriptor roleA = null;
		RoleDescriptor roleB = null;

		ObjectGraphNode originNode = null;
		ObjectGraphNode neighborNode = null;
		ObjectGraphEdge objectEdge = null;
		String fromTemplateClass = null;
		String toTemplateClass = null;
		ObjectGraphNodeTemplate fromTemplateNode = null;
		ObjectGraphNodeTemplate toTemplateNode = null;
		ObjectGraphEdgeTemplate edgeTemplate = null;
		String edgeTemplateClass = null;
		boolean dontAdd = false;
		boolean excludedEdge = false;
		int addType = 0;
		boolean foundToNode = false;
		boolean foundLink = false;

		try {
			// Root case: the child's class must equal the template root image after both are
			// trimmed. An excluded root template stores nothing, yet the method still returns
			// true.
			if (from == null && link == null) {
				ObjectGraphNode node = objectGraphTemplate.getRoot();
				String templateNodeClassName = node.getInfo().getImage();
				String nodeClassName = to.getClass().getName();

				if (!nodeClassName.trim().equals(templateNodeClassName.trim())) {
					throw new WTException("PreviewProcessingModeVisitor found that Template and Persistable do no match");
				} else if (!node.isExcluded()) {
					// The product graph's existing root is reused instead of a new node, so
					// objectGraph must already hold a root. It is stored with the child's
					// identifier so that later children can find it as their origin.
					ObjectGraphNode newNode = objectGraph.getRoot();
					newNode.setExcluded(new Boolean(node.isExcluded()));
					storeObjectGraphNode(newNode, to);
				}
				addTo = true;
			} else {
				// A parent without a link bypasses the template. The child is added as an included
				// node, unless it is a duplicate, and joined by an included edge.
				if (link == null) {
					// faking a link so code below doesn't break
					try {
						link = (Link) ObjectToObjectLink.class.newInstance();
					} catch (IllegalAccessException iae) {
					} catch (InstantiationException ie) {
					}

					excludedEdge = false;

					fromClassName = from.getClass().getName();
					toClassName = to.getClass().getName();
					dontAdd = false;
					excludedEdge = false;
					addTo = true;

					System.out.println("link is null, make stuff anyway " + from.getClass().getName() + " to " + to.getClass().getName());

					// The origin is the stored node of the parent, found by object identifier. If
					// the parent was never stored, the origin is null.
					originNode = findObjectGraphNode(from);
					// A duplicate child reuses its stored node and makes the method return false,
					// but the edge is still recorded.
					if (!duplicate) {
						neighborNode = ObjectGraphNodeFactory.newNode(to, nodeImpl);
						neighborNode.setExcluded(new Boolean(dontAdd));

						storeObjectGraphNode(neighborNode, to);
						addTo = true;
					} else {
						neighborNode = findObjectGraphNode(to);
						addTo = false;
					}

					objectEdge = ObjectGraphEdgeFactory.newEdge(originNode, neighborNode, link, edgeImpl);
					objectEdge.setExcluded(new Boolean(excludedEdge));
					graphEdgeList.addElement(objectEdge);
				} else {
					fromClassName = from.getClass().getName();
					linkClassName = link.getClass().getName();
					toClassName = to.getClass().getName();

					fromTemplateClass = null;
					toTemplateClass = null;

					boolean isIterated = false;

					// For example, an iteration whose master has class M matches template images
					// naming either its own class or M.
					if (from instanceof Iterated) {
						isIterated = true;
						Persistable master = ((Iterated) from).getMaster();
						fromTemplateClass = master.getClass().getName();
						toTemplateClass = toClassName;
					}

					if (to instanceof Iterated) {
						isIterated = true;
						Persistable master = ((Iterated) to).getMaster();
						toTemplateClass = master.getClass().getName();
						if (fromTemplateClass == null) {
							fromTemplateClass = fromClassName;
						}
					}

					linkInfo = link.getLinkInfo();
					roleA = linkInfo.getRoleA();
					roleB = linkInfo.getRoleB();

					// Both branches below run the same template search. The split depends only on
					// whether the link is binary with both roles navigable.
					if (BinaryLink.class.isAssignableFrom(link.getClass()) && roleA.isNavigable() && roleB.isNavigable()) {
						// fromTemplateNode is found in three passes of falling precedence. The
						// first matches the exact class name, the second the master's class for
						// Iterated objects, and the third takes any template whose class is a
						// supertype of the parent's class. Within each pass the first match in
						// template order is kept.
						Enumeration enumeration = templateNodeList.elements();
						while (enumeration.hasMoreElements()) {
							ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

							if (aNode.getInfo().getImage().equals(fromClassName)) {
								if (null == fromTemplateNode)
									fromTemplateNode = aNode;
							}
						}

						if (fromTemplateNode == null && isIterated) {
							enumeration = templateNodeList.elements();
							while (enumeration.hasMoreElements()) {
								ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

								if (isIterated && aNode.getInfo().getImage().equals(fromTemplateClass)) {
									if (null == fromTemplateNode)
										fromTemplateNode = aNode;
								}
							}
						}

						if (fromTemplateNode == null) {
							enumeration = templateNodeList.elements();
							while (enumeration.hasMoreElements()) {
								ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

								if (Class.forName(aNode.getInfo().getImage()).isAssignableFrom(Class.forName(fromClassName))) {
									if (null == fromTemplateNode)
										fromTemplateNode = aNode;
								}
							}
						}

						if (fromTemplateNode != null) {

							String[] aliases = fromTemplateNode.getAliasList();
							String myAlias = fromClassName;
							// Tries the parent's own class name at n = 0, then each alias in turn.
							// For example, with two aliases the loop runs n = 0, 1, 2 using
							// fromClassName, aliases[0] and aliases[1], and it stops as soon as an
							// edge template matches.
							for (int n = 0; n <= aliases.length && !foundLink; n++) {

								if (n > 0) {
									myAlias = aliases[n - 1];

								}
								enumeration = templateEdgeList.elements();
								while (enumeration.hasMoreElements() && !foundLink) {
									edgeTemplate = (ObjectGraphEdgeTemplate) enumeration.nextElement();
									edgeTemplateClass = edgeTemplate.getInfo().getImage();
									String fromImage = ((ObjectGraphNode) edgeTemplate.getOrigin()).getInfo().getImage();
									String toImage = ((ObjectGraphNode) edgeTemplate.getNeighbor()).getInfo().getImage();

									// An edge template matches when its image equals the link
									// class name, its origin fits the alias, the master class or a
									// supertype of the parent, and its neighbour fits the child in
									// the same ways. The supertype test uses the parent's real
									// class, whichever alias is being tried.
									if (edgeTemplateClass.equals(linkClassName)
										&& (fromImage.equals(myAlias) || (isIterated && fromImage.equals(fromTemplateClass)) || (Class.forName(fromImage).isAssignableFrom(from.getClass())))
										&& (toImage.equals(toClassName) || (isIterated && toImage.equals(toTemplateClass)) || (Class.forName(toImage).isAssignableFrom(to.getClass())))) {
										foundLink = true;

										// A matching but excluded edge template ends the search
										// with nothing added, and dontAdd makes the method return
										// false.
										if (edgeTemplate.isExcluded()) { // Found the Edge in the corresponding object graph
											// template, But it Excluded! -
											// SO DONT_USE

											dontAdd = true;
										} else {
											// The target template node is looked up by exact class
											// first. If that target template is excluded, the
											// method returns false at once without adding a node or
											// an edge.
											enumeration = templateNodeList.elements();
											// The outer edge loop's enumeration is reused for this
											// node scan. The outer loop still ends because
											// foundLink is now true.
											while (enumeration.hasMoreElements()) {
												ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

												if (aNode.getInfo().getImage().equals(toClassName)) {
													if (null == toTemplateNode) {
														toTemplateNode = aNode;
														if (toTemplateNode.isExcluded()) { // dont add the node inspite of the
															// edge being OK
															return false;
														} else if (fromTemplateNode != null) {
															// if edge is in the temlate, so are the
															// nodes
															foundToNode = true;
															break;
														}
													}
												}
											}

											// the objects weren't found in the template even though the link was if the link is in there - it means something has gone wrong!!
											if (!foundToNode) {
												System.out.println("DID NOT GET IT");
												
												// Fallback lookup for the child's template node: the
												// master class for Iterated children, or any
												// template whose class is a supertype of the child's
												// class, first in template order.
												enumeration = templateNodeList.elements();
												while (enumeration.hasMoreElements()) {
													ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();
													String aNodeClsNamString = aNode.getInfo().getImage();

													if ((isIterated && aNodeClsNamString.equals(toTemplateClass)) || (Class.forName(aNodeClsNamString).isAssignableFrom(to.getClass()))) {
														if (null == toTemplateNode) {
															toTemplateNode = aNode;
															if (toTemplateNode.isExcluded()) { // dont add the node inspite of the
																// edge being OK
																return false;
															} else if (fromTemplateNode != null) {
																// if edge is in the temlate, so are the
																// nodes
																foundToNode = true;
																break;
															}
														}
													}
												}
											}

											// When no template node fits the child, a WTException
											// is thrown even though the edge matched.
											if (foundToNode) {
												boolean fromNodeExcluded = toTemplateNode.isExcluded();
												boolean edgeExcluded = edgeTemplate.isExcluded();

												// Outside preview mode, excluded parts are left out
												// of the graph entirely, and traversal does not
												// continue below them.
												if ((fromNodeExcluded || edgeExcluded) && !isPreview()) {
													return false;
												}

												// A new neighbour is marked excluded when
												// fromNodeExcluded, which holds the child template's
												// flag, is set or when its origin node is excluded.
												// This carries an excluded parent's state down to
												// its child.
												originNode = findObjectGraphNode(from);
												if (!duplicate) {
													neighborNode = ObjectGraphNodeFactory.newNode(to, nodeImpl);
													neighborNode.setExcluded(new Boolean(fromNodeExcluded));

													if (fromNodeExcluded || originNode.isExcluded()) {
														neighborNode.setExcluded(new Boolean(true));
													} else {
														neighborNode.setExcluded(new Boolean(false));
													}
													storeObjectGraphNode(neighborNode, to);
													addTo = true;
												} else {
													// For a duplicate child in preview mode, an earlier
													// exclusion is cleared once the child is reached
													// through a path whose origin is included.
													neighborNode = findObjectGraphNode(to);
													if (neighborNode.isExcluded()) {
														if (isPreview() && !fromNodeExcluded && !originNode.isExcluded()) {
															neighborNode.setExcluded(new Boolean(false));
														}
													}
													addTo = false;
												}
												// The edge is added for new and duplicate children
												// alike and carries the edge template's exclusion
												// flag.
												objectEdge = ObjectGraphEdgeFactory.newEdge(originNode, neighborNode, link, edgeImpl);
												objectEdge.setExcluded(new Boolean(edgeExcluded));
												graphEdgeList.addElement(objectEdge);
											} else {
												throw new WTException("processNode() found link in Template but not nodes");
											} // no toNode Template for the fromNode
										}
									} // end of if found aquivalent edge in template
								} // end of found link
							} // end of loop through aliases for initial node
						} else {
							throw new WTException("Couldn't find fromTemplateNode!!!!  So can't get aliases");
						}
					} else {
						System.out.println("DEBUG: PreviewProcessingModeVisitor:  NOT BINARY LINK!!");
						//Not BinaryLink or Both Sides NOT navigable
						fromTemplateNode = null;

						// Runs the same three-pass search as the navigable binary branch: exact
						// class, then master class, then supertype, keeping the first match.
						Enumeration enumeration = templateNodeList.elements();
						while (enumeration.hasMoreElements()) {
							ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

							if (aNode.getInfo().getImage().equals(fromClassName)) {
								if (null == fromTemplateNode)
									fromTemplateNode = aNode;
							}
						}

						if (fromTemplateNode == null && isIterated) {
							enumeration = templateNodeList.elements();
							while (enumeration.hasMoreElements()) {
								ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

								if (isIterated && aNode.getInfo().getImage().equals(fromTemplateClass)) {
									if (null == fromTemplateNode)
										fromTemplateNode = aNode;
								}
							}
						}

						if (fromTemplateNode == null) {
							enumeration = templateNodeList.elements();
							while (enumeration.hasMoreElements()) {
								ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

								if (Class.forName(aNode.getInfo().getImage()).isAssignableFrom(Class.forName(fromClassName))) {
									if (null == fromTemplateNode)
										fromTemplateNode = aNode;
								}
							}
						}

						if (fromTemplateNode != null) {
							String[] aliases = fromTemplateNode.getAliasList();
							String myAlias = fromClassName;
							// The alias loop, edge matching, node lookup and graph updates below
							// mirror the binary branch step for step.
							for (int n = 0; n <= aliases.length && !foundLink; n++) {

								if (n > 0) {

									myAlias = aliases[n - 1];
								}
								enumeration = templateEdgeList.elements();
								while (enumeration.hasMoreElements() && !foundLink) {
									edgeTemplate = (ObjectGraphEdgeTemplate) enumeration.nextElement();
									edgeTemplateClass = edgeTemplate.getInfo().getImage();
									String fromImage = ((ObjectGraphNode) edgeTemplate.getOrigin()).getInfo().getImage();
									String toImage = ((ObjectGraphNode) edgeTemplate.getNeighbor()).getInfo().getImage();

									if (edgeTemplateClass.equals(linkClassName)
										&& (fromImage.equals(myAlias) || (isIterated && fromImage.equals(fromTemplateClass)) || (Class.forName(fromImage).isAssignableFrom(from.getClass())))
										&& (toImage.equals(toClassName) || (isIterated && toImage.equals(toTemplateClass)) || (Class.forName(toImage).isAssignableFrom(to.getClass())))) {
										foundLink = true;

										if (edgeTemplate.isExcluded()) { // Found the Edge in the corresponding object graph
											// template, But it Excluded! -
											// SO DONT_USE

											dontAdd = true;
										} else {
											enumeration = templateNodeList.elements();
											while (enumeration.hasMoreElements()) {
												ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();

												if (aNode.getInfo().getImage().equals(toClassName)) {
													if (null == toTemplateNode) {
														toTemplateNode = aNode;
														if (toTemplateNode.isExcluded()) { // dont add the node inspite of the
															// edge being OK
															return false;
														} else if (fromTemplateNode != null) {
															// if edge is in the temlate, so are the
															// nodes
															foundToNode = true;
															break;
														}
													}
												}
											}

											// the objects weren't found in the template even though the link was if the link is in there - it means something has gone wrong!!
											if (!foundToNode) {
												System.out.println("DID NOT GET IT");
												
												enumeration = templateNodeList.elements();
												while (enumeration.hasMoreElements()) {
													ObjectGraphNodeTemplate aNode = (ObjectGraphNodeTemplate) enumeration.nextElement();
													String aNodeClsNamString = aNode.getInfo().getImage();

													if ((isIterated && aNodeClsNamString.equals(toTemplateClass)) || (Class.forName(aNodeClsNamString).isAssignableFrom(to.getClass()))) {
														if (null == toTemplateNode) {
															toTemplateNode = aNode;
															if (toTemplateNode.isExcluded()) { // dont add the node inspite of the
																// edge being OK
																return false;
															} else if (fromTemplateNode != null) {
																// if edge is in the temlate, so are the
																// nodes
																foundToNode = true;
																break;
															}
														}
													}
												}
											}

											if (foundToNode) {
												addType = !duplicate ? 1 : 0;

												boolean fromNodeExcluded = toTemplateNode.isExcluded();
												boolean edgeExcluded = edgeTemplate.isExcluded();

												if ((fromNodeExcluded || edgeExcluded) && !isPreview()) {
													return false;
												} else {
													originNode = findObjectGraphNode(from);
													if (!duplicate) {
														neighborNode = ObjectGraphNodeFactory.newNode(to, nodeImpl);
														neighborNode.setExcluded(new Boolean(fromNodeExcluded));

														if (fromNodeExcluded || originNode.isExcluded()) {
															neighborNode.setExcluded(new Boolean(true));
														} else {
															neighborNode.setExcluded(new Boolean(false));
														}
														storeObjectGraphNode(neighborNode, to);
														addTo = true;
													} else {
														neighborNode = findObjectGraphNode(to);
														if (neighborNode.isExcluded()) {
															if (isPreview() && !fromNodeExcluded && !originNode.isExcluded()) {
																neighborNode.setExcluded(new Boolean(false));
															}
														}
														addTo = false;
													}
													objectEdge = ObjectGraphEdgeFactory.newEdge(originNode, neighborNode, link, edgeImpl);

													objectEdge.setExcluded(new Boolean(edgeExcluded));
													graphEdgeList.addElement(objectEdge);
												}
											} else {
												throw new WTException("processNode() found link in Template but not nodes");
											} // no toNode Template for the fromNode
										}
									} // end of if found aquivalent edge in template

								} // end of found link
							} // end of loop through aliases for initial node
						} else {
							throw new WTException("Couldn't find fromTemplateNode!!!!  So can't get aliases");
						}
					} // Not Binarylink or both sides NOT navigable
				}
			} // from and link is  null
		} catch (WTPropertyVetoException wtpve) {
			throw new wt.util.WTException("Couldn't create newNode or newEdge for object's ObjectGraph in processNode()" + wtpve.getMessage());
		} catch (WTIntrospectionException wtie) {

			throw new wt.util.WTException("Couldn't get LinkInfo from link.  " + wtie.getMessage());
		} catch (ClassNotFoundException cnfe) {

			throw new wt.util.WTException("class not found.  " + cnfe.getMessage());
		}

		// True when the child was newly stored and no matching edge template was excluded. It is
		// also true when no edge template matched at all, although nothing was added in that case.
		return addTo && !dontAdd;
	}

	/**
	 * Appends the node and the identifier together, so index i in graphNodeList and in objectIDs
	 * always refers to the same persistable. The persistable must have persist info.
	 */
	private void storeObjectGraphNode(ObjectGraphNode node, Persistable p) {
		graphNodeList.addElement(node);

		objectIDs.addElement(p.getPersistInfo().getObjectIdentifier());
	}

	/**
	 * Searches newest first, so if an identifier was stored twice, the latest node is returned.
	 * Returns null when the persistable has never been stored.
	 */
	private ObjectGraphNode findObjectGraphNode(Persistable p) {
		ObjectGraphNode node = null;

		for (int i = graphNodeList.size() - 1; i >= 0; i--) {
			if (((ObjectIdentifier) objectIDs.elementAt(i)).equals(p.getPersistInfo().getObjectIdentifier())) {
				node = (ObjectGraphNode) graphNodeList.elementAt(i);
				break;
			}
		}
		return node;
	}

	/**
	 * Works like the two-name constructor but also sets preview. Preview is read only by
	 * processNode, for duplicate exclusion and for the check on excluded matches.
	 */
	public ApplicationProcessingModeVisitor(String nodeImplName, String edgeImplName, boolean preview) {
		this(nodeImplName, edgeImplName);
		this.preview = preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public boolean isPreview(){
		return preview;
	}

	/**
	 * Defaults to false, so excluded matches are dropped unless preview is switched on.
	 */
	boolean preview = false;


}
