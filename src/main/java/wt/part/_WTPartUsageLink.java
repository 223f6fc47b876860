package wt.part;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Vector;

import wt.associativity.AssociativeUsageLink;
import wt.build.BuildReference;
import wt.build.BuildableLink;
import wt.configuration.TraceCode;
import wt.configuration.TraceableLink;
import wt.eff.CalculatedEffRecordable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.archive.Archiveable;
import wt.fc.fcResource;
import wt.generic.GenericizableUsageLink;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.introspectionResource;
import wt.occurrence.OccurrenceableLink;
import wt.option.IndependentExpressionAssignable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.vc.struct.IteratedUsageLink;

/**
 * <P>Represents a component used by an assembly</P>
 * 
 * WTPartUsageLink value Object provides a connection between an assembly (WTPart)
 * and a component (WTPartMaster).  It also contains information and attributes describing 
 * how the two parts are related, including quantity, quantityOption, effectivity expression, 
 * reference designator, findNumber,lineNumber.
 * 
 *
 *
 * @see wt.part.WTPart
 * @see wt.part.WTPartMaster
 *
 */

public abstract class _WTPartUsageLink extends IteratedUsageLink implements BuildableLink, OccurrenceableLink, Archiveable, Typed, TraceableLink, GenericizableUsageLink, AssociationConstrainable, CalculatedEffRecordable, WTPartUsageLinkTypeInterface, AssociativeUsageLink, IndependentExpressionAssignable, Externalizable
{
	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Names the concrete WTPartUsageLink rather than this abstract class. All introspection
     * lookups and veto messages are keyed by this name, whatever the runtime class is.
     */
    static final String CLASSNAME = wt.part.WTPartUsageLink.class.getName();
	public static final String FIND_NUMBER = "findNumber";
	
    // The maximum size of findNumber field, this is obtained from introspection.
    // -1 means it hasn't been obtained from introspection yet.
	static int FIND_NUMBER_UPPER_LIMIT = -1;

	
	String findNumber;
    

    /**
     * @return the current value of property "findNumber".
     */
    public String getFindNumber()
    {
        return findNumber;
    }

    /**
     * setFindNumber sets <I>String</I> property findNumber.
	 * @param findNumber the new value for the property
	 * @exception wt.util.WTPropertyVetoException thrown by findNumberValidate()
     */
    public void setFindNumber(String findNumber)
			throws wt.util.WTPropertyVetoException 
	{
		findNumberValidate(findNumber);
		this.findNumber = findNumber;
    }

