/*
 * Edits workflow node templates that call an internal server method, in three subtypes:
 * notification robots, generic robots and checkpoints. A static block reads the notification
 * template folder from local properties and registers each subtype with its icon. The static
 * helpers give the definer localized names, help text and robot choices. newWfTemplate builds a
 * new template for the current subtype. populateWfTemplate and pasteCopyMap work the other way,
 * mapping a template's method name back to a subtype. getComponent then creates the matching panel
 * once, and saveWfTemplate makes that panel save before the superclass does. A static counter
 * shared by all instances numbers checkpoints per container, and an instance flag marks checkpoint
 * editors.
 */
package wt.clients.workflow.definer;

import java.awt.Component;
import java.io.File;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.util.StringVector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfExternalRecipientList;

/**
 * The subtype strings NOTIFY and CHECK_POINT are also written as method names into templates.
 * Method names read back from templates are matched against them to recover the subtype.
 */
public class WfInternalMethodTemplateEditor
    extends WfTemplateObjectEditor {
/**
 * Serves as the notification subtype key, the method name on notification templates and the key
 * for its icon and display name.
 */
public static final String NOTIFY = "sendNotification";
public static final String ROBOT = "Robot";
public static final String SUBMIT = "submit";
public static final String PROMOTE = "promote";
public static final String DEMOTE = "demote";
public static final String DENY = "deny";
public static final String DROP = "drop";
public static final String CHECKOUT = "checkoutTo";
public static final String CHECKIN = "checkin";
public static final String SETSTATE = "setState";
public static final String CHECK_POINT="checkPoint";
/**
 * Fully qualified service names passed to setServiceName. Notification templates get
 * WORKFLOW_SERVICE and checkpoints get WFCHECKPOINT_SERVICE.
 */
public static final String WORKFLOW_SERVICE="wt.workflow.work.WorkflowService";
public static final String LIFECYCLE_SERVICE="wt.lifecycle.LifeCycleService";
public static final String CHECK_SERVICE="wt.vc.wip.WorkInProgressService";
public static final String WFCHECKPOINT_SERVICE= "wt.workflow.engine.WfCheckPointService";

/**
 * Both finals are assigned only in the static block. If that block fails, the class cannot load.
 */
private static final String WT_HOME;
private static final String NOTIFY_TEMPLATE_DIR;
private static StringVector notifyRobotMsgTemplates;
/**
 * Registry order is NOTIFY, ROBOT, CHECK_POINT. The initial capacity of 2 simply grows to hold the
 * third entry.
 */
private static Vector subtypes = new Vector(2);
private static Hashtable iconHashtable = new Hashtable(2);

/**
 * Maps a container to the last checkpoint number handed out in it. Because it is static, every
 * editor instance shares the counter, and nothing here ever removes entries.
 */
private static Hashtable counterMap = new Hashtable(5);
/**
 * True only for checkpoint editors. It is written by setRobotType and read by isCheckPoint.
 */
private boolean cp_Display = false;

static {
  // read properties from the wt.properties file
    try {
        WTProperties properties = WTProperties.getLocalProperties();
        WT_HOME = properties.getProperty("wt.home");
        String pathSep = File.separator;
        // When the property is absent, the default is built from wt.home with a trailing
        // separator, for example W gives W/codebase/templates/workNotification/. If wt.home itself
        // is missing, the concatenation produces a path starting with "null".
        NOTIFY_TEMPLATE_DIR = properties.getProperty(
            "wt.workflow.notifyRobotTemplateDirectory",
            WT_HOME + pathSep + "codebase" + pathSep +
            "templates" + pathSep + "workNotification" + pathSep);
    }
    catch (Throwable t) {
        System.err.println("Error initializing " +
                           WfInternalMethodTemplateEditor.class.getName());
        t.printStackTrace(System.err);
        // Wrapping the error makes class loading fail, so no editor can exist with unset paths.
        throw new ExceptionInInitializerError(t);
    }


  // Each subtype is paired with an icon resource path. The add order fixes the order getSubtypes
  // returns.
  subtypes.addElement(NOTIFY);
  iconHashtable.put(NOTIFY, "wt/clients/images/notifrobt.gif");
  subtypes.addElement(ROBOT);
  iconHashtable.put(ROBOT,"wt/clients/images/genrobt.gif");

  subtypes.addElement(CHECK_POINT);
  iconHashtable.put(CHECK_POINT,"wt/clients/images/checkpoint.gif");
}

public static Class getWfTemplateClass() {
    return WfInternalMethodTemplate.class;
}

/**
 * Returns the shared static Vector itself, so a caller that changes it changes the registry for
 * all editors.
 */
public static Vector getSubtypes() {
  return subtypes;
}

/**
 * Looks up the localized display name for a registered subtype and returns "BUG" for any other
 * value. A null subtype throws NullPointerException at the equals call.
 */
public static String getSubtypeName(String subtype) {
  ResourceBundle rb =
    ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
    WTContext.getContext().getLocale());
  if (subtype.equals(NOTIFY))
    return rb.getString("69");
  else if (subtype.equals(ROBOT))
    return rb.getString("149");
  else if (subtype.equals(CHECK_POINT))
  	return rb.getString("397");
  else
    return "BUG";
}

