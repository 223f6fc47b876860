/*
 * Turns a QuantityOfMeasure into one row of export data. getExportVector checks the object's type
 * and fetches the cached CSV map key. It then fills the shared ExportUtility with a header marker
 * and one element holding the key, name, description, base unit symbol and a name/value pair for
 * each display-unit entry, and closes the vector with a null entry. Externalization writes only a
 * version number. Reading accepts the current number or one older number and rejects any other
 * with InvalidClassException.
 */
package wt.export;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.QuantityOfMeasure;

public class QuantityOfMeasureExport
  implements Exportable, Externalizable
{
	  private static final String CLASSNAME = QuantityOfMeasureExport.class.getName();
	  private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

	  static final long serialVersionUID = 1L;
	  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	  /**
	   * An older stream version that readOldVersion accepts without reading any further data.
	   */
	  protected static final long OLD_FORMAT_VERSION_UID = -180864358972204423L;

	  private static final boolean VERBOSE = WSFDebug.WSF_LOADER;
  
  /**
   * Static, so one builder is shared by all instances; getExportVector resets its output vector
   * and element before filling them.
   */
  private static final ExportUtility util = new ExportUtility();

  static {
    // Raises this class's logger to TRACE once, when the class loads.
    if (VERBOSE) {
      LOGGER.setLevel(Level.TRACE);
    }
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // The version number is the only data in the stream, so nothing is read after it; the two
    // false flags only pass through to readOldVersion.
    readVersion(this, input, input.readLong(), false, false);
  }

  protected boolean readVersion(QuantityOfMeasureExport myinstance, ObjectInput input, long serialVerID, boolean fromClient, boolean useODS)
    throws IOException, ClassNotFoundException
  {
    boolean processed = true;

    // The shown code returns true or throws: a matching number needs no more reading, and any
    // other number is accepted or rejected by readOldVersion.
    if (serialVerID != EXTERNALIZATION_VERSION_UID)
      processed = readOldVersion(input, serialVerID, fromClient, useODS);
    return processed;
  }

  private boolean readOldVersion(ObjectInput input, long serialVerID, boolean fromClient, boolean useODS)
    throws IOException, ClassNotFoundException
  {
    boolean processed = true;

    if (serialVerID == OLD_FORMAT_VERSION_UID)
    {
      return processed;
    }
    // Any number other than the current or the old one stops deserialization here.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVerID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  public Vector getExportVector(Object theObject)
    throws ExporterException
  {
    LOGGER.debug("In QuantityOfMeasureExport.getExportVector");

    // Make sure we have a QuantityOfMeasure object
    if (!(theObject instanceof QuantityOfMeasure)) {
    	LOGGER.error("Wrong Object! It should be the QuantityOfMeasure Type!");
      // Callers get null, not an exception, for a wrong type or a missing map key.
      return null;
    }

    String mapKey = Export.getCachedString(Export.CSV_MAP_KEYS);

    if (null == mapKey) {
    	LOGGER.error("Cannot find the Mapkey from .CSV file!");
      return null;
    }
    // Now we can break out the Export subfields
    QuantityOfMeasure theQoMInstance = (QuantityOfMeasure)theObject;

    util.resetOutputVector();
    util.addToOutputVector("CSV file");

    util.resetElement();
    util.appendToElement(mapKey);
    util.appendToElement(theQoMInstance.getName());
    util.appendToElement(theQoMInstance.getDescription());
    String baseUnit = theQoMInstance.getBaseUnitSymbol();
    // A null or empty base unit symbol is written as "1", so this field is never empty.
    baseUnit = ((baseUnit == null) || (baseUnit.isEmpty())) ? "1" : baseUnit;
    util.appendToElement(baseUnit);

    Hashtable ht = theQoMInstance.getDisplayUnitsTable();
    if (ht != null) {
	    // Hashtable keys have no defined order, so the pairs follow whatever order the table
	    // yields; keys must be Strings and values DefaultUnitDisplayInfo, or the casts throw
	    // ClassCastException.
	    Enumeration mapKeys = ht.keys();
	    while (mapKeys.hasMoreElements()) {
	    	String key = (String)mapKeys.nextElement();
	    	DefaultUnitDisplayInfo dudi = (DefaultUnitDisplayInfo)ht.get(key);
	    	String value = dudi.getDisplayUnitString();
	    	util.appendNameValuePairToElement(key, value);
	    }
    }
    // Finish off the OutputVector
    util.addToOutputVector(null);

    // The row is read back through ExportUtility's static getOutputVector, not through util.
    return ExportUtility.getOutputVector();
  }
}
