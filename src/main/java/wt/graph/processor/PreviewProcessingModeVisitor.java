/*
 * Builds a preview object graph by walking persistable objects and links against an object graph
 * template. For each reached object it picks the matching template node and edge and marks the
 * resulting node and edge as excluded or included. The traversal calls visit for each link and
 * visitLevel as a per-level hook; visit passes control to processNode, which handles the root call
 * (no from-object and no link) first and then, on each later call, matches the link to a template
 * edge and records a new or reused node plus an edge. Created nodes are kept in graphNodeList
 * beside their object identifiers in objectIDs, and edges in graphEdgeList, so later calls can
 * find a from-node by identifier. getFinalGraph copies those lists into the output graph, so it
 * belongs after the traversal, and the template must be set before the first visit.
 */
package wt.graph.processor;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.graph.ObjectGraph;
import wt.graph.ObjectGraphCallback;
import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphEdgeFactory;
import wt.graph.ObjectGraphNode;
import wt.graph.ObjectGraphNodeFactory;
import wt.graph.ObjectGraphUtilities;
import wt.graph.template.ObjectGraphEdgeTemplate;
import wt.graph.template.ObjectGraphNodeTemplate;
import wt.graph.template.ObjectGraphTemplate;
import wt.introspection.LinkInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.visitor.Visitor;

public class PreviewProcessingModeVisitor extends ObjectGraphCallback implements Serializable {

   private static final String RESOURCE = "wt.graph.processor.processorResource";
   /**
    * Class name used in the PropertyDisplayName of the veto exceptions raised by the nodeImpl and
    * edgeImpl validators.
    */
   private static final String CLASSNAME = PreviewProcessingModeVisitor.class.getName();

/**
 * Object graph that will actually be returned by algorithm.
 */
   private ObjectGraph objectGraph;

/**
 * Object graph template that will drive algorithm.
 */
   private ObjectGraphTemplate objectGraphTemplate;

/**
 * Input object graph into the visitor.
 */
   private ObjectGraph inputObjectGraph;

/**
 * The value of the <B> nodeImpl </B> member variable is the name of the class that implements the ObjectGraphNode
 * interface. This name is used when creating an actual object graph node via ObjectGraphNodeFactory.newNode() for each
 * node in an object graph traversal.
 */
   private String nodeImpl;

/**
 * The value of the <B> edgeImpl </B> member variable is the name of the class that implements the ObjectGraphEdge
 * interface. This name is used when creating an actual object graph edge via ObjectGraphEdgeFactory.newEdge() for each
 * link traversed in an object graph traversal.
 */
   private String edgeImpl;




   /**
    * templateNodeList and templateEdgeList hold the nodes and edges of objectGraphTemplate; they
    * are filled each time the template is set.
    */
   private Vector templateNodeList	= new Vector();
   private Vector templateEdgeList	= new Vector();
   /**
    * graphNodeList and objectIDs are parallel: storeObjectGraphNode appends to both, so index i of
    * objectIDs holds the identifier of the persistable whose node sits at index i of
    * graphNodeList.
    */
   private Vector graphNodeList		= new Vector();
   /**
    * Edges created by processNode, in creation order; getFinalGraph copies them into objectGraph.
    */
   private Vector graphEdgeList		= new Vector();
   private Vector objectIDs		= new Vector();

//**************************************************
//*
//*
//*
//* Start accessor methods
//*
//*
//*
//**************************************************

   ObjectGraph
   getObjectGraph() { return objectGraph; }


   /**
    * Despite the parameter name, this sets the output graph that processNode and getFinalGraph
    * write into; the inputObjectGraph field is left as it was.
    */
   void
   setObjectGraph(ObjectGraph inputObjectGraph)
   throws WTPropertyVetoException
   { objectGraph = inputObjectGraph; }


   ObjectGraphTemplate
   getObjectGraphTemplate() { return objectGraphTemplate; }


   /**
    * Also refills templateNodeList and templateEdgeList from the new template, and processNode
    * searches those lists rather than the template itself.
    */
   void
   setObjectGraphTemplate(ObjectGraphTemplate inputObjectGraphTemplate)
   throws WTPropertyVetoException
   { objectGraphTemplate = inputObjectGraphTemplate; loadTemplateLists ( inputObjectGraphTemplate ); }