/**
 * This method is used to populate the robot selections in
 * the 'robotName' combo box.
 **/
public static Vector getRobotNames()
{
    // Builds a new Vector on each call holding nine localized names in a fixed order. The last
    // name uses the same resource key as the checkpoint subtype name.
    Vector robotNames = new Vector();
    ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",WTContext.getContext().getLocale());

    robotNames.addElement(rb.getString("105"));
    robotNames.addElement(rb.getString("104"));
    robotNames.addElement(rb.getString("100"));
    robotNames.addElement(rb.getString("101"));
    robotNames.addElement(rb.getString("102"));
    robotNames.addElement(rb.getString("99"));
    robotNames.addElement(rb.getString("153"));
    robotNames.addElement(rb.getString("98"));
    robotNames.addElement(rb.getString("397"));
	
	return robotNames;
}



public static String getSubtypeIconName(String subtype) {
  // Returns null for a subtype that was never registered.
  return (String)iconHashtable.get(subtype);
}

public static String getSubtypeCategory(String subtype) {
  ResourceBundle rb =
    ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
                             WTContext.getContext().getLocale());
  // Every subtype gets the same category, and the argument is not consulted.
  return rb.getString("64");
}

public static String getSubtypeHelp(String subtype) {
  ResourceBundle rb =
    ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerHelpRB",
                             WTContext.getContext().getLocale());
  // Reads from the help bundle, not the display-name bundle. As in getSubtypeName, an unknown
  // subtype yields "BUG".
  if (subtype.equals(ROBOT))
    return rb.getString("36");
  else if (subtype.equals(NOTIFY))
    return rb.getString("16");
  else if (subtype.equals(CHECK_POINT))
  	return rb.getString("43");
  else
    return "BUG";
}

public StringVector getNotifyRobotMsgTemplates() {
  // Queries the definer service on every call rather than using the static field. Only String
  // entries that are non-blank after trimming are kept, and they are stored trimmed.
  StringVector v = new StringVector();
  try {
    Object[] values = WfDefinerHelper.service.getNotificationHTMLTemplates().toArray();
    for(int i = 0; i < values.length; i++) {
      if(values[i] instanceof String) {
        String temp = (String)values[i];
        if(temp.trim().length() > 0)
          v.addElement(temp.trim());
      }
    }
  }
  catch (wt.util.WTException e) {}
  // A WTException from the service is swallowed, so the caller gets an empty vector.
  return v;
}

/**
 * Creates a template. Overrides superclasses implementation
 */
