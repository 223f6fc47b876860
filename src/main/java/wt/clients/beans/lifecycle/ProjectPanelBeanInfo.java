package wt.clients.beans.lifecycle;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import wt.util.WTContext;

/**
 * Bean metadata for ProjectPanel: exposes only the "mode" and "layout" properties, with a custom
 * editor for mode and layout hidden from builders.
 */
public class ProjectPanelBeanInfo extends SimpleBeanInfo {

  private static final Class beanClass = ProjectPanel.class;

  // Gets the beans BeanInfo info
  public BeanInfo[] getAdditionalBeanInfo() {
    try {
    BeanInfo[] bi = new BeanInfo[1];
    // Superclass info is merged in so inherited properties and events still appear; introspection
    // failure is turned into an Error, not a checked exception.
    bi[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
    return bi;
    } catch (IntrospectionException ex)  {
        throw new Error(ex.toString());
    }
  }

  // Returns a descriptor of this bean
  public BeanDescriptor getBeanDescriptor() {
    return new BeanDescriptor(beanClass);
  }

  // Returns an image object which can be used to represent the
  // bean in toolboxes, toolbars, etc
  public Image getIcon(int iconType) {
    Image image = null;
    // Only the 16x16 colour icon is supplied; every other icon type yields null.
    if (iconType == BeanInfo.ICON_COLOR_16x16) {
      WTContext context = WTContext.getContext();
      image = context.getImage("wt/clients/images/ProjectPanelBean.gif");
    }
    return image;
  }

  // Returns the array of property descriptors
  public PropertyDescriptor[] getPropertyDescriptors() {
    //
    // Get the descriptor/set method for the property "mode"
    String[] mnames = {
      "mode",
      "layout"
    };
    PropertyDescriptor[] pd = new PropertyDescriptor[mnames.length];
    try {
      // Each name needs matching getter and setter on ProjectPanel, otherwise
      // IntrospectionException is thrown.
      for (int i=0; i<mnames.length; i++) {
        pd[i] = new PropertyDescriptor(mnames[i], ProjectPanel.class);
      }
    } catch (IntrospectionException ex) {
      ex.printStackTrace();
      // Any missing accessor ends the whole process with exit code 10 instead of returning partial
      // descriptors.
      System.exit(10);
    }
    // Indexes follow the order of mnames: 0 is "mode", 1 is "layout"; reordering the array breaks
    // these two lines.
    pd[0].setPropertyEditorClass(ProjectPanelModeEditor.class);
    pd[1].setHidden(true);
    return pd;
  }
}
