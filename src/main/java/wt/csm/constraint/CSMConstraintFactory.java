/*
 * Builds the attribute ConstraintGroup labelled "Sourcing Factor" for an IBAHolder.
 * getConstraintGroup first checks whether the CSM key was passed and whether the holder, or the
 * heavy class behind a lite view, is exactly ClassificationNode. A node gets either one immutable
 * container constraint or the constraints persisted against it. Any other holder is matched to the
 * classification structure for its class or nearest superclass, gets an immutable
 * single-definition constraint when the key is absent, then receives constraints persisted against
 * the nodes its reference values point to. With the key, persisted Immutable values become
 * FakeImmutable.
 */
package wt.csm.constraint;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationStructDefaultView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.csm.navigation.service.ClassificationService;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.iba.constraint.AbstractConstraintGroupFactory;
import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.AttributeDefReference;
import wt.iba.constraint.ConstraintGroup;
import wt.iba.constraint.FakeImmutable;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.constraint.Immutable;
import wt.iba.constraint.ValueConstraint;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.IBADefinitionException;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADefinitionService;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.LiteIBAReferenceable;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.lite.AbstractLiteObject;
import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

@GenAsUnPersistable(superClass = AbstractConstraintGroupFactory.class,
		interfaces = Externalizable.class,
		versions = 7535684327190336346L)
public class CSMConstraintFactory extends _CSMConstraintFactory 
{
	static final long serialVersionUID = 1;
	public static final String key1 = "CSM";
	/**
	 * The value getCSMClassNodeSecretKey looks for, either as the whole secretKey String or as a
	 * String element of a Vector.
	 */
	public static final String CSM_CLASSNODE_SECRET_KEY = CSMConstraintFactory.key1;
	public static final String CONSTRAINT_GROUP_LABEL = "Sourcing Factor";
	
	private static final Logger logger;	
	
	/**
	 * The logger is forced to TRACE when the WSFDebug.CSM_CONSTRAINT flag is set, which makes the
	 * trace calls throughout this class visible.
	 */
	static 
	{
		logger = LogR.getLogger(CLASSNAME);
		
		if (WSFDebug.CSM_CONSTRAINT)
		{
			logger.setLevel(Level.TRACE);
		}
	}

