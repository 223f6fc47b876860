/*
 * Static helpers that let client code read and change parts, their links and their configuration
 * through the server-side persistence, structure, configuration, version and view services. Most
 * query methods put a QueryResult into a Vector and then copy it into a typed array. Failures are
 * printed and then rethrown, so callers still see them. The exception is getPartForOID, which
 * swallows failures and returns null. getUses turns its results into Explorable wrappers: part
 * items, master items or usage items. The only shared state is a resource bundle that is loaded
 * lazily.
 */
package wt.clients.replication.unit;

import java.beans.PropertyDescriptor;
import java.rmi.RemoteException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.build.BuildRule;
import wt.clients.beans.explorer.Explorable;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.State;
import wt.part.Part;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartMaster;
import wt.part.WTPartReferenceLink;
import wt.part.WTPartUsageLink;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.StructHelper;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;

public class PartHelper
{
  /**
   * Shared by every instance and loaded on the first getResource call. If the bundle is missing it
   * stays null, so getResource can return null and will try again on the next call.
   */
  private static ResourceBundle resource = null;
  private static String RESOURCE = "wt.clients.replication.unit.ReplUnitRB";

  protected void initResources() {
    try {
      if (resource == null)
        resource = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
    } catch (MissingResourceException mre) {
      mre.printStackTrace();
    }
  }

  protected ResourceBundle getResource() {
    if (resource == null) initResources();
    return resource;
  }

  /**
   * Builds an ObjectIdentifier from the string and refreshes that object from persistence. Any
   * WTException, including a deleted object, is printed and gives null, so callers must check for
   * null. A stored object that is not a Part causes a ClassCastException, which is not caught.
   */
  public static Part getPartForOID(String oid) {
    ObjectIdentifier pid;
    Part part = null;
    try { 
      pid = new ObjectIdentifier(oid);
      part = (Part) PersistenceHelper.manager.refresh(pid);
    } catch (ObjectNoLongerExistsException e) {
      e.printStackTrace();
    } catch (WTException e) {
      e.printStackTrace();
    }
    return part;
  }

  public static Object refresh (Persistable p) throws WTException {
    return PersistenceHelper.manager.refresh (p);
  }
  /**
   * Java picks this overload when the argument is statically typed WTPart, so the caller gets a
   * WTPart back without casting.
   */
  public static WTPart refresh (WTPart p) throws WTException {
    return (WTPart) PersistenceHelper.manager.refresh (p);
  }

  public static WTPartConfigSpec getConfigSpec () throws WTException
  {
    return wt.part.WTPartHelper.service.findWTPartConfigSpec();
  }

  /**
   * Returns whatever the part service returns from the save, which callers should keep in place of
   * the argument.
   */
  public static WTPartConfigSpec setConfigSpec (WTPartConfigSpec configSpec) throws WTException {
    return wt.part.WTPartHelper.service.saveWTPartConfigSpec(configSpec);
  }

  public static State[] getStates() throws WTException
  {
    return State.getStateSet();
  }

  /**
   * The failure is logged here and rethrown unchanged, so callers must still handle WTException.
   */
  public static View[] getViews() throws WTException
  {
    try {
      return ViewHelper.service.getAllViews();
    }
    catch (WTException wte) {
      wte.printStackTrace();
      throw wte;
    }
  }

  /**
   * Gets all References for a part.  
   *
   * @param part - WTPart
   */
  public static wt.part.WTPartReferenceLink[] getReferences (WTPart part) throws WTException
  {
    wt.part.WTPartReferenceLink[] references = null; 
    Vector referenceVector = new Vector();
    QueryResult qr  = null;

    // A part that has not been stored cannot have reference links, so it gets an empty array
    // without a server query. This keeps callers such as ReferencesList.populate free of null
    // checks.
    if (PersistenceHelper.isPersistent(part)) {
      try {
        qr = StructHelper.service.navigateReferences (part, false);
        while (qr.hasMoreElements ())
          referenceVector.addElement((wt.part.WTPartReferenceLink) qr.nextElement ());
        references = new wt.part.WTPartReferenceLink[referenceVector.size ()];
        referenceVector.copyInto (references);
      } catch (WTException wte) { 
        wte.printStackTrace();
        throw wte; 
      }
    } else
      references = new wt.part.WTPartReferenceLink[0];
    return references;
  }

