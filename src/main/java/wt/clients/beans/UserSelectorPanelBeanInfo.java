/*
 * Supplies JavaBeans metadata for UserSelectorPanel, with a plain descriptor, no icon, and the
 * superclass's introspected BeanInfo as additional info, so builder tools still see inherited
 * properties.
 */
package wt.clients.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

public class UserSelectorPanelBeanInfo extends SimpleBeanInfo 
{
  	private static final Class beanClass = wt.clients.beans.UserSelectorPanel.class;

	  public BeanInfo[] getAdditionalBeanInfo() 
	  {
		    try 
		    {
            BeanInfo [] superclass = {Introspector.getBeanInfo(beanClass.getSuperclass())};
			      return superclass;
		    } 
		    catch (IntrospectionException ex) 
		    {
			      // Wrapped in an unchecked Error because the overridden method cannot declare the
			      // checked IntrospectionException.
			      throw new Error(ex.toString());
		    }
	   }
  
     public BeanDescriptor getBeanDescriptor() 
     {
	       return new BeanDescriptor(beanClass);
	   }
  
     public Image getIcon(int iconType) 
     {
	       return null;
	   }
}
