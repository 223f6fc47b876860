/*
 * Turns query output into graph input and hands it to a graph, choosing populate when the graph
 * has no nodes yet and rePopulate otherwise. Three entry points accept pairs of persistables, a
 * WTList of links and nodes, or a QueryResult of link–node rows plus extra roots. Each sorts its
 * rows into links and nodes, or into normalized pairs, and skips the call entirely when too little
 * was collected. listTree dumps an already built graph to the debug log.
 */
package wt.epm.util.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class GraphHelper {


    private static Logger logger = null;

    static {
        logger = LogR.getLogger(GraphHelper.class.getName());
    }


    /**
     * Builds the graph from pairs of persistables or single persistables.
     */
    public static AbstractGraph getGraphfromPairs(AbstractGraph graph, List result)
            throws WTException, WTPropertyVetoException {

        // A null graph short-circuits to null before the result list is touched.
        if (graph == null) {
            return null;
        }

        ArrayList pairs = new ArrayList(result.size());

        for (Object obj : result) {
            //  [Persistable, Persistable] - maybe different
            //  Persistable
            if (obj.getClass().isArray()) {
                Object[] ar = (Object[]) obj;
                // Each array row becomes exactly two slots: the first two Persistables in order,
                // with other elements skipped. For example [a, "x", b, c] gives [a, b] and [a]
                // gives [a, null].
                Persistable[] p = new Persistable[2];

                int i = 0;
                for (Object o : ar)
                    if (o instanceof Persistable) {
                        if (i < 2)
                            p[i++] = (Persistable) o;
                    }
                pairs.add((Object[]) p);
            }
            else if (obj instanceof Persistable)
                pairs.add(obj);
            else
                throw new WTException (" Wrong result type: "+obj+" . Expected types - Array or Persistable.");
        }

        // An empty result leaves the graph unchanged.
        if (pairs.size() > 0)
            if (graph.getNodeCount() < 1)
                graph.populate(pairs);
            else
                graph.rePopulate(pairs);

        return graph;
    }


    /**
     * getGraphfromWTList    BinaryLink and One of the ends [link] - maybe no link
     */
    public static AbstractGraph getGraphfromWTList(AbstractGraph graph, WTList result)
            throws WTException, WTPropertyVetoException {

        if (graph == null) {
            return null;
        }

        // Hash sets drop duplicates, so a node reached through several rows is passed once.
        WTHashSet links = new WTHashSet(result.size());
        WTHashSet nodes = new WTHashSet(result.size());

        for (Iterator iter = result.persistableIterator(); iter.hasNext();) {

            Object obj = iter.next();

            //  [BinaryLink, Persistable] - maybe different
            //  BinaryLink

            if (obj.getClass().isArray()) {
                Object[] ar = (Object[]) obj;
                // Array rows must hold a BinaryLink at index 0 and a Persistable at index 1, or
                // the cast throws ClassCastException.
                links.add((BinaryLink) ar[0]);
                nodes.add((Persistable) ar[1]);
            }

            else if (obj instanceof BinaryLink)
                links.add(obj);
            else if (obj instanceof Persistable)
                nodes.add(obj);
            else
                throw new WTException (" Wrong result type: "+obj+" . Expected types - Array, BinaryLink or Persistable.");
        }

        // Both sets must be non-empty, so a result of nodes alone, or links alone, leaves the
        // graph as it was.
        if ((links.size() > 0) && (nodes.size() > 0) ) {
            if (graph.getNodeCount() < 1)	{
                graph.populate(nodes, links);
            } else {
                graph.rePopulate(nodes, links);
            }
        }

        return graph;
    }







    /**
     * Builds the graph from [BinaryLink, Persistable] rows of the query result plus the given roots.
     */
    public static AbstractGraph getGraphFromQueryResult(AbstractGraph graph, Collection srcRoots, QueryResult qr)
            throws WTException, WTPropertyVetoException {

        /// build HashSet

        WTHashSet links = new WTHashSet(qr.size());
        WTHashSet nodes = new WTHashSet(qr.size());
        Object obj;

        // Reads the QueryResult to its end, so the same result cannot be iterated again
        // afterwards.
        while (qr.hasMoreElements()) {

            obj = qr.nextElement();

            //  [LinkType, Persistable] - maybe different

            if (obj.getClass().isArray()) {
                Object[] ar = (Object[])obj;
                links.add((BinaryLink) ar[0]);
                nodes.add((Persistable) ar[1]);
            }

            else		 logger.warn (" Wrong type: "+obj);
        }

        /// to load parents-roots as well

        nodes.addAll(srcRoots);

        // The roots alone never trigger population, since at least one link row is also required.
        if ((links.size() > 0) && (nodes.size() > 0) ) {
            if (graph.getNodeCount() < 1) {
                graph.populate(nodes, links);
            } else {
                graph.rePopulate(nodes, links);
            }
        }

        return graph;
    }


    /**
     * Returns immediately unless debug logging is on, so the traversal costs nothing otherwise.
     */
    public static void listTree(AbstractGraph graph) {
        if (!logger.isDebugEnabled())
            return;

        logger.debug("**GraphHelper.listTree **");

        logger.debug("   Top Level Nodes ");
        // Roots are printed before the full node list, so a root appears twice in the output.
        List<GraphNode> roots = graph.getRootNodes();
        for (GraphNode root: roots) {
            logger.debug("node: " + root);
        }


        logger.debug("   All Nodes ");
        List<GraphNode> els = graph.getNodes();
        List<GraphEdge> links;
        List<Integer>	ids;    	
        for (GraphNode el: els) {
            logger.debug("node: " + el);

            links = el.getParentLinks();
            // Each node's parent and child links are printed by id, which is each link's position
            // in the graph's link list.
            ids = new ArrayList<Integer>();
            for (GraphEdge link: links)
                ids.add(link.getId());
            logger.debug("  parent links: " + ids);


            links = el.getChildLinks();
            ids = new ArrayList<Integer>();
            for (GraphEdge link: links)
                ids.add(link.getId());
            logger.debug("  child links: " + ids);
        }

        logger.debug("   All Links ");
        List<GraphEdge> lks = graph.getLinks();
        for (GraphEdge link: lks) {
            logger.debug("link : " + link);
        }
    }


}
