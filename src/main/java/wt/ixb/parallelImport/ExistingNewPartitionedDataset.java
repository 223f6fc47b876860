package wt.ixb.parallelImport;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.IxbDocument;

public class ExistingNewPartitionedDataset {
   private final List<IxbDocument> existingObjects = new ArrayList<IxbDocument>();
   private final List<IxbDocument> newObjects = new ArrayList<IxbDocument>();

   public void addExistingObject(IxbDocument document) {
      existingObjects.add(document);
   }

   public void addNewObject(IxbDocument document) {
      newObjects.add(document);
   }
}
