package wt.clients.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for FindOrgPanel. It exposes the superclass properties and hides Layout.
 */
public class FindOrgPanelBeanInfo extends SimpleBeanInfo
{


   /**
     * Return additional bean information.
     */
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Get the superclass's BeanInfo and add it to our own
        // explicitly declared properties.
        try {
            BeanInfo[] supers = new BeanInfo[1];
            // Adds the properties of Container, the bean's superclass.
            supers[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
            return supers;
        }
        catch (IntrospectionException e)
        {
            throw new Error(e.toString());
        }
    }


    /**
     * Return a bean descriptor for the bean class.
     */
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor descriptor = new BeanDescriptor(beanClass);
	// Tells builders that children must not be dropped into this panel; its contents are fixed.
	descriptor.setValue( "CAN_ADD_CHILD", Boolean.FALSE );

        return descriptor;
    }


    /**
     * Return an icon, based on the specified icon type.
     * This method does nothing - override it to return a suitable icon.
     */
    public Image getIcon(int iconType)
    {
        return null;
    }


    /**
     * Get the property descriptors.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Hide the "Layout" property.

        try {
            PropertyDescriptor[] properties = new PropertyDescriptor[1];
            PropertyDescriptor   property;

            property = new PropertyDescriptor(
                  "Layout",
                  beanClass,
                  "getLayout",
                  "setLayout");
            // Hidden because the panel ignores any layout after the first, so editing this
            // property would have no effect.
            property.setHidden(true);
            properties[0] = property;

            return properties;

        }
        catch (IntrospectionException e)
	{
            throw new Error(e.toString());
        }
    }


    // The class represented by this BeanInfo class.
    private final static Class beanClass = wt.clients.beans.FindOrgPanel.class;

}
