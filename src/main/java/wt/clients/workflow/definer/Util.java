package wt.clients.workflow.definer;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.clients.gui.ExceptionDialog;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.session.SessionMgr;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;

/**
 * This class defines the basic utility methods to access resource bundle lookups.
 * The methods are as follows:
 * setLabel, getLabel, displayException, getParentFrame, getParentWindow, getStagger
 *
 **/

public final class Util
{
  //////////////////////////////////////
  // Static Final Fields
  //////////////////////////////////////

  private static final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/Util.java 14    12/02/98 4:29p jdoe $";
  static final String RESOURCE = "wt.clients.workflow.definer.DefinerRB";
  static final String HELP_RESOURCE = "wt.clients.workflow.definer.DefinerHelpRB";

  /**
   * List of primitive Java types.
   **/
  private static final String primitives[] = { "int", "boolean", "char", "byte", "short", "long", "float", "double", "void" };

  /**
   * Number of bytes encoded per character.  Taken from wt.db.maxBytesPerChar
   * property.
   **/
  private static int BYTE_SIZE;

  /**
   * Name of the workflow template whose objects get their class name and id displayed, or ALL.
   **/
  private static String displayTemplateNodeIdentifier;

   /**
    * Initialization.
    */
  static
  {
      try
      {
          WTProperties properties = WTProperties.getLocalProperties();
          // Defaults to 1 when the property is absent, so getUpperLimit never divides by zero
          // unless the property is set to 0 explicitly.
          BYTE_SIZE = properties.getProperty(
              "wt.db.maxBytesPerChar", 1);
          // "none" as the default means no workflow normally matches in addClassNameAndId, unless
          // a template is itself named "none".
          displayTemplateNodeIdentifier = properties.getProperty("wt.clients.workflow.definer.displayTemplateNodeIdentifier","none");
      }
      catch (Throwable throwable)
      {
          System.err.println(
              "Error initializing " + Util.class.getName());
          throwable.printStackTrace(System.err);
          // Rethrowing makes the class unusable: any later access to Util fails with
          // NoClassDefFoundError, not just this call.
          throw new ExceptionInInitializerError(throwable);
      }
  }

  //////////////////////////////////////
  // Methods
  //////////////////////////////////////

  /**
   * Set the label for a specific component.
   * Takes the message from the resource file based on the locale and the label id.
   * Sets the label of the component with the appropriate message.
   * @param component the particular component for which to set the label.
   * @param classWithLabel the particular class from where to retrieve the label.
   * @param labelId the label id to search for in the resource file.
   **/
  public static void setLabel(Component component, Class classWithLabel, String labelId)
  {
    Locale locale = WTContext.getContext().getLocale();
    setLabel(component, new WTMessage(classWithLabel.getName(), labelId, null).getLocalizedMessage(locale), false);
  }

  /**
   * Set the label for a specific component.
   * Takes the message from classinfo based on display name for the property.
   * Sets the label of the component with the appropriate property.
   * @param component the particular component for which to set the label.
   * @param classinfo the class information object to get the property information from.
   * @param property the name of the property to get the name of.
   **/
  public static void setLabel(Component component, ClassInfo classinfo, String property)
      throws WTIntrospectionException
  {
    Locale locale = WTContext.getContext().getLocale();
    ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE, locale);
    String propertName = property;
    boolean isRequired = false;
    // With no classinfo, the raw property name is used as the label and it is treated as not
    // required.
    if (classinfo != null)
    {
      PropertyDescriptor descriptor = classinfo.getPropertyDescriptor(property);
      propertName = ClassInfo.getPropertyDisplayName(descriptor, locale);
      // Assumes every descriptor carries a Boolean "Required" value; a missing value makes this
      // unboxing throw NullPointerException.
      isRequired = ((Boolean)descriptor.getValue("Required")).booleanValue();
    }