   /**
    * A null template, or a null node or edge array, gives an empty Vector instead of null; with an
    * empty node list processNode later throws because no from-template node can be found.
    */
   private void
   loadTemplateLists ( ObjectGraphTemplate ogt ) {
      ObjectGraphNode [] nodes = ( ogt == null ) ? null : ogt.getNodeList();
      ObjectGraphEdge [] edges = ( ogt == null ) ? null : ogt.getEdgeList();
      templateNodeList = ( nodes == null ) ? new Vector() : ObjectGraphUtilities.getNodeVectorFrom ( nodes );
      templateEdgeList = ( edges == null ) ? new Vector() : ObjectGraphUtilities.getEdgeVectorFrom ( edges );
   }


   ObjectGraph
   getInputObjectGraph() { return inputObjectGraph; }


   void
   setInputObjectGraph(ObjectGraph inObjectGraph)
   throws WTPropertyVetoException
   { inputObjectGraph = inObjectGraph; }


   String
   getNodeImpl() { return nodeImpl; }


   /**
    * The length check runs before the assignment, so a rejected value leaves nodeImpl unchanged.
    */
   void
   setNodeImpl(String nImpl)
   throws WTPropertyVetoException
   { nodeImplValidate(nImpl);
     nodeImpl = nImpl;
  }


   /**
    * Null and strings of up to 200 characters pass; a 201-character name raises a
    * WTPropertyVetoException using the introspection UPPER_LIMIT message, with the display name
    * and the limit as arguments and an event carrying the old and proposed values.
    */
   private void
   nodeImplValidate(String nImpl) throws WTPropertyVetoException {
      if ((nImpl != null) && (nImpl.length() > 200)) {
         Object values[] = new Object[2];
         values[0] = new PropertyDisplayName(CLASSNAME, "nodeImpl");
         values[1] = "200";

         throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                          introspectionResource.UPPER_LIMIT,
		          values,
	                  new PropertyChangeEvent(this, "nodeImpl", nodeImpl, nImpl));
       }
   }


   String
   getEdgeImpl() { return edgeImpl; }


   /**
    * Same order as setNodeImpl: validation first, so a rejected value leaves edgeImpl unchanged.
    */
   void
   setEdgeImpl(String eImpl)
   throws WTPropertyVetoException
   { edgeImplValidate(eImpl);
     edgeImpl = eImpl;
   }

   /**
    * Mirrors nodeImplValidate for edgeImpl: null or up to 200 characters is accepted, anything
    * longer is vetoed.
    */
   private void
   edgeImplValidate(String eImpl) throws WTPropertyVetoException {
      if ((eImpl != null) && (eImpl.length() > 200)) {
         Object values[] = new Object[2];
         values[0] = new PropertyDisplayName(CLASSNAME, "edgeImpl");
         values[1] = "200";

         throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                          introspectionResource.UPPER_LIMIT,
	  	          values,
	                  new PropertyChangeEvent(this, "edgeImpl", edgeImpl, eImpl));
      }
   }


//**************************************************
//*
//*
//*
//* Start constructor methods
//*
//*
//*
//**************************************************

//****************************************************************
//						 Instantiates a Blank PreviewProcessingModeVisitor
//****************************************************************
   public PreviewProcessingModeVisitor() {
      // Both graphs and the template start null, so the output graph and template must be set
      // before visiting; the root visit reads both.
      super();
     objectGraph		= null;
     objectGraphTemplate 	= null;
     inputObjectGraph 		= null;
      nodeImpl   		= "";
      edgeImpl   		= "";
   }



//****************************************************************
//			     		Instantiates a PreviewProcessingModeVisitor with node and edge implementations
//****************************************************************
    public PreviewProcessingModeVisitor(String nImpl,
                               String eImpl)
    { super();
      // The implementation names are assigned directly, so the 200-character check in setNodeImpl
      // and setEdgeImpl does not apply; the template lists stay empty until a template is set.
      objectGraph 		= null;
      objectGraphTemplate 	= null;
      inputObjectGraph 		= null;
      nodeImpl 			= nImpl;
      edgeImpl 			= eImpl;
    }


//****************************************************************
//						 	Instantiates a PreviewProcessingModeVisitor with input ObjectGraph
//****************************************************************
   public PreviewProcessingModeVisitor(String nImpl,
		       	      String eImpl,
		       	      ObjectGraph og,
		       	      ObjectGraph inOG) {
     // Keeps the given input graph but no template, so templateNodeList and templateEdgeList
     // remain empty until setObjectGraphTemplate is called.
     objectGraph 		= og;
     objectGraphTemplate 	= null;
     inputObjectGraph 		= inOG;
      nodeImpl 			= nImpl;
      edgeImpl 			= eImpl;
   }


