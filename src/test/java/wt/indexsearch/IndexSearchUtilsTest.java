package wt.indexsearch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndexSearchUtilsTest {

	@Test
	public void keywordWithABlankValueGivesAnEmptyTerm() {
		assertEquals("name:()", IndexSearchUtils.getSolrCriteriaFromKeyword("Name= ", "name"));
	}
}
