/*
 * Converts a java.util.Date bean attribute to and from a string, and externalizes itself with a
 * leading version tag. On write, a long tag comes before the base-class state. On read, the tag
 * picks the path: the current tag reads the base state directly, and the old-format tag reads
 * nothing more. Any other tag is handed to the base class as its own version, then a second tag is
 * checked. Reads from a PDSObjectInput that took an older path request a rewrite of the stored
 * blob.
 */
package wt.adapter.attribute;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.query.DateHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

public class UtilDateAttributeDelegate extends BasicAttributeDelegate implements Externalizable{

	private static final String RESOURCE = "wt.adapter.attribute.attributeResource";

	private static final String CLASSNAME = UtilDateAttributeDelegate.class.getName();

	static final long serialVersionUID = 1L;
    /**
     * Tag written first by writeExternal; readVersion treats a matching tag as the current layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4649003204927426025L;
    /**
     * Tag of an older layout with no data after it; readOldVersion accepts it without reading
     * further bytes.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 1551299746532141992L;

	// serialization
    @Override
	public void writeExternal(ObjectOutput output) throws IOException
    {
    	// The tag must precede the base-class state because readExternal reads it first to decide
    	// how to parse the rest.
    	output.writeLong(EXTERNALIZATION_VERSION_UID);
    	// super class should be wt.adapter.attribute.BasicAttributeDelegate
        super.writeExternal(output);
    }

	// deserialization
    @Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
    	long ver = input.readLong();
        readVersion(this, input, ver, false, false);
    }

    /**
     * chk skips the second-tag step in readOldVersion. chkSuper marks the call for that second
     * tag, where base state has already been read, so the current tag reads nothing and an unknown
     * tag fails.
     */
    protected boolean readVersion(UtilDateAttributeDelegate thisObject, ObjectInput input, long version, boolean chk, boolean chkSuper)
            throws IOException, ClassNotFoundException
        {
            boolean compatible = true;
            if(version == EXTERNALIZATION_VERSION_UID)
            {
                if(!chkSuper){
                	// super class should be wt.adapter.attribute.BasicAttributeDelegate
                    super.readExternal(input);
                }
            } else
            {
                compatible = readOldVersion(input, version, chk, chkSuper);
                if (input instanceof PDSObjectInput){
                    // Any stream that did not carry the current tag is flagged for rewriting when
                    // it came from persistent storage.
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }
            }
            return compatible;
        }

    private boolean readOldVersion(ObjectInput input,long version,boolean chk,boolean oldSchemaVersion)
        throws IOException, ClassNotFoundException
    {
      boolean compatible = true;
      // The old-format tag falls through and returns true, leaving the stream right after the tag.
      if(version != OLD_FORMAT_VERSION_UID)
      {
        // An unrecognized tag in the second-tag position cannot be interpreted, so deserialization
        // stops.
        if(oldSchemaVersion){
          throw new InvalidClassException(CLASSNAME
            , "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        // Any other tag is taken as the base class's version, and the base reads its state under
        // it.
        compatible = super.readVersion(this, input,version, false, false);
        if(compatible){
          if(!chk){
            // For this one base version no second tag follows. Otherwise the next long is this
            // class's own tag, checked with chkSuper set.
            if (version != 957977401221134810L) {
              long superVersion = input.readLong();
              readVersion(this, input, superVersion, false, true);
            }
          }
        }
      }
      return compatible;
    }

	@Override
	public String getObjectAttributeValueString(Object object,
			String attributeID, Locale locale, Properties properties)
			throws WTException {

		// A null attribute value yields an empty string.
		String s = "";
        Date date = (Date)getAttributeValue(object, attributeID);
        if(date == null){
        	return s;
        }

		if (isValueFormatted(properties)){
			s = WTStandardDateFormat.format(date, 3, locale);
		}else{
			// Unformatted form is epoch milliseconds in decimal; for example, the epoch gives "0".
			s = Long.toString(date.getTime());
		}

        return s;
	}

	@Override
	public void setObjectAttributeValueString(Object object,
			String attributeID, String objectAttributeValueString,
			Locale locale, Properties properties) throws WTException {
		PropertyDescriptor pd = getPropertyDescriptor(object, attributeID);

		boolean formatted = isValueFormatted(properties);

        try
        {
            Date date;
            if(formatted)
            {
                DateHelper dateHelper = new DateHelper(objectAttributeValueString);
                // Unlike the java.sql.Date delegate, the parsed date is stored as returned,
                // without conversion.
                date = dateHelper.getDate();
            } else
            {
                // trim tolerates surrounding whitespace. Non-numeric text throws an uncaught
                // NumberFormatException, and a null string throws NullPointerException.
                long longValue = Long.parseLong(objectAttributeValueString.trim());
                date = new Date(longValue);
            }
            invokeSetterMethod(object, pd, date);
        }
        catch(WTPropertyVetoException wtpve)
        {
            wtpve.printStackTrace();
            // A veto from the bean setter reaches callers as a WTException.
            throw new WTException(wtpve);
        }

	}

}
