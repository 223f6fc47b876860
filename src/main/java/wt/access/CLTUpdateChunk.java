/*
 * Builds the report entries for one chunk of a security-label update and splits a chunk in two.
 * Each report method fills a JMX AttributeList with name/value pairs (object identifier, display
 * identity, status, then a message or label values) and passes it to the inherited
 * addReportOutput. divideChunk keeps the first half of the rows in this chunk and moves the rest
 * into a new chunk with the same all-versions setting. reportAllSucceeded reads the new and
 * existing label maps held by the base class and reports each label's new value beside an "Old "
 * value. Label names are always localized in English, and values are localized too except for
 * custom labels.
 */
package wt.access;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;

import wt.access.configuration.SecurityLabelsHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.identity.IdentityFactory;
import wt.util.WTException;

class CLTUpdateChunk extends SLUpdateChunk
{
    /**
     * Default constructor.
     *
     * @param   allVersions - If true, the label values are being set for all ver-
     *              sions of the row objects. Otherwise, we set them only for the
     *              rows' objects.
     */
    CLTUpdateChunk(boolean allVersions)
    {
        super(allVersions);
    }

    /**
     * Divides the chunk in two.
     *
     * @return  The newly created chunk containing the second half of data.
     * @throws  WTException if the chunk size is less than 2, that is, if there's
     *              no chunk to be divided.
     */
    @Override
    SLUpdateChunk divideChunk() throws WTException,
        UnsupportedOperationException
    {
        int rowCount = getRowCount();
        // A chunk with fewer than two rows cannot be split into two non-empty chunks, so the
        // method throws rather than return an empty chunk.
        if (rowCount < 2)
        {
            throw new WTException("divideChunk called for chunk size of " +
                rowCount);
        }

        //At this point this is the unmodified, original chunk.
        ArrayList rowData = getRowData();
        //So, let's create the 2nd chunk with an empty data list, and let's
        //reset this one.
        reset();
        // The new chunk takes this chunk's all-versions mode, so both halves are updated the same
        // way.
        SLUpdateChunk chunk2 = new CLTUpdateChunk(isAllVersions());

        //Let's add 1st half from original array to this (now reset) chunk
        //and 2nd half to the new chunk.
        int halfRows = rowCount / 2;
        // For example, 5 rows gives halfRows 2: rows 0 and 1 are added back here and rows 2 to 4
        // go to the new chunk, so with an odd count the new chunk gets the larger half.
        for (int i = 0; i < halfRows; i++)
        {
            addRow((SLUpdateRow) rowData.get(i));
        }
        for (int i = halfRows; i < rowData.size(); i++)
        {
            chunk2.addRow((SLUpdateRow) rowData.get(i));
        }

        return chunk2;
    }


    /**
     * @see wt.access.SLUpdateChunk#addDisabledLabelsToReport(Persistable, String, String)
     */
    @Override
    void addDisabledLabelsToReport(Persistable masterObject, String updateAction,
        String reason)
    {
        // The capacity argument is only an initial size; the list grows to hold the four
        // attributes added below.
        AttributeList attributes = new AttributeList(1);
        attributes.add(new Attribute("Object Identifier",
            masterObject.getPersistInfo().getObjectIdentifier()));
        attributes.add(new Attribute("Display Identity",
            IdentityFactory.getDisplayIdentity(masterObject)));
        attributes.add(new Attribute("Status", updateAction));
        attributes.add(new Attribute("Message", reason));

        // Each call adds exactly one report entry, for one master object.
        addReportOutput(attributes);
    }

    /**
     * @see wt.access.SLUpdateChunk#addNoChangesToReport(Persistable, String, Map)
     */
    @Override
    void addNoChangesToReport(Persistable masterObject, String status,
        Map<String,String> customLabels) throws WTException
    {
        // Nothing changed for this object, so each label is reported with the same value in both
        // its current column and its "Old " column.
        AttributeList attributes = new AttributeList(1);
        attributes.add(new Attribute("Object Identifier",
            masterObject.getPersistInfo().getObjectIdentifier()));
        attributes.add(new Attribute("Display Identity",
            IdentityFactory.getDisplayIdentity(masterObject)));
        attributes.add(new Attribute("Status", status));
        for (String labelName : customLabels.keySet())
        {
            String labelValue = customLabels.get(labelName);
            // The choice decides only whether the value is passed through the localizer; the label
            // name is localized in both branches.
            if (SecurityLabelsHelper.isCustomLabel(labelName))
            {
                //Custom label values are reported as they are, unlocalized.
                attributes.add(new Attribute(
                    com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(labelName,
                    Locale.ENGLISH), labelValue));
                // The "Old " column repeats the current value because no update took place.
                attributes.add(new Attribute("Old " +
                    com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(labelName,
                    Locale.ENGLISH), labelValue));
            }
            else
            {
                //Other security label values are reported localized.
                attributes.add(new Attribute(
                    com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(labelName,
                    Locale.ENGLISH), com.ptc.core.security.utils.SecurityLabelsHelper.
                    getLocalizedSecurityLabelValue(labelName, labelValue,
                    Locale.ENGLISH)));
                attributes.add(new Attribute("Old " +
                    com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(
                    labelName, Locale.ENGLISH),
                    com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelValue(
                    labelName, labelValue, Locale.ENGLISH)));
            }
        }

        addReportOutput(attributes);
    }