    setLabel(component, propertName, isRequired);
  }

  /**
   * Private method called by public methods to set a label;
   * @param component the particular component for which to set the label.
   * @param propertName the name of the property to set the text to.
   * @param isRequired flag determines the text to set should prefaced with an asterisk.
   **/
  private static void setLabel(Component component, String propertName, boolean isRequired)
  {
    ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());

    if (component instanceof Checkbox)
    {
      ((Checkbox) component).setLabel(propertName);
    }
    else if (component instanceof Label)
    {
      // Required labels get the marker from key "96" in front of the name; every Label gets the
      // suffix from key "4" after it. Components other than Checkbox or Label are left unchanged.
      if (isRequired)
      {
        ((Label) component).setText(bundle.getString("96") + propertName + bundle.getString("4"));
      }
      else
      {
        ((Label) component).setText(propertName + bundle.getString("4"));
      }
    }
  }


  /**
   * Retrieve from classinfo the label based on display name for the property.
   * Returns this property.
   * @param classinfo the class information object to get the property information from.
   * @param property the name of the property to get the name of.
   **/
  public static String getLabel(ClassInfo classinfo, String property)
      throws WTIntrospectionException
  {
    String propertyName = property;
    Locale locale = WTContext.getContext().getLocale();
    if (classinfo != null)
    {
      propertyName = ClassInfo.getPropertyDisplayName(
          classinfo.getPropertyDescriptor(property), locale);
    }
    return propertyName;
  }

  /**
   * Return the label from a particular class and based upon a labelId in the resource bundle.
   * @param classWithLabel the particular class from where to retrieve the label.
   * @param labelId the label id to search for in the resource file.
   **/
  public static String getLabel(Class classWithLabel, String labelId)
  {
    Locale locale = WTContext.getContext().getLocale();
    return new WTMessage(classWithLabel.getName(), labelId, null).getLocalizedMessage(locale);
  }

  /**
   * Return the upper limit (in chars) for a property.
   * @param obj the objsect to get the UpperLimit property information from.
   * @param property the name of the property to get the upper limit of.
   **/
  public static int getUpperLimit(WTObject obj, String property) throws WTIntrospectionException
  {
    PropertyDescriptor descriptor = obj.getClassInfo().getPropertyDescriptor(property);
    Integer upperLimit = (Integer) descriptor.getValue("UpperLimit");
    int maxchars = 0;
    if (upperLimit != null)
    {
      // The stored limit is in bytes, so it is divided by the bytes per character to give a
      // character count. For example, an UpperLimit of 200 with maxBytesPerChar 3 gives 66
      // characters, because integer division drops the remainder. A property with no UpperLimit
      // gives 0.
      maxchars = upperLimit.intValue() / BYTE_SIZE;
    }
    return maxchars;
  }

  /**
   * Return the lower limit for a property.
   * @param obj the objsect to get the LowerLimit property information from.
   * @param property the name of the property to get the lower limit of.
   */
  public static int getLowerLimit(WTObject obj, String property) throws WTIntrospectionException
  {
    PropertyDescriptor descriptor = obj.getClassInfo().getPropertyDescriptor(property);
    Integer lowerLimit = (Integer) descriptor .getValue("LowerLimit");
    int minchars = 0;
    if (lowerLimit != null)
    {
      minchars = lowerLimit.intValue();
    }
    return minchars;
  }



  /**
   * Display an exception.
   * @param throwable the exception to be displayed
   **/
  public static void displayException(Throwable throwable)
  {
      ExceptionDialog dialog = new ExceptionDialog(WTContext.getContext().getApplet(), true, throwable);
      dialog.setVisible(true);
  }

  /**
   * Display an exception relative to a "parent" component.
   * @param throwable the exception to be displayed
   **/
  public static void displayException(Component parent, Throwable throwable)
  {
    // A Frame, or any component already placed in a container, can own the dialog. A top-level
    // component that is not a Frame falls back to the applet as owner. A null parent throws
    // NullPointerException here.
    if (parent instanceof Frame || parent.getParent() != null)
    {
      ExceptionDialog dialog = new ExceptionDialog(parent, true, throwable);
      dialog.setVisible(true);
    }
    else
    {
      displayException(throwable);
    }
  }


  /**
   * Get the parent frame of a specified component.
   * @param comp the component to get the parent frame of.
   **/
  public static Frame getParentFrame(Component comp)
  {
    Container parentFrame = comp.getParent();

    // The search starts at the parent, so a Frame passed in is not returned itself. Returns null
    // when no ancestor is a Frame.
    while (!(parentFrame instanceof Frame) &&  parentFrame != null)
      parentFrame = parentFrame.getParent();

    return (Frame)parentFrame;
  }

  /**
   * Get the parent window of a specified component.
   * @param comp the component to get the parent window of.
   **/
  public static Window getParentWindow(Component comp)
  {
    Container parentWindow = comp.getParent();

    // Same as getParentFrame: the component itself is skipped, and null is returned when no
    // ancestor is a Window.
    while (!(parentWindow instanceof Window) &&  parentWindow != null)
      parentWindow = parentWindow.getParent();

    return (Window)parentWindow;
  }

  /**
   * Get a screen location offset from the location of the given component.
   * @param comp the component whose screen location is offset.
   **/
  public static Point getStagger(Component comp)
  {
    // Throws IllegalComponentStateException if the component is not showing on screen.
    Point p = comp.getLocationOnScreen();
    // A 40-pixel shift on both axes places a new window below and to the right of the component.
    p.x += 40;
    p.y += 40;
    return p;
  }

  /**
   * Test whether a string represents a Java primitive type.
   * @param type the name of the Java type.
   **/
  static boolean isPrimitive(String type)
  {
    for (int i = 0; i < primitives.length; i++)
    {
      if (type.equals(primitives[i]))
        return true;
    }
    return false;
  }


    public static WTUser getCurrentUser()
        throws WTException
    {
        // The cast fails with ClassCastException if the session principal is a group or
        // organization rather than a user.
        return (WTUser) (SessionMgr.getPrincipal());
    }


   /**
    * Creates a clone of a passed externalizable object by serializing
    * and deserializing it.
    *
    * @param srcObject any externalizable object
    * @param isTransient flag to inidcate whether any persistent objects cloned will be non-persistent.
    * @return a copy of the passed externalizable object.
    * @exception WTException
    **/
  public static Externalizable duplicate(Externalizable srcObject, boolean isTransient)
      throws WTException
  {
    Externalizable newObject = null;
    try
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The output stream is closed before the bytes are copied, so the whole object graph is in
        // baos before it is read back.
        try(ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(srcObject);
            out.flush();
        }
        try(ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
            try(ObjectInputStream in = new ObjectInputStream(bais)) {
                newObject = (Externalizable)in.readObject();
            }
        }
        //If isTransient is true and the newly created object is persistable, then make it non persistent.
        if(isTransient && newObject instanceof Persistable)
        {
             // Makes the copy non-persistent so that saving it later creates a new object rather
             // than updating the source.
             PersistenceHelper.makeNonPersistent((Persistable)newObject);
        }
    }
    catch (Exception e)
    {
        Object[] args = { srcObject };
        // Any serialization, cast or persistence failure is wrapped with message "11", which
        // receives the source object as its argument.
        throw new WTException(e, RESOURCE, "11", args);
    }

    return newObject;
  }

    static HelpSystem helpSystem = null;

    public static void showHelp(String topicKey)
    {
        // Created once and reused. If construction is vetoed, helpSystem stays null and the next
        // line throws NullPointerException.
        if(helpSystem == null)
        {
            try
            {
                WTContext context = WTContext.getContext();
                helpSystem = new NFHelpSystem("Definer", context.getAppletContext(),
                                               context.getCodeBase(),
                                              "OnlineHelp",
                                              ResourceBundle.getBundle(HELP_RESOURCE, context.getLocale()));
            }
            catch(PropertyVetoException ve)
            {
                ve.printStackTrace();
            }
        }
        helpSystem.showHelp(topicKey);
    }



    public static java.awt.Image mergeImages(java.awt.Image base, java.awt.Image mergein, java.awt.Panel panel) throws java.lang.InterruptedException
    {
           int m, n;
           m=0;
           n=0;

           int i, j;
           java.awt.image.ColorModel model = null;

           i = base.getWidth(panel);
           j = base.getHeight(panel);

           // All three buffers are sized from the base image only, so the merge-in image is
           // cropped or padded to the base's width and height. For example, a 16x16 base gives 256
           // ints per buffer.
           int[] pix0 = new int[i * j];

           int[] pix1 = new int[i * j];

           int[] pix2 = new int[i * j];

           java.awt.image.PixelGrabber pg0 = new java.awt.image.PixelGrabber(base, m, n, i, j, pix0, 0, i);

           java.awt.image.PixelGrabber pg1 = new java.awt.image.PixelGrabber(mergein, m, n, i, j, pix1, 0, i);

           // The colour model is taken before grabbing; it is used to read alpha values from both
           // buffers.
           model = pg0.getColorModel();

           // Both grabs must finish before the loop reads pix0 and pix1; grabPixels blocks and can
           // throw InterruptedException, which is passed to the caller.
           pg0.grabPixels();

           pg1.grabPixels();

           // pixels are stored row by row, i per row
           for (m = 0; m < i; m++)
           {
               for (n = 0; n < j; n++)
               {
                   // A merge-in pixel with any alpha above zero wins, even if nearly transparent;
                   // only fully transparent pixels let the base show through. Both pixel arrays
                   // are read through the base image's colour model, which assumes both grabs use
                   // the same RGB layout.
                   if (model.getAlpha(pix1[n * i + m]) > 0)
                   {
                          pix2[n * i + m] = pix1[n * i + m];
                   }
                   else
                   {
                          pix2[n * i + m] = pix0[n * i + m];
                   }
               }

           }

           java.awt.image.MemoryImageSource mis = new java.awt.image.MemoryImageSource(i, j, pix2, 0, i);

           return panel.createImage(mis);

    }




    public static WTContainerRef getContext()
        throws WTException
    {
        WTContainer context = null;
        ReferenceFactory rf = new ReferenceFactory();
        WTContainerRef wtContainerRef;
        WTContext gcontext = WTContext.getContext();
        java.applet.Applet defApplet = gcontext.getApplet();
        String spOID = WTContext.getContext(defApplet).getParameter("containerOid");
        // A non-empty containerOid applet parameter takes priority; otherwise the exchange
        // container is used.
        if(spOID!=null && spOID.length()>0)
        {
            context = (WTContainer) rf.getReference(spOID).getObject();
            wtContainerRef = WTContainerRef.newWTContainerRef(context);
        }
        else
        {
             System.out.println("In wt.clients.workflow.definer.Util.getContext for getExchangeRef");
             wtContainerRef = WTContainerHelper.service.getExchangeRef();
             if(wtContainerRef==null)
             {
                 throw new WTException("Workflow applet must be passed a WTContainerRef.");
             }
        }
        return wtContainerRef;
    }

