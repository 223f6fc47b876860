/*
 * ResultGraph builds an in-memory directed graph of persisted Iterated or Mastered objects, either
 * from an object collection plus a link collection or from pairs of objects. GraphBuilder gathers
 * nodes keyed by object identifier and by master identifier, and resolves each link's endpoints to
 * nodes. It collects each node's parent and child links in NodeInfo records, hands them to the
 * nodes, and then rebuilds the inherited node and link lists before populate calls initGraph.
 * oidNodeMap and oidLinkMap outlive a populate call, so a later populate merges into the existing
 * graph rather than replacing it. When an iteration arrives for a master that is held by a node,
 * the iteration replaces the master node; nodes that still hold a master are reported as
 * incomplete.
 */
package wt.epm.util.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionForeignKey;
import wt.vc.VersionToVersionLink;

/**
 * A graph of result objects and the links between them.
 * 
 */
public class ResultGraph
        extends AbstractGraph<ResultGraph.Node, ResultGraph.Link>
        implements PopulatableResult {
    /**
     * Shared by all instances and assigned once in the static initializer below.
     */
    private static EPMLogger logger = null;
    static { logger = EPMLogger.getLogger(ResultGraph.class.getName()); }

    /**
     * Every node in the graph, keyed by the identifier of its node object: an iteration's own
     * identifier, or a master's. Kept across populate calls, so a later populate adds to the
     * existing graph.
     */
    protected final Map<ObjectIdentifier, Node> oidNodeMap =
        new HashMap<ObjectIdentifier, Node>();
    /**
     * Links built from BinaryLinks, keyed by the link's identifier and used to skip a link already
     * seen. Edges built from object pairs are never put here.
     */
    protected final Map<ObjectIdentifier, Link> oidLinkMap =
        new HashMap<ObjectIdentifier, Link>();
    
    /**
     * The inherited node and link lists start empty; GraphBuilder replaces or extends them.
     */
    public ResultGraph() {
        nodes = new ArrayList<Node>();
        links = new ArrayList<Link>();
    }

    /**
     * @see wt.epm.util.graph.PopulatableResult#populate
     */
    public void populate(WTCollection objList, WTCollection linkList)
             throws WTException {
        // The dump loops make a pass over both collections, so they run only when debug logging is
        // on.
        if (logger.isDebugEnabled()) {
            logger.debug(" ResultGraph.populate " + objList.size() + " " +
                linkList.size() );
    
            Iterator i = objList.persistableIterator();
            while (i.hasNext()) {
                Object J = i.next();
                logger.debug("     " + J.getClass() + "/t " + J );
            }
        
            for (Object linkObj : linkList) {
                logger.debug("     "  + linkObj.getClass() + "/t " + linkObj);
            }
        }
        // A new builder is made per call, and its constructor seeds from nodes already in
        // oidNodeMap, so earlier nodes and links are kept and new ones are merged in. initGraph is
        // called only after the builder has replaced the node and link lists.
        new GraphBuilder(objList, linkList).buildGraph();
        initGraph();
    }

    public void populate(ArrayList objList)
             throws WTException {
        
    	logger.debug(" ResultGraph.populate from pairs" + objList.size() );
        // Each element is expected to be a two-element Persistable array. The builder gets null
        // collections because only its pair-based buildGraph is used here.
        new GraphBuilder(null,null).buildGraph(objList);
        initGraph();
    }

    public void rePopulate(WTCollection objList, WTCollection linkList)
             throws WTException {
        // The graph is not cleared first, so the given objects and links are added to what is
        // already there.
        populate(objList,linkList);
    }
    
    public void rePopulate(ArrayList objList)
    throws WTException {
        // As above, pairs are merged into the existing graph rather than replacing it.
        populate(objList);
    }

    /**
     * Constructs the graph from an object collection \ link collection.
     * 
     */
    protected class GraphBuilder {
    	
        /**
         * Inputs for buildGraph(); both are null when the builder is created for pair input.
         */
        protected final WTCollection objList;
        protected final WTCollection linkList;
        
        /**
         * Maps a master's identifier to the one node currently standing for it, either the master
         * itself or an iteration that replaced it. addNode uses it to detect a second object of
         * the same master.
         */
        protected Map<ObjectIdentifier, Node> masterMap = 
    		new HashMap<ObjectIdentifier, Node>();
        /**
         * Masters for which two different iterations were added; an ObjectToObjectLink pointing at
         * such a master is rejected.
         */
        protected Map<ObjectIdentifier, Node> duplicateMasterMap = 
    		new HashMap<ObjectIdentifier, Node>();
        /**
         * Built lazily by getBranchMap and null until the first VersionToVersionLink is resolved.
         */
        protected Map<Long, ObjectIdentifier> branchMap;
        /**
         * Build-time parent and child lists per node, keyed like oidNodeMap. It is set to null
         * once a build finishes, so a builder can build only once.
         */
        protected Map<ObjectIdentifier, NodeInfo> infoMap =
             new HashMap<ObjectIdentifier, NodeInfo>();
        
        protected GraphBuilder(WTCollection objList, WTCollection linkList) {
            this.objList = objList;
            this.linkList = linkList;
            // Seeds the maps from nodes of an earlier populate. Each node's current parent and
            // child links become its starting lists, so new links are added alongside them when
            // the node is initialized again.
            if (oidNodeMap != null) {
                for (ObjectIdentifier oids : oidNodeMap.keySet()) {
                    Node n = oidNodeMap.get(oids);
                    ObjectIdentifier omoid =
                        PersistenceHelper.getObjectIdentifier(n.getMaster());
                    NodeInfo ni = new NodeInfo(n);
                    ni.parentsList = n.getParentLinks();
                    ni.childrenList = n.getChildLinks();
                    infoMap.put(oids, ni);
                    masterMap.put(omoid, n);
                }
            }
        }
        
        /**
         * Nodes must be gathered before links, because link endpoints are resolved against
         * masterMap and the branch map, both filled from these nodes.
         */
        protected void buildGraph() throws WTException {
            logger.debug("Building the ResultGraph ...");
            long startTime = System.currentTimeMillis();
            
            // Gather nodes
            for (Iterator i = objList.persistableIterator(); i.hasNext();) {
                Persistable p = (Persistable)i.next();
                // Checked here to give a message that names the class; the Node constructor
                // enforces the same rule.
                if ( !(p instanceof Iterated) &&
                     !(p instanceof Mastered) ) {
                    throw new IllegalArgumentException(
                        "populated node object is neither Iterated nor Mastered: " +
                        p.getClass().getName());
                }
                // addNode may keep an existing node instead of this one, depending on what is
                // already registered for the same master.
                addNode(PersistenceHelper.getObjectIdentifier(p), newNode(p));
            }
            
            // Gather links
            logger.debug("  Gathering links ...");
            for (Iterator i = linkList.persistableIterator(); i.hasNext();) {
                BinaryLink binaryLink = (BinaryLink)i.next();
                ObjectIdentifier linkOid =
                     PersistenceHelper.getObjectIdentifier(binaryLink);
                logger.debug("  adding link OId=" + linkOid);
                
                // Determine the endpoint Node object identifiers
                ObjectIdentifier oidA = null;
                ObjectIdentifier oidB = null;
                
                // Version links refer to a branch rather than a specific iteration, so each end
                // resolves to the node with the highest identifier in that branch. An unknown
                // branch throws IllegalStateException.
                if (binaryLink instanceof VersionToVersionLink) {
                    VersionToVersionLink l = (VersionToVersionLink)binaryLink;
                    oidA = getObjectByBranchId((VersionForeignKey)
                            l.getRoleAObjectRef().getKey());
                    oidB = getObjectByBranchId((VersionForeignKey)
                            l.getRoleBObjectRef().getKey());
                } else if (binaryLink instanceof ObjectToObjectLink) {
                    ObjectToObjectLink l = (ObjectToObjectLink)binaryLink;
                    // Role A and role B identifiers are used as given; role B is redirected below
                    // when it refers to a master.
                    oidA = (ObjectIdentifier)l.getRoleAObjectId();
                    oidB = (ObjectIdentifier)l.getRoleBObjectId();
                    Class bClass =
                         ((ObjectReference)l.getRoleBObjectRef()).getReferencedClass();
                    // A link to a master is redirected to whatever node stands for that master.
                    // The master must already be registered and must not have two iterations.
                    if (Mastered.class.isAssignableFrom(bClass)) {
                        
                        // Find the node registered for the linked master
                        ObjectIdentifier linkedMasterOid = oidB;
                        Node n = masterMap.get(linkedMasterOid);
                        if (n == null) {
                            throw new IllegalArgumentException(
                                    "Linked object not found for master ID: " +
                                    linkedMasterOid);
                        }
                        if (duplicateMasterMap.containsKey(linkedMasterOid)) {
                        	String msg = "Duplicate iteration for master ID = " +
                        	    linkedMasterOid;
                        	logger.error(msg);
                        	throw new IllegalStateException(msg);
                        }
                        // Example: if master 5 was replaced by iteration 9, oidB changes from 5 to
                        // 9.
                        oidB = PersistenceHelper.getObjectIdentifier(n.getNodeObject());
                    }
                } else {
                    throw new IllegalArgumentException(
                        "Unsupported link class: " + binaryLink.getClass().getName());
                }
                
                // Get the existing Node objects
                Node nA = getNode(oidA);
                // An endpoint not yet in the graph, such as role A of an ObjectToObjectLink, is
                // added from the link's own role object.
                if (nA == null) {
                    Persistable pA = binaryLink.getRoleAObject();
                    nA = addNode(oidA,newNode(pA));
                }
                Node nB = getNode(oidB);
                if (nB == null) {
                    Persistable pB = binaryLink.getRoleBObject();
                    nB = addNode(oidB, newNode(pB));
                }
                // Endpoints are added before this check, so a repeated link can still add nodes,
                // but it never adds a second edge.
                if (oidLinkMap.containsKey(linkOid)) {
                	continue;
                }
                // Role A becomes the parent end and role B the child end of the edge.
                Link l = newLink(binaryLink, nA, nB);
                oidLinkMap.put(linkOid, l);
                // The link is recorded on the build-time lists of both ends; nodes receive these
                // lists only in the loop below.
                infoMap.get(oidA).childrenList.add(l);
                infoMap.get(oidB).parentsList.add(l);
            } // <-- linkList.persistableIterator()
            
            // Have gathered all the links, now set up the nodes
            logger.debug("  Initializing nodes ...");
            // Each node gets its full parent and child lists at once, after every link is known.
            for (Iterator<NodeInfo> i = infoMap.values().iterator();
                 i.hasNext();) {
                NodeInfo ni = i.next();
                ni.node.initParents(ni.parentsList);
                ni.node.initChildren(ni.childrenList);
            }
            
            // Drop the build-time info and rebuild the node and link lists
            infoMap = null;
            // The node list follows HashMap iteration order, not input order.
            nodes = new ArrayList<Node>(oidNodeMap.values());
            
            Collection lc = oidLinkMap.values();
            // The link list is likewise rebuilt from oidLinkMap, so it includes links from earlier
            // populate calls.
            links = new ArrayList<Link>(lc);

            logger.trace("Building the ResultGraph completed: " + (System.currentTimeMillis() - startTime) + " ms");
        } // <-- buildGraph()
        
        /**
         * Built once per builder from the nodes present at the first call; nodes added afterwards
         * are not in it.
         */
        protected Map<Long, ObjectIdentifier> getBranchMap() {
            if (branchMap == null) {
                logger.debug(
                    "Building \"branch map\" ro resolve VersionToVersionLinks...");
                branchMap = new HashMap<Long, ObjectIdentifier>();
                for (Iterator<Node> i = oidNodeMap.values().iterator();
                     i.hasNext();) {
                    Node n = i.next();
                    logger.debug("  Node ID=" + n.getId() +
                    ", instanceof " + n.getNodeObject().getClass().getName());
                    // Only iterations carry a branch identifier, so master nodes are skipped.
                    if (n.getNodeObject() instanceof Iterated) {
                        Iterated iterated = (Iterated)n.getNodeObject();
                        ObjectIdentifier oid =
                             PersistenceHelper.getObjectIdentifier(iterated);
                        Long branchId = iterated.getBranchIdentifier();
                        logger.debug("  branchId=" + branchId);
                        ObjectIdentifier boid = branchMap.get(branchId);
                        // Example: if branch 7 holds iterations with ids 100 and 120, it maps to
                        // 120, whichever of the two is met first.
                        if (boid != null &&
                            oid.getId() <= boid.getId()) {
                            // Keep the "higher" oid
                            continue;
                        }
                        branchMap.put(branchId, oid);
                    }
                }
            }
            return branchMap;
        }
        
        /**
         * Duplicate pairs are ignored. Each valid pair becomes a parent-to-child edge from element
         * 0 to element 1, with no BinaryLink behind it.
         */
        protected void buildGraph(ArrayList objList) throws WTException {
            
            // Gather links in this list  	
            ArrayList tempLinkList = new ArrayList();
            ArrayList pairList = new ArrayList();
            for (Object obj : objList ) {	
                if (obj.getClass().isArray()) {
                    // Any other array type fails here with ClassCastException, and only indexes 0
                    // and 1 are read.
                    Persistable[] pair = (Persistable[]) obj;
                    // Skip pairs that were already added
                    if (!isPairinList(pairList, pair)) {
                        pairList.add(pair);
                        Persistable pOne =  pair[0];
                        Persistable pTwo =  pair[1];
                        if ((pOne instanceof Mastered || pOne instanceof Iterated) 
                            && 
                            (pTwo instanceof Mastered || pTwo instanceof Iterated)) { 
                            ObjectIdentifier oid1 = PersistenceHelper.getObjectIdentifier(pOne);
                            ObjectIdentifier oid2 = PersistenceHelper.getObjectIdentifier(pTwo);
                            // addNode returns the node kept for the master, which may be an
                            // earlier node rather than the one just created.
                            Node n1 = addNode(oid1,newNode(pOne));	
                            Node n2 = addNode(oid2, newNode(pTwo));		
                            // Pair edges have no link object, so they never enter oidLinkMap.
                            // getLink cannot find them, and getParentLinks and getChildLinks leave
                            // them out.
                            Link l = new Link(n1,n2);
                            tempLinkList.add(l);
                            // Looked up by the kept node's own object identifier, since that node
                            // may not be the one just created.
                            infoMap.get(PersistenceHelper.getObjectIdentifier(n1.getNodeObject())).childrenList.add(l);
                            infoMap.get(PersistenceHelper.getObjectIdentifier(n2.getNodeObject())).parentsList.add(l);
                        } else {
                            // A pair whose member is neither Mastered nor Iterated is logged and
                            // skipped, not rejected.
                            logger.error(" Wrong type: " + obj.getClass());
                        }
                    }
                } else { 
                    logger.error(" Wrong type: " + obj);
                }
            }
            
            // Have gathered all the links, now set up the nodes
            for (Iterator<NodeInfo> i = infoMap.values().iterator();
                 i.hasNext();) {
                NodeInfo ni = i.next();
                ni.node.initParents(ni.parentsList);
                ni.node.initChildren(ni.childrenList);
            }
            
            // Drop the build-time info and rebuild the node list
            infoMap = null;
            // Unlike buildGraph(), the link list is extended rather than rebuilt, so links from
            // earlier calls stay in it.
            nodes = new ArrayList<Node>(oidNodeMap.values());
            links.addAll(tempLinkList);
            
        } // <-- buildGraph()
        
        /**
         * Throws rather than returning null, so every version link end must match an iteration
         * already in the graph.
         */
        protected ObjectIdentifier getObjectByBranchId(VersionForeignKey fk) {
            Long branchId = new Long(fk.getBranchId());
            logger.debug("  looking for branchId=" + branchId);
            ObjectIdentifier oid = (ObjectIdentifier) getBranchMap().get(branchId);
            if (oid == null) {
                throw new IllegalStateException(
                    "Iterated node object not found for branch id = " + branchId);
            }
            return oid;
        }
        
        /**
         * Registers n under oddId unless another object of the same master is present. Example: a
         * master node under identifier 5, then iteration 9 of that master. The entries for 5 are
         * removed, 9 is added, and masterMap maps 5 to the iteration.
         */
        protected Node addNode(ObjectIdentifier oddId, Node n) {
        	ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(n.getMaster());
        	logger.debug("  addNode = " + oddId + " " + n );
            if (masterMap.containsKey(oid)) {
            	Node foundNode = (Node) masterMap.get(oid);
            	Persistable pOld = foundNode.getNodeObject();
            	Persistable pNew = n.getNodeObject();
            	// When the same object arrives again, the earlier node is kept and returned.
            	if ( pOld.equals(pNew) ) {
            		return foundNode;
            	}
            	// A master never replaces an iteration
        		if (pOld instanceof Iterated && pNew instanceof Mastered ) {
        			logger.warn("WARNING: Attempt to add master " + pNew + " with iteration " + pOld + 
        				" already present");
        			return foundNode;
        		} else if ( pNew instanceof Iterated && pOld instanceof Mastered){
                    logger.warn("WARNING: Replacing master " + pOld + 
                            " with iteration " + pNew );
                	// Removing the master's NodeInfo drops any links already gathered for that
                	// master node.
                	oidNodeMap.remove(oid);
                	infoMap.remove(oid);
        		} else {
        			// both are red, no need to replace.... let parents and children sort itself out.
        			logger.warn("WARNING: Duplicate iteration for master ID = " + oid);
        			// Both objects are iterations. The new one becomes the node for the master,
        			// and the master is marked so that a later ObjectToObjectLink to it throws
        			// IllegalStateException.
        			oidNodeMap.remove(oid);
        			infoMap.remove(oid);
        			duplicateMasterMap.put(oid,foundNode);  // use to resolve parent/child relationships of the red
        		}
            }
            
            oidNodeMap.put(oddId, n);
            infoMap.put(oddId, new NodeInfo(n));
            masterMap.put(oid, n);
            logger.debug("  added Node OID = " + oddId);
            return n;
        }

        /**
         * Compares only the numeric id of each member's identifier, in order, so (A,B) and (B,A)
         * count as different pairs. Each call scans the whole list, which makes pair input
         * quadratic in its size.
         */
        protected boolean isPairinList(ArrayList pairList, Persistable[] pair) {
            boolean match = false;
            for ( Object lps : pairList ) {
                Persistable[] listpair = (Persistable[]) lps;
                long list_oidA = PersistenceHelper.getObjectIdentifier(listpair[0]).getId();
                long list_oidB = PersistenceHelper.getObjectIdentifier(listpair[1]).getId();
                long cur_oidA = PersistenceHelper.getObjectIdentifier(pair[0]).getId();
                long cur_oidB = PersistenceHelper.getObjectIdentifier(pair[1]).getId();
                if (list_oidA == cur_oidA && list_oidB == cur_oidB ) {
                    match = true;
                }
            }
            return match;
        }
        
    } // <-- GraphBuilder

    /**
     * Pairs a node with the links gathered for it during a build, until initParents and
     * initChildren receive them.
     */
    protected static class NodeInfo {
        final Node node;
        List<Link> parentsList = new LinkedList<Link>();
        List<Link> childrenList = new LinkedList<Link>();
        NodeInfo(Node n) {
            node = n;
        }
    }

    /**
     * Allows subclasses to override creating nodes.
     * 
     * @param nodeObj
     *            The object contained within the result graph node.
     * @return a new Node instance.
     */
    protected Node newNode(Persistable nodeObj) {
        // Throws IllegalArgumentException for null or for an object that is neither Iterated nor
        // Mastered.
        return new Node(nodeObj);
    }

    /**
     * Allows subclasses to override creating links between nodes
     * 
     * @param wro
     *            The link object used to construct the new link.
     * @param fromNode
     *            source node for the new link.
     * @param toNode
     *            destination node for the new link.
     * @return a new link between the given nodes.
     */ 
    protected Link newLink(BinaryLink wro, Node fromNode, Node toNode) {
        logger.debug("  adding link [" + fromNode.nodeObject + " : " + toNode.nodeObject + "]");
        // As called from buildGraph, fromNode is role A's node and toNode is role B's node.
        return new Link(wro, fromNode, toNode);
    }
    
    /**
     * Finds the un-replaced master node objects
     * 
     * @return an array of incomplete result graph nodes.
     */
    public final Node[] getIncompleteNodes() {
        // Scans the current node list, so the result follows its order and is empty when every
        // node holds an iteration.
        List<Node> l = new LinkedList<Node>();
        for (GraphNode<Node, Link> gn : nodes) {
        	Node n = (Node)gn;
        	if (n.isIncomplete()) {
        		l.add(n);
        	}
        }
        return l.toArray(new Node[l.size()]);
    }
    
    /**
     * @param oid
     *            node object identifier
     * @return the result graph node with the given object identifier; the
     *         result might be null if the object was a link.
     */
    public final Node getNode(ObjectIdentifier oid) {
        // Lookup is by the node object's own identifier. Once a master has been replaced by an
        // iteration, the master's identifier no longer finds a node.
        return (Node) oidNodeMap.get(oid);
    }

    public final Node getNode(Iterated iteratedObject) {
        return (Node) oidNodeMap.get(
        		PersistenceHelper.getObjectIdentifier(iteratedObject));
    }
    
    /**
     * @param oid
     *            link object identifier
     * @return the result graph link with the given object identifier; the
     *         result might be null if the object is a node.
     */
    public final Link getLink(ObjectIdentifier oid) {
        // Only links built from a BinaryLink are registered, so pair edges are never returned.
        return (Link) oidLinkMap.get(oid);
    }
    
    public final Link getLink(BinaryLink linkObject) {
        return (Link) oidLinkMap.get(
        		PersistenceHelper.getObjectIdentifier(linkObject));
    }
    
    /**
     * Each value is built through getChildren, so it is a list of the child nodes' Persistable
     * objects.
     */
    public WTKeyedMap mapGraphNodes() {
        WTKeyedMap oidChildrenMap = new WTKeyedHashMap();
        for (Node node : getNodes()) {
            Persistable p = node.getNodeObject();
            List<Persistable> children =
                getChildren(PersistenceHelper.getObjectIdentifier(p));
            oidChildrenMap.put(p, children);
        }
        return oidChildrenMap;
    }
    
    /**
     * Values come from getChildLinks, which drops pair-built edges, so a node can map to an empty
     * list while still having children.
     */
    public WTKeyedMap mapGraphLinks() {
        WTKeyedMap oidChildrenMap = new WTKeyedHashMap();
        for (Node node : getNodes()) {
            Persistable p = node.getNodeObject();
            List<BinaryLink> children =
                getChildLinks(PersistenceHelper.getObjectIdentifier(p));
            oidChildrenMap.put(p, children);
        }
        return oidChildrenMap;
    }
    
    /**
     * @param oid
     *            node object identifier
     * @return a list of parents as Persistable objects or an empty list if
     *         there are no parents.
     */
    public final List<Persistable> getParents(ObjectIdentifier oid) {
        // An identifier with no node leaves n null, and the next line throws NullPointerException.
        Node n = getNode(oid);
        List<Persistable> lp = new ArrayList<Persistable>(n.getParentLinks()
                .size());
        for (Node child : n.getParents()) {
            lp.add(child.getNodeObject());
        }
        return lp;
    }
    
    public final List<Persistable> getParents(Iterated iteratedObject) {
        return getParents(PersistenceHelper.getObjectIdentifier(iteratedObject));
    }
    
    /**
     * @param oid
     *            node object identifier
     * @return a list of children as Persistable objects or an empty list if
     *         there are no children.
     */
    public final List<Persistable> getChildren(ObjectIdentifier oid) {
        // As with getParents, an unknown identifier throws NullPointerException here.
        Node n = getNode(oid);
        List<Persistable> lp = new ArrayList<Persistable>(n.getChildLinks()
                .size());
        for (Node child : n.getChildren()) {
            lp.add(child.getNodeObject());
        }
        return lp;
    }
    
    /**
     * @param iteratedObject
     * @return a list of children as Persistable objects or an or an empty list
     *             if there are no children.
     */
    public final List<Persistable> getChildren(Iterated iteratedObject) {
        return getChildren(
        		PersistenceHelper.getObjectIdentifier(iteratedObject));
    }
     
    /**
     * @param oid
     *            source node object identifier for the origin of the link
     * @return parent links to this node or an empty list if there are no
     *         parents.
     */
    public final List<BinaryLink> getParentLinks(ObjectIdentifier oid) {
        // Throws NullPointerException for an unknown identifier. Edges with no link object are
        // skipped, so the list can be shorter than the node's parent links.
        List<Link> ll = getNode(oid).getParentLinks();
        List<BinaryLink> lp = new ArrayList<BinaryLink>(ll.size());
        for (Link l : ll) {
            if (l.getLinkObject() != null) {
                lp.add(l.getLinkObject());
            }
        }
        return lp;
    }
    
    public final List<BinaryLink> getParentLinks(Iterated iteratedObject) {
        return getParentLinks(PersistenceHelper.getObjectIdentifier(iteratedObject));
    }
    
    /**
     * @param oid
     *            source node object identifier for the origin of the link
     * @return child links from this node or an empty list if there are no
     *         children.
     */
    public final List<BinaryLink> getChildLinks(ObjectIdentifier oid) {
        // Same rules as getParentLinks, applied to the child side.
        List<Link> ll = getNode(oid).getChildLinks();
        List<BinaryLink> lp = new ArrayList<BinaryLink>(ll.size());
        for (Link l : ll) {
            if (l.getLinkObject() != null) {
                lp.add(l.getLinkObject());
            }
        }
        return lp;
    }
    
    public final List getChildLinks(Iterated iteratedObject) {
        return getChildLinks(
            PersistenceHelper.getObjectIdentifier(iteratedObject));
    }
    
    /**
     * The types of nodes in the result graph.
     * 
     * This version of a node may contain an iterated part or a mastered part.
     * 
     */
    public static class Node extends GraphNode<Node, Link> {
        
        /**
         * Either an iteration or a master, as checked in the constructor; never null.
         */
        protected final Persistable nodeObject;
        
        public String toString() {
            String s = super.toString();
            return s + " " + EPMLogHelper.toString(nodeObject);
        }
        
        protected Node(Persistable nodeObj) {
            if (nodeObj == null) {
                throw new IllegalArgumentException(
                    "Referenced node object is null");
            }
            if (!(nodeObj instanceof Iterated) && !(nodeObj instanceof Mastered)) {
                throw new IllegalArgumentException(
                    "Referenced node object must be Iterated or Mastered");
            }
            nodeObject = nodeObj;
        }
        
        public Persistable getNodeObject() {
            return nodeObject;
        }
        
        public Iterated getIterated() {
            return (nodeObject instanceof Iterated) ? (Iterated) nodeObject :
                null;
        }
        
        /**
         * For an iteration this returns its own master, so an iteration and its master share the
         * same key in masterMap.
         */
        public Mastered getMaster() {
            if (nodeObject instanceof Iterated) {
                return ((Iterated) nodeObject).getMaster();
            } else 
            if (nodeObject instanceof Mastered) {
                return (Mastered) nodeObject;
            } else {
                return null;
            }
        }

        /**
         * @return true if this node is a Mastered object and thus is the
         *         "red" part of a red to a blue part. 
         */
        public boolean isIncomplete() {
            // True while the node still holds the master itself; addNode replaces such a node when
            // an iteration of the same master arrives.
            return nodeObject instanceof Mastered;
        }
    }

    /**
     * The type of edges between nodes in the results graph.
     * 
     */
    public static class Link extends GraphEdge<Node> {
        
        /**
         * Null for edges built from object pairs.
         */
        private final BinaryLink linkObject;
        
        protected Link(Node fromNode, Node toNode) {
            super(fromNode, toNode);
            linkObject = null;
        }
        
        protected Link(BinaryLink lObject, Node fromNode, Node toNode) {
            super(fromNode, toNode);
            linkObject = lObject;
        }
        
        public BinaryLink getLinkObject() {
            return linkObject;
        }
        
        public String toString() {
            return super.toString() + " Object " + getLinkObject();
        }
    }
}
