/*
 * Keeps, for each class, the relationship copy rules read from numbered wt.properties entries
 * named wt.enterprise.copyMultiRules<N>. Each entry's value is split on the configured delimiter
 * into a rule class, a type (Content or Relationship) and a value; the rules are added in
 * ascending N order to one CopyMultiRuleSet per rule class, held in the rules table. Lookups walk
 * from the queried class up its superclasses and use only the first set they find, so a subclass's
 * set hides its ancestors' sets completely. Content rules are parsed but the public queries ignore
 * them. Instances can be externalized, and clone gives each rule class its own copy of its rule
 * list.
 */
package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;

public final class CopyMultiRules implements Cloneable, Externalizable {

    private static final String
            RESOURCE
            = "wt.enterprise.enterpriseResource";

    private static final String
            CLASSNAME
            = CopyMultiRules.class.getName();

    private static final Logger LOG = LogR.getLogger(CLASSNAME);

    /**
     * Maps a rule Class to its CopyMultiRuleSet. It is filled by the constructor or by
     * addRelationship, and it is the only state written by writeExternal.
     */
    private Hashtable rules = new Hashtable(25);

    static final long
            serialVersionUID = 1;

    public static final long
            EXTERNALIZATION_VERSION_UID
            = 5085569960724087340L;

    protected static final long
            OLD_FORMAT_VERSION_UID
            = 3732278969828963868L;


    private static final String CONTENT = "Content";
    private static final String RELATIONSHIP = "Relationship";

    /**
     * Property-name prefix; the part after it must be an integer giving the rule's order. For
     * example, wt.enterprise.copyMultiRules12 gives 12.
     */
    private static final String COPYMULTIRULES = "wt.enterprise.copyMultiRules";
    private static final int COPYMULTIRULES_LENGTH = COPYMULTIRULES.length();

    /**
     * Read once when the class loads. StringTokenizer treats every character of this string as a
     * separator, so a value such as ",;" splits on either character.
     */
    private static String RULEDELIM;

