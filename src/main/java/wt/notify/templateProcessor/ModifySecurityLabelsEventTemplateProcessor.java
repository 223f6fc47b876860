package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.configuration.SecurityLabelsHelper;
import wt.events.eventNotificationDelegates.ModifySecurityLabelsEventNotificationDelegate;
import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 *
 * ModifySecurityLabelsEventTemplateProcessor is used to Process the Modify Security Labels Event Notification delegate.
 * It writes the security labels changed by the event as an HTML table.
 *
 */
public class ModifySecurityLabelsEventTemplateProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

    /**
     * Resource bundle for the three table header texts.
     */
    private static final String RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";

    private static final String CLASSNAME = ModifySecurityLabelsEventTemplateProcessor.class.getName();

    static final long serialVersionUID = 1;

    /**
     * Written ahead of the superclass data. A stream carrying any other value goes through
     * readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4499440132877204671L;

    /**
     * Old format version ids.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 6510155051312328882L;

    /**
     * Writes the externalization version, then externalizes the superclass.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version must come before the superclass data, because readExternal reads exactly one
        // long and dispatches on it first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Reads the externalization version, then passes it to readVersion(...).
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    /**
     * If all supported versions of this Externalizable class require custom serialization code other than
     * calling the superclass's serialization code, then all the implmentation of this method is required.
     * If there are some pre-existing Externalizable super classes which use the default serialization
     * mechanism, or some supported versions of this Externalizable class require the default serialization
     * mechanism, while other version require custom serialization code, then part of this method's
     * implementation can call the super classe's implementation of readVersion(...) and part of its
     * implementation can perform custom serialization.
     *
     * @param object The persistent object to be initialized by deserialization.
     * @param input The java.io.ObjectInput stream from which the object is to be read.
     * @param version externalization version found in stream.
     * @param calledFromSuper true if this method is (non-recursively) called by readVersion(...) in a subclass.
     * @param calledFromReadObject true if this method is (non-recursively) called by the readObject() method
     *          in this class in order to read externalized fields.
     * @return true if externalization version caused object to be deserialized, false if not.
     * @exception IOException is an I/O error occurs.
     * @exception java.lang.ClassNotFoundException if the class implementing the deserialized object can not be found.
     */
    protected boolean readVersion(ModifySecurityLabelsEventTemplateProcessor object, ObjectInput input, long version, boolean calledFromSuper, boolean calledFromReadObject) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            // In the current layout this class adds no fields, so only the superclass data follows
            // the version.
            return readVersion4499440132877204671L(input, version, calledFromReadObject);
        } else {
            boolean readSuper = readOldVersion(input, version, calledFromSuper, calledFromReadObject);
            // A non-current version read from a PDSObjectInput asks for the stored object to be
            // rewritten in the current layout.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;
        }
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean calledFromSuper, boolean calledFromReadObject) throws IOException, ClassNotFoundException {
        boolean readSuper = true;
        // The old format holds no data for this class, so nothing is read and true is returned.
        if (version == OLD_FORMAT_VERSION_UID) {
            // read old format.

        } else if (calledFromReadObject) {
            // A nested read has no further fallback, so an unknown version is rejected rather than
            // misread.
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        } else {
            // possibly processing superclass version, like read version is for WTClass, but local version is for a class extending WTClass.
            readSuper = super.readVersion(this, input, version, false, calledFromReadObject);
            // If the superclass accepted the version, a second long with this class's own version
            // follows. No second long is read after version 6938485487694863464L, or when the call
            // comes from a subclass.
            if (readSuper && !calledFromSuper && version != 6938485487694863464L) {
                long subSuperExternalizationVersionUID = input.readLong();
                // Passing true blocks a second superclass fallback. An unknown nested version
                // throws, and the current version skips super.readExternal because the superclass
                // data is already consumed.
                readVersion(this, input, subSuperExternalizationVersionUID, false, true);
            }
        }
        return readSuper;
    }

    /**
     * <code>getModifiedSecurityLabels</code> this method writes a table of the security labels whose values changed,
     * with their new and old values.
     * @param propsMap a Map of values in the email template.
     * @param locale a Locale object.
     * @param out an OutputStream to which content should be written.
     */
    public void getModifiedSecurityLabels(Properties propsMap, Locale locale, OutputStream out) throws WTException {
        if (NOTIFY_LOGGER.isDebugEnabled()) {
            NOTIFY_LOGGER.debug(
                            "ModifySecurityLabelsEventTemplateProcessor.getModifiedSecurityLabels() - IN");
        }
        // get the Modify Event Delegate
        Object obj = getContextObj();
        // Only debug logging happens unless the context object is a
        // ModifySecurityLabelsEventNotificationDelegate.
        if (obj instanceof ModifySecurityLabelsEventNotificationDelegate) {
            ModifySecurityLabelsEventNotificationDelegate modifyEvent = (ModifySecurityLabelsEventNotificationDelegate) obj;
            String newLabelsStr = modifyEvent.getSecurityLabels();
            String oldLabelsStr = modifyEvent.getOldSecurityLabels();
            // Both label strings are turned into maps from label name to value, so the two sets
            // can be compared name by name.
            Map newLabelsDef = AccessControlHelper.manager.getDefinedSecurityLabels(newLabelsStr);
            Map oldLabelsDef = AccessControlHelper.manager.getDefinedSecurityLabels(oldLabelsStr);
               StringBuilder apBuff = new StringBuilder();

               // The old map drives the comparison, so a label present only in the new map
               // produces no row.
               Set set = oldLabelsDef.entrySet();
            for (Iterator i = set.iterator(); i.hasNext();) {
                Map.Entry me = (Map.Entry) i.next();
                String name = (String) me.getKey();
                String oldVal = (String) me.getValue();
                String newVal = (String) newLabelsDef.get(name);
                // A row is added only when the label's value changed. Unchanged labels are left
                // out of the table.
                if (oldVal.compareTo(newVal) != 0) {
                    apBuff.append("<tr>");
                    String localizedName1 = SecurityLabelsHelper.getLocalizedSecurityLabelName(name, locale);
                    String localizedOldVal1 = SecurityLabelsHelper.getLocalizedSecurityLabelValue(name, oldVal, locale);
                    // Label values are HTML-encoded before being placed in table cells.
                    localizedOldVal1 = HTMLEncoder.encodeForHTMLContent(localizedOldVal1);
                    String localizedNewVal1 = SecurityLabelsHelper.getLocalizedSecurityLabelValue(name, newVal, locale);
                    localizedNewVal1 = HTMLEncoder.encodeForHTMLContent(localizedNewVal1);

                    // Cells go in the order name, new value, old value, matching the header built
                    // below.
                    apBuff.append("<td>" + localizedName1 + "</td>");
                    apBuff.append("<td>" + localizedNewVal1 + "</td>");
                    apBuff.append("<td>" + localizedOldVal1 + "</td>");
                    apBuff.append("</tr>");
                }
            }

            // An empty buffer means no label changed, and then nothing is written, not even the
            // header.
            if (apBuff.length() > 0) {
                // These are the header texts for the name, new value and old value columns, in
                // that order.
                String pName = WTMessage.getLocalizedMessage(RESOURCE, templateProcessorResource.LABEL_NAME, null, locale);
                String nVal = WTMessage.getLocalizedMessage(RESOURCE, templateProcessorResource.NEW_VALUE, null, locale);
                String oVal = WTMessage.getLocalizedMessage(RESOURCE, templateProcessorResource.OLD_VALUE, null, locale);
                String tableStart = "<table border='1'><tr><td align='left'><b>" + pName + "</b></td><td align='left'><b>" + nVal + "</b></td><td align='left'><b>" + oVal + "</b></td></tr>";
                String tableContent = tableStart + apBuff.toString() + "</table>";
                writeLine(out, locale, tableContent, false, false);
            } else if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("getModifiedSecurityLabels() - No change");
            }
        }
        if (NOTIFY_LOGGER.isDebugEnabled()) {
            NOTIFY_LOGGER.debug(
                            "getModifiedSecurityLabels() - OUT");
        }
    }

    /**
     * This is skipped for a nested version read, where the superclass data has already been
     * consumed.
     */
    private boolean readVersion4499440132877204671L(ObjectInput input, long version, boolean calledFromReadObject) throws IOException, ClassNotFoundException {
        if (!calledFromReadObject) {
            super.readExternal(input);
        }
        return true;
    }

}