//****************************************************************
//						 	Instantiates a PreviewProcessingModeVisitor with input ObjectGraphTemplate
//****************************************************************

   public PreviewProcessingModeVisitor(String 		nImpl,
		       	      String 		eImpl,
		       	      ObjectGraph 		og,
		       	      ObjectGraphTemplate ogt) {
     objectGraph 		= og;
     objectGraphTemplate 	= ogt;
     // Fills the template lists right away so processNode can match against ogt without a separate
     // setter call.
     loadTemplateLists ( ogt );
     inputObjectGraph 		= null;
      nodeImpl 			= nImpl;
      edgeImpl 			= eImpl;
   }

    /**
     * With registered visitors, every visitor sees the link first and processNode runs only if at
     * least one returned true; for example, results false and true give processNode's result,
     * while false and false give false with nothing recorded. With no visitors processNode decides
     * alone.
     */
    @Override
    public boolean visit(Persistable fromPersistable,
                         Link        link,
                         Persistable anotherPersistable,
                         int         level,
                         boolean     isReverse) throws WTException
    {
       boolean allDone = true;
       if (getVisitors().size() > 0 ) {
           allDone = false;
           Enumeration e = getVisitors().elements();
           while (e.hasMoreElements()) 
           {
                boolean result = ((Visitor)e.nextElement()).visit(fromPersistable,link,anotherPersistable, level, isReverse);
                if (result) {
                    allDone = true;
                }
           }
           if (allDone) {
                allDone = processNode(fromPersistable,link,anotherPersistable, level, isReverse);
           }
        } else {
            allDone = processNode(fromPersistable,link,anotherPersistable, level, isReverse);
	}
        return allDone;
    }


/**
 * This method is called after a level's iterated objects have been visited.
 */

   @Override
   public boolean visitLevel(Persistable fromPersistable,
                             Vector nodes,
                             Vector edges,
                             int level) throws WTException {
      // Returns true when no visitors are registered or when at least one returns true; every
      // visitor is still called after one has returned true. No template check is made in this
      // form.
      boolean returnValue = true;
      if (getVisitors().size() > 0 ) {
           returnValue = false;
           Enumeration e = getVisitors().elements();
           while (e.hasMoreElements()) {
                boolean result = ((Visitor)e.nextElement()).visitLevel(fromPersistable, nodes, edges, level);
                if (result) {
                    returnValue = true;
                }
           }
      }
      return returnValue;
   }


/**
 * Applies the same any-visitor-true rule, then on level 0, when the first entries of nodes and
 * edges are both null, requires the first object's class name to equal the template root's image
 * exactly. Vector.firstElement throws on an empty Vector, so nodes and edges must be non-empty
 * here, objects too when the check runs, and objectGraphTemplate must be set.
 */
