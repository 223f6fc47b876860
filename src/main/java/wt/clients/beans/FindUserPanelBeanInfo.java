package wt.clients.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information class for wt.clients.beans.FindUserPanel.
 */
public class FindUserPanelBeanInfo extends SimpleBeanInfo
{


   /**
     * Return additional bean information.
     */
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Get the superclass's BeanInfo and add it to our own
        // explicitly declared properties.
        try {
            // Adds the BeanInfo of FindUserPanel's superclass.
            BeanInfo[] supers = new BeanInfo[1];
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
	// Tells builders that the panel does not accept added child components.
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
            // Hides Layout from property sheets; the panel sets its own layout.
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
    private final static Class beanClass = wt.clients.beans.FindUserPanel.class;

}
