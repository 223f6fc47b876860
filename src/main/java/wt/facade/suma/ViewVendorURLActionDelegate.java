/*
 * Supplies the view-URL action for vendor parts. The link label comes from the suma resource
 * bundle, and only objects whose runtime class is exactly the VendorPart class count as supplier
 * parts. Externalization writes a version number ahead of the superclass state, and reading checks
 * that number before any superclass state is consumed.
 */
package wt.facade.suma;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.part.WTPart;
import wt.util.WTMessage;

/**
 * This class provides an implementation of ViewURLActionDelegate for
 * vendor parts (those obtained from the VENDOR type of connector.)
 */
public class ViewVendorURLActionDelegate extends ViewSupplierURLActionDelegate implements Externalizable {

    private static final String RESOURCE = "wt.facade.suma.sumaResource";
    private static final String CLASSNAME = ViewVendorURLActionDelegate.class.getName();
    static final long serialVersionUID = 1L;

    /**
     * The uid for externalization.  See readExternal/writeExternal.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -2723473655795799460L;

    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
        // The version must come first, because readExternal reads it back before delegating to the
        // superclass.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    @Override
    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
        long rversion = input.readLong();
        if (rversion == EXTERNALIZATION_VERSION_UID) {
            super.readExternal(input);
        } else {
            // A mismatched version stops reading before the superclass touches the stream.
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + rversion + " local class " +
                    "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    @Override
    public String getURLLabel(final Locale locale) {
        return WTMessage.getLocalizedMessage(RESOURCE, sumaResource.VIEW_VENDOR_PART, null, locale);
    }

    @Override
    protected WTPart getSupplierPart(Object part) {
        // Only return non-null if this is a VENDOR connector object.
        if (!part.getClass().getName().equals("com.ptc.windchill.suma.part.VendorPart")) {
            // The class name is compared exactly, so subclasses of VendorPart also get null here.
            return null;
        }
        return (WTPart) part;
    }

}