  /**
   * Gets all the BuildRules that yield a given Part.
   * @param part - WTPart
   */
  public static BuildRule[] getBuildRule (WTPart part) throws WTException
  {
    BuildRule[] buildRules = null;
    Vector buildRuleVector = new Vector();
    QueryResult qr = null;

    if (PersistenceHelper.isPersistent(part)) {
      try {
        // Follows the "buildSource" role from the part to BuildRule objects. A part that has not
        // been stored again gets an empty array.
        qr = PersistenceHelper.manager.navigate (part, "buildSource", BuildRule.class, false);
        while (qr.hasMoreElements ()) 
          buildRuleVector.addElement((BuildRule) qr.nextElement ());
        buildRules = new BuildRule[buildRuleVector.size ()];
        buildRuleVector.copyInto (buildRules);
      } catch (WTException wte) { 
        wte.printStackTrace();
        throw wte; 
      }
    } else
      buildRules = new BuildRule[0];
    return buildRules;
  }

  /**
   * Gets the usage links of all parts that use the master of a given part.
   *
   * @param part - WTPart
   */
  public static WTPartUsageLink[] getUsedBy (WTPart part) throws WTException
  {
    WTPartUsageLink[] usedBys = null;
    Vector usedByVector = new Vector ();
    QueryResult qr = null;
    // Usage links point at the master, so the query starts from the part's master rather than from
    // this iteration. There is no persistence check here, unlike getReferences.
    WTPartMaster master = (WTPartMaster)part.getMaster();
    try {
      qr = StructHelper.service.navigateUsedBy (master,false);
      while (qr.hasMoreElements ())
        usedByVector.addElement(qr.nextElement());
      while (qr.hasMoreElements ())
        usedByVector.addElement((WTPartUsageLink) qr.nextElement ());
      usedBys = new WTPartUsageLink[usedByVector.size ()];
      usedByVector.copyInto (usedBys);
    } catch (WTException wte) { wte.printStackTrace(); throw wte; }
    return usedBys;
  }


  /**
   * Convenience method which simply calls getUses(part, null).
   */

  public static Explorable[] getUses (WTPart part) throws WTException
  {
     // The null config spec is passed on into the one-element ConfigSpec array that getUses
     // builds.
     return getUses (part, null);
  }

  public static WTPartConfigSpec newConfigSpec(boolean isCase, State state, View view) throws WTException
  {
    return wt.part.WTPartConfigSpec.newWTPartConfigSpec();
  }

  /**
   * gets all parts that a given part uses (inverse of getUsedBy)
   *
   * @param part - WTPart
   */
  public static Explorable[] getUses (WTPart part, WTPartConfigSpec configSpec) throws WTException
  {
    Explorable[] uses = null;       
    Vector usesVector = new Vector ();
    QueryResult qr = null;

    try {
      // The single config spec is wrapped in an array. The same spec is also attached to every
      // PartItem built below.
      qr = StructHelper.service.navigateUsesToIteration (part,false, new ConfigSpec[] {configSpec});
      while (qr.hasMoreElements ()) {
         usesVector.addElement(qr.nextElement());
      }
      uses = new Explorable[usesVector.size()];
      // Each result is wrapped according to its runtime type. A WTPartMaster becomes a
      // PartMasterItem. A WTPart becomes a PartItem carrying the config spec. A Persistable[] pair
      // becomes a UsageItem or a UsageMasterItem. An element that matches none of these leaves a
      // null slot in the array.
      for(int i=0;i<uses.length;i++) {
        Object obj = (Object)usesVector.elementAt(i); 
        if(obj instanceof WTPartMaster) {
         System.out.println("was a WTPartMaster");
         uses[i] = new PartMasterItem ((WTPartMaster)obj);
        }
        else if(obj instanceof WTPart) {
         System.out.println("was a WTPart");
         uses[i] = new PartItem ((WTPart)obj);
         ((PartItem)uses[i]).setConfigSpecItem(new ConfigSpecItem (configSpec));
        }
        else if(obj instanceof Persistable[]) {
          // pair of usage link and the used part or master
          Persistable[] objs = (Persistable[])usesVector.elementAt(i);
          // Pair layout: index 0 is the usage link and index 1 is the used part or master.
          WTPartUsageLink partUsageLink = (WTPartUsageLink)objs[0];
          Part usedObject = (Part)objs[1];
          if(usedObject instanceof WTPart) {
            PartItem part1 = new PartItem((WTPart)usedObject);
            // part1 wraps the used part and part2 wraps the parent part passed in. UsageItem
            // receives them in that order, followed by the link.
            PartItem part2 = new PartItem(part);
            part1.setConfigSpecItem(new ConfigSpecItem (configSpec));
            part2.setConfigSpecItem(new ConfigSpecItem (configSpec));
            uses[i] = new UsageItem (part1, part2, partUsageLink);
          }
          else if (usedObject instanceof WTPartMaster) {
            uses[i] = new UsageMasterItem (new PartMasterItem((WTPartMaster)usedObject), partUsageLink);
          }
        }
      }
    } catch (WTException wte) { 
      wte.printStackTrace(); 
      throw wte; 
    }
    return uses;
  }