    /**
     * This method will generate a ConstraintGroup object based Attribute ConstraintGroup
     *  
     * @param iBAH - IBAHolder object
     * @param secretKey - the CSM key as a String, or a Vector that may contain it
     * @return ConstraintGroup
     * @exception IBAConstraintException
     */	
    @Override
    public ConstraintGroup getConstraintGroup(IBAHolder iBAH, Object secretKey) throws IBAConstraintException
    {
    	//secretKey has to be set to CSM when constructing constraint group for classification node for
    	//Attribute Constraint Dialog
        boolean isSecretKeySetToCSMKey = getCSMClassNodeSecretKey(secretKey);
        // For lite views the heavy class name is used, so a lite view and its persistent object
        // take the same branch below.
        String iBAHolderClassName = getIBAHolderClassName(iBAH);
    	// This is an exact name comparison, so a subclass of ClassificationNode falls through to
    	// the structure branch further down.
    	boolean isClassificationNodeR2 = iBAHolderClassName.equals("wt.csm.navigation.ClassificationNode");
    	boolean isClassificationNode = isClassificationNodeR2;
        logger.trace("getConstraintGroup(), begin");
    	
        ConstraintGroup constraintGroup = new ConstraintGroup();
        try {
        	// Setting the label first means every early return below still yields a labelled
        	// group; a veto is rethrown as IBAConstraintException.
        	constraintGroup.setConstraintGroupLabel(CONSTRAINT_GROUP_LABEL);
        } catch (WTPropertyVetoException e) {
        	throw new IBAConstraintException(e);
        }        
        
        if (isClassificationNode)
        {
        	//No rank constraint is shown for classification node
        	logger.trace("getConstraintGroup(), begin, constructing classificationnode constraint");    	    	
        	// Without the key the node gets one newly built container constraint whose value is
        	// Immutable. With the key, the constraints persisted against the node are loaded
        	// instead, with their Immutable values swapped for FakeImmutable.
        	if (!isSecretKeySetToCSMKey)
        	{
        		CSMContainerConstraint constraint = null;
        		constraint = createImmutableCSMContainerConstraint();
        		constraintGroup.addConstraint(constraint);
        	}
        	else
        	{
        		constraintGroup = depersistClassificationNodeForAttributeConstraints(iBAH, isSecretKeySetToCSMKey, constraintGroup);
        	}
        	
        	logger.trace("getConstraintGroup(), begin, constructing classificationnode rank constraint");
        	//No rank constraint is constructed here, so nothing is added
            AttributeConstraint constraint = null;
            if(constraint != null)
            {
                constraintGroup.addConstraint(constraint);
            }
            
            return constraintGroup;
        }
        
        logger.trace("getConstraintGroup(), begin constructing IBAHolder constraint");
        ClassificationStructDefaultView classificationStructDefaultView  = getClassificationStructDefaultViewByName(iBAHolderClassName);
        // When no structure matches the holder class or any of its superclasses, the group is
        // returned holding only its label.
        if (classificationStructDefaultView == null)
        {
        	return constraintGroup;
        }
        
        AttributeConstraint constraint = null;
        if(constraint != null)
        {
            constraintGroup.addConstraint(constraint);
        }

        ReferenceDefView rdfv = classificationStructDefaultView.getReferenceDefView();
        // Without a reference definition there are no reference values to follow, so the group
        // stays label-only.
        if (rdfv == null)
        {
        	return constraintGroup;
        }
        
        // Only when the key is absent, the structure's reference definition, passed as an
        // attribute definition view, gets an immutable single-definition constraint; a null
        // reference skips it.
        if (!isSecretKeySetToCSMKey)
        {
	        try
	        {
	        	AttributeDefReference rankingConstraintADR = getAttributeDefReference(rdfv);
	        	if (rankingConstraintADR != null)
	        	{
		            CSMSingleDefConstraint constraint_1 = createImmutableCSMSingleDefConstraint();
		            
		            constraint_1.setAttributeDefReference(rankingConstraintADR);
		            
		            constraintGroup.addConstraint(constraint_1);
	        	}
	        } catch (WTPropertyVetoException e)
	        {
	        	throw new IBAConstraintException(e);	
	        }
        }
        
        //continue to depersist attributeConstraints associated to values
        constraintGroup = depersistAttributeConstraintsAssociatedToValues(iBAH, isSecretKeySetToCSMKey, rdfv, constraintGroup);
        
        return constraintGroup;
    }

    /**
     * Construction is followed by initialize, which does nothing in this class.
     */
    public static CSMConstraintFactory newCSMConstraintFactory() throws WTException
    {
    	CSMConstraintFactory factory = new CSMConstraintFactory();
        factory.initialize();
        return factory;
    }

    /**
     * When resolveSuper is false, the superclass's externalized state is read from the stream
     * first; nothing further is read for this class.
     */
    @Override
    boolean readVersion7535684327190336346L(ObjectInput input, long ver, boolean resolveSuper) throws IOException, ClassNotFoundException
    {
		if (!resolveSuper) {
			super_readExternal_CSMConstraintFactory(input);
		}
		//should always return true
        return true;
    }
    