    /**
     * Override this method to provide custom property validation.
     * @param findNumber the new value proposed for the property
     */
	void findNumberValidate(String findNumber)
			throws wt.util.WTPropertyVetoException 
	{
		// The limit is cached in a static shared by all instances. Any value below 1, including
		// the initial -1, means it has not been resolved yet, so it is looked up again from
		// introspection. Once a positive limit is set, later calls never query again.
		if (FIND_NUMBER_UPPER_LIMIT < 1)
		{
			try
			{
				// This reads the "UpperLimit" value from the findNumber property descriptor of the
				// concrete WTPartUsageLink class. Only a WTIntrospectionException is caught here;
				// any other failure, such as a missing value, propagates to the caller.
				FIND_NUMBER_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("findNumber")).getValue("UpperLimit")).intValue();
			}  
			// couldn't get from introspector so use the default value
			catch (wt.introspection.WTIntrospectionException pe)
			{
				// This fallback is cached like an introspected value, so a single failed lookup
				// fixes the limit at 200 for the rest of the process.
				FIND_NUMBER_UPPER_LIMIT = 200;
			}
		}
		
		// A null findNumber is never length-checked. The limit shown in the error message is the
		// smaller of the property limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For
		// example, with a limit of 200 and a quotient of 150, the message reports 150.
		if ((findNumber != null) && (!wt.fc.PersistenceHelper.checkStoredLength(findNumber.toString(), FIND_NUMBER_UPPER_LIMIT, true)))
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "findNumber"), String.valueOf(Math.min(FIND_NUMBER_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "findNumber", this.findNumber, findNumber));
    }

	public static final String CAD_SYNCHRONIZED = "cadSynchronized";


	/**
	 * A new link starts with the default sync status rather than null. The setter does not reject
	 * null.
	 */
	SyncedWithCADStatus cadSynchronized = SyncedWithCADStatus.getSyncedWithCADStatusDefault();
	
    /**
     * @return the current value of property "cadSynchronized".
     */
    public SyncedWithCADStatus getCadSynchronized()
    {
        return cadSynchronized;
    }

    /**
     * @param cadSynchronized the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by cadSynchronizedValidate()
     */
    public void setCadSynchronized(SyncedWithCADStatus cadSynchronized)
			throws wt.util.WTPropertyVetoException
	{	
        cadSynchronizedValidate(cadSynchronized);
		this.cadSynchronized = cadSynchronized;
    }

    /**
     * Override this method to provide custom property validation.
     * @param cadSynchronized the new value proposed for the property
     */
	void cadSynchronizedValidate(SyncedWithCADStatus cadSynchronized)
			throws wt.util.WTPropertyVetoException
	{

	}

	public static final String QUANTITY = "quantity";


	Quantity quantity;


    /**
     * @return the current value of property "quantity".
     */
    public Quantity getQuantity()
    {
        return quantity;
    }

    /**
     * setQuantity sets <I>Quantity</I> property quantity.
     * @param quantity the new value for the property
     */
    public void setQuantity(Quantity quantity)
    {
        // No validation is done here, so null and any other Quantity value are accepted.
        this.quantity = quantity;
    }

	public static final String LINE_NUMBER = "lineNumber";


	LineNumber lineNumber;


    /**
     * @return the current value of property "lineNumber".
     */
    public LineNumber getLineNumber()
    {
        return lineNumber;
    }

    /**
     * setLineNumber sets <I>LineNumber</I> property lineNumber.
     * @param lineNumber the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by lineNumberValidate()
     */
    public void setLineNumber(LineNumber lineNumber)
			throws wt.util.WTPropertyVetoException
	{	
        lineNumberValidate(lineNumber);
		this.lineNumber = lineNumber;
    }

    /**
     * Override this method to provide custom property validation.
     * @param lineNumber the new value proposed for the property
     */
	void lineNumberValidate(LineNumber lineNumber)
			throws wt.util.WTPropertyVetoException
	{

	}

	public static final String ALLOCATION_TYPE = "allocationType";


	OperationAllocationType allocationType;


    /**
     * @return the current value of property "allocationType".
     */
    public OperationAllocationType getAllocationType()
    {
        return allocationType;
    }

    /**
     * setAllocationType sets <I>OperationAllocationType</I> property allocationType.
     * @param allocationType the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by allocationTypeValidate()
     */
    public void setAllocationType(OperationAllocationType allocationType)
			throws wt.util.WTPropertyVetoException
	{	
        allocationTypeValidate(allocationType);
		this.allocationType = allocationType;
    }

    /**
     * Override this method to provide custom property validation.
     * @param allocationType the new value proposed for the property
     */
	void allocationTypeValidate(OperationAllocationType allocationType)
			throws wt.util.WTPropertyVetoException
	{

	}

	public static final String BUILD_TARGET_ROLE = "theBuildTarget";

	public static final String PERSISTABLE_ROLE = "thePersistable";


    /**
     * @return the current value of property "usedBy".
     */
	public WTPart getUsedBy() {
        // usedBy is role A of the link, so buildTarget and genericizable are aliases for the same
        // object.
        return (WTPart) getRoleAObject();
    }

    /**
     * @param usedBy the new value for the property
     * @exception wt.util.WTPropertyVetoException 
     */

	public void setUsedBy( WTPart usedBy) throws wt.util.WTPropertyVetoException{
       setRoleAObject(usedBy);
    }

    /**
     * @return the current value of property "uses".
     */

	public WTPartMaster getUses() {
        // uses is role B of the link, so persistable and genericizableMaster are aliases for the
        // same object.
        return (WTPartMaster) getRoleBObject();
    }

    /**
     * @param uses the new value for the property
     * @exception wt.util.WTPropertyVetoException 
     */
	public void setUses( WTPartMaster uses) throws wt.util.WTPropertyVetoException{
       setRoleBObject(uses);
    }

    /**
     * @return the current value of property "buildTarget".
     */
	public wt.build.BuildTarget getBuildTarget() {
        // buildTarget is the same role-A object as usedBy, so changing either one changes both.
        return getUsedBy();
    }

    /**
     * @param buildTarget the new value for the property
     * @exception wt.util.WTPropertyVetoException 
     */
	public void setBuildTarget(wt.build.BuildTarget buildTarget) throws wt.util.WTPropertyVetoException{
       // The cast means only a WTPart is accepted; any other BuildTarget throws ClassCastException
       // before the role is set.
       setUsedBy((WTPart)buildTarget);
    }

    /**
     * @return the current value of property "persistable".
     */
    public wt.fc.Persistable getPersistable()
    {
        // persistable is the same role-B object as uses.
        return getUses();
    }

    /**
     * setPersistable sets <I>Persistable</I> property persistable.
     * @param persistable the new value for the property
     * @exception wt.util.WTPropertyVetoException
     */
    public void setPersistable(wt.fc.Persistable persistable)
    throws wt.util.WTPropertyVetoException
    {
        // Any Persistable that is not a WTPartMaster throws ClassCastException here.
        setUses((WTPartMaster)persistable);
    }


    /**
     * @return the current value of property "sourceIdentification".
     */
    public wt.build.BuildReference getSourceIdentification()
    {
        return sourceIdentification;
    }

    /**
     * setSourceIdentification sets <I>BuildReference</I> property sourceIdentification.
     * @param sourceIdentification the new value for the property
     * @exception wt.util.WTPropertyVetoException
     */
    public void setSourceIdentification(wt.build.BuildReference sourceIdentification)
    throws wt.util.WTPropertyVetoException
    {
        sourceIdentificationValidate(sourceIdentification);
        this.sourceIdentification = sourceIdentification;
    }

    /**
     * Override this method to provide custom property validation.
     * @param sourceIdentification the new value proposed for the property
     */
    void sourceIdentificationValidate(wt.build.BuildReference sourceIdentification)
    throws wt.util.WTPropertyVetoException
    {

    }

    /**
     * @return the current value of property "usesOccurrenceVector".
     */
    public java.util.Vector getUsesOccurrenceVector()
    {
        // The stored Vector is returned itself, not a copy, so changes the caller makes are
        // visible in this link.
        return usesOccurrenceVector;
    }

    /**
     * setUsesOccurrenceVector sets <I>Vector</I> property usesOccurrenceVector.
     * @param usesOccurrenceVector the new value for the property
     */
    public void setUsesOccurrenceVector(java.util.Vector usesOccurrenceVector)
    {
        this.usesOccurrenceVector = usesOccurrenceVector;
    }


	BuildReference sourceIdentification;
	Vector usesOccurrenceVector;



    /**
     * @return the current value of property "typeDefinitionReference".
     */
    public wt.type.TypeDefinitionReference getTypeDefinitionReference()
    {
        return typeDefinitionReference;
    }

    /**
     * setTypeDefinitionReference sets <I>TypeDefinitionReference</I> property typeDefinitionReference.
     * @param typeDefinitionReference the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by typeDefinitionReferenceValidate()
     */
    public void setTypeDefinitionReference(wt.type.TypeDefinitionReference typeDefinitionReference)
			throws wt.util.WTPropertyVetoException
	{	
        typeDefinitionReferenceValidate(typeDefinitionReference);
		this.typeDefinitionReference = typeDefinitionReference;
    }

    /**
     * Override this method to provide custom property validation.
     * @param typeDefinitionReference the new value proposed for the property
     */
	void typeDefinitionReferenceValidate(wt.type.TypeDefinitionReference typeDefinitionReference)
			throws wt.util.WTPropertyVetoException
	{

		// typeDefinitionReference is mandatory, so setting it to null is vetoed. The veto carries
		// a PropertyChangeEvent holding both the old and the rejected value.
		if (typeDefinitionReference == null) 
		throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "typeDefinitionReference") }, new java.beans.PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
    }


    /**
     * @return the current value of property "attributeContainer".
     */
    public wt.iba.value.AttributeContainer getAttributeContainer()
    {
        return theAttributeContainer;
    }

    /**
     * setAttributeContainer sets <I>AttributeContainer</I> property attributeContainer.
     * @param attributeContainer the new value for the property
     */
    public void setAttributeContainer(wt.iba.value.AttributeContainer theAttributeContainer)
    {
        this.theAttributeContainer = theAttributeContainer;
    }


	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;


    static int TRACE_CODE_UPPER_LIMIT = -1;
	TraceCode traceCode;


    /**
     * @return the current value of property "traceCode".
     */
    public TraceCode getTraceCode()
    {
        return traceCode;
    }

    /**
     * setTraceCode sets <I>TraceCode</I> property traceCode.
     * @param traceCode the new value for the property
     */
    public void setTraceCode(TraceCode traceCode)
	{	
		// No length or null check is done here, even though TRACE_CODE_UPPER_LIMIT is declared.
		this.traceCode = traceCode;
    }


    static int COMPONENT_ID_UPPER_LIMIT = -1;
	String componentId;


    /**
     * @return the current value of property "componentId".
     */
    public String getComponentId()
    {
        return componentId;
    }


    static int REFERENCE_UPPER_LIMIT = -1;
	String reference;
	Hashtable appData;


    /**
     * @return the current value of property "reference".
     */
    public String getReference()
    {
        return reference;
    }

    /**
     * setReference sets <I>String</I> property reference.
	 * @param reference the new value for the property
	 * @exception wt.util.WTPropertyVetoException thrown by referenceValidate()
     */
    public void setReference(String reference)
			throws wt.util.WTPropertyVetoException 
	{
		referenceValidate(reference);
		this.reference = reference;
    }

    /**
     * Override this method to provide custom property validation.
     * @param reference the new value proposed for the property
     */
	void referenceValidate(String reference)
			throws wt.util.WTPropertyVetoException 
	{
		if (REFERENCE_UPPER_LIMIT < 1)
		{
			try
			{
				// The lookup is the same as for findNumber, but it uses the "reference" descriptor
				// and its own cached static.
				REFERENCE_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("reference")).getValue("UpperLimit")).intValue();
			}  
			// couldn't get from introspector so use the default value
			catch (wt.introspection.WTIntrospectionException pe)
			{
				REFERENCE_UPPER_LIMIT = 200;
			}
		}
		
		// Null skips the check, and the reported limit is capped in the same way as for
		// findNumber.
		if ((reference != null) && (!wt.fc.PersistenceHelper.checkStoredLength(reference.toString(), REFERENCE_UPPER_LIMIT, true)))
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "reference"), String.valueOf(Math.min(REFERENCE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "reference", this.reference, reference));
    }


    /**
     * @return the current value of property "appData".
     */
    public Hashtable getAppData()
    {
        // The stored Hashtable is returned itself, so changes the caller makes bypass
        // appDataValidate.
        return appData;
    }

    /**
     * setAppData sets <I>Hashtable</I> property appData.
     * @param appData the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by appDataValidate()
     */
    public void setAppData(Hashtable appData)
			throws wt.util.WTPropertyVetoException
	{	
        appDataValidate(appData);
		this.appData = appData;
    }

    /**
     * Override this method to provide custom property validation.
     * @param appData the new value proposed for the property
     */
	void appDataValidate(Hashtable appData)
			throws wt.util.WTPropertyVetoException
	{

	}


    static int QUANTITY_OPTION_UPPER_LIMIT = -1;
	String quantityOption;


    /**
     * @return the current value of property "quantityOption".
     */
    public String getQuantityOption()
    {
        return quantityOption;
    }

    /**
     * setQuantityOption sets <I>String</I> property quantityOption.
	 * @param quantityOption the new value for the property
	 * @exception wt.util.WTPropertyVetoException thrown by quantityOptionValidate()
     */
    public void setQuantityOption(String quantityOption)
			throws wt.util.WTPropertyVetoException 
	{
		quantityOptionValidate(quantityOption);
		this.quantityOption = quantityOption;
    }

    /**
     * Override this method to provide custom property validation.
     * @param quantityOption the new value proposed for the property
     */
	void quantityOptionValidate(String quantityOption)
			throws wt.util.WTPropertyVetoException 
	{
		if (QUANTITY_OPTION_UPPER_LIMIT < 1)
		{
			try
			{
				// The lookup is the same as for findNumber, but it uses the "quantityOption"
				// descriptor and its own cached static.
				QUANTITY_OPTION_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("quantityOption")).getValue("UpperLimit")).intValue();
			}  
			// couldn't get from introspector so use the default value
			catch (wt.introspection.WTIntrospectionException pe)
			{
				QUANTITY_OPTION_UPPER_LIMIT = 200;
			}
		}
		
		if ((quantityOption != null) && (!wt.fc.PersistenceHelper.checkStoredLength(quantityOption.toString(), QUANTITY_OPTION_UPPER_LIMIT, true)))
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "quantityOption"), String.valueOf(Math.min(QUANTITY_OPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "quantityOption", this.quantityOption, quantityOption));
    }


    static int INCLUSION_OPTION_UPPER_LIMIT = -1;
	String inclusionOption;


    /**
     * @return the current value of property "inclusionOption".
     */
    public String getInclusionOption()
    {
        return inclusionOption;
    }

    /**
     * setInclusionOption sets <I>String</I> property inclusionOption.
	 * @param inclusionOption the new value for the property
	 * @exception wt.util.WTPropertyVetoException thrown by inclusionOptionValidate()
     */
    public void setInclusionOption(String inclusionOption)
			throws wt.util.WTPropertyVetoException 
	{
		inclusionOptionValidate(inclusionOption);
		this.inclusionOption = inclusionOption;
    }

    /**
     * Override this method to provide custom property validation.
     * @param inclusionOption the new value proposed for the property
     */
	void inclusionOptionValidate(String inclusionOption)
			throws wt.util.WTPropertyVetoException 
	{
		if (INCLUSION_OPTION_UPPER_LIMIT < 1)
		{
			try
			{
				// The lookup is the same as for findNumber, but it uses the "inclusionOption"
				// descriptor and its own cached static.
				INCLUSION_OPTION_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("inclusionOption")).getValue("UpperLimit")).intValue();
			}  
			// couldn't get from introspector so use the default value
			catch (wt.introspection.WTIntrospectionException pe)
			{
				INCLUSION_OPTION_UPPER_LIMIT = 200;
			}
		}
		
		if ((inclusionOption != null) && (!wt.fc.PersistenceHelper.checkStoredLength(inclusionOption.toString(), INCLUSION_OPTION_UPPER_LIMIT, true)))
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "inclusionOption"), String.valueOf(Math.min(INCLUSION_OPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "inclusionOption", this.inclusionOption, inclusionOption));
    }


    /**
     * @return the current value of property "genericizable".
     */
    public wt.generic.Genericizable getGenericizable()
    {
        return getUsedBy();
    }

    /**
     * setGenericizable sets <I>Genericizable</I> property genericizable.
     * @param genericizable the new value for the property
     * @exception wt.util.WTPropertyVetoException
     */
    public void setGenericizable(wt.generic.Genericizable genericizable)
    throws wt.util.WTPropertyVetoException
    {
        // genericizable writes role A, the same object as usedBy; anything other than a WTPart
        // fails the cast.
        setUsedBy((WTPart)genericizable);
    }

    /**
     * @return the current value of property "genericizableMaster".
     */
    public wt.generic.GenericizableMaster getGenericizableMaster()
    {
        return getUses();
    }

    /**
     * setGenericizableMaster sets <I>GenericizableMaster</I> property genericizableMaster.
     * @param genericizableMaster the new value for the property
     * @exception wt.util.WTPropertyVetoException
     */
    public void setGenericizableMaster(wt.generic.GenericizableMaster genericizableMaster)
    throws wt.util.WTPropertyVetoException
    {
        // genericizableMaster writes role B, the same object as uses; anything other than a
        // WTPartMaster fails the cast.
        setUses((WTPartMaster)genericizableMaster);
    }


	FederatableInfo federatableInfo;


    /**
     * @return the current value of property "federatableInfo".
     */
    public FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    /**
     * setFederatableInfo sets <I>FederatableInfo</I> property federatableInfo.
     * @param federatableInfo the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by federatableInfoValidate()
     */
    public void setFederatableInfo(FederatableInfo federatableInfo)
			throws wt.util.WTPropertyVetoException
	{	
        federatableInfoValidate(federatableInfo);
		this.federatableInfo = federatableInfo;
    }

    /**
     * Override this method to provide custom property validation.
     * @param federatableInfo the new value proposed for the property
     */
	void federatableInfoValidate(FederatableInfo federatableInfo)
			throws wt.util.WTPropertyVetoException
	{

		// federatableInfo is mandatory, so setting it to null is vetoed in the same way as
		// typeDefinitionReference.
		if (federatableInfo == null) 
		throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo") }, new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
    }


    static int EXPRESSION_UPPER_LIMIT = -1;
	String expression;


	/**
	 * @return the current value of property "expression".
	 */
	@Deprecated
	public String getExpression()
	{
		return expression;
	}

	/**
	 * setExpression sets <I>String</I> property expression.
	 * @param expression the new value for the property
	 * @exception wt.util.WTPropertyVetoException thrown by expressionValidate()
	 */
	@Deprecated
	public void setExpression(String expression)
		throws wt.util.WTPropertyVetoException
	{	
	    expressionValidate(expression);
		this.expression = expression;
    }


    /**
     * Override this method to provide custom property validation.
     * @param expression the new value proposed for the property
     */
	void expressionValidate(String expression)
		throws wt.util.WTPropertyVetoException
	{

		if (EXPRESSION_UPPER_LIMIT < 1)
		{
			try
			{
				EXPRESSION_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("expression")).getValue("UpperLimit")).intValue();
			}  
			// couldn't get from introspector so use the default value
			catch (wt.introspection.WTIntrospectionException pe)
			{
				// Unlike the other string properties, expression falls back to 4000 rather than
				// 200 when introspection fails.
				EXPRESSION_UPPER_LIMIT = 4000;
			}
		}
		
		// Null skips the check. With the 4000 fallback, the message can report the smaller
		// database-derived bound instead of 4000.
		if ((expression != null) && (!wt.fc.PersistenceHelper.checkStoredLength(expression.toString(), EXPRESSION_UPPER_LIMIT, true)))
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "expression"), String.valueOf(Math.min(EXPRESSION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "expression", this.expression, expression));
    }


	Vector effVector;


    /**
     * @return the current value of property "effVector".
     */
    public Vector getEffVector()
    {
        return effVector;
    }

    /**
     * setEffVector sets <I>Vector</I> property effVector.
     * @param effVector the new value for the property
     * @exception wt.util.WTPropertyVetoException thrown by effVectorValidate()
     */
    public void setEffVector(Vector effVector)
			throws wt.util.WTPropertyVetoException
	{	
        effVectorValidate(effVector);
		this.effVector = effVector;
    }

    /**
     * Override this method to provide custom property validation.
     * @param effVector the new value proposed for the property
     */
	void effVectorValidate(Vector effVector)
			throws wt.util.WTPropertyVetoException
	{

	}


    /**
     * Type information
     * @return the current value of property "typeInfoWTPartUsageLink".
     */
    public WTPartUsageLinkTypeInfo getTypeInfoWTPartUsageLink()
    {
        return typeInfoWTPartUsageLink;
    }

    /**
     * setTypeInfoWTPartUsageLink sets <I>WTPartUsageLinkTypeInfo</I> property typeInfoWTPartUsageLink.
     * Type information
     * @param typeInfoWTPartUsageLink the new value for the property
     */
    public void setTypeInfoWTPartUsageLink(WTPartUsageLinkTypeInfo typeInfoWTPartUsageLink)
    {
        this.typeInfoWTPartUsageLink = typeInfoWTPartUsageLink;
    }


	/**
	 * Every instance starts with a non-null type info object, but the setter will accept null.
	 */
	WTPartUsageLinkTypeInfo typeInfoWTPartUsageLink=new WTPartUsageLinkTypeInfo();

    /**
     * @return the fully qualified name of the conceptual class.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * @return the ClassInfo for this persistable class.
     * @exception wt.introspection.WTIntrospectionException introspection information could not be acquired.
     */
    public ClassInfo getClassInfo()
            throws WTIntrospectionException
    {
		return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    /**
     * @return the localized name of this persistable class.
     */
    public String getType()
    {
        try
        {
            // If introspection fails, the display name falls back to a string derived from
            // CLASSNAME instead of throwing.
            return getClassInfo().getDisplayName();
        }
        catch (wt.introspection.WTIntrospectionException se)
        {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }

    }

    public static final long EXTERNALIZATION_VERSION_UID = -3945623077887914316L;


    /**
     * @param output The stream to write the object to.
     * @exception IOException Includes any I/O exceptions that may occur.
     */
    public void writeExternal(ObjectOutput output)
			throws IOException
	{
		// The version id must be the first thing written, because readExternal reads it before
		// anything else to choose a reader. Any change to the order or set of fields written below
		// needs a new id and a matching readVersion branch; unknown ids are rejected with
		// InvalidClassException.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	    super.writeExternal(output);
		output.writeObject(allocationType == null ? null : allocationType.getStringValue() );
		output.writeObject(appData);
		output.writeObject(cadSynchronized == null ? null : cadSynchronized.getStringValue() );
		output.writeObject(componentId);
		output.writeObject(expression);
		output.writeObject(findNumber);
		output.writeObject(inclusionOption);
		output.writeObject(lineNumber);
		output.writeObject(quantity);
		output.writeObject(quantityOption);
		output.writeObject(reference);
		output.writeObject(sourceIdentification);
		output.writeObject(traceCode == null ? null : traceCode.getStringValue() );
		output.writeObject(typeDefinitionReference);
		output.writeObject(typeInfoWTPartUsageLink);
        // Persistence streams (PDSObjectOutput) stop here and leave out effVector,
        // federatableInfo, theAttributeContainer and usesOccurrenceVector. The reader makes the
        // same PDSObjectInput test, so both sides must keep this split identical or every field
        // after it is read out of step.
        if(output instanceof PDSObjectOutput)
        {
            // do nothing
        }
        else
        {
		    output.writeObject(effVector);
		    output.writeObject(federatableInfo);
		    output.writeObject(theAttributeContainer);
		    output.writeObject(usesOccurrenceVector);
        }
    	
	}


    /**
     * This lets a subclass write IteratedUsageLink's state without this class's fields.
     */
    protected void super_writeExternal_WTPartUsageLink(ObjectOutput output) throws IOException 
    {
        super.writeExternal(output);
    }




    /**
     * @param input The stream to read the object from.
     * @exception IOException Includes any I/O exceptions that may occur.
     * @exception ClassNotFoundException Includes any class-loading exceptions that may occur.
     */
    public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
	     // read in version ID; read logic branches on its value
	    long version_ID = input.readLong();
        // The cast assumes every instance is a WTPartUsageLink; any other subclass fails here with
        // ClassCastException. Passing false for superDone makes the matched reader also read the
        // superclass state first.
        readVersion((WTPartUsageLink) this, input, version_ID, false, false);
	}


    /**
     * This lets a subclass read IteratedUsageLink's state without this class's fields.
     */
    protected void super_readExternal_WTPartUsageLink(ObjectInput input) throws IOException, ClassNotFoundException 
    {
        super.readExternal(input);
    }




    /**
     * @param output The stream to write the object to.
     * @exception SQLException Thrown by classes that implement PersistentStoreIfc when there's a problem with SQL processing.
     * @exception DatastoreException Thrown when there's a problem with database processing.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc ps)
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
    	super.writeExternal(ps);
		// Enumerated fields are stored by toString() here but streamed by getStringValue() in
		// writeExternal(ObjectOutput). Their readers resolve them differently, so each side must
		// stay paired with its own reader.
		ps.setString("allocationType", allocationType == null ? null : allocationType.toString() );
		ps.setObject("appData", appData);
		ps.setString("cadSynchronized", cadSynchronized == null ? null : cadSynchronized.toString() );
		ps.setString("componentId", componentId);
		ps.setString("expression", expression);
		ps.setString("findNumber", findNumber);
		ps.setString("inclusionOption", inclusionOption);
		// Like the persistence stream, the datastore row holds none of effVector, federatableInfo,
		// theAttributeContainer or usesOccurrenceVector.
		ps.writeObject("lineNumber", lineNumber, LineNumber.class, false);
		ps.writeObject("quantity", quantity, Quantity.class, true);
		ps.setString("quantityOption", quantityOption);
		ps.setString("reference", reference);
		ps.writeObject("sourceIdentification", sourceIdentification, BuildReference.class, false);
		ps.setString("traceCode", traceCode == null ? null : traceCode.toString() );
		ps.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		ps.writeObject("typeInfoWTPartUsageLink", typeInfoWTPartUsageLink, WTPartUsageLinkTypeInfo.class, true);
	}


    /**
     * @param input The stream to read the object from.
     * @exception SQLException Thrown by classes that implement PersistentRetrieveIfc when there's a problem with SQL processing.
     * @exception DatastoreException Thrown when there's a problem with database processing.
     */
    public void readExternal(wt.pds.PersistentRetrieveIfc ps)
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal(ps);
        // A null column leaves allocationType unchanged, which may be the value from a previous
        // read. The class-specific constrained enum is tried first, and the plain enum lookup is
        // used only when that returns null.
        String strAllocationType = ps.getString("allocationType");
        if (strAllocationType != null)
        {
            allocationType = (OperationAllocationType) ClassInfo.getConstrainedEnum(this.getClass(), "allocationType", strAllocationType);
		    if (allocationType == null)
		    allocationType = (OperationAllocationType) OperationAllocationType.toOperationAllocationType(strAllocationType);
        }
		appData = (Hashtable) ps.getObject("appData");
        String strCadSynchronized = ps.getString("cadSynchronized");
        if (strCadSynchronized != null)
        {
            // When the column is null, cadSynchronized keeps its current value, which is the
            // field's default on a new object.
            cadSynchronized = (SyncedWithCADStatus) ClassInfo.getConstrainedEnum(this.getClass(), "cadSynchronized", strCadSynchronized);
		    if (cadSynchronized == null)
		    cadSynchronized = (SyncedWithCADStatus) SyncedWithCADStatus.toSyncedWithCADStatus(strCadSynchronized);
        }
		componentId = (String) ps.getString("componentId");
		expression = (String) ps.getString("expression");
		findNumber = (String) ps.getString("findNumber");
		inclusionOption = (String) ps.getString("inclusionOption");
        // The current field value is passed in to readObject along with the column name, class and
        // flag, matching the writeObject call in writeExternal.
        lineNumber = (LineNumber) ps.readObject("lineNumber", lineNumber, LineNumber.class, false);
        quantity = (Quantity) ps.readObject("quantity", quantity, Quantity.class, true);
		quantityOption = (String) ps.getString("quantityOption");
		reference = (String) ps.getString("reference");
        sourceIdentification = (BuildReference) ps.readObject("sourceIdentification", sourceIdentification, BuildReference.class, false);
        String strTraceCode = ps.getString("traceCode");
        if (strTraceCode != null)
        {
            // When the column is null, traceCode keeps its previous value.
            traceCode = (TraceCode) ClassInfo.getConstrainedEnum(this.getClass(), "traceCode", strTraceCode);
		    if (traceCode == null)
		    traceCode = (TraceCode) TraceCode.toTraceCode(strTraceCode);
        }
        typeDefinitionReference = (TypeDefinitionReference) ps.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        typeInfoWTPartUsageLink = (WTPartUsageLinkTypeInfo) ps.readObject("typeInfoWTPartUsageLink", typeInfoWTPartUsageLink, WTPartUsageLinkTypeInfo.class, true);
	}



    boolean readVersion_3945623077887914316L(ObjectInput input, long version, boolean localOnly) throws IOException, ClassNotFoundException 
    {


        // When localOnly is true the caller has already consumed the superclass fields, so reading
        // them again here would shift every read that follows.
        if (!localOnly)
        {
            super.readExternal(input);
        }
        // The reads must follow the exact field order of writeExternal. That order is
        // allocationType, appData, cadSynchronized, componentId, expression, findNumber,
        // inclusionOption, lineNumber, quantity, quantityOption, reference, sourceIdentification,
        // traceCode, typeDefinitionReference, typeInfoWTPartUsageLink.
        String strTempAllocationType = (String)input.readObject();
        try
        {
            // The string written by getStringValue() is first resolved as a generic enumerated
            // type. If that is rejected with WTInvalidParameterException, it falls back to
            // OperationAllocationType's own lookup.
            allocationType = (OperationAllocationType) EnumeratedTypeUtil.toEnumeratedType(strTempAllocationType);
		}
		catch(WTInvalidParameterException ex)
		{
            allocationType = (OperationAllocationType) OperationAllocationType.toOperationAllocationType(strTempAllocationType);
		}
		appData = (Hashtable)input.readObject();
        String strTempCadSynchronized = (String)input.readObject();
        try
        {
            // Same two-step resolution as allocationType: first the generic enumerated lookup,
            // then SyncedWithCADStatus's own lookup if that throws.
            cadSynchronized = (SyncedWithCADStatus) EnumeratedTypeUtil.toEnumeratedType(strTempCadSynchronized);
		}
		catch(WTInvalidParameterException ex)
		{
            cadSynchronized = (SyncedWithCADStatus) SyncedWithCADStatus.toSyncedWithCADStatus(strTempCadSynchronized);
		}
		componentId = (String)input.readObject();
		expression = (String)input.readObject();
		findNumber = (String)input.readObject();
		inclusionOption = (String)input.readObject();
		lineNumber = (LineNumber)input.readObject();
		quantity = (Quantity)input.readObject();
		quantityOption = (String)input.readObject();
		reference = (String)input.readObject();
		sourceIdentification = (BuildReference)input.readObject();
        String strTempTraceCode = (String)input.readObject();
        try
        {
            // Same two-step resolution as the other enumerated fields: first the generic lookup,
            // then TraceCode's own lookup.
            traceCode = (TraceCode) EnumeratedTypeUtil.toEnumeratedType(strTempTraceCode);
		}
		catch(WTInvalidParameterException ex)
		{
            traceCode = (TraceCode) TraceCode.toTraceCode(strTempTraceCode);
		}
		typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		typeInfoWTPartUsageLink = (WTPartUsageLinkTypeInfo)input.readObject();
        // This must mirror the PDSObjectOutput test in writeExternal. A persistence stream carries
        // none of the last four fields, so those fields keep whatever values they already had.
        if(input instanceof PDSObjectInput)
        {
            //do nothing
        }
        else
        {
		    effVector = (Vector)input.readObject();
		    federatableInfo = (FederatableInfo)input.readObject();
		    theAttributeContainer = (AttributeContainer)input.readObject();
		    usesOccurrenceVector = (Vector)input.readObject();
        }
        return true;
    }


    protected boolean readVersion(WTPartUsageLink target, ObjectInput in, 
                                      long version, boolean passedLocalOnly, boolean superDone) throws
    IOException, java.lang.ClassNotFoundException {
      boolean localOnly;

      // Each known version id goes to its own reader, and superDone is passed as that reader's
      // localOnly flag. Any id not matched falls through to readOldVersion, which throws.
      if (version == EXTERNALIZATION_VERSION_UID) {
        return readVersion_3945623077887914316L(in, version,
                                                     superDone);
      } 
      else
      if (version == -5258375536568013444L) {
         return ((WTPartUsageLink) this).readVersion_5258375536568013444L(in, version,
                                                     superDone);
      } 
      else if (version == -3904633429282997199L) {
         return ((WTPartUsageLink) this).readVersion_3904633429282997199L(in, version,
                                                     superDone);
      } 
      else if (version == -3904633429282997199L) {
         return ((WTPartUsageLink) this).readVersion_3904633429282997199L(in, version,
                                                     superDone);
      } 
      else {
        localOnly = readOldVersion(in, version, passedLocalOnly,
                                       superDone);
      }

      // an object read from an older stream layout is flagged for rewriting
      if (in instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

      return localOnly;
    }

    /**
     * This lets a subclass call IteratedUsageLink's version dispatch directly, skipping this
     * class's readVersion.
     */
    protected boolean super_readVersion_WTPartUsageLink(_WTPartUsageLink target, ObjectInput input, long version, boolean passedLocalOnly, boolean interfacesOnly) throws IOException, ClassNotFoundException {
        return super.readVersion(target, input, version, passedLocalOnly, interfacesOnly);
    }



      /**
       * This is the catch-all for unknown stream versions and never returns normally. Its message
       * reports the id found in the stream next to EXTERNALIZATION_VERSION_UID to show the
       * mismatch.
       */
      boolean readOldVersion(ObjectInput in, long version, 
                                      boolean passedLocalOnly, boolean interfacesOnly) 
    throws IOException, java.lang.ClassNotFoundException 
    {
        throw new InvalidClassException( CLASSNAME, "Local class not compatible: " +
                    "stream classdesc externalizationVersionUID=" + version +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
            

}