/**
 * Get logger for debug
 */
  private final static Logger logger = LogR.getLogger(Util.class.getName());


/**
 * Find out if login user is a member of Workflow Admin GRP
 */
public static boolean isMemberOfWfAdminGrp()
{
		if(logger.isDebugEnabled())	logger.debug("IN Util.isMemberOfWfAdminGrp");

		WTUser currUser = null;
		boolean isMember = false;
  	String workflowAuthors = "=WorkflowAuthors";
  	String workflowAdministrators = "=WorkflowAdministrators";
  	WTContainerRef containerRef = null;

		try
		{
                        containerRef = WTContainerHelper.getExchangeRef();
			currUser = getCurrentUser();

			if(logger.isDebugEnabled())	logger.debug("IN Util.isMemberOfWfAdminGrp currUser:" + currUser.getName());

                        // Only the first group found with this name is checked. If none is found
                        // the user is not treated as an author.
                        final Enumeration  env = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class,"name"+workflowAuthors, WTContainerHelper.service.getContextProvider(containerRef));
			if(env.hasMoreElements())
			{
					WTGroup group = (WTGroup) env.nextElement();
					isMember = group.isMember(currUser);
			}
			if(logger.isDebugEnabled()) logger.debug("Util.java is user workflow author::"+isMember);

			// Each check runs only while earlier ones failed. The order is workflow authors, then
			// workflow administrators, then container administrator for the exchange container.
			if(!isMember) //need to check for workflow admin only if user is not workflow author
			{
              	          final Enumeration  env1 = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class,"name"+workflowAdministrators, WTContainerHelper.service.getContextProvider(containerRef));
				if(env1.hasMoreElements())
				{
						WTGroup group = (WTGroup) env1.nextElement();
						isMember = group.isMember(currUser);
				}
			}
			if(logger.isDebugEnabled()) logger .debug("Util.java is user workflow admin::"+isMember);

			if(!isMember)
			{
				 isMember = WTContainerHelper.service.isAdministrator(containerRef,currUser);
			}
			if(logger.isDebugEnabled()) logger.debug("Util.java is user admin::"+isMember);
	}
	catch (WTException wte)
	{
		 // Any lookup failure denies membership rather than passing the exception on.
		 System.out.println(" Util.isMemberOfWfAdminGrp "+wte);
		 isMember = false;
	}

		if(logger.isDebugEnabled())	logger.debug("OUT Util.isMemberOfWfAdminGrp:" + isMember);
		return isMember;
	}


    public static boolean isOrgAdmin(WTPrincipal currentUser)
        throws WTException
    {
        if(logger.isDebugEnabled())  logger.debug("=> IN WfExpression.isOrgAdmin");

        WTOrganization wtOrg = null;
        boolean isAdmin = false;

    // A principal without an organization is never an organization administrator. A missing
    // organization container also gives false.
    wtOrg = currentUser.getOrganization();
    if(logger.isDebugEnabled()) logger.debug("=> IN WfExpression.isOrgAdmin currentUser:" + currentUser.getName());

    WTContainerRef orgCntrRef = null;
    if(wtOrg != null)
    {
      if(logger.isDebugEnabled()) logger.debug("=> IN WfExpression.isOrgAdmin wtOrg:" + wtOrg.getName());

      orgCntrRef = WTContainerHelper.service.getOrgContainerRef(wtOrg);
      if(orgCntrRef != null)
      {
        isAdmin = WTContainerHelper.service.isAdministrator(orgCntrRef,currentUser);
      }
    }

    if(logger.isDebugEnabled()) logger.debug("=> OUT WfExpression.isOrgAdmin:" +  isAdmin);
    return isAdmin;
  }


    /** Adds the name of a template object to a stringbuffer, followed by its class name and id
     *  when displayTemplateNodeIdentifier is ALL or names the object's workflow template.
     */
    public static StringBuffer addClassNameAndId(Object inObject)
    {
        StringBuffer returnBuffer = new StringBuffer();
        String workflowName = null;
        if (inObject instanceof WfTemplateObject)
        {
            returnBuffer.append(((WfTemplateObject)inObject).getName());
            if(inObject instanceof WfProcessTemplate)
            {
                workflowName = ((WfTemplateObject)inObject).getName();
            }
            else
            {
                // The parent template reference must resolve to a WfTemplateObject; a non-process
                // template object whose parent reference is null fails here with a
                // NullPointerException.
                workflowName = ((WfTemplateObject)((WfTemplateObject)inObject).getParentTemplate().getObject()).getName();
            }
        }
        else if(inObject instanceof NodeTemplateLink)
        {
            // Link and connector objects do not add their own name; only the class and id suffix
            // can be added for them.
            workflowName = ((WfTemplateObject)((WfTemplateObject)((NodeTemplateLink)inObject).getParentTemplate().getObject())).getName();
        }
        else if(inObject instanceof WfConnectorTemplate)
        {
            workflowName = ((WfTemplateObject)((WfTemplateObject)((WfConnectorTemplate)inObject).getParentTemplate().getObject())).getName();
        }
        // "ALL" is matched ignoring case, but a workflow name must match exactly, including case.
        if(displayTemplateNodeIdentifier.equalsIgnoreCase("ALL"))
        {
            returnBuffer.append(appendClassNameAndId(inObject));
        }
        else
        {
            // A null workflowName, such as for an object of another type, never matches, so
            // nothing is appended.
            if(displayTemplateNodeIdentifier.equals(workflowName))
            {
                returnBuffer.append(appendClassNameAndId(inObject));
            }
        }
        return returnBuffer;
    }

    /** Appends the class and object id to stringbuffer.
     */
    private static StringBuffer appendClassNameAndId(Object inObject)
    {
        StringBuffer returnBuffer = new StringBuffer();
        String inObjClassName = inObject.getClass().getSimpleName();
        long inObjId = 0;
        if (inObject instanceof WfTemplateObject)
        {
            // A non-persisted object, or one of another type, can fail here or keep an id of 0.
            // For example, a persisted node might give " ( 12345 : WfAssignedActivityTemplate)".
            inObjId = ((WfTemplateObject)inObject).getPersistInfo().getObjectIdentifier().getId();
        }
        else if(inObject instanceof NodeTemplateLink)
        {
            inObjId = ((NodeTemplateLink)inObject).getPersistInfo().getObjectIdentifier().getId();
        }
        else if (inObject instanceof WfConnectorTemplate)
        {
            inObjId = ((WfConnectorTemplate)inObject).getPersistInfo().getObjectIdentifier().getId();
        }
        returnBuffer.append(" ( "+inObjId+" : "+inObjClassName+")");
        return returnBuffer;
    }
}