    @Override
    protected void initialize()
    {
    	
    }

    
    /**
     * Gets the structure view for a node. A lite holder is cast straight to
     * ClassificationNodeDefaultView, while any other holder is cast to ClassificationNode and
     * converted to a view first. The three checked exceptions are each rethrown as
     * IBAConstraintException, and null is returned if no view was produced.
     */
    private ClassificationStructDefaultView getClassificationStructDefaultViewByNodeView(IBAHolder iBAH) throws IBAConstraintException
    {
        ClassificationStructDefaultView classificationStructDefaultView = null;
        ClassificationNodeDefaultView iBAHdefaultView = null;
        logger.trace("getClassificationStructDefaultViewByNodeView(), begin");
        try
        {
        	if (iBAH instanceof AbstractLiteObject)
        	{
        		iBAHdefaultView = (ClassificationNodeDefaultView)iBAH;
        	}
        	else
        	{
        		iBAHdefaultView = ClassificationObjectsFactory.newClassificationNodeDefaultView((ClassificationNode)iBAH);
        	}
             
            if (iBAHdefaultView != null)
            {
            	classificationStructDefaultView = ClassificationHelper.service.getClassificationStructureDefaultView(iBAHdefaultView);
            }              
        } catch (RemoteException e)
        {
        	throw new IBAConstraintException(e);
        } catch (CSMClassificationNavigationException e)
        {
        	throw new IBAConstraintException(e);
        } catch (WTException e)
        {
        	throw new IBAConstraintException(e);
        }
        
        logger.trace("getClassificationStructDefaultViewByNodeView(), end");
        return classificationStructDefaultView;
    }
 

    /**
     * Finds the classification structure whose primary class name is the holder class, falling
     * back to its superclasses. For class C extends B extends WTObject, C is tried against every
     * structure first, then B; WTObject and Object are never matched. Service failures are logged
     * and rethrown, while an unloadable class name is logged and yields null.
     */
    private ClassificationStructDefaultView getClassificationStructDefaultViewByName(String iBAHolderClassName) throws IBAConstraintException
    {
    	int i = 0;
        ClassificationStructDefaultView crswd[] = null;
        ClassificationService classificationService = ClassificationHelper.service;
        logger.trace("getClassificationStructDefaultViewByName(), begin");

        try
        {
        	crswd = classificationService.getAllClassificationStructures();
        } catch (RemoteException e)
        {
            logger.error(e.getLocalizedMessage(), e);
            throw new IBAConstraintException(e);
        }
        catch (CSMClassificationNavigationException e)
        {
        	 logger.error(e.getLocalizedMessage(), e);
             throw new IBAConstraintException(e);
        }
        catch (WTException e)
        {
       	    logger.error(e.getLocalizedMessage(), e);
            throw new IBAConstraintException(e);
        }
     
    	for(i=0; crswd != null && i<crswd.length; i++)
        {
            if(iBAHolderClassName.equals(crswd[i].getPrimaryClassName()))
            {
                logger.trace("getClassificationStructDefaultViewByName(), end");
                return crswd[i];
            }
        }
    	try
        {
            // Class.forName needs the class on this classpath; if it cannot be loaded, the
            // superclass search is skipped and null is returned.
            Class c1 = Class.forName(iBAHolderClassName);
            Class c2;
            for(c2 = c1.getSuperclass(); !c2.getName().equals(WTObject.class.getName()) && !c2.getName().equals(Object.class.getName()); c2 = c2.getSuperclass())
            {
                for(i=0; crswd != null && i<crswd.length; i++)
                {
                    if(c2.getName().equals(crswd[i].getPrimaryClassName()))
                    {
                    	 logger.trace("getClassificationStructDefaultViewByName(), end");
                        return crswd[i];
                    }
                }

            }

        }
        catch(ClassNotFoundException e1)
        {
        	logger.error(e1.getLocalizedMessage(), e1);
        }
        logger.trace("getClassificationStructDefaultViewByName(), end");
        return null;
    }

  
    /**
     * Returns a new single-definition constraint whose value constraint is Immutable; the caller
     * must still set its attribute definition reference. Creation errors are wrapped in
     * IBAConstraintException.
     */
    private CSMSingleDefConstraint createImmutableCSMSingleDefConstraint() throws IBAConstraintException
    {
        CSMSingleDefConstraint constraint_1 = null;
        Immutable imba = null;
        try {
	        constraint_1 = CSMSingleDefConstraint.newCSMSingleDefConstraint();  
	        imba = Immutable.newImmutable();
        } catch (WTException e)
        {
        	throw new IBAConstraintException(e);
        }
        if(constraint_1 != null && imba != null)
        {
            try {
	            constraint_1.setValueConstraint(imba);
            } catch (WTPropertyVetoException e)
            {
            	throw new IBAConstraintException(e);
            }
        }
        return constraint_1;
    }
    