@Override
public boolean visitLevel ( Vector nodes , Vector edges , Vector objects , int level ) throws WTException {
		boolean returnValue = true;
		Vector visitors = getVisitors();
		if ( visitors.size() > 0 ) {
			returnValue = false;
			Enumeration e = visitors.elements();
			while ( e.hasMoreElements() ) {
				boolean result = ( ( Visitor ) e.nextElement() ).visitLevel ( nodes, edges
																										 , objects, level );
				if ( result ) {
					returnValue = true;
				}
			}
		}

		if ( returnValue && level == 0 ) {
			if ( nodes.firstElement() == null && edges.firstElement() == null ) {
				ObjectGraphNode root = objectGraphTemplate.getRoot();
				String templateName = root.getInfo().getImage();
				if ( ! objects.firstElement().getClass().getName().equals ( templateName ) ) {
					throw new WTException ( "PreviewProcessingModeVisitor found that Template and Persistable do no match" );
				}
			}
		}
		return returnValue;
	}

    /**
     * Copies the collected node and edge lists into objectGraph, which must be non-null, and
     * returns it; a veto from either setter is only printed and the graph is still returned.
     */
    public ObjectGraph getFinalGraph()
    {
      try
      {
	objectGraph.setNodeList ( ObjectGraphUtilities.getNodeArrayFrom ( graphNodeList ) );
	objectGraph.setEdgeList ( ObjectGraphUtilities.getEdgeArrayFrom( graphEdgeList ) );
      }
      catch (WTPropertyVetoException wpve)
      {
        wpve.printStackTrace();
      }

      return objectGraph;

    }


    /**
     * Returns true except when a reverse link reaches an already stored node, where it returns
     * false. If no edge template matches under any name, nothing is recorded and true is returned.
     */
    private boolean processNode ( Persistable fromPersistable , Link link , Persistable toPersistable
							  , int level , boolean isReverse ) throws WTException {

		boolean returnValue = true;

		ObjectGraphNode newNode = null;

		String toPersistableClass = toPersistable.getClass().getName();

		Object fromPersistableObjectGraph = null, toPersistableObjectGraph = null, linkObjectGraph = null;

		ObjectGraphNodeTemplate fromTemplateNode = null, toTemplateNode = null;

		ObjectGraphEdgeTemplate linkTemplate = null;

		boolean fromPersistableExcluded = false, linkExcluded = false;

		int fromClassNum = 0, toClassNum = 0, linkClassNum = 0;

		int triedCount = 0;

		try {
			// The root visit: the object's trimmed class name must equal the trimmed template root
			// image, and the output graph's existing root node takes the template root's excluded
			// flag and is stored under the object's identifier, so later calls can find it as a
			// from-node.
			if ( fromPersistable == null && link == null ) {
				ObjectGraphNode template = objectGraphTemplate.getRoot();

				String templateName = template.getInfo().getImage();
				if ( ! toPersistable.getClass().getName().trim().equals ( templateName.trim() ) ) {
					throw new WTException ( "PreviewProcessingModeVisitor found that Template and Persistable do no match" );
				}

				ObjectGraphNode og = objectGraph.getRoot();
				Boolean type = new Boolean ( template.isExcluded() );
				og.setExcluded ( type );
				storeObjectGraphNode ( og, toPersistable );

			}
			else {

				String fromPersistableClass = fromPersistable.getClass().getName();
				String linkClass = link.getClass().getName();
				String toPersistableMasterClass = null, fromPersistableMasterClass = null;
				boolean isIterated = false;

			// incase fromPersistable is an Iterated
				if ( fromPersistable instanceof Iterated ) {
					// For an iterated from-object the master's class becomes an extra name the
					// template may use; the to-side master name starts as the to-object's own
					// class and is replaced below if the to-object is iterated too.
					isIterated = true;
					fromPersistableMasterClass = ( ( Iterated ) fromPersistable ).getMaster().getClass().getName();
					toPersistableMasterClass = toPersistable.getClass().getName();

				}

			// incase toPersistable is an Iterated
				if ( toPersistable instanceof Iterated ) {
					// For an iterated to-object its master class is used on the to side and the
					// from-side master name falls back to the from-object's own class, so both
					// master names are non-null whenever isIterated is true.
					isIterated = true;
					toPersistableMasterClass = ( ( Iterated ) toPersistable ).getMaster().getClass().getName();
					if ( fromPersistableMasterClass == null ) {
						fromPersistableMasterClass = fromPersistableClass;
					}
				}

				LinkInfo info = link.getLinkInfo();
				info.getRoleA();
				info.getRoleB();

			// first, find fromTemplateNode from Template Vector

				Enumeration e1 = templateNodeList.elements();
				// The from-template node is looked up in up to three passes of decreasing
				// strictness: exact class name, then master class name for iterated objects, then
				// any template class the object's class is assignable to. In each pass the null
				// check keeps the first match in list order.
				while ( e1.hasMoreElements() ) {
					ObjectGraphNodeTemplate templateNode = ( ObjectGraphNodeTemplate ) e1.nextElement();
					if ( templateNode.getInfo().getImage().equals ( fromPersistableClass ) &&
							 fromTemplateNode == null ) {
						fromTemplateNode = templateNode;
					}
				}
			// second find fromTemplateNode from Master
				if ( fromTemplateNode == null && isIterated == true ) {
					Enumeration e2 = templateNodeList.elements();
					while ( e2.hasMoreElements() ) {
						ObjectGraphNodeTemplate templateNode = ( ObjectGraphNodeTemplate ) e2.nextElement();
						if ( isIterated == true && templateNode.getInfo().getImage().equals ( fromPersistableMasterClass ) &&
								 fromTemplateNode == null ) {
							fromTemplateNode = templateNode;
						}
					}
				}
			// third find fromTemplateNode by iterating through inheritance tree
				if ( fromTemplateNode == null ) {
					Enumeration e = templateNodeList.elements();
					while ( e.hasMoreElements() ) {
						ObjectGraphNodeTemplate templateNode = ( ObjectGraphNodeTemplate ) e.nextElement();
						// Class.forName runs for every template node in this pass, even after a
						// match, so any template image that is not a loadable class name ends
						// processing with the class-not-found WTException.
						Class tc = Class.forName ( templateNode.getInfo().getImage() );
						Class c = Class.forName ( fromPersistableClass );
						if ( tc.isAssignableFrom ( c ) && fromTemplateNode == null ) {
							fromTemplateNode = templateNode;
						}
					}

				}

				if ( fromTemplateNode == null ) {

					throw new WTException ( "Couldn't find fromTemplateNode!!!!  So can't get aliases" );

				}

			// CHECK ALL ALIASES OF FROM TEMPLATE NODE
				String [] fromTemplateNodeAliases = fromTemplateNode.getAliasList();
				// Index 0 tries the object's real class name and index k tries alias k-1, so the
				// bound is inclusive: with two aliases there are three tries, the class name, the
				// first alias, then the second. The loop stops once an edge template has matched,
				// because triedCount becomes 1.
				for ( int aliasIndex = 0 ; aliasIndex <= fromTemplateNodeAliases.length && triedCount == 0 ; aliasIndex++ ) {

					if ( aliasIndex > 0 ) {
						fromPersistableClass = fromTemplateNodeAliases[aliasIndex - 1];
					}

				// find a linkTemplate that contains link.getImage(),  fromPersistClass, and  toPersistClass as image

					Enumeration e2 = templateEdgeList.elements();

					while ( e2.hasMoreElements() && triedCount == 0 ) {
						ObjectGraphEdgeTemplate linkTemplateTemp = ( ObjectGraphEdgeTemplate ) e2.nextElement();
						String linkTemplateOriginName = ( ( ObjectGraphNode ) linkTemplateTemp.getOrigin() ).getInfo().getImage() ;
						String linkTemplateNeighborName = ( ( ObjectGraphNode ) linkTemplateTemp.getNeighbor() ).getInfo().getImage() ;
						// An edge template matches when its image is the link's class and each end
						// matches by name, by master name for iterated objects, or by
						// assignability from the object's actual class. Only the origin-side name
						// comparison uses the current alias; the assignability checks use the real
						// classes, and because || short-circuits, Class.forName runs only when the
						// name checks fail.
						if ( linkTemplateTemp.getInfo().getImage().equals ( linkClass ) &&
								 ( linkTemplateOriginName.equals ( fromPersistableClass ) ||
									 ( isIterated == true && linkTemplateOriginName.equals ( fromPersistableMasterClass ) ) ||
									 Class.forName ( linkTemplateOriginName ).isAssignableFrom ( fromPersistable.getClass() ) ) &&
								 ( linkTemplateNeighborName.equals ( toPersistableClass ) ||
									 ( isIterated == true && linkTemplateNeighborName.equals ( toPersistableMasterClass ) ) ||
									 Class.forName ( linkTemplateNeighborName ).isAssignableFrom ( toPersistable.getClass() ) ) ) {

							// The to-template node is resolved apart from the edge's neighbor: an
							// exact class-name match is preferred, and only if none exists does
							// the next pass accept a master-name or assignable match.
							Enumeration e4 = templateNodeList.elements();

						// continue loop only until toPersistable in Template is found
							while ( e4.hasMoreElements() ) {
								ObjectGraphNodeTemplate tempToTemplateNode = ( ObjectGraphNodeTemplate ) e4.nextElement();
								if ( tempToTemplateNode.getInfo().getImage().equals ( toPersistableClass ) ) {
									toTemplateNode = tempToTemplateNode;
									triedCount = 1;
									break;
								}
							}
							// In this pass Class.forName is reached for a template node only when
							// its master-name check fails, and the first match ends the pass.
							if ( triedCount == 0 ) {
								Enumeration e5 = templateNodeList.elements();
								while ( e5.hasMoreElements() ) {
									ObjectGraphNodeTemplate tempToTemplateNode = ( ObjectGraphNodeTemplate ) e5.nextElement();
									String tempToTemplateNodeName = tempToTemplateNode.getInfo().getImage();
									if ( ( ( isIterated == true && tempToTemplateNodeName.equals ( toPersistableMasterClass ) ) ||
												 Class.forName ( tempToTemplateNodeName ).isAssignableFrom ( toPersistable.getClass() ) ) &&
											 toTemplateNode == null ) {
										toTemplateNode = tempToTemplateNode;
										triedCount = 1;
										break;
									}
								}
							}

							if ( triedCount != 0 ) {
								// fromPersistableExcluded is taken from toTemplateNode, not from
								// the from-side template, while linkExcluded comes from the
								// matched edge template.
								fromPersistableExcluded = toTemplateNode.isExcluded();
								linkExcluded = linkTemplateTemp.isExcluded();

								// The most recently stored node for the from-object's identifier;
								// it must already be stored by the root visit or an earlier
								// forward visit, since its excluded flag is read below.
								ObjectGraphNode previouslyCreatedFromNode = findObjectGraphNode ( fromPersistable );

								// A forward link creates and stores a fresh node for the
								// to-object; for example, an included to-template with an excluded
								// from-node gives an excluded new node, while both included gives
								// an included one.
								if ( isReverse == false ) {
									newNode = ObjectGraphNodeFactory.newNode ( toPersistable, nodeImpl );

								//** The new node is excluded when its template node
								//** or the node it is reached from is excluded.

									if ( fromPersistableExcluded == true ||
											 previouslyCreatedFromNode.isExcluded() == true ) {
										newNode.setExcluded ( new Boolean ( true ) );
									}
									else {
										newNode.setExcluded ( new Boolean ( false ) );
									}
									storeObjectGraphNode ( newNode, toPersistable );
								}
								else {
									// A reverse link reuses the node already stored for the
									// to-object and can only clear its excluded flag here: it
									// becomes included when both the to-template and the from-node
									// are included. The call then returns false.
									newNode = findObjectGraphNode ( toPersistable );
								    if ( newNode.isExcluded() == true ) {
										if (  ( fromPersistableExcluded == false ) &&
												 	( previouslyCreatedFromNode.isExcluded() == false ) ) {
											newNode.setExcluded ( new Boolean ( false ) );
										}
								    }
									returnValue = false;
								}

								// The edge runs from the from-node to the reached node for forward
								// and reverse links alike, and is excluded when the edge template
								// or the from-node is excluded; the to-node's own flag plays no
								// part.
								ObjectGraphEdge newEdge = ObjectGraphEdgeFactory.newEdge ( previouslyCreatedFromNode, newNode, link, edgeImpl );

								if ( linkExcluded == false &&
										 previouslyCreatedFromNode.isExcluded() == false ) {
									newEdge.setExcluded ( new Boolean ( false ) );
								}
								else {
									newEdge.setExcluded ( new Boolean ( true ) );
								}

									graphEdgeList.addElement ( newEdge );
									// Leaves the edge-template loop; triedCount is already 1, so
									// the alias loop stops too and each call adds at most one
									// edge.
									break;
							}
							else {
								// Reached when an edge template matched but no template node fits
								// the to-object by name, master name or assignability.
								throw new WTException ( "processNode() found link in Template but not nodes" );
							}
						}
					}
				}

			}
		} catch ( wt.util.WTPropertyVetoException we ) {
			// Vetoes from node and edge setters surface as WTException with the original message
			// appended, as do unloadable template class names below.
			throw new WTException ( "Couldn't create newNode or newEdge for object's ObjectGraph in processNode()" + we.getMessage() );
		} catch ( java.lang.ClassNotFoundException ce ) {
			throw new WTException ( "class not found in object's ObjectGraph in processNode()" + ce.getMessage() );
		}

		return returnValue;
	}


   /**
    * Appends the node and the persistable's object identifier at the same index, which keeps the
    * two lists aligned for findObjectGraphNode.
    */
   private void
   storeObjectGraphNode ( ObjectGraphNode og, Persistable persist )
   {
      graphNodeList.addElement ( og );
      objectIDs.addElement ( persist.getPersistInfo().getObjectIdentifier() );
   }

   /**
    * Scans from the end so the most recently stored node wins when the same object was stored more
    * than once, as repeated forward visits can do; returns null when no stored identifier equals
    * persist's.
    */
   private ObjectGraphNode findObjectGraphNode ( Persistable persist )
   {
     ObjectGraphNode retVal = null;
	 for ( int i = graphNodeList.size() - 1 ; i >= 0 ; i-- ) {
	   ObjectIdentifier vectObjID = ( ObjectIdentifier ) objectIDs.elementAt ( i );
	   ObjectIdentifier persistObjID = persist.getPersistInfo().getObjectIdentifier();
	   if ( vectObjID.equals ( persistObjID ) ) {
		 retVal = ( ObjectGraphNode ) graphNodeList.elementAt ( i );
		 break;
	   }
	 }
     return retVal;

   }

}
