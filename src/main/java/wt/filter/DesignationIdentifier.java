/*
 * Describes one attribute used for filtering: its name, display name, id, group, type, an
 * inclusion code, a sorted set of DesignationValue entries and a list of constraint strings.
 * Instances are built empty, from a name and values, or by parsing the ampersand-separated text
 * that toExternalForm writes. They round-trip through Java externalization with a leading version
 * number. Two version tags are accepted and both read the same field order; the older tag also
 * asks the persistence layer to rewrite the stored blob.
 */
package wt.filter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.Evolvable;

/**
 * Identifiers are ordered by collated name, so a TreeSet of them keeps one entry for each name the
 * Collator treats as equal.
 */
public class DesignationIdentifier implements Evolvable, Comparable,Externalizable {

    private static final String RESOURCE = "wt.filter.filterResource";
    private static final String CLASSNAME = DesignationIdentifier.class.getName();

    /**
     * -1 means unset; PARTIAL (1) and EXCLUDE (2) are the named codes, while parsing stores
     * whatever number the text holds.
     */
    private int inclusion = -1;
    /**
     * Text fields start as empty strings rather than null, so the getters return an empty string
     * until a value is set.
     */
    private String id = "";
    private String name = "";
    private String displayName = "";
    private String attrGroupName = "";
    private String attributeType = "";
    /**
     * Kept sorted by DesignationValue's own ordering, which the membership test in hasValue relies
     * on.
     */
    private TreeSet<DesignationValue> values;
    private List<String> constraints;

    public final static int EXCLUDE = 2;
    public final static int PARTIAL = 1;

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 2200645315891156575L;
    /**
     * Older accepted tag; readOldVersion reads its layout field by field exactly like the current
     * one.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -709554615420888401L;
    /**
     * Shared collator for the default locale, used by compareTo; name ordering can therefore
     * differ between locales.
     */
    private static Collator collator = Collator.getInstance();
    private static final String SEPERATOR = "_,_";

