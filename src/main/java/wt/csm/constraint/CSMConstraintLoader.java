/*
 * Loads classification constraints from load-file rows onto one classification node at a time, in
 * a fixed call order. beginCreateConstraint locates the node from the structure name and node
 * path, can strip its existing constraints, and stores a refreshed node view in the
 * LoadServerHelper cache under the NODE key. Each later row goes through
 * createContainerConstraint, createSingleDefinitionConstraint or
 * createSingleDefinitionConstraintByName into createCSMConstraint or createCSMConstraintByName.
 * These read the cached view, skip a row whose export string matches a constraint already on the
 * node, and otherwise build the value constraint, attach it, persist the node and cache the
 * returned view again. endCreateConstraint removes the cache entry, and the remaining methods
 * parse '|'-separated value sets, look up attribute definitions, and read or log cached data.
 */
package wt.csm.constraint;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.csm.constraint.liteconstraint.AbstractCSMAttributeConstraintView;
import wt.csm.constraint.liteconstraint.CSMContainerConstraintDefaultView;
import wt.csm.constraint.liteconstraint.CSMSingleDefConstraintDefaultView;
import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.ClassificationNodeObjectLocator;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.csm.navigation.service.ClassificationService;
import wt.export.CSMConstraintExport;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.ConstraintGroup;
import wt.iba.constraint.FloatContentDiscreteSet;
import wt.iba.constraint.FloatContentRange;
import wt.iba.constraint.Immutable;
import wt.iba.constraint.IntegerContentDiscreteSet;
import wt.iba.constraint.IntegerContentRange;
import wt.iba.constraint.SingleValued;
import wt.iba.constraint.StringContentDiscreteSet;
import wt.iba.constraint.UnitContentRange;
import wt.iba.constraint.UnitFloatContentDiscreteSet;
import wt.iba.constraint.ValueConstraint;
import wt.iba.constraint.ValueRequired;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.FloatDefinition;
import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.RatioDefinition;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.URLDefinition;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionCache;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAReferenceable;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.lite.InnerObjectState;
import wt.lite.WSFDebug;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * This class is for loading CSMConstraints into a classification node,
 * and can delete the existing constraint data of a classification node before insertion.
 */
public class CSMConstraintLoader {
    private static final String SERVICE_NAME = "ClassificatioinNodeLoader";

    /** class name for log4j */
    private static final String CLASSNAME = "CSMConstraintLoader";

     /**
      * convertCSVDelimiter replaces every CSV_DELIMITER_SUB character in a field value with
      * CSV_DELIMITER, the comma.
      */
     public static final char CSV_DELIMITER = ',';
     public static final char CSV_DELIMITER_SUB = 0xFF;

     /**
      * Cache key shared by the begin, create and end methods: beginCreateConstraint stores the
      * node view under it, each successful create call overwrites it with the updated view, and
      * endCreateConstraint removes it.
      */
     private static String NODE =  "Classification Node Default View";
     /**
      * Matched as a prefix of importOption after upper-casing, so values such as "delete" or
      * "Delete_All" also trigger removal of the node's existing constraints.
      */
     public static final String DELETE_ALL_BEFORE_INSERT = "DELETE";

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** Enable trace logging when loader debugging is on.
     */
    static
    {
        // Raising the level lets the calls guarded by isTraceEnabled, such as the old/new
        // constraint string comparison in constraintAlreadyExists, actually write output.
        if( WSFDebug.WSF_LOADER )
        {
            logger.setLevel(Level.TRACE);
        }
    }

    /**
     * This routine locates the classification node the following constraints are loaded into,
     * optionally removes its existing constraints, and puts the node view into the load cache.
     *
     */
     public static boolean beginCreateConstraint(
                Hashtable nv,
                Hashtable indexes,
                Vector lines)
     {            
         if( logger.isInfoEnabled() )
         {
             logger.info("nv="+nv);
         }

         //get values from csv file
         String sourceName = LoadServerHelper.getValue("structureClassName", nv, indexes, 0);
         String targetNodeName = LoadServerHelper.getValue("nodeName", nv, indexes, 0);
         String parentNodeName = LoadServerHelper.getValue("parentID", nv, indexes, 1);
         String importOption = LoadServerHelper.getValue("importOption", nv, indexes, 1);

         // validate the data
         if (sourceName == null) {
           logger.error("The ClassificationStructureName in the CSV file cannot be null!");
           return false;
         }
         if (targetNodeName == null) {
           logger.error("The Classification Node Name in the CSV file cannot be null!");
           return false;
         }
         // A parent ID turns the node name into a path: parent "Fasteners" and node "Bolts" give
         // "Fasteners/Bolts", and the locator is then asked for the structure name and that path
         // joined by a vertical bar.
         if(parentNodeName!=null)
             targetNodeName = parentNodeName + "/" + targetNodeName;

         // find the classification node
         IBAReferenceable irba = (IBAReferenceable)new ClassificationNodeObjectLocator().locate(sourceName+"|" + targetNodeName);

        // A null result means no node matched the structure and path; any other result is cast to
        // ClassificationNode below.
        if (irba == null) {
          logger.error("Cannot find specified classification node (" + targetNodeName + ")!");
          return false;
        }

        ClassificationNode classificationNode = (ClassificationNode) irba;
        ClassificationNodeDefaultView cnodedl = null;

        try {
           // The view built from the node is passed through the service's refresh call, and the
           // returned view is the one used both by the deletion step and by the cache.
           ClassificationNodeDefaultView thisDL= ClassificationObjectsFactory.newClassificationNodeDefaultView(classificationNode);
           cnodedl = ClassificationHelper.service.refreshClassificationNodeDefaultView(thisDL);

           // If you want to delete constraints preceed to constraint creation
           if (importOption != null && importOption.toUpperCase().startsWith(DELETE_ALL_BEFORE_INSERT)) {
              // Reached only when importOption starts with DELETE_ALL_BEFORE_INSERT after
              // upper-casing. A null importOption skips this block and keeps existing constraints,
              // and rows that repeat them are then caught by the duplicate check in the create
              // methods.
              logger.warn("Remove All constraints before insertion...");
              AbstractCSMAttributeConstraintView[] oldConstraints = cnodedl.getCSMAttributeConstraints();
              // With no existing constraints nothing is deleted and the refreshed view is kept as
              // it is.
              if (oldConstraints == null || oldConstraints.length < 1) {
                  if( logger.isTraceEnabled() )
                  {
                      logger.trace(cnodedl.getName() + "===> No Constraints!");
                  }
              } else {
                  // deleteAllConstraints returns null on any failure, and the check below turns
                  // that into a false result before anything is cached.
                  cnodedl = deleteAllConstraints(oldConstraints, cnodedl);
              }
              if (cnodedl == null) {
                logger.error("Cannot delete constraints from node!");
                return false;
              }
           }

         // catch exceptions and handle appropriately.
         } catch (CSMClassificationNavigationException y) {
             // Any lookup, refresh or deletion failure ends the row with false and leaves the
             // cache untouched, so a view cached by an earlier begin call stays in place.
             logger.error(y.getMessage(), y);
             return false;
         } catch (RemoteException y) {
             logger.error(y.getMessage(), y);
             return false;
         } catch (WTException y) {
             logger.error(y.getMessage(), y);
             return false;
         }

         //put in cache.
         try {
          // Removing before setting replaces a view left from a previous node's load, so the
          // create calls that follow work on this node.
          LoadServerHelper.removeCacheValue(NODE);
          LoadServerHelper.setCacheValue(NODE, cnodedl);
         } catch (WTException e) {
                 if( logger.isTraceEnabled() )
                 {
                     logger.trace(e.getLocalizedMessage(), e);
                 }
                 logger.error("Clear/Set Cache!");
                 return false;
         }

         // True means the node was found, any requested deletion succeeded, and the node's view is
         // now cached for the create calls.
         return true;
     }

