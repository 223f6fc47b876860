package wt.access;

import com.ptc.core.task.DefaultTaskObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.configuration.SecurityLabelsHelper;
import wt.fc.ObjectIdentifier;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * A data source that turns the task objects of the edit form into update rows. Only the labels
 * that were given a value are kept.
 */
class EditSLsDataSource extends SLUpdateDataSource
{
    /**
     * This sentinel stands for a custom label that was deliberately set to blank. Without it, a
     * blank value would look like the empty string below, and that label would be skipped as if it
     * were unedited.
     */
    protected static final String BLANK_CUSTOM_LABEL_VALUE =
        "_ptc.com_blank_custom_sl_value_";

    /**
     * An empty form value means the label was not edited.
     */
    protected static final String EMPTY_SL_VALUE_STRING = "";

    private Iterator<DefaultTaskObject> formTaskObjectsIterator = null;

    private EditSLsResults editSLsResults = null;

    EditSLsDataSource(Collection<DefaultTaskObject> formTaskObjects)
    {

        formTaskObjectsIterator = formTaskObjects.iterator();
        editSLsResults = new EditSLsResults();
    }

    EditSLsDataSource(Collection<DefaultTaskObject> formTaskObjects,
            EditSLsResults editSLsResults){

           formTaskObjectsIterator = formTaskObjects.iterator();
           // Sharing the given results object lets row validation record conflicts into a
           // structure the caller already holds.
           this.editSLsResults = editSLsResults;
    }

    @Override
    protected SLUpdateChunk newSLUpdateChunk(boolean allVersions)
    {
        return new EditSLsUpdateChunk(allVersions);
    }

    @SuppressWarnings("unchecked")
	@Override
    protected SLUpdateRow getNextSLUpdateRow() throws WTException
    {
        SLUpdateRow row = null;

        //Task objects without any label data yield no row, so keep going
        //until a row is built or the objects run out.
        while (formTaskObjectsIterator.hasNext() && row == null)
        {
            DefaultTaskObject formObject = formTaskObjectsIterator.next();
            if (MS_LOGGER.isDebugEnabled())
            {
                MS_LOGGER.debug("Task object: oid= " + formObject.getOid());
            }

            if (formObject != null && formObject.getAttributes() != null
                && !formObject.getAttributes().isEmpty())
            {
                ObjectIdentifier oid = null;
                Class masterClass = null;
                try
                {
                    //This oid string starts with "OR:" so let's remove that
                    //first.
                    String[] parts = formObject.getOid().split("OR:");
                    if (MS_LOGGER.isDebugEnabled())
                    {
                        MS_LOGGER.debug("Object identifier = " + parts[1]);
                    }
                    oid = ObjectIdentifier.newObjectIdentifier(parts[1]);

                    masterClass = Class.forName(oid.getClassname());
                }
                catch (Throwable t)
                {
                    // A malformed oid or an unknown class both end up here, wrapped as a
                    // WTException.
                    throw new WTException(t);
                }

                Map<String, String> securityLabelMap = new HashMap<String, String>(10);
                Iterator<Map.Entry> attributeEntries;
                attributeEntries = ((Set<Map.Entry>) (Set) formObject.getAttributes().entrySet()).iterator();
                while (attributeEntries.hasNext())
                {
                    Map.Entry entry = attributeEntries.next();
                    String attName = (String) entry.getKey();
                    String attValue = (String) entry.getValue();
                    if (MS_LOGGER.isDebugEnabled())
                    {
                        MS_LOGGER.debug("\tAttribute: name=" + attName
                            + ", value=" + attValue);
                    }

                    //Attributes with an empty value are skipped.
                    if (!attValue.equals(EMPTY_SL_VALUE_STRING))
                    {
                        //The dummy blank value of a Custom label is mapped
                        //back to an empty value here.
                        if (SecurityLabelsHelper.isCustomLabel(attName)
                            && attValue.equals(BLANK_CUSTOM_LABEL_VALUE))
                        {
                            securityLabelMap.put(attName,
                                EMPTY_SL_VALUE_STRING);
                        }
                        else
                        {
                            securityLabelMap.put(attName, attValue);
                        }
                    }
                }

                //If no labels were given for the object, there is no row
                //for it.
                if (!securityLabelMap.isEmpty())
                {
                    // The row is marked as iterated when the object's class is an Iterated type.
                    // This flag drives how the row's versions are handled.
                    boolean itI = Iterated.class.isAssignableFrom(masterClass);
                    row = new SLUpdateRow(oid, itI, securityLabelMap);
                }
            }
        }

        return row;
    }

    /**
     * Checks if the security labels were edited with different values for
     * multiple selected versions of the same object -which would
     * not be a valid operation.
     *
     * @param row The security labels data to be validated.
     * @param performCheck If true, the validation will be performed.
     *          Otherwise, this won't attempt a validation.
     *
     * @return  True if the row data could be validated. False otherwise.
     */
    @Override
    protected boolean validateRow(SLUpdateRow row,
        boolean performCheck) throws WTException
    {
        boolean valid = true;
        // When no check is asked for, the row is always valid. No conflict tracking is recorded
        // for it in that case.
        if (performCheck)
        {
            //The row is valid when no label value conflicts occurred for it.
            valid = !editSLsResults.labelValueConflictsOccurredForRow(row);
        }

        return valid;
    }
}
