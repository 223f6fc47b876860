/*
 * Describes the DataFormatChoice bean to JavaBeans introspection: the superclass's bean info added
 * as extra, a plain descriptor, one color icon for both sizes, and two boolean property
 * descriptors.
 */
package wt.clients.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
*   This is the bean info class for the DataFormatChoice bean class
*/

public class DataFormatChoiceBeanInfo extends SimpleBeanInfo {

public BeanInfo[] getAdditionalBeanInfo() {
	try {
		BeanInfo[] info = new BeanInfo[1];

		// Reported as additional info so superclass properties merge with the two declared here;
		// introspection failure becomes an Error.
		info[0] = Introspector.getBeanInfo( beanClass.getSuperclass() );

		return info;

		}
	catch ( IntrospectionException e ) {
		throw new Error( e.getLocalizedMessage() );
		}
	}

public BeanDescriptor getBeanDescriptor() {
	BeanDescriptor descriptor = new BeanDescriptor(beanClass);
	return descriptor;
	}

public Image getIcon(int iconKind) {
  Image img = null;

  // Both color sizes load the same image relative to this class; other kinds return null.
  if (iconKind == BeanInfo.ICON_COLOR_16x16){
        img = loadImage("../images/EnumeratedChoiceBean.gif");
        }
   if (iconKind == BeanInfo.ICON_COLOR_32x32){
        img = loadImage("../images/EnumeratedChoiceBean.gif");
        }

   return img;
  }

public PropertyDescriptor[] getPropertyDescriptors() {
	PropertyDescriptor[] properties = null;
	String[]             propertiesStr  = {"allChoiceAllowed",
                                               "blankChoiceAllowed"};
	
	properties = new PropertyDescriptor[propertiesStr.length];
	try {
		// Each name needs matching accessors on DataFormatChoice; otherwise the stack trace prints
		// and the JVM exits with status 10.
		for (int i=0; i <propertiesStr.length; i++) {
			properties[i] = new PropertyDescriptor( propertiesStr[i],
                                                                beanClass);
			}
		}
	catch ( IntrospectionException e ) {
		e.printStackTrace();
		System.exit( 10 );
		}
	return properties;

	}
	
/**
 * Static final, so it is set at class initialization, before any method above runs.
 */
private static final Class  beanClass = DataFormatChoice.class;
}