      /**
      * This routine is used to delete CSMAttribute constraints from a classification node
      * @param oldConstraints the constraints to remove
      * @param cnodedl the classification node
      * @return the refreshed node, or null if the deletion failed
      *
      */
public static ClassificationNodeDefaultView deleteAllConstraints(AbstractCSMAttributeConstraintView[] oldConstraints, ClassificationNodeDefaultView cnodedl)
{
    try {

      // Each old constraint is removed from the node view and also passed with the view to
      // CSMConstraintExport.removeFromConstraintGroups. Only after the loop is the node written,
      // once, through updateClassificationNode, and the refreshed result of that update is
      // returned.
      ClassificationService classificationService = ClassificationHelper.service;

       //Remove the old constraints first
      for(int i=0; i<oldConstraints.length; i++)
       {
           // The view is changed in place for every element. With an empty array the loop does
           // nothing, but the update and refresh below still run.
           cnodedl.deleteCSMAttributeConstraint(oldConstraints[i]);
           CSMConstraintExport.removeFromConstraintGroups(cnodedl,oldConstraints[i]);
       }
       ClassificationNodeDefaultView cn = classificationService.updateClassificationNode(cnodedl);
       cnodedl = classificationService.refreshClassificationNodeDefaultView(cn);

       return cnodedl;

    } catch( RemoteException ex)
    {
      // All four failures are only logged. Falling through to the final return gives the caller
      // null, which beginCreateConstraint reads as failure.
      logger.error("Cannot delete duplicate constraint from Classification Node! ", ex);
    } catch (CSMClassificationNavigationException ex)
    {
      logger.error("Cannot delete duplicate constraint from Classification Node! " , ex);
    } catch (NotAuthorizedException ex)
    {
      logger.error("Cannot delete duplicate constraint from Classification Node! ", ex);
    } catch (WTException ex)
    {
      logger.error("Cannot delete duplicate constraint from Classification Node! ", ex);
    }
    return null;
}


    /**
     * Returns the name of the value constraint type of the given constraint view.
     */
    public static String getConstraintType(AbstractCSMAttributeConstraintView acscv) {
      // The instanceof tests run in this order and the first match wins. The returned names are
      // the ConstraintType values that createCSMConstraint accepts, and
      // UnitFloatContentDiscreteSet is reported as "UnitContentDiscreteSet" to match the spelling
      // used there.
      String type = null;
      ValueConstraint vc = acscv.getValueConstraint();
      if (vc instanceof wt.iba.constraint.SingleValued) {
        type = "SingleValued";
      } else if (vc instanceof wt.iba.constraint.ValueRequired) {
        type = "ValueRequired";
      } else if (vc instanceof wt.iba.constraint.Immutable) {
        type = "Immutable";
      } else if (vc instanceof wt.iba.constraint.FloatContentRange) {
        type = "FloatContentRange";
      } else if (vc instanceof wt.iba.constraint.IntegerContentRange) {
        type = "IntegerContentRange";
      } else if (vc instanceof wt.iba.constraint.UnitContentRange) {
        type = "UnitContentRange";
      } else if (vc instanceof wt.iba.constraint.StringContentDiscreteSet) {
        type = "StringContentDiscreteSet";
      } else if (vc instanceof wt.iba.constraint.IntegerContentDiscreteSet) {
        type = "IntegerContentDiscreteSet";
      } else if (vc instanceof wt.iba.constraint.FloatContentDiscreteSet) {
        type = "FloatContentDiscreteSet";
      } else if (vc instanceof wt.iba.constraint.UnitFloatContentDiscreteSet) {
        type = "UnitContentDiscreteSet";
      } else {
        // This value constraint type is not supported.
        logger.error("Don't know the constraint type!");
      }
      // Null for any value constraint kind not listed above, including a null value constraint,
      // since instanceof is false for null.
      return type;
    }