    static {
        try {
            // Get the rule delimiter - if not provided, use ','
            WTProperties localProperties = WTProperties.getLocalProperties();
            // If this fails the class cannot be initialised, and every later use of it throws
            // NoClassDefFoundError.
            RULEDELIM = localProperties.getProperty("wt.enterprise.copyRuleDelimiter", ",");
        } catch (Throwable e) {
            System.err.println(CLASSNAME + " : Error reading wt.enterprise.* properties");
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Layout is the version UID followed by the rules Hashtable. readExternal reads them back in
     * that order.
     */
    public void writeExternal(ObjectOutput output)
            throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(rules);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * A stream with the current UID is read directly. An older UID goes to readOldVersion, and
     * when the stream comes from persistent storage (PDSObjectInput) a rewrite is requested so the
     * stored blob is written again in the current form.
     */
    protected boolean readVersion(CopyMultiRules obj, ObjectInput input, long uid, boolean in_jdkVersion, boolean isRetrievedForm)
            throws IOException, ClassNotFoundException {
        if (uid == EXTERNALIZATION_VERSION_UID)
            return readVersion5085569960724087340L(input, uid, isRetrievedForm);

        boolean result = readOldVersion(input, uid, in_jdkVersion, isRetrievedForm);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    /**
     * The old format has the same layout as the current one, a single Hashtable, so only its UID
     * differs. Any other UID is refused with InvalidClassException.
     */
    private boolean readOldVersion(ObjectInput input, long uid, boolean in_jdkVersion, boolean isRetrievedForm)
            throws IOException, ClassNotFoundException {
        if (uid == OLD_FORMAT_VERSION_UID) {
            rules = (Hashtable) input.readObject();
            return true;
        } else
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + uid + " local class externalizationVersionUID=" + CopyMultiRules.EXTERNALIZATION_VERSION_UID);
    }

    public CopyMultiRules()
            throws WTException {
        this(true);
    }

    /**
     * Passing false gives an empty rule table that callers fill through addRelationship, for
     * example a set built only in code.
     */
    public CopyMultiRules(boolean readRules)
            throws WTException {

        if (readRules) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Starting to initialize copy multi rules from wt.properties.");
            }

            String rule = "";
            WTProperties localProperties = null;
            try {
                localProperties = WTProperties.getLocalProperties();
            } catch (IOException e) {
                System.err.println(CLASSNAME + " : Error reading wt.enterprise.* properties");
                e.printStackTrace(System.err);
                throw new WTException(e);
            }
            Enumeration iter = localProperties.propertyNames();

            CopyMultiRule cmr = null;

            // Entries are collected here first because property enumeration has no order. The
            // TreeMap sorts by the Integer key, so copyMultiRules2 comes before copyMultiRules10.
            SortedMap sortedMap = new TreeMap();

            for (String prop = null; iter.hasMoreElements(); ) {
                prop = (String) iter.nextElement();
                // A name that is only the prefix, with nothing after it, fails the length test and
                // is skipped, as is any unrelated property.
                if (prop != null && prop.startsWith(COPYMULTIRULES) && prop.length() > COPYMULTIRULES_LENGTH) {
                    int i = 0;
                    try {
                        // A suffix such as "A" throws NumberFormatException, and that name is
                        // skipped after a debug message.
                        i = Integer.parseInt(prop.substring(COPYMULTIRULES_LENGTH));
                    } catch (NumberFormatException nfe) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Invalid copy multi rule name: " + prop);
                        }
                        continue;
                    }

                    rule = localProperties.getProperty(prop, null);

                    if (rule == null) {
                        if (i == 0) {
                            LOG.error(CLASSNAME + " : Warning no MutliCopy rules found in wt.properties.");
                        }
                        return;
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Initializing CopyMultiRule. Name: " + prop + " Rule: " + rule);
                    }
                    // A rule string with fewer than three tokens, or with an unknown type or class
                    // name, makes this throw, and the whole constructor fails.
                    cmr = new CopyMultiRule(rule);

                    // Two names that parse to the same number, such as copyMultiRules01 and
                    // copyMultiRules1, share one key, and the one enumerated last replaces the
                    // other.
                    sortedMap.put(i, cmr);
                } else {
                    continue;
                }
            }

            for (Iterator iterator = sortedMap.keySet().iterator(); iterator.hasNext(); ) {
                Integer order = (Integer) iterator.next();
                cmr = (CopyMultiRule) sortedMap.get(order);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Copy multi rule #" + order + ", " + cmr.toPrintableValue());
                }
                Class key = cmr.getRuleClass();
                // Grouping is by the rule's exact class. Each property adds a separate
                // CopyMultiRule, so two entries for the same association class become two rules in
                // one set.
                CopyMultiRuleSet value = (CopyMultiRuleSet) rules.get(key);