  public static WTPartUsageLink[] getUsesInterface (WTPart part) throws WTException
  {
    WTPartUsageLink[] uses1 = null;
    Vector usesVector = new Vector();
    QueryResult qr = null;

    try {
      // Returns the raw usage links with no config-spec filtering and no wrapper objects, unlike
      // getUses.
      qr = StructHelper.service.navigateUses(part, false);
      while (qr.hasMoreElements ()) {
         usesVector.addElement((WTPartUsageLink)qr.nextElement ());
      }
      uses1 = new WTPartUsageLink[usesVector.size ()];
      usesVector.copyInto (uses1);
    } catch (WTException wte) { wte.printStackTrace();throw wte; }
    return uses1;
  }

  /**
   * Saves a part
   * @param part - WTPart
   */
  public static WTPart savePart(WTPart part) throws WTException
  {
    WTPart tempPart = null;
    try {
      // A part with PersistInfo goes through the plain save. A part without it is created through
      // the IBA holder service instead.
      if (part.getPersistInfo() != null) {
        tempPart = ((WTPart) PersistenceHelper.manager.save(part));
      } else {
        tempPart = ((WTPart) wt.iba.value.service.IBAValueHelper.service.createIBAHolder(part, null));
      }
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    } catch (RemoteException re) {
      re.printStackTrace();
      // A RemoteException is rethrown as a WTException that carries only its message, not the
      // original exception.
      throw new WTException(re.getMessage());
    }
    return tempPart;
  }