    /**
     * Works like the single-definition builder, but for a container constraint and with errors
     * also logged; the result is added to the group without any attribute reference.
     */
    private CSMContainerConstraint createImmutableCSMContainerConstraint() throws IBAConstraintException
    {
        CSMContainerConstraint constraint = null;
        Immutable imba = null;
        try
        {
	        constraint = CSMContainerConstraint.newCSMContainerConstraint();  
	        imba = Immutable.newImmutable();
        } catch (WTException e)
        {
          	logger.error(e.getLocalizedMessage(), e);
        	throw new IBAConstraintException(e);
        }
        if(constraint != null && imba != null)
        {
            try {
            	constraint.setValueConstraint(imba);
            } catch (WTPropertyVetoException e)
            {
            	logger.error(e.getLocalizedMessage(), e);
            	throw new IBAConstraintException(e);
            }
        }
        return constraint;
    }
    
 
    /**
     * Builds a rank constraint for the holder's class from the CSMConstraintMapper set. A node
     * uses its structure's primary class name instead of its own. The name is turned into slash
     * form, so a.b.C becomes a/b/C, and compared with each mapper's toString. Returns null when no
     * mapper matches, the rank or definition view cannot be built, or the mapper set is
     * unavailable.
     */
    private CSMSingleDefConstraint constructCSMSingleDefRankConstraint(IBAHolder iBAH) throws IBAConstraintException
    {
        logger.trace("constructCSMSingleDefRankConstraint(), begin");
        String className = null;
        
        if(iBAH.getClass().getName().equals("wt.csm.navigation.ClassificationNode"))
        {
            ClassificationStructDefaultView classificationStructDefaultView = getClassificationStructDefaultViewByNodeView(iBAH);
            className = classificationStructDefaultView.getPrimaryClassName().replace('.', '/');
        } else
        {
            className = iBAH.getClass().getName().replace('.', '/');
        }
        if (logger.isTraceEnabled()) {
        	logger.trace("className = " + className);
        }
        String attributeDefRefPath = null;
        
        CSMConstraintMapper[] mapperSet = null;
        try {
        	// An initializer failure in the mapper class is tolerated only when the preference
        	// ranking option is not installed. In that case mapperSet stays null, the loop is
        	// skipped and the method returns null.
        	mapperSet = CSMConstraintMapper.getCSMConstraintMapperSet();
        } catch (ExceptionInInitializerError e)
        {
        	if (logger.isTraceEnabled()) {
            	logger.trace(e.getLocalizedMessage(), e);
            }
        	
        	boolean isInstalled = InstalledProperties.isInstalled("WSourcingF.WindchillPreferenceRanking");
        	if (isInstalled)
        	{
        		throw e;
        	}
        	        	
        }
        

        Rank rank = null; 
        
        try {
		    for (int i = 0; mapperSet != null && i < mapperSet.length; i++)
		    {
		    	if (logger.isTraceEnabled()) {
		    		logger.trace("valueSet Internal Value" + i + " = " + mapperSet[i].toString());
		    	}
		    	if (className.equals(mapperSet[i].toString()))
		    	{
		    		CSMConstraintMapper csmCM = null;
					csmCM = CSMConstraintMapper.toCSMConstraintMapper(className);
		    		// The matching mapper is re-resolved from className. Its def path later
		    		// locates the attribute definition the rank applies to, and a null rank ends
		    		// the method with null.
		    		rank = Rank.newRank(csmCM);
		    		if (rank == null) return null;
		    		
		    		attributeDefRefPath = csmCM.getDefPath();
		    		
		    		break;
		    	}  	
		    }
        } catch (WTInvalidParameterException e)
        {
        	throw new IBAConstraintException(e);	
        } catch (WTException e)
        {
        	throw new IBAConstraintException(e);	        	
        }
        
        if (attributeDefRefPath == null) return null;
        
        AttributeDefDefaultView adfv = getAttributeDefDefaultViewByPath(attributeDefRefPath);
        if (adfv == null) return null;
        
        AttributeDefReference attrDefReference = getAttributeDefReference(adfv);
        
        // A constraint from the factory gets the attribute reference, and the rank becomes its
        // value constraint when non-null. A null constraint throws with resource key rnkmsg4.
        CSMSingleDefConstraint constraint_1 = null;
        try {
	        constraint_1 = CSMSingleDefConstraint.newCSMSingleDefConstraint();
	        if(constraint_1 != null)
	        {
	        	constraint_1.setAttributeDefReference(attrDefReference);
	            if(rank != null)
	            {
	            	logger.trace("Constructing Ranking Constraint");
	            	constraint_1.setValueConstraint(rank);
	            } else
	            {
	            	logger.trace("No Ranking Constraint constructed");
	            }
	        } else
	        {
	        	Object aobj[] = {
	        		CSMSingleDefConstraint.class.getName()
	        	};
	        	throw new IBAConstraintException("wt.csm.constraint.constraintResource", "rnkmsg4", aobj);
	        }
	        
        } catch (WTPropertyVetoException e)
        {
        	throw new IBAConstraintException(e);
        } catch (WTException e)
        {
        	throw new IBAConstraintException(e);
        }
        logger.trace("constructCSMSingleDefRankConstraint(), end");
        return constraint_1;
    }

