package wt.eff;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

import wt.part.ProductDateEffectivity;

/**
 * The range class of an effectivity group comes from the model information of its effectivity class, and the
 * group's range text is split into its ranges through it.
 */
public class EffGroupRangeTest {

	@Test
	public void groupRangeIsSplitThroughTheModelledRangeClass() throws Exception {
		EffGroup group = new EffGroup(null, ProductDateEffectivity.class, "2024-01-01 - 2024-03-01, 2024-09-01 -");
		assertEquals(DateEffRange.class, group.getEffRange());
		assertEquals(Timestamp.class, group.getEffRangeType());
		assertEquals(2, RangeFormatAssistant.getRangeValues(group).size());
	}
}