public WfNodeTemplate newWfTemplate() {
  // Creates the persistent template and names it. It then fills in the method name, service and
  // signature for the current subtype before handing off to the superclass.
  try {
    WfInternalMethodTemplate template =
      WfInternalMethodTemplate.newWfInternalMethodTemplate(computeContainerRef());
    String name = getName();

    // set up the template according to subtype
    if(subtype.equals(CHECK_POINT))
    {
	    // number check point robots per container
	    Integer integerCount = (Integer) counterMap.get(container);
	    // For the first checkpoint in a container the count starts at 0 and becomes 1, so "Name"
	    // becomes "Name 1"; the next one becomes "Name 2".
	    if(integerCount == null)
	    {
	    	integerCount = new Integer(0);
	    }
	    int lc = integerCount.intValue() + 1;
	    Integer integerCountNew = new Integer(lc);
	    name = name + " " + integerCountNew;
	    // The counter is stored before the template is configured, so the number is used up even
	    // if a later step throws.
	    counterMap.put(container,integerCountNew);
    	// Marks this editor as a checkpoint so isCheckPoint reports true.
    	setRobotType(true);
	}
    
    // Set the template name to ensure the (dirty) name is set.
    super.setName(name);
    
    
    // Update the actual reference
    template.setName(name);
    
    // Every later setter changes the template that is already attached to this editor.
    setWfTemplate(template);
    // Host and method return are set the same way for all subtypes.
    template.setHost("localhost");
    template.setMethodReturn(null);
    if(subtype.equals(NOTIFY)) {
      // The template name is replaced by the localized subtype name, while the editor keeps the
      // name set above.
      template.setName(getSubtypeName(NOTIFY));
      template.setServiceName(WORKFLOW_SERVICE);
      template.setMethodName(NOTIFY);
      // Now we'll set up the actual default signature of the
      // method - the ProcessDataInfo.
      ProcessDataInfo pdi = template.getContextSignature();
      
      // Eleven context variables are defined. Each is optional, hidden and LOCAL, with an empty or
      // false default.
      WfVariableInfo vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("subject");
      vi.setTypeName("java.lang.String");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new String(""));
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("message");
      vi.setTypeName("java.lang.String");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new String(""));
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("principals");
      vi.setTypeName("java.util.Vector");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new Vector());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("roles");
      vi.setTypeName("java.util.Vector");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new Vector());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("actors");
      vi.setTypeName("java.util.Vector");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new Vector());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("teamTemplates");
      vi.setTypeName("java.util.Vector");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new Vector());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("variables");
      vi.setTypeName("java.util.Vector");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new Vector());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      // External e-mail addresses
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("emailAddrs");
      vi.setTypeName("wt.workflow.engine.WfExternalRecipientList");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new WfExternalRecipientList());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);

      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("msgTemplateName");
      vi.setTypeName("java.lang.String");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new String());
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);

      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("attachments");
      vi.setTypeName("wt.workflow.engine.WfEmailAttachments");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(new WfEmailAttachments());
      vi.setDestination(WfDestination.LOCAL);

      pdi.addVariableInfo(vi);
      
      vi = WfVariableInfo.newWfVariableInfo();
      vi.setName("subjectCheck");
      vi.setTypeName("java.lang.Boolean");
      vi.setRequired(false);
      vi.setVisible(false);
      vi.setDefaultValue(Boolean.FALSE);
      vi.setDestination(WfDestination.LOCAL);
      pdi.addVariableInfo(vi);
      
      // The signature has twelve names, including "self", which has no variable entry of its own.
      // populateWfTemplate writes the same sequence twice, so all three lists must stay in step.
      SignatureVector sv = new SignatureVector();
      sv.addElement("subject");
      sv.addElement("message");
      sv.addElement("principals");
      sv.addElement("roles");
      sv.addElement("actors");
      sv.addElement("teamTemplates");
      sv.addElement("variables");
      sv.addElement("self");
      sv.addElement("msgTemplateName");
      sv.addElement("emailAddrs");
      sv.addElement("attachments");
      sv.addElement("subjectCheck");
      template.setSignature(sv);

    } else if (subtype.equals(ROBOT)) {
      // Generic robots get only a method name here; no service name or signature is set in this
      // branch.
      template.setMethodName(ROBOT);
    } else if (subtype.equals(CHECK_POINT)) {
    	
      	// A checkpoint calls the checkpoint service with a two-name signature: the primary
      	// business object and the node itself.
      	template.setMethodName(CHECK_POINT);
      	template.setServiceName(WFCHECKPOINT_SERVICE);  
      	
      	SignatureVector sv = new SignatureVector();
      	sv.addElement("primaryBusinessObject");
      	sv.addElement("self");
	  	template.setSignature(sv);
    }

  } catch (WTException e) {e.printStackTrace();}
  // The returned template comes from the superclass implementation, which runs after the subtype
  // setup above.
  return super.newWfTemplate();
}