    /**
     * Builds the export string of the constraint described by the load line,
     * for comparison with existing constraints.
     */
    public static String createThisConstraintString(String constraintType, Hashtable nv, Hashtable indexes) {
      // The buffer starts as null and is replaced by the buffer that each appendToConstraintBuffer
      // call returns.
      StringBuffer myStringBuffer = null;
      // These four row fields are read once and shared by both branches; minimum, maximum and
      // discreteSet may be null and are appended as read.
      String cType = LoadServerHelper.getValue("ConstraintType", nv, indexes, 0);
      String min = LoadServerHelper.getValue("minimum", nv, indexes, 1);
      String max = LoadServerHelper.getValue("maximum", nv, indexes, 1);
      String discreteSet = LoadServerHelper.getValue("discreteSet", nv, indexes, 1);

      if (constraintType.equals("SingleDefinitionConstraint")) {
         // appliesToDescendents is appended last, and only for single-definition constraints.
         String appliesToDecedents = LoadServerHelper.getValue("appliesToDescendents", nv, indexes, 0);
         String attributeName;
         // A row that carries an attributeName key is identified by that name; any other row is
         // identified by its attribute hierarchy ID.
         if (nv.containsKey("attributeName")) {
           attributeName = LoadServerHelper.getValue("attributeName", nv, indexes, 0);
         } else {
           attributeName = LoadServerHelper.getValue("attrHierarchyID", nv, indexes, 0);
         }
         // Field order here is type, attribute, constraint kind, minimum, maximum, set and
         // descendants flag. constraintAlreadyExists compares the result with
         // CSMConstraintExport.exportConstraints of existing constraints using equals, so any
         // change in order or content changes which rows count as duplicates.
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, constraintType);
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, attributeName);
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, cType);
         //Constraint Stuff
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, min);  //min
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, max);  //max
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, discreteSet);
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, appliesToDecedents);
      } else if (constraintType.equals("ContainerConstraint")) {
         // Container constraints have no attribute and no descendants flag, so only five fields
         // are appended.
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, constraintType);
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, cType);
         //Constraint Stuff
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, min);  //min
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, max);  //max
         myStringBuffer = CSMConstraintExport.appendToConstraintBuffer(myStringBuffer, discreteSet);
      } else {
         // Unknow String!
         return null;
      }

      // Reached only for the two known types; any other constraintType has already returned null.
      return myStringBuffer.toString();
    }


    /**
     * Returns true if the node already has a constraint of the same type (and attribute)
     * whose export string equals the given one.
     */
    public static boolean constraintAlreadyExists(String cType, String attName, ClassificationNodeDefaultView myNode, String constraintString) {
      AbstractCSMAttributeConstraintView[] cscvs = null;

      try {
        // A null or empty constraint list means nothing can match, so the row is treated as new.
        cscvs = myNode.getCSMAttributeConstraints();
        if (cscvs == null ||cscvs.length < 1) {
           //means no constraints found in the current node being loaded
           return false;
        }

        int i;
        int totali;
        Vector sameTypeConstraints = new Vector();

        // You must consider the TYPE (instanceof) of the constraint
        if (attName == null) {
          // A null attName selects container constraints only: each
          // CSMContainerConstraintDefaultView whose value constraint type name equals cType is
          // kept.
          for (i = 0, totali = cscvs.length; i < totali; i++) {
            if (! (cscvs[i] instanceof CSMContainerConstraintDefaultView)) continue;
            if (getConstraintType(cscvs[i]).equals(cType)) {
              sameTypeConstraints.addElement((CSMContainerConstraintDefaultView) cscvs[i]);
            }
          }
        } else {
          // Otherwise only single-definition constraints are kept, and each must match both the
          // type name and the hierarchy ID of its attribute definition. A constraint on another
          // attribute with an identical range is therefore not a duplicate.
          for (i = 0, totali = cscvs.length; i < totali; i++) {
            if (! (cscvs[i] instanceof CSMSingleDefConstraintDefaultView)) continue;
            if (getConstraintType(cscvs[i]).equals(cType) &&
              ( (CSMSingleDefConstraintDefaultView) cscvs[i]).getAttributeDefDefaultView().getHierarchyID().equals(attName)) {
              sameTypeConstraints.addElement((CSMSingleDefConstraintDefaultView) cscvs[i]);
            }
          }
        }
        // Each candidate is exported to a string and compared exactly with the string built from
        // the row, and the first equal pair ends the search with true. For example, an existing
        // IntegerContentRange on the same attribute matches only if the row gives the same bounds
        // in the same text form.
        for (i = 0, totali = sameTypeConstraints.size(); i < totali; i++) {
          AbstractCSMAttributeConstraintView o = (AbstractCSMAttributeConstraintView) sameTypeConstraints.elementAt(i);
          String oldString = CSMConstraintExport.exportConstraints(o);
          if( logger.isTraceEnabled() )
          {
          logger.trace("Old\t" + oldString + "\nNew\t" + constraintString);
          }
            if (oldString.equals(constraintString)) {
              return true;
            }
        }
        return false;
      } catch (CSMClassificationNavigationException e) {
              // Lookup or export failures are logged and reported as false, so the create method
              // goes on to add the constraint.
              logger.error("Cannot get getCSMAttributeConstraints! ",e);
              return false;
      } catch (WTException e) {
          logger.error(e.getMessage(),e);
          return false;
      }
    }

    /**
     * This routine is use to load container constraint.
     */
     public static boolean createContainerConstraint(
                Hashtable nv,
                Hashtable indexes,
                Vector lines)
    {
          // Container constraints take no attribute, so the shared create path skips the
          // definition lookup and compares only against other container constraints.
          return createCSMConstraint("ContainerConstraint", nv, indexes, lines);
    }

    /**
     * This routine is use to load single definition constraint.
     */
     public static boolean createSingleDefinitionConstraint(
                Hashtable nv,
                Hashtable indexes,
                Vector lines)
    {
          if( logger.isInfoEnabled() )
           {
             logger.info("nv="+nv);
           }
          // In the shared create path the attribute is resolved through the row's attrHierarchyID.
          return createCSMConstraint("SingleDefinitionConstraint", nv, indexes, lines);
    }

   // The following method added to  support named attributes for creating constraints
   public static boolean createSingleDefinitionConstraintByName(
           Hashtable nv,
           Hashtable indexes,
           Vector lines)
   {
         // Same steps as the hierarchy-ID path, but the attribute is resolved by the row's
         // attributeName.
         return createCSMConstraintByName("SingleDefinitionConstraint", nv, indexes, lines);
   }

   
    
    /** Finish off the constraint load by clearing the cached node.
     */
     public static boolean endCreateConstraint( Hashtable nv, Hashtable indexes, Vector lines)
    {

        try {
        // After this succeeds, later create calls depend on a new beginCreateConstraint call to
        // cache a node.
        LoadServerHelper.removeCacheValue(NODE);
        return true;

    }catch (NotAuthorizedException ex) {
       // A failure to remove the entry is logged and reported as false, and the cached view stays
       // in place.
       logger.error("Exception creating classification node: " + ex, ex);
    }
    catch (WTException ex) {
       logger.error("Exception creating classification node: " + ex, ex);
    }
    return false;

    }
                

    /**
     * This routine is used to create many type of csm constraint on the cached node,
     * looking up the attribute definition by hierarchy ID.
     * constraintType must be mapping to CSMAttributeConstraint class type just like:
     * SingleDefinitionConstraint
     * ContainerConstraint
     */
     public static boolean createCSMConstraint(
                String constraintType,
                Hashtable nv,
                Hashtable indexes,
                Vector lines)
    {
        // The node comes from the cache, not from the row. It is either the view cached by
        // beginCreateConstraint or, after earlier rows, the updated view cached at the end of this
        // method.
        ClassificationNodeDefaultView cnodedl =getCachedNode(NODE);
         if (cnodedl == null) {
          logger.error("Cache is empty!");
          return false;
         }

         // The container is cast to DefaultAttributeContainer for the definition lookup, and its
         // definitions are searched before the database.
         AttributeContainer ac = cnodedl.getAttributeContainer();
         if (ac == null) {
          logger.error("Container is null!");
          return false;
         }

         AttributeDefDefaultView attdefDefaultView = null;
         String att_HierarchyID = null;

                          if (cnodedl == null) {
                            logger.error("Cache is empty!");
                            return false;
                          }
                  // ConstraintType selects which value constraint is built below. It also feeds
                  // the duplicate check through createThisConstraintString.
                  String cType = LoadServerHelper.getValue("ConstraintType", nv, indexes, 0);
                  if (cType == null) {
                    logger.error("Cannot get Constraint Type!");
                    return false;
                  }

         // The comparison string is built before any lookup. For ContainerConstraint,
         // att_HierarchyID then stays null, which makes the duplicate check look at container
         // constraints only.
         String thisConstraintStringTest = createThisConstraintString(constraintType, nv, indexes);

         //---------------------
         if (constraintType.equals("SingleDefinitionConstraint")) {
           // Single-definition constraints need a definition. It is taken from the node's
           // container when present there, and otherwise fetched from the database by hierarchy
           // ID.
           att_HierarchyID = LoadServerHelper.getValue("attrHierarchyID", nv, indexes, 0);
          if (att_HierarchyID == null) {
            logger.error("Cannot get attribute definition hierarchy ID!");
            return false;
          }

          attdefDefaultView = getAttributeDefDefaultView(att_HierarchyID, (DefaultAttributeContainer) ac);

          if (attdefDefaultView == null) {
            // Without a definition the row is rejected, so attdefDefaultView is non-null in every
            // single-definition path below, including the UnitDefView check.
            logger.error("Cannot get attribute definition default view (" + att_HierarchyID + ") from container! Assume Other Constraint!");
            return false;
          }
         }

        // The first thing to do is decide whether this constraint already exists. If it does
        // then lets not re-create it.
        // This will not be a foolproof test, but it will catch quite a few cases of duplicate constraints
        // that arise when re-running a loader on the same data

        if (constraintAlreadyExists(cType, att_HierarchyID, cnodedl, thisConstraintStringTest)) {
            // Returning true counts a duplicate as success, so a repeated load run reports no
            // error for it and leaves the node unchanged.
            logger.warn("Constraint already exists, SKIP this one!");
            return true;
        }



         // Each block below is an independent if tested in turn against cType, and at most one of
         // them matches and assigns vc.
         ValueConstraint vc = null;

        Class classLoaded = null;
        Object myObject=null;
        if (cType.equals("ValueRequired")) {
          try {
             classLoaded  =  Class.forName("wt.iba.constraint.ValueRequired");
             myObject = classLoaded.newInstance();
             vc = (ValueConstraint)myObject;
         } catch (InstantiationException ex) {
            logger.error(ex.getLocalizedMessage(), ex);
            return false;
         } catch (IllegalAccessException ex) {
            logger.error(ex.getLocalizedMessage(), ex);
            return false;
         } catch (ClassNotFoundException ex) {
            logger.error(ex.getLocalizedMessage(), ex);
            return false;
         }
       }
          // ValueRequired, SingleValued and Immutable take no values from the row.
          if (cType.equals("ValueRequired")) {
                  vc = new ValueRequired();
          }

         if (cType.equals("SingleValued")) {
                  vc = new SingleValued();
         }
         if (cType.equals("Immutable")) {
                  vc = new Immutable();
         }
         // Float range bounds are optional. A missing bound stays null, and a bound that isNumber
         // rejects is logged and also left null, so minimum "1.5" with maximum "abc" gives a range
         // from 1.5 with no upper bound.
         if (cType.equals("FloatContentRange")) {
            String minimum = LoadServerHelper.getValue("minimum", nv, indexes, 1);
            String maximum = LoadServerHelper.getValue("maximum", nv, indexes, 1);
            FloatContentRange thisOne = null;
            try {
              Double min = null, max = null;
              if (minimum != null) {
                if (CSMConstraintExport.isNumber(minimum, true)) {
                  min = new Double(minimum);
                } else {
                  logger.warn("Minimum is not a number! Assume null!");
                }
              }
              if (maximum != null) {
                if (CSMConstraintExport.isNumber(maximum, true)) {
                  max = new Double(maximum);
                } else {
                  logger.warn("Maximum is not a number! Assume null!");
                }
              }
              // A WTException from the factory ends the row with false before anything is attached
              // to the node.
              thisOne = FloatContentRange.newFloatContentRange(min, max);
            } catch (WTException x) {
              logger.error(x.getMessage(), x);
              return false;
            }
            vc = thisOne;
         }

         // Integer bounds follow the same rules as the float range but are parsed with the Long
         // constructor, so "10" becomes 10L.
         if (cType.equals("IntegerContentRange")) {
            String minimum = LoadServerHelper.getValue("minimum", nv, indexes, 1);
            String maximum = LoadServerHelper.getValue("maximum", nv, indexes, 1);
            IntegerContentRange thisOne = null;
            try {
              Long min = null, max = null;
              if (minimum != null) {
                if (CSMConstraintExport.isNumber(minimum, true)) {
                  min = new Long(minimum);
                } else {
                  logger.warn("Minimum is not a number! Assume null!");
                }
              }
              if (maximum != null) {
                if (CSMConstraintExport.isNumber(maximum, true)) {
                  max = new Long(maximum);
                } else {
                  logger.warn("Maximum is not a number! Assume null!");
                }
              }
              thisOne = IntegerContentRange.newIntegerContentRange(min, max);
            } catch (WTException x) {
              logger.error(x.getMessage(), x);
              return false;
            }
            vc = thisOne;
         }

         // Unit bounds may carry their own unit after the number. Otherwise the unit comes from
         // the definition in the single-definition case, or stays null in the container case.
         if (cType.equals("UnitContentRange")) {
              String minimum = LoadServerHelper.getValue("minimum", nv, indexes, 1);
              String maximum = LoadServerHelper.getValue("maximum", nv, indexes, 1);
              UnitContentRange thisOne = null;
            try {
              Unit min = null, max = null;
              String displayUnit = null;
              // Here the definition must be a UnitDefView. The display unit comes from
              // CSMConstraintExport.getDisplayUnit and, when that gives null, from the
              // definition's default display unit string.
              if (constraintType.equals("SingleDefinitionConstraint")) {
                if (! (attdefDefaultView instanceof UnitDefView)) {
                  logger.error("The definition is not a UnitDefView! It is " + attdefDefaultView.toString());
                  return false;
                }
                displayUnit = CSMConstraintExport.getDisplayUnit( (UnitDefView) attdefDefaultView);
                if (displayUnit == null) {
                  displayUnit = ( (UnitDefView) attdefDefaultView).getDefaultDisplayUnitString(null);
                }
              }
              if (minimum != null) {
                String tmin = minimum.trim();
                String numericMin = tmin;
                // A space after the number splits the bound: "250 mm" gives the number "250" and
                // the unit text " mm", from the space onward. That unit then also applies to the
                // maximum if the maximum has no unit of its own.
                if (tmin.indexOf(" ") > 0) {
                  numericMin = tmin.substring(0, tmin.indexOf(" "));
                  displayUnit = tmin.substring(tmin.indexOf(" "));
                  if( logger.isTraceEnabled() )
                  {
                  logger.trace("Min = " + numericMin + "\tUnitString = " + displayUnit);
                  }
                }
                if (CSMConstraintExport.isNumber(numericMin, true)) {
                  min = new Unit(numericMin, displayUnit);
                } else {
                  logger.warn("Minimum is not a number! Assume null!");
                }
              }
              // The maximum is parsed the same way. Its unit, if given, replaces displayUnit, so
              // each bound is built with the unit current when that bound is read.
              if (maximum != null) {
                String tmax = maximum.trim();
                String numericMax = tmax;
                if (tmax.indexOf(" ") > 0) {
                  numericMax = tmax.substring(0, tmax.indexOf(" "));
                  displayUnit = tmax.substring(tmax.indexOf(" "));
                  if( logger.isTraceEnabled() )
                  {
                  logger.trace("Max = " + numericMax + "\tUnitString = " + displayUnit);
                  }
                }
                if (CSMConstraintExport.isNumber(numericMax, true)) {
                  max = new Unit(numericMax, displayUnit);
                } else {
                  logger.warn("Maximum is not a number! Assume null!");
                }
              }
              // Either bound may be null here, when it was missing or not numeric.
              thisOne = UnitContentRange.newUnitContentRange(min, max);
            } catch (WTException x) {
              logger.error(x.getMessage(), x);
              return false;
            }
            vc = thisOne;
         }

        // A missing discreteSet gives an empty set. Otherwise the '|'-separated text is split, so
        // "Red|Green|Blue" becomes three strings.
        if (cType.equals("StringContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          if (discreteSet == null) basicSet = new Vector();
          else basicSet = parseStringSet(discreteSet);

          StringContentDiscreteSet thisOne = null;
          try {
                thisOne = StringContentDiscreteSet.newStringContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = thisOne;
       }

       // Each '|'-separated token is converted with Integer.valueOf, and a token it rejects throws
       // NumberFormatException out of this method.
       if (cType.equals("IntegerContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          if (discreteSet == null) basicSet = new Vector();
          else basicSet = parseIntegerSet(discreteSet);

          IntegerContentDiscreteSet thisOne = null;
          try {
                thisOne = IntegerContentDiscreteSet.newIntegerContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = thisOne;
       }

       // Tokens become Double values, so "0.5|1|2.25" gives 0.5, 1.0 and 2.25.
       if (cType.equals("FloatContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          if (discreteSet == null) basicSet = new Vector();
          else basicSet = parseFloatSet(discreteSet);

          FloatContentDiscreteSet thisOne = null;
          try {
                thisOne = FloatContentDiscreteSet.newFloatContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = thisOne;
       }

       //Factor Unit Type
       //discrete items are separated by | and each contains
       // scalar number, unitString and numberOfFractionDigits separated by spaces.
       //e.g:   6.6667 in 3|13.333333 in 3
       if (cType.equals("UnitContentDiscreteSet")) {
          // parseUnitSet builds one Unit per '|' item from its number, unit string and
          // fraction-digit count.
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          UnitFloatContentDiscreteSet theUnitSet = null;
          try {
            if (discreteSet == null) basicSet = new Vector();
            else {
              basicSet = parseUnitSet(discreteSet);
            }
            theUnitSet = UnitFloatContentDiscreteSet.newUnitFloatContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = theUnitSet;
      }

         try {
                // Attach the value constraint to the node
                if (constraintType.equals("SingleDefinitionConstraint")) {
                    // appliesToDescendents is required for single-definition constraints. If it is
                    // absent, the row is rejected after the value constraint is built but before
                    // anything is added to the node.
                    String adc = LoadServerHelper.getValue("appliesToDescendents",nv,indexes,0);
                    if (adc == null) {
                        logger.error("Cannot get appliesToDescendents variable!");
                        return false;
                    } else {
                        // Only "1" or "true" in any letter case count as true; "0", "yes" or "Y"
                        // all give false.
                        boolean descendentsValue = adc.equals("1") || (adc.equalsIgnoreCase("TRUE"));
                        CSMSingleDefConstraintDefaultView thisOne = null;
                        thisOne = new CSMSingleDefConstraintDefaultView(vc, attdefDefaultView);
                        thisOne.setAppliesToDefinitionDescendents(descendentsValue);
                        cnodedl.addCSMAttributeConstraint(thisOne);
                    }
                } else if (constraintType.equals("ContainerConstraint")) {
                    // Container constraints wrap the value constraint alone, with no attribute
                    // definition.
                    CSMContainerConstraintDefaultView thisOne = null;
                    thisOne = new CSMContainerConstraintDefaultView(vc);
                        cnodedl.addCSMAttributeConstraint(thisOne);
                } else {
                   logger.error("Unknown CreateCSMConstraint Type!");
                   return false;
                }

                // The new constraints are added to the "Sourcing Factor" group on the view before
                // the update is sent, so the update carries the view with that group change.
                addConstraintToContainerGroup(cnodedl);
                ClassificationService classificationService = ClassificationHelper.service;
                // The view returned by the update replaces the cached one, so the next row's
                // duplicate check and update start from it rather than from the view passed in.
                ClassificationNodeDefaultView cn = classificationService.updateClassificationNode(cnodedl);
                LoadServerHelper.setCacheValue(NODE, cn);
                return true;

            } catch (NotAuthorizedException nae) {
               // Each failure is logged and falls through to the final false.
               logger.error("Exception creating classification node: " + nae, nae);
            } catch (RemoteException re) {
               logger.error(re.getLocalizedMessage(), re);
            } catch (CSMConstraintException cce) {
               logger.error(cce.getMessage(), cce);
            } catch (WTPropertyVetoException wpe) {
               logger.error(wpe.getMessage(), wpe);
            } catch (CSMClassificationNavigationException cne) {
                logger.error(cne.getMessage(),cne);
            } catch (WTException we) {
                logger.error(we.getLocalizedMessage(),we);
            } 

         return false;
    }


    /**
     * This routine is used to create many type of csm constraint on the cached node.
     * constraintType must be mapping to CSMAttributeConstraint class type just like:
     * SingleDefinitionConstraint
     * ContainerConstraint
     *
     * It is similar to createCSMConstraint,
     * it only differs by getting the definition view: uses the attribute name instead of the hierarchy ID
     */
     public static boolean createCSMConstraintByName(
                String constraintType,
                Hashtable nv,
                Hashtable indexes,
                Vector lines)
    {
        // Reads the view cached under NODE by beginCreateConstraint or by an earlier row, as
        // createCSMConstraint does.
        ClassificationNodeDefaultView cnodedl =getCachedNode(NODE);
         if (cnodedl == null) {
          logger.error("Cache is empty!");
          return false;
         }

         AttributeContainer ac = cnodedl.getAttributeContainer();
         if (ac == null) {
          logger.error("Container is null!");
          return false;
         }

         AttributeDefDefaultView attdefDefaultView = null;
         String att_HierarchyID = null;

                          if (cnodedl == null) {
                            logger.error("Cache is empty!");
                            return false;
                          }
                  String cType = LoadServerHelper.getValue("ConstraintType", nv, indexes, 0);
                  if (cType == null) {
                    logger.error("Cannot get Constraint Type!");
                    return false;
                  }
         
         String thisConstraintStringTest = createThisConstraintString(constraintType, nv, indexes);
         //---------------------
         if (constraintType.equals("SingleDefinitionConstraint")) {
           // attributeName is looked up by name, first among the container's definitions and then
           // through the IBA definition cache.
           String attributeName = LoadServerHelper.getValue("attributeName", nv, indexes, 0);

          attdefDefaultView = getAttributeDefDefaultViewByName(attributeName, (DefaultAttributeContainer) ac);

          if (attdefDefaultView == null) {
            logger.warn("Cannot get attribute definition default view (" + attributeName + ") from container! Assume Other Constraint!");
            return false;
          }
         // The duplicate check compares the found definition's hierarchy ID, so a row that names
         // an attribute is checked against existing constraints of that same definition.
         att_HierarchyID = attdefDefaultView.getHierarchyID();
         }

        // The first thing to do is decide whether this constraint already exists. If it does
        // then lets not re-create it.
        // This will not be a foolproof test, but it will catch quite a few cases of duplicate constraints
        // that arise when re-running a loader on the same data

        if (constraintAlreadyExists(cType, att_HierarchyID, cnodedl, thisConstraintStringTest)) {
            // A duplicate is reported as success, as in the hierarchy-ID path.
            logger.warn("Constraint already exists, SKIP this one!");
            return true;
        }


         ValueConstraint vc = null;

        Class classLoaded = null;
        Object myObject=null;
        if (cType.equals("ValueRequired")) {
          try {
             classLoaded  =  Class.forName("wt.iba.constraint.ValueRequired");
             myObject = classLoaded.newInstance();
             vc = (ValueConstraint)myObject;
         } catch (InstantiationException ex) {
            logger.error(ex.getLocalizedMessage(), ex);
            return false;
         } catch (IllegalAccessException ex) {
            logger.error(ex.getLocalizedMessage(), ex);
            return false;
         } catch (ClassNotFoundException ex) {
            logger.error(ex.getLocalizedMessage(), ex);
            return false;
         }
       }
          if (cType.equals("ValueRequired")) {
                  vc = new ValueRequired();
          }

         if (cType.equals("SingleValued")) {
                  vc = new SingleValued();
         }
         if (cType.equals("Immutable")) {
                  vc = new Immutable();
         }
         if (cType.equals("FloatContentRange")) {
            String minimum = LoadServerHelper.getValue("minimum", nv, indexes, 1);
            String maximum = LoadServerHelper.getValue("maximum", nv, indexes, 1);
            FloatContentRange thisOne = null;
            try {
              Double min = null, max = null;
              if (minimum != null) {
                if (CSMConstraintExport.isNumber(minimum, true)) {
                  min = new Double(minimum);
                } else {
                  logger.warn("Minimum is not a number! Assume null!");
                }
              }
              if (maximum != null) {
                if (CSMConstraintExport.isNumber(maximum, true)) {
                  max = new Double(maximum);
                } else {
                  logger.warn("Maximum is not a number! Assume null!");
                }
              }
              thisOne = FloatContentRange.newFloatContentRange(min, max);
            } catch (WTException x) {
              logger.error(x.getMessage(), x);
              return false;
            }
            vc = thisOne;
         }

         if (cType.equals("IntegerContentRange")) {
            String minimum = LoadServerHelper.getValue("minimum", nv, indexes, 1);
            String maximum = LoadServerHelper.getValue("maximum", nv, indexes, 1);
            IntegerContentRange thisOne = null;
            try {
              Long min = null, max = null;
              if (minimum != null) {
                if (CSMConstraintExport.isNumber(minimum, true)) {
                  min = new Long(minimum);
                } else {
                  logger.warn("Minimum is not a number! Assume null!");
                }
              }
              if (maximum != null) {
                if (CSMConstraintExport.isNumber(maximum, true)) {
                  max = new Long(maximum);
                } else {
                  logger.warn("Maximum is not a number! Assume null!");
                }
              }
              thisOne = IntegerContentRange.newIntegerContentRange(min, max);
            } catch (WTException x) {
              logger.error(x.getMessage(), x);
              return false;
            }
            vc = thisOne;
         }

         // Unit bounds are handled as in createCSMConstraint, and the definition found by name
         // supplies the default display unit.
         if (cType.equals("UnitContentRange")) {
              String minimum = LoadServerHelper.getValue("minimum", nv, indexes, 1);
              String maximum = LoadServerHelper.getValue("maximum", nv, indexes, 1);
              UnitContentRange thisOne = null;
            try {
              Unit min = null, max = null;
              String displayUnit = null;
              if (constraintType.equals("SingleDefinitionConstraint")) {
                if (! (attdefDefaultView instanceof UnitDefView)) {
                  logger.error("The definition is not a UnitDefView! It is " + attdefDefaultView.toString());
                  return false;
                }
                displayUnit = CSMConstraintExport.getDisplayUnit( (UnitDefView) attdefDefaultView);
                if (displayUnit == null) {
                  displayUnit = ( (UnitDefView) attdefDefaultView).getDefaultDisplayUnitString(null);
                }
              }
              if (minimum != null) {
                String tmin = minimum.trim();
                String numericMin = tmin;
                if (tmin.indexOf(" ") > 0) {
                  numericMin = tmin.substring(0, tmin.indexOf(" "));
                  displayUnit = tmin.substring(tmin.indexOf(" "));
                  if( logger.isTraceEnabled() )
                  {
                  logger.trace("Min = " + numericMin + "\tUnitString = " + displayUnit);
                  }
                }
                if (CSMConstraintExport.isNumber(numericMin, true)) {
                  min = new Unit(numericMin, displayUnit);
                } else {
                  logger.warn("Minimum is not a number! Assume null!");
                }
              }
              if (maximum != null) {
                String tmax = maximum.trim();
                String numericMax = tmax;
                if (tmax.indexOf(" ") > 0) {
                  numericMax = tmax.substring(0, tmax.indexOf(" "));
                  displayUnit = tmax.substring(tmax.indexOf(" "));
                  if( logger.isTraceEnabled() )
                  {
                  logger.trace("Max = " + numericMax + "\tUnitString = " + displayUnit);
                  }
                }
                if (CSMConstraintExport.isNumber(numericMax, true)) {
                  max = new Unit(numericMax, displayUnit);
                } else {
                  logger.warn("Maximum is not a number! Assume null!");
                }
              }
              thisOne = UnitContentRange.newUnitContentRange(min, max);
            } catch (WTException x) {
              logger.error(x.getMessage(), x);
              return false;
            }
            vc = thisOne;
         }

        if (cType.equals("StringContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          if (discreteSet == null) basicSet = new Vector();
          else basicSet = parseStringSet(discreteSet);

          StringContentDiscreteSet thisOne = null;
          try {
                thisOne = StringContentDiscreteSet.newStringContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = thisOne;
       }

       if (cType.equals("IntegerContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          if (discreteSet == null) basicSet = new Vector();
          else basicSet = parseIntegerSet(discreteSet);

          IntegerContentDiscreteSet thisOne = null;
          try {
                thisOne = IntegerContentDiscreteSet.newIntegerContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = thisOne;
       }

       if (cType.equals("FloatContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          if (discreteSet == null) basicSet = new Vector();
          else basicSet = parseFloatSet(discreteSet);

          FloatContentDiscreteSet thisOne = null;
          try {
                thisOne = FloatContentDiscreteSet.newFloatContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = thisOne;
       }

       //Factor Unit Type
       //discrete items are separated by | and each contains
       // scalar number, unitString and numberOfFractionDigits separated by spaces.
       //e.g:   6.6667 in 3|13.333333 in 3
       if (cType.equals("UnitContentDiscreteSet")) {
          String discreteSet = LoadServerHelper.getValue("discreteSet",nv,indexes,1);

          Vector basicSet = null;
          UnitFloatContentDiscreteSet theUnitSet = null;
          try {
            if (discreteSet == null) basicSet = new Vector();
            else {
              basicSet = parseUnitSet(discreteSet);
            }
            theUnitSet = UnitFloatContentDiscreteSet.newUnitFloatContentDiscreteSet(basicSet);
          } catch (WTException x) {
            logger.error(x.getMessage(),x);
            return false;
          }
          vc = theUnitSet;
      }

         try {
                // Attach the value constraint to the node
                if (constraintType.equals("SingleDefinitionConstraint")) {
                    String adc = LoadServerHelper.getValue("appliesToDescendents",nv,indexes,0);
                    if (adc == null) {
                        logger.error("Cannot get appliesToDescendents variable!");
                        return false;
                    } else {
                        boolean descendentsValue = adc.equals("1") || (adc.equalsIgnoreCase("TRUE"));
                        CSMSingleDefConstraintDefaultView thisOne = null;
                        thisOne = new CSMSingleDefConstraintDefaultView(vc, attdefDefaultView);
                        thisOne.setAppliesToDefinitionDescendents(descendentsValue);
                        cnodedl.addCSMAttributeConstraint(thisOne);
                    }
                } else if (constraintType.equals("ContainerConstraint")) {
                    CSMContainerConstraintDefaultView thisOne = null;
                    thisOne = new CSMContainerConstraintDefaultView(vc);
                        cnodedl.addCSMAttributeConstraint(thisOne);
                } else {
                   logger.error("Unknown CreateCSMConstraint Type!");
                   return false;
                }

                // Group assignment, update and re-caching follow the same order as in
                // createCSMConstraint.
                addConstraintToContainerGroup(cnodedl);
                ClassificationService classificationService = ClassificationHelper.service;
                ClassificationNodeDefaultView cn = classificationService.updateClassificationNode(cnodedl);
                LoadServerHelper.setCacheValue(NODE, cn);
                return true;

            } catch (NotAuthorizedException nae) {
               logger.error("Exception creating classification node: " +
                                  nae.getLocalizedMessage(), nae);
            } catch (RemoteException re) {
               logger.error(re.getLocalizedMessage(), re);
            } catch (CSMConstraintException cce) {
               logger.error(cce.getMessage(), cce);
            } catch (WTPropertyVetoException wpe) {
               logger.error(wpe.getMessage(), wpe);
            } catch (CSMClassificationNavigationException cne) {
                logger.error(cne.getMessage(),cne);
            } catch (WTException we) {
                logger.error(we.getLocalizedMessage(),we);
            }

         return false;

    }

    /**
     * Adds the node view's new constraints to the first constraint group labelled "Sourcing
     * Factor" in the node's attribute container, skipping any constraint the group already holds
     * with the same key. Groups with other labels are never changed, and without such a group the
     * method does nothing.
     */
    public static void addConstraintToContainerGroup(ClassificationNodeDefaultView cndv) {
      DefaultAttributeContainer aContainer = (DefaultAttributeContainer) cndv.getAttributeContainer();
      Vector constraintGroups = aContainer.getConstraintGroups();
      // get the constraints from the node before adding them to the cg.
      AbstractCSMAttributeConstraintView[] aCSMAttributeConstraintView = null;
      try {
        // A failure to read the new constraints is only logged.
        aCSMAttributeConstraintView = cndv.getNewCSMAttributeConstraints();
      } catch (CSMClassificationNavigationException ex) {
        logger.error(ex.getLocalizedMessage(), ex);
      }

      int i;
      boolean foundConstraintGroup = false;
      // The loop stops after the first group with the label, and null group entries are passed
      // over.
      for (i = 0; ! foundConstraintGroup && i < constraintGroups.size(); i++) {
            int j;
            ConstraintGroup thisCG = (ConstraintGroup) constraintGroups.elementAt(i);
            if (thisCG != null) {
              if (thisCG.getConstraintGroupLabel().equals("Sourcing Factor")) {
                   for (j = 0; j < aCSMAttributeConstraintView.length; j++) {
                      // isExisting keeps a constraint that is already in the group from being
                      // added a second time when this method runs again for the same view.
                      if (! isExisting(thisCG, aCSMAttributeConstraintView[j])) {
                        thisCG.addConstraint(aCSMAttributeConstraintView[j]);
                      }
                   }
                   foundConstraintGroup = true;
              }
            }
      }
    }

   /** Is this constraint in this constraint group already?
    * @param cg the constraint group
    * @param acav the constraint to look for
    * @return true if the group holds a constraint with the same key
    */
   protected static boolean isExisting(ConstraintGroup cg, AbstractCSMAttributeConstraintView acav) {
     Enumeration constraintsInGroup = cg.getConstraints();
     boolean foundIt = false;
     // Stops at the first member whose key matches. Members that are not
     // AbstractCSMAttributeConstraintView are skipped.
     while (! foundIt && constraintsInGroup.hasMoreElements()) {
        AttributeConstraint thisOne = (AttributeConstraint) constraintsInGroup.nextElement();
        if (thisOne instanceof AbstractCSMAttributeConstraintView) {
          InnerObjectState v = (InnerObjectState) thisOne;
          foundIt = v.getKey() == acav.getKey();
        }
     }
     return foundIt;
   }




    /**
     * Builds multi-line text that lists each group's label with its index, then each of its
     * constraints and that constraint's value constraint. An empty Vector gives an empty string.
     */
    protected static String dumpConstraintGroups(Vector constraintGroups) {
      String tmpStr = "";
      int j,i;
        for( i=0; i<constraintGroups.size(); i++) {
          ConstraintGroup thisCG = (ConstraintGroup) constraintGroups.elementAt(i);
          tmpStr = tmpStr + "     constraintGroups.elementAt(" + i + ") = " + thisCG.getConstraintGroupLabel() + "\n";
          Enumeration thisE = thisCG.getConstraints();
          // Numbering restarts at 1 for each group.
          j = 1;
          while (thisE.hasMoreElements()) {
              Object thisJ = thisE.nextElement();
              tmpStr = tmpStr + "     AttributeConstraints " + j  + " = " + thisJ + "\n";
              tmpStr = tmpStr + "     theValueConstraints " + j  + " = " +
                               ( (AttributeConstraint) thisJ).getValueConstraint() + "\n";
              j++;
          }
      }
      return tmpStr;
    }

    /**
     * Parse a set of string values which are delimited by vertical bar '|' and place them
     * in a Vector.
     *
     * @param s the string containing data which is to be stored
     * @return a Vector populated with the String data
     */
    public static Vector parseStringSet(String s) {
      Vector tmpVector = new Vector();

      // StringTokenizer drops empty tokens and keeps surrounding spaces: "A||B|" gives "A" and
      // "B", while "A | B" gives "A " and " B".
      StringTokenizer st = new StringTokenizer(s, "|");

      while (st.hasMoreTokens()) {  //while
          tmpVector.addElement( (String) st.nextElement());
      }
      // Items keep their input order, and a string made only of bars gives an empty Vector.
      return tmpVector;
    }

    /**
     * Parse a set of String values which are delimited by vertical bar '|' characters,
     * convert them to Integer and place them in a Vector.
     *
     * @param s the string containing data which is to be stored
     * @return a Vector populated with the Integer data
     */
    public static Vector parseIntegerSet(String s) {
      Vector tmpVector = new Vector();
      Integer tempInt;

      StringTokenizer st = new StringTokenizer(s, "|");

     while (st.hasMoreTokens()) {
         // Integer.valueOf accepts no surrounding spaces, so "1|2|3" gives 1, 2 and 3, but "1| 2"
         // throws NumberFormatException.
         tempInt = Integer.valueOf( (String) st.nextElement());
         tmpVector.addElement(tempInt);
      }
      return tmpVector;
    }

    /**
     * Parse a set of string values delimited by vertical bar '|' characters
     * convert them to type Double and place them in a Vector.
     *
     * @param s the string containing data which is to be stored
     * @return a Vector populated with the Double data
     */
    public static Vector parseFloatSet(String s) {
      Vector tmpVector = new Vector();
      Double tempF;

      StringTokenizer st = new StringTokenizer(s, "|");

     while (st.hasMoreTokens()) {
         // Double.valueOf ignores leading and trailing whitespace, so "1.5| 2" gives 1.5 and 2.0.
         tempF = Double.valueOf( (String) st.nextElement());
         tmpVector.addElement(tempF);
      }
      return tmpVector;
    }

    /**
     * Parse a set of unit values delimited by vertical bar '|' characters; each value holds
     * a scalar number, a unit string and the number of fraction digits separated by spaces,
     * e.g. "6.6667 in 3|13.333333 in 3".
     */
    public static Vector parseUnitSet(String s) {
      Vector tmpVector = new Vector();
      Double scalarObj;

      StringTokenizer st = new StringTokenizer(s, "|");

      while (st.hasMoreTokens()) {
        // Each '|' item is split on spaces into number, unit and fraction-digit count, so "6.6667
        // in 3" gives a Unit built from 6.6667, 3 and "in". Tokens beyond the third are ignored,
        // and an item with fewer than three tokens throws NoSuchElementException.
        StringTokenizer stUnit = new StringTokenizer( (String) st.nextElement(), " ");
         scalarObj = Double.valueOf((String) stUnit.nextElement());
         String unitString = (String) stUnit.nextElement();
         Integer fgdObj = Integer.valueOf((String) stUnit.nextElement());
         try {
           Unit thisOne = new Unit(scalarObj.doubleValue(), fgdObj.intValue(), unitString);
           tmpVector.addElement(thisOne);
        } catch (Exception e) {
        // Checked exceptions from the Unit constructor are wrapped in WTRuntimeException and
        // runtime ones are rethrown unchanged, so the method declares no exception yet can still
        // end the whole parse.
        if (!(e instanceof RuntimeException)) e = new WTRuntimeException((Exception)e);
        throw (RuntimeException)e;
         }

     }
     return tmpVector;
    }



    /**
     * Return the attribute definition with the given hierarchy ID from the container,
     * or else from the database.
     *
     */
    public static AttributeDefDefaultView getAttributeDefDefaultView(String hierarchyID, DefaultAttributeContainer ac) {
      AttributeDefDefaultView acddl[] = ac.getAttributeDefinitions();
      
      // The first definition in the container whose hierarchy ID equals the argument is returned;
      // the database is queried only when none matches.
      for (int i = 0; i < acddl.length; i++) {
        if (acddl[i].getHierarchyID().equals(hierarchyID)){
          return acddl[i];
        }
      }

      return dePersistAttributeDefDefaultView(hierarchyID);
    }

    // The following method added to support named attributes for creating constraints
    public static AttributeDefDefaultView getAttributeDefDefaultViewByName(String name, DefaultAttributeContainer ac) {
      AttributeDefDefaultView acddl[] = ac.getAttributeDefinitions();
      for (int i = 0; i < acddl.length; i++) {
        // Matching uses getName with equals, so it is case-sensitive, and the first match wins
        // before the definition cache is consulted.
        if (acddl[i].getName().equals(name)) return acddl[i];
      }

      return dePersistAttributeDefDefaultViewByName(name);
    }


    /**
     * Dig the attribute definition with the hierarchyID from DB.
     *
     */
    public static AttributeDefDefaultView dePersistAttributeDefDefaultView(String hierarchyID) {
    // The definition classes are queried one by one in this order, each for a hierarchyID equal to
    // the argument.
    Class classes[] = {
      UnitDefinition.class,
      StringDefinition.class,
      ReferenceDefinition.class,
      URLDefinition.class,
      TimestampDefinition.class,
      IntegerDefinition.class,
      FloatDefinition.class,
      BooleanDefinition.class,
      RatioDefinition.class
    };
    QuerySpec qs = null;
    try {
      for (int i = 0; i < classes.length; i++) {
              qs = new QuerySpec(classes[i]);
              SearchCondition sc =
                  new SearchCondition(classes[i], "hierarchyID", "=",
                                      hierarchyID);
              qs.appendSearchCondition(sc);
              QueryResult qr = PersistenceHelper.manager.find(qs);
              // No hit moves on to the next class, and exactly one hit returns its view. More than
              // one hit in a class returns null at once without trying the later classes. For
              // example, no UnitDefinition match followed by one StringDefinition match returns
              // the StringDefinition view.
              if (qr.size() == 0) {
                continue;
              }
              else if (qr.size() == 1) {
                AttributeDefinition ad = (AttributeDefinition) qr.nextElement();
                if( logger.isTraceEnabled() )
                {
                        logger.trace("Found (" + ad + ") from DataBase!");
                }
                return IBADefinitionObjectsFactory.newAttributeDefDefaultView(ad);
              }
              else {
                return null;
              }
      }
    } catch (WTException x) {
      // A query failure ends the search with null, as does finding no match in any class.
      logger.error("AttributeDefinizerObjectLocator: " + x.getMessage(), x);
      return null;
    }

    return null;
 }

    // The following method added to support named attributes for creating constraints.
    public static AttributeDefDefaultView dePersistAttributeDefDefaultViewByName(String name) {

    try {
      // The name is resolved through the IBA definition cache instead of a query. A null from the
      // cache, or a WTException, gives null.
      AttributeDefinition ad = IBADefinitionCache.getIBADefinitionCache().getAttributeDefinition(name);
      if (ad == null) {
        return null;
      } else {
        return IBADefinitionObjectsFactory.newAttributeDefDefaultView(ad);
      }
    } catch (WTException x) {
      logger.error("AttributeDefinizerObjectLocator: " + x.getMessage(), x);
      return null;
    }
 }


    /**
     * This routine is use to get the cached classification node
     */
     public static ClassificationNodeDefaultView getCachedNode(String key) {
       Object r = null;
       try {
         // A lookup failure is logged and treated like an empty cache, returning null. An object
         // of another type under the key makes the cast below throw ClassCastException.
         r = LoadServerHelper.getCacheValue(key);
       }
       catch (WTException e) {
         logger.error("Exception getting cache value: " + e, e);
       }

       return(ClassificationNodeDefaultView) r;
    }

    /**
     * This routine is use to get a cached String value
     */
     public static String getCachedString(String key) {
       Object r = null;
       try {
         r = LoadServerHelper.getCacheValue(key);
       }
       catch (WTException e) {
         logger.error("Exception getting cache value: " + e, e);
       }
       // Unlike getCachedNode, this checks the type: null stays null, a String is returned, and
       // anything else is logged with its class name and gives null.
       if (r == null)
         return null;
       else if (r instanceof String)
         return(String) r;
       logger.error("The cached object is not a String type!  It's type is " + r.getClass().getName());
       return null;
    }


    /** This routine allows you to print out data in the AttributeContainer.
     */
    public static void printAttributeContainer(AttributeContainer ac) {
      // Does nothing unless info logging is on. The container is cast to DefaultAttributeContainer
      // to get its values.
      if (logger.isInfoEnabled()) {
        AbstractValueView[] vals = ( (DefaultAttributeContainer) ac).getAttributeValues();
        if (vals != null && vals.length != 0) {
          for (int i = 0; i < vals.length; i++) {
            // String, integer, float and reference values are logged with their details, and a
            // string value's linked reference is logged too when present. Values of other kinds
            // are skipped.
            if (vals[i] instanceof StringValueDefaultView) {
              StringValueDefaultView stringVal = (StringValueDefaultView) vals[i];

              if (logger.isInfoEnabled()) {
                logger.info("StringValue:\nvalue=" + stringVal.getValue());
                logger.info("defintion=" + stringVal.getStringDefinition().getDisplayName());
              }
              ReferenceValueDefaultView theReferenceValue = stringVal.getReferenceValueDefaultView();
              if (theReferenceValue != null) {
                if (logger.isInfoEnabled()) {
                  logger.info("SimpleRegionSupplier, reference vlaue=" + theReferenceValue.getLiteIBAReferenceable().getIBAReferenceableDisplayString());
                }
              }
            }
            else if (vals[i] instanceof IntegerValueDefaultView) {
              IntegerValueDefaultView integerVal =
                  (IntegerValueDefaultView) vals[i];
              if (logger.isInfoEnabled()) {
                logger.info("IntegerValue:\nvalue=" + integerVal.getValue());
              }
            }
            else if (vals[i] instanceof FloatValueDefaultView) {
              FloatValueDefaultView floatVal = (FloatValueDefaultView) vals[i];
              if (logger.isInfoEnabled()) {
                logger.info("FloatValue:\nvalue=" + floatVal.getValue());
                logger.info("Preciesion=" + floatVal.getPrecision());
              }
            }

            else if (vals[i] instanceof ReferenceValueDefaultView) {
              ReferenceValueDefaultView referenceVal = (ReferenceValueDefaultView) vals[i];
              if (logger.isInfoEnabled()) {
                logger.info("reference vlaue=" + referenceVal.getLiteIBAReferenceable().getIBAReferenceableDisplayString());
              }
            }
          }
        }
      }
    }

     /*  Replace all the CSV_DELIMITER_SUB characters in a String with a Comma
       */
     public static String convertCSVDelimiter(String param) {
       if( param == null)
       {
           return null;
       }
       // A field read with CSV_DELIMITER_SUB between two words comes back with a comma in that
       // place, and a null input returns null.
       return param.replace( CSV_DELIMITER_SUB, CSV_DELIMITER);
   }
}
