/*
 * Describes the Spinner bean to bean tools. It declares only the currentDoubleValue property
 * itself, and it points to the superclass's introspected info so the inherited spinner properties
 * are still exposed.
 */
package wt.clients.replication.unit;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SpinnerBeanInfo extends SimpleBeanInfo {
	private static final Class beanClass = Spinner.class;

	public BeanInfo[] getAdditionalBeanInfo() {
		try {
			BeanInfo[] additionalBeanInfo = new BeanInfo[1];
			// Introspector supplies the NumericSpinner properties, so they need not be listed
			// again here. An IntrospectionException is rethrown as an Error.
			additionalBeanInfo[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
			return additionalBeanInfo;
		}
		catch(IntrospectionException e) {
			throw new Error(e.getLocalizedMessage());
		}
	}

	public BeanDescriptor getBeanDescriptor() {
		return new BeanDescriptor(beanClass);
	}

	public Image getIcon(int iconType) {
		Image loadedImage = null;
		// Both color icon sizes load the same image, and monochrome requests return null.
		if (iconType == BeanInfo.ICON_COLOR_16x16) {
			loadedImage = loadImage("../images/SpinnerBean.gif");
		}
		if (iconType == BeanInfo.ICON_COLOR_32x32) {
			loadedImage = loadImage("../images/SpinnerBean.gif");
		}
		return loadedImage;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor currentDoubleValue = new PropertyDescriptor("currentDoubleValue", beanClass);
			PropertyDescriptor rv[] = { currentDoubleValue };
			return rv;
		}
		catch(IntrospectionException e) {
			throw new Error(e.getLocalizedMessage());
		}
	}
}