/**
 * Populates the editor from the template. Overrides superclasses implementation.
 * The subtype is chosen from the method name; for notification robots any
 * missing signature variables are added with their defaults. Without a
 * method name the template is treated as a robot.
 * @param template the template to populate from
 */
public void populateWfTemplate(WfNodeTemplate template) {
  // A missing "subject" variable is taken to mean the notification template has no signature. In
  // that case only subject, teamTemplates, variables and subjectCheck are added. The second check
  // then fills emailAddrs, msgTemplateName and attachments one at a time.
  String methodName =
    ((WfInternalMethodTemplate)template).getMethodName();
  if(methodName == null) {
    // assume only robots
    setSubtype(ROBOT);
  } else if(methodName.equals(NOTIFY)) {
    setSubtype(NOTIFY);

    ProcessDataInfo pdi =
      ((WfInternalMethodTemplate)template).getContextSignature();
    if (pdi.getVariableInfo("subject") == null) { // no signature
      try {
        WfVariableInfo vi = WfVariableInfo.newWfVariableInfo();
        vi.setName("subject");
        vi.setTypeName("java.lang.String");
        vi.setRequired(false);
        vi.setVisible(false);
        // Here the subject defaults to the template's name, whereas a new template gets an empty
        // subject.
        vi.setDefaultValue(((WfInternalMethodTemplate)template).getName());
        vi.setDestination(WfDestination.LOCAL);
        pdi.addVariableInfo(vi);
        vi = WfVariableInfo.newWfVariableInfo();
        vi.setName("teamTemplates");
        vi.setTypeName("java.util.Vector");
        vi.setRequired(false);
        vi.setVisible(false);
        vi.setDefaultValue(new Vector());
        vi.setDestination(WfDestination.LOCAL);
        pdi.addVariableInfo(vi);
        vi = WfVariableInfo.newWfVariableInfo();
        vi.setName("variables");
        vi.setTypeName("java.util.Vector");
        vi.setRequired(false);
        vi.setVisible(false);
        vi.setDefaultValue(new Vector());
        vi.setDestination(WfDestination.LOCAL);
        pdi.addVariableInfo(vi);


        vi = WfVariableInfo.newWfVariableInfo();
        vi.setName("subjectCheck");
        vi.setTypeName("java.lang.Boolean");
        vi.setRequired(false);
        vi.setVisible(false);
        vi.setDefaultValue(Boolean.FALSE);
        vi.setDestination(WfDestination.LOCAL);
        pdi.addVariableInfo(vi);


        SignatureVector sv = new SignatureVector();
        sv.addElement("subject");
        sv.addElement("message");
        sv.addElement("principals");
        sv.addElement("roles");
        sv.addElement("actors");
        sv.addElement("teamTemplates");
        sv.addElement("variables");
        sv.addElement("self");
        sv.addElement("msgTemplateName");
        sv.addElement("emailAddrs");
        sv.addElement("attachments");
        sv.addElement("subjectCheck");
        ((WfInternalMethodTemplate)template).setSignature(sv);
      } catch (WTException e) {
        e.printStackTrace();
      }
    }

    // This check is independent of the one above. For example, a template that has a subject but
    // no attachments gains only an attachments variable, and its signature is rewritten.
    if (pdi.getVariableInfo("emailAddrs") == null || ((
        pdi.getVariableInfo("msgTemplateName") == null) || (pdi.getVariableInfo(
        "attachments")) == null)) { // incomplete signature
      try {
        if (pdi.getVariableInfo("emailAddrs") == null) {
          WfVariableInfo vi = WfVariableInfo.newWfVariableInfo();
          vi.setName("emailAddrs");
          vi.setTypeName("wt.workflow.engine.WfExternalRecipientList");
          vi.setRequired(false);
          vi.setVisible(false);
          vi.setDefaultValue(new WfExternalRecipientList());
          vi.setDestination(WfDestination.LOCAL);
          pdi.addVariableInfo(vi);
        }
        if (pdi.getVariableInfo("msgTemplateName") == null) {
          WfVariableInfo vi = WfVariableInfo.newWfVariableInfo();
          vi.setName("msgTemplateName");
          vi.setTypeName("java.lang.String");
          vi.setRequired(false);
          vi.setVisible(false);
          vi.setDefaultValue(new String());
          vi.setDestination(WfDestination.LOCAL);
          pdi.addVariableInfo(vi);
        }
        if (pdi.getVariableInfo("attachments") == null) {
          WfVariableInfo vi = WfVariableInfo.newWfVariableInfo();
          vi.setName("attachments");
          vi.setTypeName("wt.workflow.engine.WfEmailAttachments");
          vi.setRequired(false);
          vi.setVisible(false);
          vi.setDefaultValue(new WfEmailAttachments());
          vi.setDestination(WfDestination.LOCAL);
          pdi.addVariableInfo(vi);
        }
        SignatureVector sv = new SignatureVector();
        sv.addElement("subject");
        sv.addElement("message");
        sv.addElement("principals");
        sv.addElement("roles");
        sv.addElement("actors");
        sv.addElement("teamTemplates");
        sv.addElement("variables");
        sv.addElement("self");
        sv.addElement("msgTemplateName");
        sv.addElement("emailAddrs");
        sv.addElement("attachments");
        sv.addElement("subjectCheck");
        ((WfInternalMethodTemplate)template).setSignature(sv);
      } catch (WTException e) {
        e.printStackTrace();
      }
    }
  } else if(methodName.equals(CHECK_POINT)) {
    setSubtype(CHECK_POINT);
    // The checkpoint flag is set here too, so loaded checkpoints report isCheckPoint true just as
    // new ones do.
    setRobotType(true);
  } else {            // any other method name is a robot
    // Any method name other than sendNotification or checkPoint selects the ROBOT subtype
    // here.
    setSubtype(ROBOT);
  }
  // The superclass runs after the subtype is chosen, so it works with the matching subtype.
  super.populateWfTemplate(template);
}

