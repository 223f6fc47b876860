package wt.epm.util.graph;

import java.util.ArrayList;
import java.util.List;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * The tree of results.
 * 
 * Exposes the tree construction method of the ResultGraph superclass.
 * 
 */
public class ResultTree extends ResultGraph {
    
    /**
     * @see wt.epm.util.graph.PopulatableResult#populate
     */
    public void populate(WTCollection objList, WTCollection linkList)
             throws WTException {
        super.populate(objList, linkList);
    }
    
    /**
     * @see wt.epm.util.graph.PopulatableResult#populate
     */
    public void populate(ArrayList objList)
             throws WTException {
        super.populate(objList);
    }

    /**
     * @param ta
     *            a GraphAnalyser to constrain the tree structure to a "pure"
     *            tree with only own links; if null, the graph's own root
     *            nodes are returned.
     * @return A list of the roots of the trees found in this tree as constrained
     *         by ta
     */
    public List<Node> getRootNodes(GraphAnalyser<Node, Link> ta) {
        List<Node> l = null;
        
        // Without an analyser, every root of the whole graph is returned, including nodes reached
        // only by links that are not tree links.
        if (ta == null) {
            l = super.getRootNodes();
        } else {
            l = ta.getRootNodes();
        }
        return l;
    }

    /**
     * @param node
     *            the source node object
     * @param ta
     *            a GraphAnalyser to constrain the tree structure to a "pure"
     *            tree with only own links; must not be null.
     * @return parent link from this node as constrained by ta
     */
    public final Link getParentLink(Node node, GraphAnalyser<Node, Link> ta) {
        // Returns the first parent link the analyser accepts as a tree link, or null for a root or
        // when none is accepted.
        for (Link tc : node.getParentLinks()) {
            if (ta.isTreeLink(tc)) {
                return tc;
            }
        }
        return null;
    }

    public final BinaryLink getParentLink(ObjectIdentifier oid, GraphAnalyser<Node, Link> ta) {
        // Fails with a NullPointerException when no node has this id, and also when ta is null.
        Link n = getParentLink(getNode(oid), ta);
        return (n != null) ? n.getLinkObject() : null;
    }

    /**
     * @see ResultTree#getParentLink(ObjectIdentifier, GraphAnalyser)
     */
    public final BinaryLink getParentLink(Iterated obj, GraphAnalyser<Node, Link> ta) {
        return getParentLink(PersistenceHelper.getObjectIdentifier(obj) , ta);
    }

    /**
     * @param oid
     *            the source node object identifier
     * @param ta
     *            a GraphAnalyser to constrain the tree structure to a "pure"
     *            tree with only own links; must not be null.
     * @return the Iterated part of the parent node of the given node
     */
    public final Iterated getParent(ObjectIdentifier oid, GraphAnalyser<Node, Link> ta) {
        Link n = getParentLink(getNode(oid), ta);
        // Null when there is no tree parent, and also when the parent node holds only a master.
        return (n == null) ? null : n.getParentNode().getIterated();
    }

    /**
     * @see ResultTree#getParent(ObjectIdentifier, GraphAnalyser)
     */
    public final Iterated getParent(Iterated node, GraphAnalyser<Node, Link> ta) {
        return getParent(PersistenceHelper.getObjectIdentifier(node), ta);
    }

}
