/*
 * Groups a graph's nodes into strongly connected components with two depth-first passes, run once
 * at construction. The first pass follows parent links and records the order in which nodes
 * finish. The second follows child links, taking nodes in reverse of that order, and labels every
 * node it reaches with the current component number. The resulting id array answers the component
 * count and same-component queries, and lazily yields the components holding more than one node.
 * Node ids serve both as array indices and as positions in the graph's node list, so they must run
 * from zero to node count minus one.
 */
package wt.epm.util.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Strongly connectivity analyzer based on Kosaraju–Sharir algorithm with
 * <b>O(E+V)</b> time and space complexity
 */
public final class StrongConnectivityAnalyser<V extends GraphNode<V, E>, E extends GraphEdge<V>> {
    private static Logger logger = LogR
            .getLogger(StrongConnectivityAnalyser.class.getName());
    private final AbstractGraph<V, E> graph;
    // vertices are strongly connected: u ~ graph if id[u] == id[graph]
    private int[] id;
    /**
     * Node ids in the order the parent-link pass finished them; released once the second pass
     * ends.
     */
    private int[] dfsPostR;
    // number of strongly connected components
    private int cnt;
    private Collection<Set<V>> components;


    public StrongConnectivityAnalyser(final AbstractGraph<V, E> graph) {
        if ( graph == null )
            throw new IllegalArgumentException("graph is null");
        this.graph = graph;
        analyzeConnectivity();
    }


    public boolean graphHasCycles() {
        // Fewer components than nodes means at least one component holds two or more nodes.
        return cnt < graph.nodes.size();
    }


    public int componentCount() {
        return cnt;
    }


    public boolean stronglyReachable(final V u, final V graph) {
        return id[u.id] == id[graph.id];
    }


    public Collection<Set<V>> getComponentsWithCycles() {
        if ( cnt == graph.nodes.size() )
            return Collections.emptyList();
        if ( components == null ) {
            List<Set<V>> comps = new ArrayList<Set<V>>(cnt);
            int buckerSize;
            // Ceiling of nodes per component, used as the initial set capacity; for example, 10
            // nodes in 3 components gives 9/3+1 = 4.
            buckerSize = (graph.getNodeCount() - 1) / cnt + 1;
            for ( int k = 0; k < cnt; k++ )
                comps.add(new HashSet<V>(buckerSize));
            for ( GraphNode<V, ?> nodeWithId : graph.nodes )
                comps.get(id[nodeWithId.id]).add((V) nodeWithId);
            int sz = 0;
            for ( Set<V> set : comps )
                if ( set.size() > 1 )
                    sz++;
            if ( sz == 0 )
                return Collections.emptyList();
            // The filtered list is cached in components, so later calls return the same
            // collection.
            components = new ArrayList<Set<V>>(sz);
            for ( Set<V> set : comps )
                if ( set.size() > 1 )
                    components.add(set);
        }
        return components;
    }


    // ---------------------------------------Run and Walk------------------------------------------
    /* run it in constructor */private void analyzeConnectivity() {
        logger.debug("Strong connectivity analysis ...");
        long startTime = System.currentTimeMillis(), finishTime;
        id = new int[graph.getNodeCount()];
        dfsPostR = new int[graph.getNodeCount()];
        Arrays.fill(id, -1);
        // During this first pass cnt is only the write position into dfsPostR, and it ends equal
        // to the node count.
        for ( V node : graph.getNodes() )
            if ( id[node.id] < 0 )
                reverseDFS(node);
        cnt = 0;
        // The first pass used id only as a visited flag (0), so it is cleared before it holds
        // component numbers.
        Arrays.fill(id, -1);
        List<V> nodes = graph.getNodes();
        int ii = nodes.size();
        // Starting from the latest-finished node keeps each child-link walk inside a single
        // component, as Kosaraju–Sharir requires.
        while ( --ii >= 0 ) { // Inverse
            if ( id[dfsPostR[ii]] >= 0 )
                continue; // already visited;
            dfs(nodes.get(dfsPostR[ii]));
            cnt++; // number of strongly connected components
        }
        dfsPostR = null;
        finishTime = System.currentTimeMillis();
        logger.trace("... completed " + (finishTime - startTime)
                + " ms, found strongly connected components: " + cnt);
    }


    private void reverseDFS(final V node) {
        id[node.id] = 0; // visited
        for ( V parent : node.getParents() )
            if ( id[parent.id] < 0 )
                reverseDFS(parent);
        // A node is recorded only after all its unvisited parents have finished, giving a
        // post-order.
        dfsPostR[cnt++] = node.id;
    }


    private void dfs(final V node) {
        // The component number is non-negative, so it also marks the node as visited.
        id[node.id] = cnt; // = cnt visited
        for ( V mark : node.getChildren() )
            if ( id[mark.id] < 0 )
                dfs(mark);
    }
}
