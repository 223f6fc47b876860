package wt.clients.replication.unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;

import org.junit.Test;

public class BeanInfosTest {

	@Test
	public void introspectorUsesTheBeanInfosOfTheClientPanels() throws Exception {
		BeanInfo attributes = Introspector.getBeanInfo(UnitAttributesPanel.class);
		PropertyDescriptor[] props = attributes.getPropertyDescriptors();
		String[] names = new String[props.length];
		for (int i = 0; i < props.length; i++) {
			names[i] = props[i].getName();
			assertNotNull(names[i], props[i].getReadMethod());
			assertNotNull(names[i], props[i].getWriteMethod());
		}
		Arrays.sort(names);
		assertArrayEquals(new String[] {"attributes", "background", "edits", "font", "foreground", "labels", "maxLen",
			"objectClassName", "separators", "spaces"}, names);

		for (Class<?> panel : new Class<?>[] {HelperPanel.class, wt.clients.prodmgmt.HelperPanel.class}) {
			BeanInfo helper = Introspector.getBeanInfo(panel);
			assertEquals(panel, helper.getBeanDescriptor().getBeanClass());
			assertEquals(Boolean.TRUE, helper.getBeanDescriptor().getValue("CAN_ADD_CHILD"));
		}
	}
}