    /**
     * @see wt.access.SLUpdateChunk#addObjectDoesNotExistToReport(ObjectIdentifier, String, String)
     */
    @Override
    void addObjectDoesNotExistToReport(ObjectIdentifier oid, String status,
        String message)
    {
        // Only the identifier is known here, with no Persistable to read, so unlike the other
        // report methods there is no display identity entry.
        AttributeList attributes = new AttributeList(1);
        attributes.add(new Attribute("Object Identifier", oid));
        attributes.add(new Attribute("Status", status));
        attributes.add(new Attribute("Message", message));

        addReportOutput(attributes);
    }

    /**
     *
     * @see wt.access.SLUpdateChunk#reportFailures(WTHashSet)
     */
    @Override
    void reportFailures(WTHashSet failedRows) throws WTException
    {
        // A null or empty set adds no report output and leaves the failure count unchanged.
        if (failedRows == null || failedRows.isEmpty())
        {
            return;
        }

        // Each failed row gets its own entry with a fixed generic message, and the failure count
        // rises by one for each, so three failed rows add three entries and increase the count by
        // 3.
        Iterator rows = failedRows.persistableIterator();
        while (rows.hasNext())
        {
            Persistable row = (Persistable) rows.next();
            ObjectIdentifier oid = row.getPersistInfo().getObjectIdentifier();

            AttributeList attributes = new AttributeList(1);
            attributes.add(new Attribute("Object Identifier", oid));
            attributes.add(new Attribute("Display Identity",
                IdentityFactory.getDisplayIdentity(row)));
            attributes.add(new Attribute("Status", "Failure"));
            attributes.add(new Attribute("Message", "An unexpected " +
                "error occurred. Contact your administrator."));

            addReportOutput(attributes);
            incrementFailureCount(1); 
        }
    }

    /**
     *
     * @see wt.access.SLUpdateChunk#reportAllSucceeded()
     */
    @Override
    void reportAllSucceeded() throws WTException
    {
        // Report entries are driven by the keys of the new-values map, so an object present only
        // in the existing-values map gets no success entry.
        WTKeyedMap pokymMap = getNewSLValues();
        WTKeyedMap existingSlMap = getExistingSLValues();

        Iterator objects = pokymMap.wtKeySet().persistableIterator();
        while (objects.hasNext())
        {
            Persistable masterObject = (Persistable) objects.next();

            AttributeList attributes = new AttributeList();
            attributes.add(new Attribute("Object Identifier",
                masterObject.getPersistInfo().getObjectIdentifier()));
            attributes.add(new Attribute("Display Identity",
                IdentityFactory.getDisplayIdentity(masterObject)));
            attributes.add(new Attribute("Status", "Success"));

            Map newPokymValues = (Map) pokymMap.get(masterObject);
            Map existingPokymValues = (Map) existingSlMap.get(masterObject);
            // Without new values for the object, the entry holds only its identifier, display
            // identity and status.
            if (newPokymValues != null)
            {
                // Label names come from the existing values, so a label found only in the
                // new-values map is not reported.
                Iterator oldSecurityLabelNames =
                    existingPokymValues.keySet().iterator();
                while (oldSecurityLabelNames.hasNext())
                {
                    String labelName = (String) oldSecurityLabelNames.next();
                    String labelValue = (String) newPokymValues.get(labelName);
                    String oldLabelValue = (String) existingPokymValues.get(labelName);
                    // A null new value means the label was not given a new value, so the old value
                    // is shown as both new and old; for example, an existing value "X" with no new
                    // value reports "X" twice.
                    if (labelValue == null)
                    {
                        labelValue = oldLabelValue;
                    }

                    // Standard labels have their values localized for the report, using the same
                    // name for both columns.
                    if (!SecurityLabelsHelper.isCustomLabel(labelName))
                    {
                        //Other security label values are reported localized.
                        attributes.add(new Attribute(
                            com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(
                            labelName, Locale.ENGLISH),
                            com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelValue(
                            labelName, labelValue, Locale.ENGLISH)));
                        attributes.add(new Attribute("Old " +
                            com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(
                            labelName, Locale.ENGLISH),
                            com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelValue(
                            labelName, oldLabelValue, Locale.ENGLISH)));
                    }
                    else
                    {
                        //Custom label values are reported as they are, unlocalized.
                        attributes.add(new Attribute(
                            com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(
                            labelName, Locale.ENGLISH), labelValue));
                        // The old custom value may differ from the new one here, unlike in
                        // addNoChangesToReport.
                        attributes.add(new Attribute("Old " +
                            com.ptc.core.security.utils.SecurityLabelsHelper.getLocalizedSecurityLabelName(
                            labelName, Locale.ENGLISH), oldLabelValue));
                    }
                }
            }

            // The entry is added even when no label values were appended.
            addReportOutput(attributes);
        }
    }

}
