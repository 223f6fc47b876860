package wt.clients.prodmgmt;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for the HelperPanel class.
 */
public class HelperPanelBeanInfo extends SimpleBeanInfo {
    /**
* Includes the bean info of the HelperPanel superclass.
*/
    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            BeanInfo[] info = new BeanInfo[1];
            // The direct superclass's BeanInfo is merged with this one. An introspection failure
            // is rethrown as an Error.
            info[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
            return info;
        } catch (IntrospectionException ex) {
            throw new Error(ex.toString());
        }
    }

    /**
* Get the Bean Descriptor of the class for which this class is associated as
* a BeanInfo class.  HelperPanel in this case.
*/
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        // The CAN_ADD_CHILD attribute is true for HelperPanel.
        bd.setValue("CAN_ADD_CHILD", new Boolean(true));
        return bd;
    }

    /**
* No icon is provided for the HelperPanel.
*/
    public Image getIcon(int iconKind) {
        return null;
    }

    /**
     * Every descriptor here refers to HelperPanel.
     */
    private static final Class beanClass = HelperPanel.class;
}