/**
 * Overrides superclasses implementation. Returns the panel
 * specific to this editor's subtype, or null for an unknown subtype.
 * @return Component the panel (or null)
 */
public Component getComponent() {
  // The panel is created on first request and reused afterwards. Robot and checkpoint subtypes
  // share the same panel class.
  if(super.getComponent() == null) {
    if(subtype.equals(NOTIFY)) {
      setComponent(new WfNotifierTemplatePanel(this));
    } else if (subtype.equals(ROBOT)) {
      setComponent(new WfInternalMethodTemplatePanel(this));
    }
    else if (subtype.equals(CHECK_POINT)) {
        setComponent(new WfInternalMethodTemplatePanel(this));
      } 
    else
      return null;
  }
  return super.getComponent();
}

/**
 * Overrides superclasses implementation. Called to set
 * the name of a template - make sure we set the name
 * of the underlying instance too.
 * @param name - String the new name
 */
public void setName(String name) {
  // Keeps the editor name and the template name in step. Before a template exists, only the editor
  // name changes.
  super.setName(name);
  if(getWfTemplate() != null)
    ((WfInternalMethodTemplate)getWfTemplate()).setName(name);
}

/**
 * Forces the panel to save all information, then
 * calls the superclass implementation.
 * @throws WTException: a wrap for exceptions during persistence.
 */
public void saveWfTemplate() throws WTException {
    ((WfInternalMethodTemplatePanel) getComponent()).save();
    // The superclass save runs only after the panel has written its fields into the template.
    super.saveWfTemplate();
}

public void pasteCopyMap(Hashtable table, WfContainerTemplateEditor editor)
    throws WTException{
  // The copied template is read from the "template" key. sendNotification selects NOTIFY and
  // checkPoint selects CHECK_POINT; every other method name, or none, is pasted as ROBOT.
  String methodName = ((WfInternalMethodTemplate)table.get("template")).getMethodName();
  if(NOTIFY.equals(methodName)) {
    setSubtype(NOTIFY);
  } else if(CHECK_POINT.equals(methodName)) {
    setSubtype(CHECK_POINT);
    setRobotType(true);
  } else {
    setSubtype(ROBOT);
  }
  // The subtype and checkpoint flag are set before the superclass paste runs.
  super.pasteCopyMap(table, editor);
}

/**
 * Sets the flag that isCheckPoint returns. The shown callers only ever pass true.
 */
public void setRobotType(boolean cp_Display)
{
this.cp_Display = cp_Display;	
}

public boolean isCheckPoint()
{
	return cp_Display;	
}

}
