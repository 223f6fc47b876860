/*
 * Carries family table members, compatible family tables and complete family tables as one
 * serializable value, with a static helper that inflates the chosen collections from many such
 * values in a single batch.
 */
package wt.epm.familytable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Holds family table members together with the compatible and the
 * complete family tables.
 */
public class CompatibleFamilyTables
        implements Serializable
{
    /**
     * Each collection starts as an empty list, and the constructor replaces it only with a
     * non-null argument, so the getters never return null.
     */
    private WTCollection members = new WTArrayList();
    private WTCollection compatibleFamilyTables = new WTArrayList();
    private WTCollection completeFamilyTables = new WTArrayList();

    /**
     * Chooses which collections inflate gathers from each holder; ALL takes all three.
     */
    public static enum InflateType {
        MEMBERS,
        COMPATIBLE_FTS,
        COMPLETE_FTS,
        ALL
    }

    public CompatibleFamilyTables()
    {}

    public CompatibleFamilyTables(WTCollection members, WTCollection compatibleFamilyTables, WTCollection completeFamilyTables)
    {
        if (members != null) {
            this.members = members;
        }
        if (compatibleFamilyTables != null) {
            this.compatibleFamilyTables = compatibleFamilyTables;
        }
        if (completeFamilyTables != null) {
            this.completeFamilyTables = completeFamilyTables;
        }
    }

    /**
     * Returns the held collection itself, so changes made through it alter this object.
     */
    public WTCollection getMembers()
    {
        return members;
    }

    public WTCollection getCompatibleFamilyTables()
    {
        return compatibleFamilyTables;
    }

    public WTCollection getCompleteFamilyTables()
    {
        return completeFamilyTables;
    }

    /**
     * Inflates objects in the CompatibleFamilyTables structure
     * @param compatibleFamilyTables collection of CompatibleFamilyTables objects with objects to be inflated
     * @param inflateType type of inflate
     * @throws WTException
     */
    public static void inflate(Collection compatibleFamilyTables, InflateType inflateType)
            throws WTException
    {
        // Null or empty input returns before any work is done.
        if (compatibleFamilyTables == null || compatibleFamilyTables.isEmpty()) {
            return;
        }
        // Connecting the selected collections of every holder into one list lets a single inflate
        // call cover them all, instead of one call per holder.
        WTCollection toInflate = new WTArrayList();
        for (Iterator i=compatibleFamilyTables.iterator(); i.hasNext();) {
            CompatibleFamilyTables familyTables = (CompatibleFamilyTables)i.next();
            switch (inflateType) {
                case MEMBERS :
                    toInflate.connectAll(familyTables.getMembers());
                    break;
                case COMPATIBLE_FTS :
                    toInflate.connectAll(familyTables.getCompatibleFamilyTables());
                    break;
                case COMPLETE_FTS : 
                    toInflate.connectAll(familyTables.getCompleteFamilyTables());
                    break;
                case ALL :
                    toInflate.connectAll(familyTables.getMembers());
                    toInflate.connectAll(familyTables.getCompatibleFamilyTables());
                    toInflate.connectAll(familyTables.getCompleteFamilyTables());
                    break;
                default:
                    break;
            }
        }
        toInflate.inflate();
    }
}
