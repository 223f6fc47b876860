package wt.access;

import java.util.Iterator;

import wt.conflict.ConflictType;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * <h5>Purpose</h5>
 * A security label update chunk that collects the updated objects and the
 * conflicts of its processing in its own results structure.
 *
 * <h5>How to use?</h5>
 * The results of the chunk are gotten with @see getChunkResults, and are
 * cleared together with the processing data by @see clearProcessingData().
 *
 */
class EditSLsUpdateChunk extends SLUpdateChunk
{
    /**
     * This holds only this chunk's results. The caller must copy them out before
     * clearProcessingData() clears them.
     */
    EditSLsResults chunkResults = null;

    /**
     * Default constructor.
     *
     * @param   allVersions - If true, the label values are being set for all
     *              versions of the row objects. Otherwise, we set them only
     *              for the rows' objects.
     */
    EditSLsUpdateChunk(boolean allVersions)
    {
        super(allVersions);
        chunkResults = new EditSLsResults();
    }

    /**
     * Get the data structure owning the results of this chunk of objects.
     *
     * @return  The structure used to collect the updates and conflicts results
     *              of this specific chunk.
     */
    EditSLsResults getChunkResults()
    {
        return chunkResults;
    }

    /**
     * Clears the processing data of the chunk and the chunk results.
     */
    @Override
    void clearProcessingData()
    {
        // The base data is cleared first, and then the chunk results, so the chunk can be reused
        // empty.
        super.clearProcessingData();

        chunkResults.clearAll();
    }

    /**
     * @see wt.access.SLUpdateChunk#addConflict(ConflictType, WTCollection)
     */
    @Override
    void addConflict(ConflictType conflictType, WTCollection conflictingObjects)
        throws WTException
    {
        // Conflicts go to this chunk's own results, not to a shared structure.
        chunkResults.addConflict(conflictType, conflictingObjects);
    }

    /**
     * @see wt.access.SLUpdateChunk#addUpdatedObjects(WTCollection)
     */
    @Override
    void addUpdatedObjects(WTCollection updatedObjects)
    {
        if (updatedObjects == null)
        {
            return;
        }

        Iterator objects = updatedObjects.queryKeyIterator();
        while (objects.hasNext())
        {
            ObjectIdentifier oid = (ObjectIdentifier) objects.next();
            // When all versions are updated, the extra versions found for the input objects are
            // not recorded. Only the oids that came from the data source are reported as updated.
            if (!isAllVersions() || isOidFromInputDataSource(oid))
            {
                //When all versions are updated, only the objects from the
                //input are recorded as updated.
                chunkResults.addUpdatedObject(oid);
            }
        }
    }
}