  public static WTPart deletePart(WTPart part) throws WTException {
    WTPart tempPart = null;
    try {
      tempPart = ((WTPart) PersistenceHelper.manager.delete(part));
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempPart; 
  }

  public static WTPart revisePart(WTPart part) throws WTException, WTPropertyVetoException {
    WTPart revisedPart = null; 
    try {
      // Returns the new version object produced by the version control service. Both checked
      // exceptions are logged and rethrown.
      revisedPart = (WTPart) VersionControlHelper.service.newVersion(part);
    } catch (WTException wte) {
      wte.printStackTrace();
      throw wte;
    } catch (WTPropertyVetoException wtpve) {
      wtpve.printStackTrace();
      throw wtpve;
    }
    return revisedPart;
  }

  public static WTPartReferenceLink deletePartReferenceLink(wt.part.WTPartReferenceLink link) throws WTException
  {
    WTPartReferenceLink tempLink = null;
    try {
      tempLink = (WTPartReferenceLink) PersistenceHelper.manager.delete(link);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempLink; 
  }

  public static BuildRule deleteBuildRule(BuildRule buildRule) throws WTException
  {
    BuildRule tempBuildRule = null;
    try {
      tempBuildRule = (BuildRule) PersistenceHelper.manager.delete(buildRule);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempBuildRule; 
  }  

  public static WTPartReferenceLink savePartReferenceLink(WTPartReferenceLink link) throws WTException
  {
    WTPartReferenceLink tempLink = null;
    try {
      tempLink = (WTPartReferenceLink) PersistenceHelper.manager.save(link);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempLink; 
  }

  public static BuildRule saveBuildRule(BuildRule buildRule) throws WTException
  {
    BuildRule tempBuildRule = null;
    try {
      tempBuildRule = (BuildRule) PersistenceHelper.manager.save(buildRule);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempBuildRule; 
  }   

  /**
   * Makes the same persistence save call as savePartUsageLink, and deleteUsageLink likewise
   * matches deletePartUsageLink.
   */
  public static WTPartUsageLink saveUsageLink(WTPartUsageLink link) throws WTException
  {
    WTPartUsageLink tempLink = null;
    try {
      tempLink = (WTPartUsageLink) PersistenceHelper.manager.save(link);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempLink; 
  }

  public static WTPartUsageLink deleteUsageLink(WTPartUsageLink link) throws WTException
  {
    WTPartUsageLink tempLink = null;
    try {
      tempLink = (WTPartUsageLink) PersistenceHelper.manager.delete(link);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempLink; 
  }  

  public static WTPartUsageLink savePartUsageLink(WTPartUsageLink link) throws WTException
  {
    WTPartUsageLink tempLink = null;
    try {
      tempLink = (WTPartUsageLink) PersistenceHelper.manager.save(link);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempLink; 
  }

  public static WTPartUsageLink deletePartUsageLink(WTPartUsageLink link) throws WTException
  {
    WTPartUsageLink tempLink = null;
    try {
      tempLink = (WTPartUsageLink) PersistenceHelper.manager.delete(link);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return tempLink; 
  }

  public static String getLifeCycle(WTPart part) throws WTException
  {   
    return part.getLifeCycleName();
  } 

  public static String getTeamTemplate(WTPart part) throws WTException
  {
    return part.getTeamTemplateName();
  }   

  public static String getLifeCycleState(WTPart part) throws WTException
  {
    // Starts as an empty string so that a part with no lifecycle state gives "" instead of null.
    String lifeCycle = "";
    State lifeCycleState = part.getLifeCycleState();
    if(lifeCycleState != null)
      lifeCycle = lifeCycleState.getDisplay();
    return lifeCycle;
  }   


 /**
  * Gets all versions for the given wtPartMasters with the passed configSpec
  */
  public static WTPart[] getAllVersions (WTPartMaster[] masters, WTPartConfigSpec configSpec) throws WTException
  {
    WTPart[] partVersions = null;
    Vector vector = new Vector ();
    QueryResult qr = null;
    ObjectVector ov = new ObjectVector();
    try {
      // Every master is put into one ObjectVector and filtered in a single service call. The
      // result length depends on what the filter returns, not on masters.length. An empty masters
      // array gives an empty query.
      for(int i=0;i<masters.length;i++) {
        ov.addElement(masters[i]);
      }
      qr = new QueryResult (ov);
      // Each returned iteration is cast to WTPart, so any other type raises a ClassCastException
      // outside the WTException handler.
      qr = ConfigHelper.service.filteredIterationsOf (qr, configSpec);
      while (qr.hasMoreElements ())
         vector.addElement((WTPart) qr.nextElement ());
      partVersions = new WTPart[vector.size ()];
      vector.copyInto (partVersions);
    } catch (WTException wte) { 
      wte.printStackTrace();
      throw wte; 
    }
    return partVersions;
  } 

  /**
   * convenience method which gets all versions of a master in just one call, 
   * instead of checking each individual wtpart.
   */
  public static WTPart[] getAllVersions (WTPartMaster partMaster, WTPartConfigSpec configSpec) throws WTException
  {
    // Wraps the single master in a one-element array, for example {m}, and reuses the array
    // version.
    return getAllVersions (new WTPartMaster[]{partMaster}, configSpec);
  }

  /**
   * Stand-alone check: looks up parts named "ENGINE" and prints how many parts each one uses. A
   * WTException is only printed.
   */
  public static void main (String[] args){
    WTPart[] part=null;
    Explorable[] uses = null;
    try {
      part = WTPartHelper.findPartByName("ENGINE");
      System.out.println("Number of parts found with name ENGINE: " + part.length); 
      for(int i=0;i<part.length;i++) {
        System.out.println("navigating uses for part: " + part[i].getIdentity());
        uses = PartHelper.getUses(part[i]);
        System.out.println(" uses " + uses.length + " parts");
      }
    } catch(WTException ce) {
      ce.printStackTrace();
    }
  }

  /**
   * utility method to get the maximum number of characters defined
   * for a particular property.
   * 
   * @param cls - class to get data from
   * @param propertyName - name of property to capture
   * @return int - maximum size allowed for the given property.
   * @throws WTIntrospectionException
   */
  public static int getMaxLength(Class cls, String propertyName) throws WTIntrospectionException {
    // Returns 0 when class info, the property descriptor or the "UpperLimit" attribute is missing.
    // The first two cases also print a localized message.
    int maxLength = 0;
    ClassInfo classInfo = WTIntrospector.getClassInfo(cls);
    if (classInfo != null) {
      PropertyDescriptor pd = classInfo.getReadPropertyDescriptor(propertyName);
      if (pd != null) {
        // Reads the "UpperLimit" introspection attribute. The cast assumes an Integer, and a
        // missing attribute yields 0.
        Object obj = pd.getValue("UpperLimit");
        Integer maxSize = (Integer)obj;
        maxLength = (maxSize != null) ? maxSize.intValue() : 0;
      } else {
        System.out.println(ResourceHelper.getLocalizedValue("126"));
      }
    } else {
      System.out.println(ResourceHelper.getLocalizedValue("127"));
    }
    return maxLength;
  }

}