    /**
     * Wraps an attribute definition view twice, first in AttributeDefinitionReference and then in
     * AttributeDefReference. A null at either step raises IBAConstraintException with key rnkmsg4
     * and the name of the class that could not be built.
     */
    private AttributeDefReference getAttributeDefReference(AttributeDefDefaultView adfv) throws IBAConstraintException
    {
    	logger.trace("getAttributeDefReference(), begin");
    	AttributeDefinitionReference adfr = null;
    	AttributeDefReference adr = null;
		try {
			adfr = AttributeDefinitionReference.newAttributeDefinitionReference(adfv);
			if (adfr == null)
			{
				 Object aobj[] = {
	        		AttributeDefinitionReference.class.getName()
	        	 };
				 throw new IBAConstraintException("wt.csm.constraint.constraintResource", "rnkmsg4", aobj);	        	
			}
			adr = AttributeDefReference.newAttributeDefReference(adfr);
			if (adr == null)
			{
				Object aobj[] = {
		        		AttributeDefReference.class.getName()
		        };
				throw new IBAConstraintException("wt.csm.constraint.constraintResource", "rnkmsg4", aobj);	        		        	
			}
		} catch (WTException e)
		{
			logger.error(e.getLocalizedMessage(), e);
			throw new IBAConstraintException(e);
		}

		logger.trace("getAttributeDefReference(), end");
	 	return adr;                 	
    }
   
    /**
     * Resolves a definition view from its path through the IBA definition service. Every service
     * exception is logged and wrapped, while an unknown path logs two errors and returns null
     * rather than throwing.
     */
    private AttributeDefDefaultView getAttributeDefDefaultViewByPath(String attributeDefRefPath) throws IBAConstraintException
    {
 	 	logger.trace("getAttributeDefDefaultViewByPath(), begin");
	 	IBADefinitionService ibaDef = IBADefinitionHelper.service;
	 	AttributeDefDefaultView adfv = null;
        try
        {
        	adfv = ibaDef.getAttributeDefDefaultViewByPath(attributeDefRefPath);
         } catch (IBADefinitionException e)
         {
            logger.error(e.getLocalizedMessage(), e);
            throw new IBAConstraintException(e);
         } catch (NotAuthorizedException e)
         {
            logger.error(e.getLocalizedMessage(), e);
            throw new IBAConstraintException(e);
         } catch (WTException e)
         {
        	logger.error(e.getLocalizedMessage(), e);
        	throw new IBAConstraintException(e);
         } catch (RemoteException e)
         {
         	logger.error(e.getLocalizedMessage(), e);
         	throw new IBAConstraintException(e);
         }
         if(adfv == null)
         {
             logger.error("Cannot find the AttributeDefDefaultView from the path specified in the RB file: " + attributeDefRefPath);
             logger.error("Skip AttributeDefDefaultView, AttributeDefinitionReference, and Rank!");
             return null;
         }
         logger.trace("getAttributeDefDefaultViewByPath(), end");
         return adfv;
    }

