/*
 * Holds a graph as two lists, one of nodes and one of links, and numbers each node and link by its
 * position in its list. A subclass fills the lists in populate or rePopulate; initGraph then sets
 * the ids, logs the structure at trace level and runs checkConsistency, which rejects any link or
 * end node left with a negative id. Read-only accessors expose the lists, their sizes and the
 * parentless root nodes.
 */
package wt.epm.util.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Node and edge types are bound to each other, so a node's parent and child links and a link's
 * nodeA and nodeB are typed without casts.
 */
public abstract class AbstractGraph<V extends GraphNode<V,E> , E extends GraphEdge<V>> implements Serializable {

	/////     -------------------------------------------------------------------------
	/////     All Graph Implementations should extend this Class
	/////     Nodes and Edges get their ids from their positions in the lists.
	/////     -------------------------------------------------------------------------


	protected  List<V> nodes;
	/**
	 * Both lists are read without null checks by initGraph and the accessors, so they must be set
	 * before any of them runs.
	 */
	protected  List<E> links;

	private static Logger logger = null;
	static {
		logger = LogR.getLogger (AbstractGraph.class.getName ());
	}


	/**
	 * The lists must be complete before this call, because ids are positions and adding or
	 * removing an element later leaves ids that no longer match.
	 */
	protected final void initGraph (){

		if (logger.isTraceEnabled())
			logger.trace ("Initializing the Graph ...");
		long st = System.currentTimeMillis ();
		// Unlike the guarded calls around them, these two build their strings even when trace is
		// off.
		logger.trace ("    initGraph ** node  " + nodes.size());
		logger.trace ("              ** links " + links.size ());

		/// assign ids by list position
		for (int i=0; i < nodes.size (); i++){
			V el = nodes.get (i);
			// A node's id equals its list index, so with five nodes the ids run 0 to 4 and the
			// third node gets 2.
			el.id = i;
		}

		for (int i=0; i < links.size(); i++) {
			E  No = links.get (i);
			No.id = i;
		}

		/// ~ Debugging ---
		if (logger.isTraceEnabled()) {
			logger.trace ("    initGraph **  " + nodes.size()  + " nodes");

			for (V node: nodes){
				logger.trace ("           ** node  " + node);

				// Null link lists are tolerated here, while checkConsistency iterates them
				// directly.
				List<E> links = node.getParentLinks();
				if (links != null)
					for (E link: links)
						logger.trace ("           **   parent link id:  " + ((GraphEdge) link).getId ());

				links = node.getChildLinks();
				if (links != null)
					for (E link: links)
						logger.trace ("           **   child link id:    " + ((GraphEdge) link).getId ());
			}


			for (int i=0; i < links.size (); i++){
				E No = links.get (i);
				logger.trace ("           ** link  " + No);
			}	
		}
		// Throws rather than returning false, so a graph whose links point outside the lists never
		// leaves initGraph.
		if (!checkConsistency()) throw new IllegalStateException("Inconsistent graph structure");
		
		if (logger.isTraceEnabled())
			logger.trace ("... completed "+(System.currentTimeMillis ()-st)+" ms");
	}

    /**
     * Positions are never negative, so a link or node still holding a negative id here was not
     * numbered by initGraph. The first such element is logged and false returned.
     */
    protected final boolean checkConsistency() {
       logger.info("  AbstractGraph.checkConsistency  "); 
               
        for (V node: nodes) {
            for (E link: (List<E>) node.getChildLinks()) 
                if (link.id < 0) {
                    logger.error("Unknown child link of the node #" + node.id);
                    return false;
                }
                
            for (E link: (List<E>) node.getParentLinks())
                if (link.id < 0) {
                    logger.error("Unknown parent link of the node #" + node.id);
                    return false;
                }
        }
        
        for (E link: links) {
            // Per the messages, nodeA is the parent end and nodeB the child end of a link.
            if (link.nodeA.id < 0) {
                logger.error("Unknown parent node of the link #" + link.id);
                return false;             
            }
            if (link.nodeB.id < 0) {
                logger.error("Unknown child node of the link #" + link.id);
                return false;
            }
        }
        
        
        return true;
    }

	///  __________________________________________
	///    retrieve result 
	///  __________________________________________



    public final List<V> getNodes (){   
		// Returns the field itself, so changes made through the returned list alter the graph.
		return nodes;
	}

	public final List<E> getLinks (){ 
		return links;
	}

	public final boolean isEmpty (){ 
		// Links are not considered, so a graph with links but no nodes still counts as empty.
		return nodes.size()==0;
	}

	public final int getNodeCount() { 
		return nodes.size();
	}

	public final int getLinkCount() { 
		return links.size();
	}

	/// to find roots (nodes without parents)
	public List<V> getRootNodes (){

		// A new list is built each call, holding the parentless nodes in node-list order.
		List<V> roots = new ArrayList<V>();

		for (V el: nodes)
			if (!el.hasParents()) {
				roots.add (el);
			}

		return roots;
	}


	/// ______________
	///  to Populate Graph
	/// _______________
	public abstract void populate (WTCollection nodes, WTCollection links) throws WTException;

	/**
	 * The ArrayList forms take the rows built by GraphHelper, mixing two-slot Persistable arrays
	 * and single Persistables.
	 */
	public abstract void populate (ArrayList srcs) throws WTException;

	public abstract void rePopulate(WTCollection nodes, WTCollection links) throws WTException;

	public abstract void rePopulate(ArrayList srcs) throws WTException;

}
