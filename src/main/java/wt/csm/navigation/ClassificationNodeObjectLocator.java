/*
 * Resolves a load key naming a classification structure, a node and an optional mode into
 * classification node objects found by persistence queries. locate splits the key on '|' and then
 * chooses one lookup: all nodes, all nodes of one structure, one node by hierarchy ID, that node
 * plus every node whose numeric hierarchy ID starts with its own, or the single node wrapped in a
 * one-element Vector. Structures are found through getClassificationStructureObjectIdentifier.
 * Nodes are found by turning a class/structure/hierarchy string into a numeric ID with
 * IBAUtility.numericID. getClassificationNodeByPath instead walks root and child node views
 * through ClassificationHelper.service. Failures are logged, and callers get null or an empty
 * Vector rather than an exception.
 */
package wt.csm.navigation;

import java.rmi.RemoteException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.litenavigation.ClassificationStructDefaultView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.export.ClassificationNodeExport;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.litedefinition.IBAUtility;
import wt.iba.value.IBAReferenceable;
import wt.lite.WSFDebug;
import wt.load.ObjectLocator;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ClassificationNodeObjectLocator
    implements ObjectLocator
{

    public ClassificationNodeObjectLocator()
    {
    }

    /**
     * The result's shape depends on the case. A Vector of nodes comes back for the no-node cases
     * and for Cascade, except that Cascade returns the node alone when it has no location. Vector
     * mode gives a one-element Vector, the default mode gives a single IBAReferenceable, and a
     * missing structure or node gives null. Callers must check the type before use.
     */
    public Object locate(String key)
    {
        ObjectIdentifier objectidentifier = null;
        String structName = null;
        String nodeId = null;
        // Without a third token the mode stays One_Node_Only, which matches neither Cascade nor
        // Vector and so ends in the single-node lookup at the bottom of the method.
        String mode = "One_Node_Only";
        // key format: structure name|node name or hierarchy ID|mode
        if(key != null)
        {
            // StringTokenizer drops empty segments, so "Parts||Bolts" yields the same two tokens
            // as "Parts|Bolts", and "|Bolts" makes Bolts the structure name rather than the node
            // name. A key that is empty or holds only bars leaves both names null.
            StringTokenizer stringtokenizer = new StringTokenizer(key, "|");
            if(stringtokenizer.hasMoreTokens())
            {
                structName = (String)stringtokenizer.nextElement();
                if(stringtokenizer.hasMoreTokens())
                {
                    nodeId = (String)stringtokenizer.nextElement();
                    // Every U+00FF character in the node token is turned into a comma before the
                    // token reaches any lookup.
                    nodeId = nodeId.replace('\u00ff', ',');
                    if(stringtokenizer.hasMoreTokens())
                    {
                        mode = (String)stringtokenizer.nextElement();
                        // The hint is logged whenever a third token is present, whatever its
                        // value.
                        if (logger.isInfoEnabled())
                        {
                        	logger.info("Note: If you want to export all descendents, use the key word: Cascade!");
                        }
                    }
                }
            }
        }
        // A null or empty key reaches this branch, so the query runs without a structure filter
        // and returns every ClassificationNode.
        if(structName == null && nodeId == null)
        {
            logger.info("Find ALL Classification Nodes!");
            return getClassificationNodes(null);
        }
        if(structName == null && nodeId != null)
        {
            if (logger.isInfoEnabled())
            {
            	logger.info("Find ALL nodes with Node Name = " + nodeId);
            }
            return getClassificationNodesByName(nodeId);
        }
        if(structName != null && nodeId == null)
        {
            if (logger.isInfoEnabled())
            {
            	logger.info("Find All Nodes under the ClassificationStructure: " + structName);
            }
            // The structure is matched by exact, case-sensitive class name. A miss returns null
            // here instead of an empty Vector.
            objectidentifier = getClassificationStructureObjectIdentifier(structName);
            if (objectidentifier == null)
            {
                logger.error("Cannot find ClassificationStruct ObjectIdentifier!");
                return null;
            }
            return getClassificationNodes(objectidentifier);
        }
        objectidentifier = getClassificationStructureObjectIdentifier(structName);
        if (objectidentifier == null)
        {
            logger.error("Cannot find ClassificationStruct ObjectIdentifier!");
            return null;
        }
        // The mode token is compared ignoring case, so "cascade" or "CASCADE" also select this
        // branch. Any value other than Cascade or Vector falls through to the single-node lookup.
        if (mode.equalsIgnoreCase("Cascade"))
        {
            if (logger.isInfoEnabled())
            {
            	logger.info("Find ONE node (" + nodeId + ") and it's children under the ClassificationStructure: " + structName);
            }
            // Example: key "Parts|Bolts|Cascade" looks up the one node whose hierarchyID equals
            // the numeric ID of "wt.csm.navigation.ClassificationNode/Parts/Bolts". Zero or
            // several matches give null here.
            IBAReferenceable ibareferenceable = getClassificationNodeByHierarchyID(nodeId, structName);
            if(ibareferenceable == null)
                return null;
            ClassificationNode classificationnode = (ClassificationNode)ibareferenceable;
            // The node's location rebuilds the full class/structure/location path whose numeric ID
            // becomes the prefix for the descendant search. Without a location only the node
            // itself is returned, not wrapped in a Vector.
            String location = ClassificationNodeExport.getClassificationNodeLocation(classificationnode, null);
            if(location == null)
                return ibareferenceable;
            return getDescendents(classificationnode, ClassificationNode.class.getName() + "/" + structName + "/" + location);
        }
        if (mode.equalsIgnoreCase("Vector"))
        {
            if (logger.isInfoEnabled())
            {
            	logger.info("Find ONE node (" + nodeId + ") under the ClassificationStructure: " + structName
            			+ " wrapped in a Vector");
            }
            IBAReferenceable ibareferenceable1 = getClassificationNodeByHierarchyID(nodeId, structName);
            // The lookup result is added even when it is null, so this branch returns a
            // one-element Vector rather than null when no node matches.
            Vector vector = new Vector(1);
            vector.add(ibareferenceable1);
            return vector;
        }
        if (logger.isInfoEnabled())
        {
        	logger.info("Find ONE node (" + nodeId + ") under the ClassificationStructure: " + structName);
        }
        return getClassificationNodeByHierarchyID(nodeId, structName);
    }

    /**
     * Collects every ClassificationNode whose name equals the argument exactly, across all
     * structures, ordered by the LENGTH of hierarchyID. A query failure is logged and whatever was
     * gathered so far is returned, so the result is never null.
     */
    public Object getClassificationNodesByName(String name)
    {
        Vector vector = new Vector();
        Object obj = null;
        try
        {
            QuerySpec queryspec = new QuerySpec(wt.csm.navigation.ClassificationNode.class);
            queryspec.appendSearchCondition(new SearchCondition(wt.csm.navigation.ClassificationNode.class, "name", "=", name));
            ClassAttribute classattribute = new ClassAttribute(wt.csm.navigation.ClassificationNode.class, "hierarchyID");
            SQLFunction sqlfunction = new SQLFunction("LENGTH", classattribute);
            queryspec.appendOrderBy(wt.csm.navigation.ClassificationNode.class, "hierarchyID", false, sqlfunction);
            QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
            // The loop bound is the row count while nextElement advances the cursor, so each row
            // is cast and copied once.
            for(int i = 0; i < queryresult.size(); i++)
                vector.addElement((IBAReferenceable)queryresult.nextElement());

        }
        catch(WTException wtexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(wtexception.getLocalizedMessage(), wtexception);
            }
            logger.error("ClassificationNodeObjectLocator: ClassificationNode: Exception: " + wtexception.getMessage());
        }
        return vector;
    }

    /**
     * With a null identifier no filter is added and every node in every structure is returned.
     * Otherwise only nodes whose classifStructReference key equals the identifier are returned.
     * Failures are logged and an empty or partial Vector comes back.
     */
    public Object getClassificationNodes(ObjectIdentifier objectidentifier)
    {
        Vector vector = new Vector();
        Object obj = null;
        try
        {
            QuerySpec queryspec = new QuerySpec(wt.csm.navigation.ClassificationNode.class);
            if(objectidentifier != null)
                queryspec.appendSearchCondition(new SearchCondition(wt.csm.navigation.ClassificationNode.class, "classifStructReference.key", "=", objectidentifier));
            ClassAttribute classattribute = new ClassAttribute(wt.csm.navigation.ClassificationNode.class, "hierarchyID");
            SQLFunction sqlfunction = new SQLFunction("LENGTH", classattribute);
            // Ordering on LENGTH(hierarchyID) groups the nodes by the length of their numeric
            // hierarchy ID, the same ordering the other node queries here use.
            queryspec.appendOrderBy(wt.csm.navigation.ClassificationNode.class, "hierarchyID", false, sqlfunction);
            QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
            for(int i = 0; i < queryresult.size(); i++)
                vector.addElement((IBAReferenceable)queryresult.nextElement());

        }
        catch(WTException wtexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(wtexception.getLocalizedMessage(), wtexception);
            }
            logger.error("ClassificationNodeObjectLocator: ClassificationNode: Exception: " + wtexception.getMessage());
        }
        return vector;
    }

    /**
     * Resolves a path of node names by starting at a root node of the given structure and
     * comparing names level by level, ignoring case, through node views. It returns a new
     * ClassificationNode built from the final node's default view. A null structure, empty path,
     * missing level or service failure gives null.
     */
    public static ClassificationNode getClassificationNodeByPath(String path, ClassificationStruct classificationstruct)
    {
        ClassificationStructDefaultView classificationstructdefaultview = null;
        if(classificationstruct != null)
            try
            {
                classificationstructdefaultview = ClassificationObjectsFactory.newClassificationStructDefaultView(classificationstruct);
            }
            catch(CSMClassificationNavigationException csmclassificationnavigationexception)
            {
                if (logger.isTraceEnabled())
                {
                	logger.trace(csmclassificationnavigationexception.getLocalizedMessage(), csmclassificationnavigationexception);
                }
                logger.error("Cannot convert Classification Structure from Heavy to Lite!");
                return null;
            }
        if(classificationstructdefaultview == null)
        {
            logger.error("No ClassificationStructDefaultView Found!");
            return null;
        }
        ClassificationNodeNodeView classificationnodenodeview = null;
        ClassificationNode classificationnode = null;
        Object obj = null;
        // Both a slash and a backslash separate levels, and empty segments vanish, so
        // "Fasteners\Bolts" and "/Fasteners//Bolts/" name the same two levels.
        StringTokenizer stringtokenizer = new StringTokenizer(path, "/\\");
        if(stringtokenizer.hasMoreTokens())
        {
            String rootName = (String)stringtokenizer.nextElement();
            ClassificationNodeNodeView aclassificationnodenodeview[] = null;
            try
            {
                aclassificationnodenodeview = ClassificationHelper.service.getClassificationStructureRootNodes(classificationstructdefaultview);
            }
            catch(RemoteException remoteexception)
            {
                logger.error("Cannot find Classification Structure Root Node", remoteexception);
                return null;
            }
            catch(CSMClassificationNavigationException csmclassificationnavigationexception1)
            {
                logger.error("Cannot find Classification Structure Root Node", csmclassificationnavigationexception1);
                return null;
            }
            catch(WTException wtexception)
            {
                logger.error("Cannot find Classification Structure Root Node", wtexception);
                return null;
            }
            // The first root whose name equals the first token, ignoring case, is taken; later
            // roots with the same name are not considered.
            for(int i = 0; i < aclassificationnodenodeview.length; i++)
                if(!aclassificationnodenodeview[i].getName().equalsIgnoreCase(rootName))
                {
                    if (logger.isTraceEnabled())
                    {
                    	logger.trace((i + 1) + "------------ Cannot Find Root Classification Node: " + rootName);
                    }
                } else
                {
                    classificationnodenodeview = aclassificationnodenodeview[i];
                    if (logger.isTraceEnabled())
                    {
                    	logger.trace((i + 1) + "------------ Found Root Classification Node: " + rootName);
                    }
                    break;
                }

        } else
        {
            logger.error("ERROR: Invalid Parent ID Path!");
            return null;
        }
        if(classificationnodenodeview == null)
        {
            logger.error("Cannot find Classification Structure Root Node");
            return null;
        }
        // Each pass consumes one token and replaces the current view with the matching child. The
        // loop ends when the tokens run out or a level has no match.
        do
        {
            if(classificationnodenodeview == null || !stringtokenizer.hasMoreTokens())
                break;
            String childName = (String)stringtokenizer.nextElement();
            ClassificationNodeNodeView aclassificationnodenodeview1[] = null;
            try
            {
                aclassificationnodenodeview1 = ClassificationHelper.service.getClassificationNodeChildren(classificationnodenodeview);
                // The current view is cleared before the children are scanned, so a token with no
                // matching child leaves it null, ends the loop and makes the method return null
                // below. Example: "Fasteners/Bolts/M8" with no child "Bolts" under root
                // "Fasteners" stops after the second token.
                classificationnodenodeview = null;
            }
            catch(RemoteException remoteexception1)
            {
                logger.error("Cannot find Classification Structure Parent Node", remoteexception1);
                return null;
            }
            catch(CSMClassificationNavigationException csmclassificationnavigationexception2)
            {
                logger.error("Cannot find Classification Structure Parent Node", csmclassificationnavigationexception2);
                return null;
            }
            catch(WTException wtexception1)
            {
                logger.error("Cannot find Classification Structure Parent Node", wtexception1);
                return null;
            }
            for(int j = 0; j < aclassificationnodenodeview1.length; j++)
                if(aclassificationnodenodeview1[j].getName().equalsIgnoreCase(childName))
                {
                    classificationnodenodeview = aclassificationnodenodeview1[j];
                    if (logger.isTraceEnabled())
                    {
                    	logger.trace((j + 1) + "------------ Found Parent Classification Node: " + childName);
                    }
                    break;
                }
                else
                if (logger.isTraceEnabled())
                {
                	logger.trace((j + 1) + "------------ Cannot Find Parent Classification Node: " + childName);
                }
        } while(true);
        if(classificationnodenodeview == null)
        {
            logger.error("Cannot find Classification Node Node View!");
            return null;
        }
        ClassificationNodeDefaultView classificationnodedefaultview = null;
        try
        {
            classificationnodedefaultview = ClassificationHelper.service.getClassificationNodeDefaultView(classificationnodenodeview);
            // A missing default view returns the local classificationnode, which is still null at
            // this point.
            if(classificationnodedefaultview == null)
                return classificationnode;
        }
        catch(RemoteException remoteexception2)
        {
            logger.error("Cannot find Classification Structure Root Node", remoteexception2);
            return null;
        }
        catch(CSMClassificationNavigationException csmclassificationnavigationexception3)
        {
            logger.error("Cannot find Classification Structure Root Node", csmclassificationnavigationexception3);
            return null;
        }
        catch(WTException wtexception2)
        {
            logger.error("Cannot find Classification Structure Root Node", wtexception2);
            return null;
        }
        try
        {
            // The node is built from its default view together with the structure view created at
            // the start. A factory failure is logged and null is returned.
            return ClassificationObjectsFactory.newClassificationNode(classificationnodedefaultview, null, classificationstructdefaultview);
        }
        catch(CSMClassificationNavigationException csmclassificationnavigationexception4)
        {
            logger.error(csmclassificationnavigationexception4.getLocalizedMessage(), csmclassificationnavigationexception4);
        }
        return null;
    }

    /**
     * Loads every ClassificationStruct and scans them in query order for the first whose
     * getClassName() equals structName exactly, then returns that structure's persistent
     * identifier. A failed query, an empty table or no match gives null, and a null structName
     * matches nothing.
     */
    public ObjectIdentifier getClassificationStructureObjectIdentifier(String structName)
    {
        Object obj = null;
        ClassificationStruct classificationstruct = null;
        QueryResult queryresult = null;
        try
        {
            QuerySpec queryspec = new QuerySpec(wt.csm.navigation.ClassificationStruct.class);
            // No search condition is set, so the full set of structures is fetched and filtered in
            // memory.
            queryresult = PersistenceHelper.manager.find(queryspec);
        }
        catch(QueryException queryexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(queryexception.getLocalizedMessage(), queryexception);
            }
            logger.error("Cannot Query Reference Definition!");
            return null;
        }
        catch(WTException wtexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(wtexception.getLocalizedMessage(), wtexception);
            }
            logger.error("Cannot Find Query Result Set!");
            return null;
        }
        if(queryresult.size() == 0)
        {
            logger.error("Cannot find ClassificationStructure by classStructureName: " + structName);
            return null;
        }
        boolean flag = false;
        for(int i = 0; i < queryresult.size(); i++)
        {
            classificationstruct = (ClassificationStruct)queryresult.nextElement();
            if(classificationstruct.getClassName().equals(structName))
            {
                flag = true;
                break;
            }
        }

        if(!flag)
        {
            logger.error("ClassificationStructure is not null, but Cannot find classStructureName: " + structName);
            return null;
        }
        // classificationstruct still holds the element read when the loop broke, which is the
        // matching structure.
        ObjectIdentifier objectidentifier = classificationstruct.getPersistInfo().getObjectIdentifier();
        return objectidentifier;
    }

    /**
     * Builds "wt.csm.navigation.ClassificationNode/<structName>/<hierarchyID>" and converts it to
     * the stored numeric ID. The node is then looked up by that ID alone, with no structure
     * filter, and returned only when exactly one row matches. A null ID, zero rows, several rows
     * or a query failure all yield null after logging.
     */
    public IBAReferenceable getClassificationNodeByHierarchyID(String hierarchyID, String structName)
    {
        String numericID = IBAUtility.numericID(ClassificationNode.class.getName() + "/" + structName + "/" + hierarchyID);
        if(numericID == null)
        {
            logger.error("Cannot convert hierarchyID to numericID!");
            return null;
        }
        IBAReferenceable ibareferenceable = null;
        QueryResult queryresult = null;
        try
        {
            QuerySpec queryspec = new QuerySpec(wt.csm.navigation.ClassificationNode.class);
            queryspec.appendSearchCondition(new SearchCondition(wt.csm.navigation.ClassificationNode.class, "hierarchyID", "=", numericID));
            ClassAttribute classattribute = new ClassAttribute(wt.csm.navigation.ClassificationNode.class, "hierarchyID");
            SQLFunction sqlfunction = new SQLFunction("LENGTH", classattribute);
            queryspec.appendOrderBy(wt.csm.navigation.ClassificationNode.class, "hierarchyID", false, sqlfunction);
            queryresult = PersistenceHelper.manager.find(queryspec);
            if(queryresult.size() == 1)
                ibareferenceable = (IBAReferenceable)queryresult.nextElement();
            else
            if(queryresult.size() == 0)
                logger.error("Cannot find ClassificationNode hierarchyID: " + numericID);
            else
                logger.error("Too many ClassificationNodes Found! " + "Return null");
        }
        catch(WTException wtexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(wtexception.getLocalizedMessage(), wtexception);
            }
            logger.error("ClassificationNodeObjectLocator: ClassificationNode: Exception: " + wtexception.getMessage());
        }
        return ibareferenceable;
    }

    /**
     * Returns every node whose numeric hierarchy ID starts with the numeric ID of hierarchyPath,
     * ordered by ID length. An empty Vector comes back when nothing matches or the query fails.
     */
    public Object getDescendents(ClassificationNode classificationnode, String hierarchyPath)
    {
        // matches the node itself and every node below it
        String pattern = IBAUtility.numericID(hierarchyPath) + "%";
        if (logger.isTraceEnabled())
        {
        	logger.trace("Hierarchy ID = " + pattern);
        }
        Vector vector = new Vector();
        try
        {
            QuerySpec queryspec = new QuerySpec(wt.csm.navigation.ClassificationNode.class);
            // LIKE with the trailing wildcard turns this into a prefix search on the stored
            // hierarchyID string.
            queryspec.appendSearchCondition(new SearchCondition(wt.csm.navigation.ClassificationNode.class, "hierarchyID", "LIKE", pattern));
            ClassAttribute classattribute = new ClassAttribute(wt.csm.navigation.ClassificationNode.class, "hierarchyID");
            SQLFunction sqlfunction = new SQLFunction("LENGTH", classattribute);
            queryspec.appendOrderBy(wt.csm.navigation.ClassificationNode.class, "hierarchyID", false, sqlfunction);
            QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
            if(queryresult == null || queryresult.size() == 0)
                return vector;
            for(int i = 0; i < queryresult.size(); i++)
            {
                IBAReferenceable ibareferenceable = (IBAReferenceable)queryresult.nextElement();
                vector.addElement(ibareferenceable);
            }

        }
        catch(WTException wtexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(wtexception.getLocalizedMessage(), wtexception);
            }
            logger.error("ClassificationNodeObjectLocator: ClassificationNode: Exception: " + wtexception.getMessage());
        }
        return vector;
    }

    /**
     * Unlike getClassificationNodeByHierarchyID, the hierarchyID is converted as given, with no
     * class or structure prefix. The structure is enforced by a second condition on
     * classifStructReference.key joined with AND. Exactly one match is returned; zero or several
     * give null.
     */
    public IBAReferenceable getClassificationNodeByHierarchyIDWithStructOI(String hierarchyID, ObjectIdentifier objectidentifier)
    {
        String numericID = IBAUtility.numericID(hierarchyID);
        if(numericID == null)
        {
            logger.error("Cannot convert hierarchyID to numericID!");
            return null;
        }
        IBAReferenceable ibareferenceable = null;
        QueryResult queryresult = null;
        try
        {
            QuerySpec queryspec = new QuerySpec(wt.csm.navigation.ClassificationNode.class);
            queryspec.appendSearchCondition(new SearchCondition(wt.csm.navigation.ClassificationNode.class, "classifStructReference.key", "=", objectidentifier));
            queryspec.appendAnd();
            queryspec.appendSearchCondition(new SearchCondition(wt.csm.navigation.ClassificationNode.class, "hierarchyID", "=", numericID));
            ClassAttribute classattribute = new ClassAttribute(wt.csm.navigation.ClassificationNode.class, "hierarchyID");
            SQLFunction sqlfunction = new SQLFunction("LENGTH", classattribute);
            queryspec.appendOrderBy(wt.csm.navigation.ClassificationNode.class, "hierarchyID", false, sqlfunction);
            queryresult = PersistenceHelper.manager.find(queryspec);
            if(queryresult.size() == 1)
                ibareferenceable = (IBAReferenceable)queryresult.nextElement();
            else
            if(queryresult.size() == 0)
                logger.error("Cannot find ClassificationNode hierarchyID: " + numericID);
            else
                logger.error("Too many ClassificationNodes Found! " + "Return null");
        }
        catch(WTException wtexception)
        {
            if (logger.isTraceEnabled())
            {
            	logger.trace(wtexception.getLocalizedMessage(), wtexception);
            }
            logger.error("ClassificationNodeObjectLocator: ClassificationNode: Exception: " + wtexception.getMessage());
        }
        return ibareferenceable;
    }

    private static final String SERVICE_NAME = "ClassificatioinNodeObjectLocator";
    /**
     * These are the public names of the mode tokens that locate recognises in the third key
     * segment. locate itself compares against equal string literals, ignoring case.
     */
    public static final String CASCADE = "Cascade";
    public static final String VECTOR = "Vector";
    private static final Logger logger;

    /**
     * When WSFDebug.WSF_LOADER is set, the logger is forced to TRACE, which activates every trace
     * call guarded by isTraceEnabled in this class.
     */
    static
    {
        logger = LogR.getLogger(ClassificationNodeObjectLocator.class.getName());
        if (WSFDebug.WSF_LOADER)
        {
            logger.setLevel(Level.TRACE);
        }
    }
}