    /**
     * This overload treats the key as absent, so Immutable values are left unchanged.
     */
    private ConstraintGroup depersistClassificationNodeForAttributeConstraints(IBAHolder iBAH, ConstraintGroup constraintGroup) throws IBAConstraintException
    {
    	return depersistClassificationNodeForAttributeConstraints(iBAH, false, constraintGroup);
    }
    
    /**
     * Collects the constraints persisted against the node itself. The object id comes from the
     * lite view or from the persistable's persist info, and is passed on as a one-element id
     * array.
     */
    private ConstraintGroup depersistClassificationNodeForAttributeConstraints(IBAHolder iBAH, boolean isSecretKeySetToCSMKey, ConstraintGroup constraintGroup) throws IBAConstraintException
    {
    	 logger.trace("getAttributeDefDefaultViewByPath(), begin");
    	 ObjectIdentifier crswdOid = null;
    	 
    	 if (iBAH instanceof AbstractLiteObject)
    	 {
    		 crswdOid = ((AbstractLiteObject)iBAH).getObjectID();
    	 }
    	 else
    	 {
    		 crswdOid = ((Persistable)iBAH).getPersistInfo().getObjectIdentifier();
    	 }
    	 
         long oids[] = new long[1];
         oids[0] = crswdOid.getId();
         constraintGroup = addDepersistedAttributeConstraintsToGroup(oids, isSecretKeySetToCSMKey, constraintGroup);
         logger.trace("getAttributeDefDefaultViewByPath(), end");
         return constraintGroup;
    }
    
    /**
     * Collects constraints persisted against the nodes referenced by the holder's values for the
     * given reference definition. The container must be a DefaultAttributeContainer and every
     * value a ReferenceValueDefaultView. Values with no referenceable are skipped, and if no
     * values exist or none remain, the group comes back unchanged.
     */
    private ConstraintGroup depersistAttributeConstraintsAssociatedToValues(IBAHolder iBAH, boolean isSecretKeySetToCSMKey, ReferenceDefView referenceDefView, ConstraintGroup constraintGroup) throws IBAConstraintException
    { 	 
    	AbstractValueView[] avViews = ((DefaultAttributeContainer)iBAH.getAttributeContainer()).getAttributeValues(referenceDefView);
        if(avViews == null)
        {
            return constraintGroup;
        }
        Vector vector = new Vector();
        for(int k = 0; k < avViews.length; k++)
        {
        	ReferenceValueDefaultView dfv = (ReferenceValueDefaultView) avViews[k];
            LiteIBAReferenceable crswdRef = ((ReferenceValueDefaultView) dfv).getLiteIBAReferenceable();
            if(crswdRef != null)
            {
            	AbstractLiteObject referencedLiteObject = crswdRef.getReferencedLiteObject();
            	vector.addElement(referencedLiteObject.getObjectID());
            }
        }

        if(vector.size() == 0)
        {
            return constraintGroup;
        }
        // For example, two referenced nodes with ids 11 and 42 give oids {11, 42}, and the whole
        // array goes into a single query per constraint class.
        long oids[] = new long[vector.size()];
        for(int k = 0; k < vector.size(); k++)
        {
            oids[k] = ((ObjectIdentifier)vector.elementAt(k)).getId();
        }
        constraintGroup = addDepersistedAttributeConstraintsToGroup(oids, isSecretKeySetToCSMKey, constraintGroup);       
        return constraintGroup;
    }
    