    public void writeExternal(ObjectOutput output) throws IOException {
        // The field order that follows must match readVersion2200645315891156575L and the
        // old-format reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Fields are written in alphabetical order of field name, with inclusion as a raw int.
        output.writeObject(attrGroupName);
        output.writeObject(attributeType);
        output.writeObject(constraints);
        output.writeObject(displayName);
        output.writeObject(id);
        output.writeInt(inclusion);
        output.writeObject(name);
        output.writeObject(values);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the leading tag and passes it on with both drop flags false.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(DesignationIdentifier obj, ObjectInput input, long readingEVUID, boolean dropSuperAttributes, boolean dropCurrentAttributes) throws IOException, ClassNotFoundException {
        boolean result = false;
        // The current tag is read directly and returns true without a rewrite request.
        if (readingEVUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion2200645315891156575L(input, readingEVUID, dropCurrentAttributes);
        }

        // Any other tag goes to readOldVersion, which either reads the old layout or throws
        // InvalidClassException before the rewrite request is reached.
        result = readOldVersion(input, readingEVUID, dropSuperAttributes, dropCurrentAttributes);
        // Only input from the persistence layer's blob stream triggers the request to store the
        // object again under the current tag.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return result;
    }

    private boolean readOldVersion(ObjectInput input, long readingEVUID, boolean dropSuperAttributes, boolean dropCurrentAttributes) throws IOException, ClassNotFoundException {
        boolean result = true;

        // Unknown tags fall through to the exception; this method ignores both drop flags.
        if (readingEVUID == OLD_FORMAT_VERSION_UID) {
            attrGroupName = (String) input.readObject();
            attributeType = (String) input.readObject();
            constraints = (List<String>) input.readObject();
            displayName = (String) input.readObject();
            id = (String) input.readObject();
            inclusion = input.readInt();
            name = (String) input.readObject();
            values = (TreeSet<DesignationValue>) input.readObject();

            return result;
        }

        else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readingEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    // getter and setter methods
    public int getInclusion() {
        return inclusion;
    }

    public void setInclusion(int inclusion) {
        this.inclusion = inclusion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        // A null or blank display name falls back to the name; for example, "  " yields getName().
        return displayName != null && displayName.trim().length() != 0 ? displayName : getName();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAttrGroupName() {
        return attrGroupName;
    }

    public void setAttrGroupName(String attrGroupName) {
        this.attrGroupName = attrGroupName;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public TreeSet<DesignationValue> getValues() {
        return values;
    }

    public void setValues(TreeSet<DesignationValue> values) {
        this.values = values;
    }

    public List<String> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<String> constraints) {
        this.constraints = constraints;
    }

    public DesignationIdentifier() {
        // Starts with an empty name and type, an empty value set and an empty constraint list, so
        // the add methods find collections already in place.
        initialize("", null, "");
    }

    public static DesignationIdentifier newDesignationIdentifier() {
        return new DesignationIdentifier();
    }

    /**
     * In initialize, a null values set is replaced by an empty one, and a non-null set is kept as
     * the given instance.
     */
    public static DesignationIdentifier newDesignationIdentifier(String name, TreeSet<DesignationValue> values, String attrType) {
        DesignationIdentifier designaion = new DesignationIdentifier();
        designaion.initialize(name, values, attrType);

        return designaion;
    }

    /**
     * Parses text such as "attrName=a&attrInclusion=1&attrValues=x_,_y_,_&attrConstraints=c_,_";
     * unknown keys are skipped, and null input yields an empty identifier.
     */
    public static DesignationIdentifier toDesignationIdentifier(String externalForm) {
        DesignationIdentifier des = new DesignationIdentifier();

        if (externalForm != null) {
            // Because the text is split on &, a field value that contains & is cut short and the
            // rest is treated as an unknown key.
            String[] valPairs = externalForm.split("&");
            for (String pair : valPairs) {
                int pairLen = pair.length();
                if (pair.startsWith("attrName=")) {
                    des.setName(pair.substring("attrName=".length(), pairLen));
                } else if (pair.startsWith("attrDisplayName=")) {
                    des.setDisplayName(pair.substring("attrDisplayName=".length(), pairLen));
                } else if (pair.startsWith("attrID=")) {
                    des.setId(pair.substring("attrID=".length(), pairLen));
                } else if (pair.startsWith("attrGroup=")) {
                    des.setAttrGroupName(pair.substring("attrGroup=".length(), pairLen));
                } else if (pair.startsWith("attributeType=")) {
                    des.setAttributeType(pair.substring("attributeType=".length(), pairLen));
                } else if (pair.startsWith("attrInclusion=")) {
                    String incStr = pair.substring("attrInclusion=".length(), pairLen);
                    // A non-numeric value such as "abc" makes new Integer throw
                    // NumberFormatException, which propagates out of this method.
                    des.setInclusion(incStr != null ? new Integer(incStr).intValue() : -1);
                } else if (pair.startsWith("attrValues=")) {
                    String vStr = pair.substring("attrValues=".length(), pairLen);
                    // Each non-blank piece between "_,_" separators becomes a value through
                    // DesignationValue.toDesignationValue; the trailing separator that
                    // toExternalForm adds yields no entry.
                    String[] vPairs = vStr.split("_,_");
                    for (String vp : vPairs) {
                        if (vp.trim().length() != 0) {
                            des.addValue(DesignationValue.toDesignationValue(vp));
                        }
                    }
                } else if (pair.startsWith("attrConstraints=")) {
                    String ctStr = pair.substring("attrConstraints=".length(), pairLen);
                    String[] ctPairs = ctStr.split("_,_");
                    for (String cp : ctPairs) {
                        if (cp.trim().length() != 0) {
                            // addConstraint drops blanks and duplicates, so "c_,_c_,_" gives one
                            // constraint.
                            des.addConstraint(cp);
                        }
                    }
                }
            }
        }

        return des;
    }

    protected void initialize(String name, TreeSet<DesignationValue> vals, String attr) {
        this.name = name;
        this.values = vals;
        this.attributeType = attr;
        // Only missing collections are created; constraints already present survive a repeated
        // call.
        if (this.values == null) {
            this.values = new TreeSet<DesignationValue>();
        }
        if (this.constraints == null) {
            this.constraints = new ArrayList<String>();
        }
    }

    public boolean hasValue(DesignationValue val) {
        boolean ret = false;
        if (values != null) {
            // TreeSet.contains finds a match through the set's ordering, not through equals.
            ret = values.contains(val);
        }
        return ret;
    }

    /**
     * Removes from the given set every value that this designation does not contain.
     */
    public void filterValues(TreeSet<String> valCols) {
        if (values != null) {
            // One probe object is reused, with each string set as its value in turn, so whether a
            // string is kept depends only on how DesignationValue compares values.
            DesignationValue val = new DesignationValue();
            String per;
            for (Iterator iter = valCols.iterator(); iter.hasNext();) {
                per = (String) iter.next();
                val.setValue(per);
                if (!hasValue(val)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Returns the first value whose getValue equals dname exactly, or null if none does; unlike
     * hasValue, this loop expects values to be non-null.
     */
    public DesignationValue getValue(String dname) {
        DesignationValue inVal = null;
        for (DesignationValue val : values) {
            if (val.getValue().equals(dname)) {
                inVal = val;
                break;
            }
        }
        return inVal;
    }

    public void addValue(DesignationValue val) {
        if (values == null) {
            values = new TreeSet<DesignationValue>();
        }
        // A value that compares equal to one already in the set is not added.
        values.add(val);
    }

    public void removeValue(DesignationValue val) {
        if (values != null) {
            values.remove(val);
        }
    }

    public void addConstraint(String cons) {
        if (constraints == null) {
            constraints = new ArrayList<String>();
        }

        if (cons != null && cons.trim().length() > 0) {
            if (!constraints.contains(cons)) {
                constraints.add(cons);
            }
        }
    }

    public String toString() {
        return getName();
    }

    /**
     * Writes every key in a fixed order, each value and constraint followed by "_,_"; for example,
     * values a and b give "attrValues=a_,_b_,_&attrConstraints=".
     */
    public String toExternalForm() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("attrName=" + getName() + "&");
        // Goes through the getter, so a blank display name is written as the name, and parsing
        // then stores it as the display name.
        strBuf.append("attrDisplayName=" + getDisplayName() + "&");
        strBuf.append("attrID=" + getId() + "&");
        strBuf.append("attrGroup=" + getAttrGroupName() + "&");
        strBuf.append("attributeType=" + getAttributeType() + "&");
        strBuf.append("attrInclusion=" + getInclusion() + "&");
        strBuf.append("attrValues=");
        for (DesignationValue val : values) {
            strBuf.append(val.toExternalForm() + "_,_");
        }
        // The & before attrConstraints closes the values segment, which otherwise ends with "_,_".
        strBuf.append("&attrConstraints=");
        for (String str : constraints) {
            strBuf.append(str + "_,_");
        }
        return strBuf.toString();
    }

    private boolean readVersion2200645315891156575L(ObjectInput input, long readingEVUID, boolean dropCurrentAttributes) throws IOException, ClassNotFoundException {
        attrGroupName = (String) input.readObject();
        attributeType = (String) input.readObject();
        constraints = (List<String>) input.readObject();
        displayName = (String) input.readObject();
        id = (String) input.readObject();
        inclusion = (int) input.readInt();
        name = (String) input.readObject();
        values = (TreeSet<DesignationValue>) input.readObject();

        return true;
    }

    public boolean equals(DesignationIdentifier designationID) {
        // Compares names only; a null name on this object throws NullPointerException.
        return getName().equals(designationID.getName());
    }

    public int compareTo(Object designIds) {
       // Any argument that is not a DesignationIdentifier compares as smaller, giving -1.
       int res = -1;
        if (designIds instanceof DesignationIdentifier) {
            res = collator.compare(name, ((DesignationIdentifier) designIds).name);
        }
        return res;
    }
}
