package wt.navigation;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import wt.folder.Cabinet;

/**
 * A graph whose end node keeps its question-mark tag from the kept original to now reports no updated tags.
 */
public class NavigatedGraphTest {

	@Test
	public void unchangedQuestionMarkTagIsNoUpdate() throws Exception {
		Cabinet parent = new Cabinet();
		Cabinet child = new Cabinet();
		Map<Object, Set<NavigationTag>> tags = new HashMap<>();
		tags.put(child, new HashSet<NavigationTag>(Collections.singleton(new QuestionMarkTag())));
		NavigatedGraph graph = new NavigatedGraph(parent, child, null, null, null, tags);
		graph.keepOriginalStatusAndTags();
		assertEquals(Collections.emptySet(), graph.getUpdatedTags());
	}
}
