package wt.iba.value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.ReferenceDefinitionReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ReferenceValue extends AbstractValue
{
	static final long serialVersionUID = 1;
	public static final String IBAREFERENCEABLE_REFERENCE = "theIBAReferenceableReference";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	IBAReferenceableReference theIBAReferenceableReference;
	ReferenceDefinitionReference definitionReference;

	public static ReferenceValue newReferenceValue(ReferenceDefinition definition, IBAHolder holder, IBAReferenceable referenceable) throws WTException
	{
		ReferenceValue instance = new ReferenceValue();
		instance.initialize();
		try
		{
			instance.setDefinitionReference(ReferenceDefinitionReference.newReferenceDefinitionReference(definition));
			instance.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(holder));
			instance.setIBAReferenceableReference(IBAReferenceableReference.newIBAReferenceableReference(referenceable));
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		return instance;
	}

	public IBAReferenceableReference getIBAReferenceableReference()
	{
		return theIBAReferenceableReference;
	}

	public void setIBAReferenceableReference(IBAReferenceableReference a_IBAReferenceableReference) throws WTPropertyVetoException
	{
		theIBAReferenceableReference = a_IBAReferenceableReference;
	}

	public ReferenceDefinitionReference getDefinitionReference()
	{
		return definitionReference;
	}

	public void setDefinitionReference(ReferenceDefinitionReference a_DefinitionReference) throws WTPropertyVetoException
	{
		definitionReference = a_DefinitionReference;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(theIBAReferenceableReference);
		output.writeObject(definitionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		theIBAReferenceableReference = (IBAReferenceableReference) input.readObject();
		definitionReference = (ReferenceDefinitionReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(IBAREFERENCEABLE_REFERENCE, theIBAReferenceableReference, IBAReferenceableReference.class, true);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, ReferenceDefinitionReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		theIBAReferenceableReference = (IBAReferenceableReference) input.readObject(IBAREFERENCEABLE_REFERENCE, theIBAReferenceableReference, IBAReferenceableReference.class, true);
		definitionReference = (ReferenceDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, ReferenceDefinitionReference.class, true);
	}
}
