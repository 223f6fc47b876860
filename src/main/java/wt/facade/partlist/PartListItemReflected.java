/*
 * Wraps a part list item object behind reflection, so callers can read its item number, sequence
 * number, component ids, structure id and quantity without a compile-time dependency on its class.
 * A static initializer asks PartListReflected.isPartListAvailable() once. When that is true, it
 * loads the class and copies its ITEM_NUMBER and ITEM_SEQUENCE_NUMBER constants. When it is false,
 * every getter returns null and isPartListItem returns false.
 */
package wt.facade.partlist;

import wt.part.LineNumber;
import wt.util.WTException;

public class PartListItemReflected {


    public static String ITEM_NUMBER;
    public static String ITEM_SEQUENCE_NUMBER;
    private static Class<?> partListItemClass;
    private static final boolean partListAvailable;

    static{
        try {
            partListAvailable = PartListReflected.isPartListAvailable();
            if (partListAvailable){
                partListItemClass = Class.forName("com.ptc.arbortext.windchill.partlist.PartListItem");
                // Static constants are read with a null target. Any failure in this block becomes
                // an ExceptionInInitializerError, which leaves the class unusable.
                ITEM_NUMBER = (String)partListItemClass.getField("ITEM_NUMBER").get(null);
                ITEM_SEQUENCE_NUMBER = (String)partListItemClass.getField("ITEM_SEQUENCE_NUMBER").get(null);
            }
            else{
                partListItemClass = null;
                ITEM_NUMBER = null;
                ITEM_SEQUENCE_NUMBER = null;
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Object partListItem;


    public PartListItemReflected(Object o) {
        if (partListAvailable){
            // When the part list is available, a null argument throws NullPointerException from
            // getClass(). When it is not, any argument, null included, is accepted and discarded.
            if (!partListItemClass.isAssignableFrom(o.getClass())){
                throw new IllegalArgumentException("obj must be an instance of PartListItem");
            }
            partListItem = o;
        }
        else{
            partListItem = null;
        }
    }

    public static boolean isPartListItem(Object objectoflink){
        if (partListAvailable) {
            // When the part list is available, a null objectoflink throws NullPointerException
            // from getClass().
            return partListItemClass.isAssignableFrom(objectoflink.getClass());
        }
        return false;
    }

    public String getItemNumber() throws WTException{
        if (partListAvailable) {
            try {
                // Each getter looks its method up by name on every call and wraps any reflective
                // failure, including a failed String cast, in a WTException.
                return (String)partListItemClass.getMethod("getItemNumber").invoke(partListItem);
            } catch (Exception e) {
                throw new WTException(e, "error invoking PartListItem.getItemNumber");
            }
        }
        return null;
    }

    public String getItemSequenceNumber() throws WTException{
        if (partListAvailable) {
            try {
                LineNumber ln = (LineNumber)partListItemClass.getMethod("getItemSequenceNumber").invoke(partListItem);
                // Unlike the other getters, this one reports a null LineNumber as an empty string
                // rather than null.
                if (ln != null){
                    return ln.toString();
                }
                else{
                    return "";
                }
            } catch (Exception e) {
                throw new WTException(e, "error invoking PartListItem.getItemSequenceNumber");
            }
        }
        return null;
    }

    public String getComponentIds()throws WTException{
        if (partListAvailable) {
            try {
                return (String)partListItemClass.getMethod("getComponentIds").invoke(partListItem);
            } catch (Exception e) {
                throw new WTException(e, "error invoking PartListItem.componentIds");
            }
        }
        return null;
    }

    public String getStructureId()throws WTException{
        if (partListAvailable) {
            try {
                return (String)partListItemClass.getMethod("getStructureId").invoke(partListItem);
            } catch (Exception e) {
                throw new WTException(e, "error invoking PartListItem.getStructureId");

            }
        }
        return null;
    }

    public String getItemQuantity()throws WTException{
        if (partListAvailable) {
            try {
                return (String)partListItemClass.getMethod("getItemQuantity").invoke(partListItem);
            } catch (Exception e) {
                throw new WTException(e, "error invoking PartListItem.getItemQuantity");
            }
        }
        return null;
    }
}
