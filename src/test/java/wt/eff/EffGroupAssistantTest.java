package wt.eff;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import wt.part.ProductDateEffectivity;

/**
 * Parses a date effectivity range string as the effectivity service does and writes it back: overlapping and
 * adjacent ranges are merged, separate ones kept in order.
 */
public class EffGroupAssistantTest {

	@Test
	public void overlappingDateRangesAreMergedAndSeparateOnesKept() throws Exception {
		EffRange[] ranges = EffGroupAssistant.rangeToEffRanges(ProductDateEffectivity.class,
				"2024-09-01 -, 2024-02-01 - 2024-06-30, 2024-01-01 - 2024-03-01, 2024-07-01 - 2024-07-31");
		assertEquals(2, ranges.length);
		assertEquals("2024-01-01 - 2024-07-31, 2024-09-01 -", EffGroupAssistant.effRangesToRange(ranges));
	}
}
