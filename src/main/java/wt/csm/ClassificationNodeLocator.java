/*
 * Resolves a classification node from a classification structure name and a slash-separated node
 * path. The public entry first checks that a ClassificationStruct whose class name equals the
 * given name exists, and throws WTException if not. It then builds a hierarchy string from the
 * node class name, the structure name and the path, converts it to numeric form, and queries
 * ClassificationNode rows whose hierarchyID equals that value. Exactly one match is returned; zero
 * or several matches throw WTException.
 */
package wt.csm;

import org.apache.log4j.Logger;

import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.ClassificationStruct;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.litedefinition.IBAUtility;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class ClassificationNodeLocator
{
	final private static Logger logger = LogR.getLogger(ClassificationNodeLocator.class.getName());
	
	public static ClassificationNode getClassificationNode(String classStructureName, String nodePath) throws WTException
	{	
		ObjectIdentifier classificationStructureOid = getClassificationStructureObjectIdentifier(classStructureName);
		
		if (classificationStructureOid == null)
		{
			throw new WTException("ERROR: " + "Cannot find ClassificationStruct ObjectIdentifier for  " + classStructureName);
		}
		return getClassificationNodeByHierarchyID(nodePath, classStructureName);
	
	}
	
	
	/**
	 * Loads every ClassificationStruct and scans them in query order for the first whose
	 * getClassName equals the given name, returning its object identifier. It logs an error and
	 * returns null when no structures exist or none match, and rethrows a QueryException as
	 * WTException.
	 */
	private static ObjectIdentifier getClassificationStructureObjectIdentifier(String classStructureName) throws WTException
	{
	      QuerySpec qs = null;
	      ClassificationStruct struct = null;
	      QueryResult result = null;
	      
	      try
	      {
	    	qs = new QuerySpec(ClassificationStruct.class);
	        result = PersistenceHelper.manager.find(qs);
	      }
	      catch (QueryException e)
	      {
	        throw new WTException("ERROR: " + "Cannot Query Reference Definition for " + classStructureName);
	      }
	      
	      if (result.size() == 0)
	      {
	    	  logger.error("Cannot find ClassificationStructure by classStructureName: " + classStructureName);
	          return null;
	      }
	      
	      // struct keeps the last element read, so foundCommon is what tells a real match apart
	      // from simply running off the end of the list.
	      boolean foundCommon = false;
	      for (int j=0; j<result.size(); j++)
	      {
	    	 struct = (ClassificationStruct)result.nextElement();
	    	 if (struct.getClassName().equals(classStructureName))
	         {
	    		 foundCommon = true;
	             break;
	         }
	      }
	      
	      if (!foundCommon)
	      {
	    	  logger.error("ClassificationStructure is not null, but Cannot find classStructureName: " + classStructureName);
	    	  return null;
	      }
	 
	      return struct.getPersistInfo().getObjectIdentifier();
	}
	
	
	/**
	 * Returns the single node whose stored hierarchyID equals the numeric form of the built path;
	 * returns null only when the numeric conversion yields null.
	 */
	private static ClassificationNode getClassificationNodeByHierarchyID(String nodePath, String classStructureName) throws WTException
	{
	      String fullHierarchyID;
	      String hierarchyID;
	   
	      //The hierarchy ID is built from the node class name, the structure name and the node path
	      fullHierarchyID = ClassificationNode.class.getName() + '/' + classStructureName;
	      
	      // A null or empty path leaves the ID at the structure root: for structure S, path "A/B"
	      // gives wt.csm.navigation.ClassificationNode/S/A/B, while an empty path gives
	      // wt.csm.navigation.ClassificationNode/S.
	      if ((nodePath != null) && (nodePath.length() > 0))  
	      {  
	    	  fullHierarchyID = fullHierarchyID + '/' + nodePath;   		  
	      } 
	      
	      hierarchyID = IBAUtility.numericID(fullHierarchyID);
	      if (hierarchyID == null)
	      {
	    	  logger.error("Cannot convert hierarchyID to numericID!");
	          return null;
	      }
	      
          QueryResult r = null;
          ClassificationNode node = null;
          QuerySpec qs = null;
           
          qs = new QuerySpec(ClassificationNode.class);
          // The column is compared with the converted numeric value, not with fullHierarchyID
          // itself.
          SearchCondition sc = new SearchCondition(ClassificationNode.class, "hierarchyID", "=", hierarchyID);
          qs.appendSearchCondition(sc);
          ClassAttribute selection = new ClassAttribute(ClassificationNode.class, "hierarchyID");
          SQLFunction sqls = new SQLFunction("LENGTH", selection);
          // Rows are ordered by the LENGTH of hierarchyID; with an equality match every row
          // carries the same value, and only a single-row result is returned, so this order never
          // decides which node comes back.
          qs.appendOrderBy(ClassificationNode.class, "hierarchyID", false, sqls);

          r = PersistenceHelper.manager.find(qs);
          // Only a unique match is accepted, so callers never receive an arbitrary node when
          // several share the ID.
          if (r.size() == 1)
          {
        	  node = (ClassificationNode)r.nextElement();
              return node;
          }
          else if (r.size() == 0)
          {
        	  throw new WTException("ERROR: " + "Cannot find ClassificationNode hierarchyID: " + hierarchyID + " for " + fullHierarchyID);
          }
          else
          {
        	  throw new WTException("ERROR: " + "Too many ClassificationNodes Found! " + "Return null");
          }
        
	}
	
}
