/*
 * Bean info for UnitAttributesPanel that lists by name the properties a builder tool may edit, and
 * gives one palette image for both color icon sizes.
 */
package wt.clients.replication.unit;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean info for UnitAttributesPanel
 *
 */
public class UnitAttributesPanelBeanInfo extends SimpleBeanInfo {

	/**
	 * Makes available an image on the window builder palette
	 *
	 */
	public Image getIcon(int type) {
		  Image img = null;
		if (type == BeanInfo.ICON_COLOR_16x16) {
			img = loadImage("../images/PartAttributesPanel.gif");
		}
		if (type == BeanInfo.ICON_COLOR_32x32) {
			img = loadImage("../images/PartAttributesPanel.gif");
		}
		return img;
	}

	/**
	 * Each name needs matching accessor methods on UnitAttributesPanel, or the PropertyDescriptor
	 * constructor throws IntrospectionException. In that case the trace is printed and the process
	 * ends with status 10.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		String propArray[] = {
			"background",
			"foreground",
			"font",
			"labels",
			"attributes",
			"edits",
			"objectClassName",
			"maxLen",
			"spaces",
			"separators",
		};
		PropertyDescriptor props[] = new PropertyDescriptor[propArray.length];
		try {
			for (int i = 0; i < propArray.length; i++) {
				props[i] = new PropertyDescriptor(propArray[i], UnitAttributesPanel.class);
			}
		}
		catch (IntrospectionException e) {
			e.printStackTrace();
			System.exit(10);
		}
		return props;
	}
}
