package wt.meeting.actionitem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class DiscreteActionItem extends WTObject implements ActionItem
{
	static final long serialVersionUID = 1;

	public static final String ITEM_NAME = "itemName";

	public static final String ITEM_NUMBER = "itemNumber";

	public static final String ITEM_DESCRIPTION = "itemDescription";

	private String itemName;

	private String itemNumber;

	private String itemDescription;

	public String getItemName()
	{
		return itemName;
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public String getItemNumber()
	{
		return itemNumber;
	}

	public void setItemNumber(String itemNumber)
	{
		this.itemNumber = itemNumber;
	}

	public String getItemDescription()
	{
		return itemDescription;
	}

	public void setItemDescription(String itemDescription)
	{
		this.itemDescription = itemDescription;
	}

	@Override
	public String getConceptualClassname()
	{
		return DiscreteActionItem.class.getName();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(itemName);
		output.writeObject(itemNumber);
		output.writeObject(itemDescription);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		itemName = (String) input.readObject();
		itemNumber = (String) input.readObject();
		itemDescription = (String) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(ITEM_NAME, itemName);
		output.setString(ITEM_NUMBER, itemNumber);
		output.setString(ITEM_DESCRIPTION, itemDescription);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		itemName = input.getString(ITEM_NAME);
		itemNumber = input.getString(ITEM_NUMBER);
		itemDescription = input.getString(ITEM_DESCRIPTION);
	}
}
