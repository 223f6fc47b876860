/*
 * Describes HelperPanel to JavaBeans introspection by passing on its superclass's BeanInfo as
 * additional info, marking the descriptor with a CAN_ADD_CHILD value of true, and returning no
 * icon.
 */
package wt.clients.replication.unit;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

/**
*
* BeanInfo Class for the HelperPanel
**/
public class HelperPanelBeanInfo extends SimpleBeanInfo {

	public BeanInfo[] getAdditionalBeanInfo() {
		try {
			BeanInfo superBeanInfo[] = new BeanInfo[1];
			// An IntrospectionException here is rethrown as an unchecked Error carrying only its
			// message text.
			superBeanInfo[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
			return superBeanInfo;
		} catch (IntrospectionException ex) {
			throw new Error(ex.toString());
		}
	}

	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor nestedDescriptor = new BeanDescriptor(beanClass);
		nestedDescriptor.setValue("CAN_ADD_CHILD", new Boolean(true));
		return nestedDescriptor;
	}

	public Image getIcon(int iconType) {return null;}

	/**
	 * Both descriptor methods read this class reference.
	 */
	private static final Class beanClass = HelperPanel.class;
}
