package wt.navigation;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

import wt.fc.Persistable;
import wt.folder.Cabinet;
import wt.occurrence.PathToOccurrence;

/**
 * With trace logging on, an NDId matched by two occurrence paths of its depth gives both paths back.
 */
public class DTResultTest {

	@Test
	public void tracesMorePathsThanNDIds() throws Exception {
		Cabinet start = new Cabinet();
		Set<Object> paths = new HashSet<Object>();
		paths.add(path("A"));
		paths.add(path("A"));
		Map<Object, Set<Object>> children = new HashMap<Object, Set<Object>>();
		children.put(start, paths);
		NavigatedGraph graph = new NavigatedGraph(start, new Cabinet(), children);
		Map<Persistable, Map<Integer, List<NavigatedGraph>>> graphs = new HashMap<Persistable, Map<Integer, List<NavigatedGraph>>>();
		graphs.put(start, Collections.singletonMap(0, Collections.singletonList(graph)));
		DTResult result = new DTResult(null, graphs, null, null, null, null, false, null);
		Logger log = Logger.getLogger(DTResult.class.getName());
		Level level = log.getLevel();
		log.setLevel(Level.TRACE);
		try {
			assertEquals(2, result.getPathToOccurrenceByNDIds(new String[] { "A" }).size());
		} finally {
			log.setLevel(level);
		}
	}

	private static PathToOccurrence path(final String id) {
		return (PathToOccurrence) Proxy.newProxyInstance(PathToOccurrence.class.getClassLoader(),
				new Class[] { PathToOccurrence.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getOccID":
						return id;
					case "getOccIDSequence":
						return new String[] { id };
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return id;
					}
				});
	}
}
