package wt.federation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.doc.WTDocumentMaster;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ProxyDocumentMaster extends WTDocumentMaster
{
  static final long serialVersionUID = 1L;

  public static final String SOURCE_NAME = "sourceName";
  public static final String SOURCE_NUMBER = "sourceNumber";

  String sourceName;
  String sourceNumber;

  public static ProxyDocumentMaster newProxyDocumentMaster()
    throws WTException
  {
    ProxyDocumentMaster master = new ProxyDocumentMaster();
    master.initialize();
    return (master);
  }

  public String getSourceName()
  {
    return sourceName;
  }

  public void setSourceName(String sourceName)
    throws WTPropertyVetoException
  {
    this.sourceName = sourceName;
  }

  public String getSourceNumber()
  {
    return sourceNumber;
  }

  public void setSourceNumber(String sourceNumber)
    throws WTPropertyVetoException
  {
    this.sourceNumber = sourceNumber;
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
    output.writeObject(sourceName);
    output.writeObject(sourceNumber);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
    sourceName = (String) input.readObject();
    sourceNumber = (String) input.readObject();
  }

  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException
  {
    super.writeExternal(output);
    output.setString(SOURCE_NAME, sourceName);
    output.setString(SOURCE_NUMBER, sourceNumber);
  }

  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
  {
    super.readExternal(input);
    sourceName = input.getString(SOURCE_NAME);
    sourceNumber = input.getString(SOURCE_NUMBER);
  }
}