    /**
     * Runs one query for each constraint class, container and single-definition, selecting rows
     * whose theIBAHolderReference.key.id matches oids, and adds every result to cg, which cg1
     * merely aliases. With the key set, a persisted Immutable value is replaced by FakeImmutable
     * on the loaded constraint before it is added. If that replacement fails, the error is only
     * logged and the constraint is still added.
     */
    private ConstraintGroup addDepersistedAttributeConstraintsToGroup(long oids[], boolean isSecretKeySetToCSMKey, ConstraintGroup cg) throws IBAConstraintException
    {
        logger.trace("addDepersistedAttributeConstraintsToGroup(), begin");
        Class classes[] = {
        		CSMContainerConstraint.class, CSMSingleDefConstraint.class
        };
        String attributeNamestrings[] = {
            "theIBAHolderReference.key.id", "theIBAHolderReference.key.id"
        };
        // i is declared outside the loop so the QueryException handler can name, in the rnkmsg3
        // message, the class whose query failed.
        int i = 0;
        try
        {
            for(i = 0; i < classes.length; i++)
            {
                QuerySpec qs = null;
                ConstraintGroup cg1 = cg;
                QueryResult result = null;
                qs = new QuerySpec(classes[i]);
                SearchCondition sc = new SearchCondition(classes[i], attributeNamestrings[i], oids);
                qs.appendSearchCondition(sc);
                result = PersistenceHelper.manager.find(qs);
                for(int j = 0; j < result.size(); j++)
                {
                    AttributeConstraint ic = (AttributeConstraint)result.nextElement();          
                    ValueConstraint vc = ic.getValueConstraint();
                    if (!isSecretKeySetToCSMKey)
                    {
        	            cg1.addConstraint(ic);
        	        } else
        	        {
        	        	if (vc instanceof Immutable)
        	        	{
        	        		try {
        	        			ic.setValueConstraint(FakeImmutable.newFakeImmutable());
        	        		} catch (Exception e)
        	        		{
        	        			logger.error(e.getLocalizedMessage(), e);	
        	        		}
        	        	}
        	        	cg1.addConstraint(ic);
        	        }
               
                }
            }

        }
        catch(QueryException e)
        {
        	if (logger.isTraceEnabled()) {
        		logger.trace(e.getLocalizedMessage(), e);
        	}
            Object aobj[] = {
            		classes[i].getName()
            };
            	
            throw new IBAConstraintException("wt.csm.constraint.constraintResource", "rnkmsg3", aobj);
        }
        catch (WTException e)
        {
        	throw new IBAConstraintException(e);
        }
        logger.trace("addDepersistedAttributeConstraintsToGroup(), end");
        return cg;
    }
    
    /**
     * Returns true only for a String equal to the CSM key, or for a Vector holding such a String
     * among its elements; null and any other type give false.
     */
    private boolean getCSMClassNodeSecretKey(Object object)
    {
        boolean isCSMClassNodeSecretKey = false;      
   	    if (object instanceof String)
        {
   	    	isCSMClassNodeSecretKey = ((String)object).equals(CSM_CLASSNODE_SECRET_KEY);
        } else if (object instanceof Vector)
        {
        	for (int i = 0; i < ((Vector)object).size(); i++)
        	{
           		Object obj = ((Vector)object).elementAt(i);
           		if (obj instanceof String)
           		{
           			if (((String)obj).equals(CSM_CLASSNODE_SECRET_KEY))
    	    		{
    	    			isCSMClassNodeSecretKey = true;
    	    			break;
    	    		}
           		}
        	}
        } 
        return isCSMClassNodeSecretKey;
    }
    
    /**
     * Lite views report the class name of the persistent object behind them; other holders report
     * their own runtime class name.
     */
    private String getIBAHolderClassName(IBAHolder iBAH)
    {
    	String heavyObjectName = null;
    	
    	if (iBAH instanceof AbstractLiteObject)
   	    {
    		heavyObjectName = (String)(((AbstractLiteObject)iBAH).getHeavyObjectClassname());
   	    } else
   	    {
   	    	heavyObjectName = iBAH.getClass().getName();
   	    }
    	
    	return heavyObjectName;
    }
}