                if (value == null) { // no existing CopyMultiRuleSet - create a new one
                    value = new CopyMultiRuleSet(cmr);
                    rules.put(key, value);
                } else { // ruleclass already exists - add a new CopyMultiRule to the set
                    value.addRuleToSet(cmr);
                }
            }
        }
    }

    public boolean getContent(Class classType)
            throws WTException {
        // content is never copied by multi-copy rules
        return false;
    }

    /**
     * Returns the association classes of the Relationship rules in the nearest set, in rule order.
     * It returns null when no class in the chain has a set, and an empty Vector when that set
     * holds only Content rules.
     */
    public Vector getRelationships(Class classType)
            throws WTException {
        CopyMultiRuleSet relationships = getRules(classType);
        if (relationships == null)
            return null;
        return relationships.getRelationships();
    }

    /**
     * True only when the nearest set has a Relationship rule for associationClass whose roles
     * contain objectSide, compared with equals. Any rule in the set can match, not only the first.
     */
    public boolean getRelationship(Class anExistingClass, Class associationClass, String objectSide)
            throws WTException {
        CopyMultiRuleSet relationshipValue = getRules(anExistingClass);
        if (relationshipValue == null)
            return false;
        return relationshipValue.getRelationshipValue(associationClass, objectSide);
    }

    public void addContentRule(Class classType, boolean contentValue)
            throws WTException {
        // content rules are not recorded
    }

    /**
     * The role goes into the set of anExistingClass itself, made when it has none, as for the
     * rules read from the properties; an ancestor's set is left alone.
     */
    public void addRelationship(Class anExistingClass, Class associationClass, String objectSide)
            throws WTException {

        // Looked up by exact class rather than through getRules. For example, with rules only on a
        // superclass A, adding a role for subclass B creates a new set for B, and from then on B
        // no longer sees A's rules.
        CopyMultiRuleSet set = (CopyMultiRuleSet) rules.get(anExistingClass);
        //if set is not null then  check for relationship
        if (set != null) {
            CopyMultiRule rule = set.getRelationshipRule(associationClass);
            //if relationship rule is not null then only append the new role
            if (rule != null) {
                // Appends the role to the existing rule. The same role can end up listed twice.
                rule.setCValue(associationClass, objectSide);
            } else {
                //relationship rule is null
                rule = new CopyMultiRule(anExistingClass, RELATIONSHIP, associationClass, objectSide);
                set.addRuleToSet(rule);
            }
        } else {
            //creating a new ruleset and setting it
            set = new CopyMultiRuleSet(new CopyMultiRule(anExistingClass, RELATIONSHIP, associationClass, objectSide));
            rules.put(anExistingClass, set);
        }
    }

    public Vector getRelationshipRoles(Class anExistingClass, Class associationClass)
            throws WTException {
        // The returned Vector is the rule's own roles list, so changes to it change the rule.
        CopyMultiRuleSet s = getRules(anExistingClass);
        return s == null ? null : s.getRelationshipRoles(associationClass);
    }

    /**
     * Ordered list of the rules for one class. The role and rule lookups return the first
     * Relationship rule that matches the association class, so with two such rules only the first
     * one's roles are returned there.
     */
    private static class CopyMultiRuleSet implements Cloneable, Serializable {

        private Vector ruleSet = null;

        CopyMultiRuleSet() {
            ruleSet = new Vector(5);
        }

        CopyMultiRuleSet(CopyMultiRule cmr) {
            ruleSet = new Vector(5);
            ruleSet.addElement(cmr);
        }

        /**
         * The Vector copy is shallow, so the CopyMultiRule objects stay shared between copies. A
         * role appended to a rule through one copy is visible in the other.
         */
        public CopyMultiRuleSet clone()
                throws CloneNotSupportedException {
            CopyMultiRuleSet obj = (CopyMultiRuleSet) super.clone();
            obj.ruleSet = (Vector) obj.ruleSet.clone();
            return obj;
        }

        void addRuleToSet(CopyMultiRule rule) {
            ruleSet.addElement(rule);
        }

        /**
         * With no Content rule in the set, the result is true.
         */
        boolean getContentValue() {
            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule contentvalue = (CopyMultiRule) ruleSet.elementAt(i);
                if (contentvalue.getType().equals(CONTENT))
                    return contentvalue.getBValue();
            }
            return true;
        }

        CopyMultiRule getContentRule() {
            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule rule = (CopyMultiRule) ruleSet.elementAt(i);
                if (rule.getType().equals(CONTENT))
                    return rule;
            }
            return null;
        }

        Vector getRelationships() {
            Vector relationshipVector = new Vector(10);
            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule relationship = (CopyMultiRule) ruleSet.elementAt(i);
                if (relationship.getType().equals(RELATIONSHIP))
                    relationshipVector.addElement(relationship.getCValue());
            }
            return relationshipVector;
        }

        boolean getRelationshipValue(Class associationClass, String objectSide) {
            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule relationshipValue = (CopyMultiRule) ruleSet.elementAt(i);
                Vector roles = relationshipValue.getRoles();
                if (relationshipValue.getType().equals(RELATIONSHIP) && relationshipValue.getCValue().equals(associationClass) && roles.contains(objectSide))
                    return true;
            }
            return false;
        }

        Vector getRelationshipRoles(Class associationClass) {
            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule relationshipValue = (CopyMultiRule) ruleSet.elementAt(i);
                if (relationshipValue.getType().equals(RELATIONSHIP) && relationshipValue.getCValue().equals(associationClass))
                    return relationshipValue.getRoles();
            }
            return null;
        }

        CopyMultiRule getRelationshipRule(Class associationClass) {
            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule relationshipValue = (CopyMultiRule) ruleSet.elementAt(i);
                if (relationshipValue.getType().equals(RELATIONSHIP) && relationshipValue.getCValue().equals(associationClass))
                    return relationshipValue;
            }
            return null;
        }

        void addRule(Vector rules, Class ruleClass, String type, String value)
                throws WTException {
            CopyMultiRule rule = new CopyMultiRule(ruleClass, type, value);
            ruleSet.addElement(rule);
        }

        /**
         * Matching rules are collected first and removed afterwards, so the index loop never runs
         * over a list that is shrinking. removeAll compares with equals, which CopyMultiRule does
         * not override, so each collected rule is removed by identity.
         */
        void removeRelationships() {

            Vector relationshipRuleVector = new Vector();

            for (int i = 0; i < ruleSet.size(); ++i) {
                CopyMultiRule relationship = (CopyMultiRule) ruleSet.elementAt(i);
                if (relationship.getType().equals(RELATIONSHIP)) {
                    relationshipRuleVector.add(relationship);
                }
            }

            ruleSet.removeAll(relationshipRuleVector);

        }
    }


    /**
     * One parsed rule. A Content rule uses bValue, while a Relationship rule uses cValue (the
     * association class) and roles (the role names, kept in the order they were added).
     */
    private static class CopyMultiRule implements Serializable {
        private Class ruleClass;
        private String type;
        private boolean bValue;
        private Class cValue;
        private Vector roles;

        /**
         * setType must run before setValue, because setValue parses the value according to the
         * type. For example, "p.A,Relationship,p.L-roleA" gives class p.A, type Relationship,
         * association class p.L and the role roleA.
         */
        CopyMultiRule(String ruleString)
                throws WTException {
            try {
                StringTokenizer st = new StringTokenizer(ruleString, RULEDELIM);
                setRuleClass(st.nextToken());
                setType(st.nextToken());
                setValue(st.nextToken());
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } catch (ClassNotFoundException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        CopyMultiRule(Class ruleClass, String type, String value)
                throws WTException {
            try {
                this.ruleClass = ruleClass;
                setType(type);
                setValue(value);
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } catch (ClassNotFoundException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        CopyMultiRule(Class ruleClass, String type, boolean value)
                throws WTException {
            try {
                this.ruleClass = ruleClass;
                setType(type);
                setBValue(value);
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        CopyMultiRule(Class ruleClass, String type, Class cValue, String objectSide)
                throws WTException {
            try {
                this.ruleClass = ruleClass;
                setType(type);
                setCValue(cValue, objectSide);
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        private String getType() {
            return type;
        }

        /**
         * Only the exact, case-sensitive strings Content and Relationship are accepted.
         */
        private void setType(String type)
                throws WTException {
            if (type.equals(CONTENT))
                this.type = type;
            else if (type.equals(RELATIONSHIP))
                this.type = type;
            else
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
        }

        private String getPrintableValue() {
            if (type.equals(CONTENT))
                return (new Boolean(bValue)).toString();
            else if (type.equals(RELATIONSHIP))
                return cValue.toString();
            else
                return "unsupported type - no value";
        }

        /**
         * A Content value uses Boolean.valueOf, so anything other than "true" in any letter case
         * gives false. A Relationship value is split on "-" into the class name and a role; any
         * tokens after the second are ignored, and a value with no role throws
         * NoSuchElementException.
         */
        private void setValue(String value)
                throws WTException, ClassNotFoundException {
            if (value == null || value.equals("")) {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } else if (type.equals(CONTENT))
                bValue = Boolean.valueOf(value).booleanValue();
            else if (type.equals(RELATIONSHIP)) {
                StringTokenizer st = new StringTokenizer(value, "-");
                Class cValue = Class.forName(st.nextToken());
                String oneEnd = st.nextToken();
                setCValue(cValue, oneEnd);
            } else
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
        }

        private Class getCValue() {
            return cValue;
        }

        private Vector getRoles() {
            return roles;
        }

        /**
         * Each call replaces the association class and appends objectSide to roles, creating the
         * list on the first call.
         */
        private void setCValue(Class cValue, String objectSide)
                throws WTException {
            if (cValue == null) {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } else if (type.equals(RELATIONSHIP)) {
                this.cValue = cValue;
                if (roles == null) {
                    roles = new Vector(2);
                    roles.addElement(objectSide);
                } else {
                    roles.addElement(objectSide);
                }
            } else
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
        }

        private boolean getBValue() {
            return bValue;
        }

        private void setBValue(boolean value)
                throws WTException {
            if (type.equals(CONTENT))
                bValue = value;
            else
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
        }

        Class getRuleClass() {
            return ruleClass;
        }

        private void setRuleClass(String ruleClassStr)
                throws WTException, ClassNotFoundException {
            if (ruleClassStr == null || ruleClassStr.equals("")) {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } else {
                ruleClass = Class.forName(ruleClassStr);
                return;
            }
        }

        private String toPrintableValue() {
            return getRuleClass().toString() + ", " + getType() + ", " + getPrintableValue();
        }

    }

    /**
     * Copies the table and then gives every rule class its own cloned set. The CopyMultiRule
     * objects inside those sets are still shared with the original.
     */
    public CopyMultiRules clone()
            throws CloneNotSupportedException {
        CopyMultiRules obj = (CopyMultiRules) super.clone();
        obj.rules = (Hashtable) obj.rules.clone();
        for (Enumeration enum_hash = obj.rules.keys(); enum_hash.hasMoreElements(); ) {
            Class key = (Class) enum_hash.nextElement();
            CopyMultiRuleSet set = (CopyMultiRuleSet) obj.rules.get(key);
            obj.rules.put(key, set.clone());
        }

        return obj;
    }


    /**
     * Reads the Hashtable written by writeExternal.
     */
    private boolean readVersion5085569960724087340L(ObjectInput input, long uid, boolean in_jdkVersion)
            throws IOException, ClassNotFoundException {
        rules = (Hashtable) input.readObject();
        return true;
    }


    /**
     * Each key in the table maps directly to its own set, so getRules returns that key's set, and
     * the Relationship rules of every class are dropped while Content rules stay.
     */
    protected void removeRelationships() throws WTException {

        for (Enumeration e = rules.keys(); e.hasMoreElements(); ) {
            CopyMultiRuleSet relationships = getRules((Class) e.nextElement());
            if (relationships == null) {
                return;
            }
            relationships.removeRelationships();
        }
    }


    /**
     * Walks superclasses only, not interfaces. For example, with rules keyed on A and C extends B
     * extends A, a lookup for C tries C, then B, then A, and returns A's set. An empty table
     * returns null at once.
     */
    private CopyMultiRuleSet getRules(Class classType)
            throws WTException {

        if (rules.size() == 0)
            return null;

        for (Class type = classType; type != null; type = type.getSuperclass()) {
            CopyMultiRuleSet rule = (CopyMultiRuleSet) rules.get(type);

            if (rule != null)
                return rule;
        }

        return null;
    }


}
