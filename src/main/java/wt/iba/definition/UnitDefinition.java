package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.MeasurementSystem;
import wt.units.display.QuantityOfMeasure;
import wt.util.WTPropertyVetoException;

public class UnitDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;

   public static final String QUANTITY_OF_MEASURE_REFERENCE = "quantityOfMeasureReference";
   public static final String DISPLAY_UNITS_TABLE = "displayUnitsTable";

   ObjectReference quantityOfMeasureReference;
   Hashtable displayUnitsTable;

   public ObjectReference getQuantityOfMeasureReference() {
      return quantityOfMeasureReference;
   }

   public void setQuantityOfMeasureReference(ObjectReference quantityOfMeasureReference) throws WTPropertyVetoException {
      this.quantityOfMeasureReference = quantityOfMeasureReference;
   }

   public QuantityOfMeasure getQuantityOfMeasure() {
      return quantityOfMeasureReference == null ? null : (QuantityOfMeasure) quantityOfMeasureReference.getObject();
   }

   public Hashtable getDisplayUnitsTable() {
      return displayUnitsTable;
   }

   public void setDisplayUnit(MeasurementSystem system, DefaultUnitDisplayInfo displayInfo) throws WTPropertyVetoException {
      if (displayUnitsTable == null) {
         displayUnitsTable = new Hashtable();
      }
      if (displayInfo == null) {
         displayUnitsTable.remove(system.getName());
      } else {
         displayUnitsTable.put(system.getName(), displayInfo);
      }
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal(output);
      output.writeObject(quantityOfMeasureReference);
      output.writeObject(displayUnitsTable);
   }

   @Override
   boolean readVersion1L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      super.readVersion1L(input, versionUid, superDone);
      quantityOfMeasureReference = (ObjectReference) input.readObject();
      displayUnitsTable = (Hashtable) input.readObject();
      return true;
   }

   @Override
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
      store.writeObject(QUANTITY_OF_MEASURE_REFERENCE, quantityOfMeasureReference, ObjectReference.class, true);
      store.setSmallObject(DISPLAY_UNITS_TABLE, displayUnitsTable);
   }

   @Override
   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
      quantityOfMeasureReference = (ObjectReference) retrieve.readObject(QUANTITY_OF_MEASURE_REFERENCE, quantityOfMeasureReference, ObjectReference.class, true);
      displayUnitsTable = (Hashtable) retrieve.getSmallObject(DISPLAY_UNITS_TABLE);
   }
}
