package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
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

/**
 * The <code>CopyRules</code> class represents a collection of copy rules,
 * read from the <code>wt.enterprise.copyRules&lt;n&gt;</code> entries of
 * wt.properties or added through the <code>add*</code> methods.
 * <p>
 * The <code>CopyRules</code> class stores copy rules internally as an association between
 * a given class and a <code>CopyRuleSet</code>. This ruleset is a collection of
 * <code>CopyRule</code> objects that define the criteria for copying objects.
 * A lookup for a class falls back to its superclasses.
 */
public final class CopyRules implements Cloneable, Externalizable {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";
    private static final String CLASSNAME = CopyRules.class.getName();
    private static final Logger LOG = LogR.getLogger(CLASSNAME);

    /**
     * 
     * The <code>Hashtable</code> stores rules based on the class for which each
     * rule applies.
     */
    private Hashtable rules = new Hashtable(25);

    static final long serialVersionUID = 1L;

    /**
     * The <code>EXTERNALIZATION_VERSION_UID</code> specifies the current format
     * version used in writing and reading CopyRules objects.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5085569960724087340L;

    /**
     * The <code>OLD_FORMAT_VERSION_UID</code> contains the version
     * identification number for the older format of the CopyRules class.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5409180868275228305L;

    private static final String MADEFROM = "MadeFrom";
    private static final String CONTENT = "Content";
    private static final String RELATIONSHIP = "Relationship";
    private static final String ALLOWMERGE = "AllowMerge";

    private static final String COPYRULES = "wt.enterprise.copyRules";

    private static final int COPYRULES_LENGTH = COPYRULES.length();

    private static String RULEDELIM;

    static {
        try {
            // The delimiter is read once, when the class loads. A failure here makes the class
            // unusable through ExceptionInInitializerError.
            RULEDELIM = WTProperties.getLocalProperties().getProperty(
                    "wt.enterprise.copyRuleDelimiter", ",");
        } catch (Throwable t) {
            System.err
                    .println("wt.enterprise.CopyRules : Error reading wt.enterprise.* properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * @serialData 1. The class identifier <code>CopyRules.EXTERNALIZATION_VERSION_UID</code>.
     *             2. The copy rules table.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number is written before the table, and readExternal reads them back in the
        // same order, so the two writes must stay in step with the reads.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(this.rules);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {

        long eVersionUID = input.readLong();

        readVersion(this, input, eVersionUID, false, false);
    }

    protected boolean readVersion(CopyRules obj, ObjectInput input,
            long currentEVUID, boolean doingEvolvable, boolean rewrite)
            throws IOException, ClassNotFoundException {

        boolean mustReplace;

        if (currentEVUID == EXTERNALIZATION_VERSION_UID) {

            // Version is current

            mustReplace = readCurrentVersion(input, currentEVUID,
                    doingEvolvable);

        } else {

            // Version is evolvable

            mustReplace = readOldVersion(input, currentEVUID, doingEvolvable,
                    rewrite);

            // Only a stream read from the persistent store is asked to rewrite the blob; other
            // streams just get the old data loaded into the current layout.
            if (input instanceof PDSObjectInput) {

                // Ask for the stored blob to be rewritten in the current format

                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return mustReplace;
    }

    /**
     * Reads in older versions of this class.
     * 
     * @see wt.enterprise.CopyRules#readExternal
     * @param input
     *            - stream that contains the <CODE>wt.enterprise.CopyRules</CODE>
     *            object
     * @param oldStoredVersionID
     *            - externalization version unique identifier read from the
     *            stream
     * @param doingEvolvable
     *            - this flag is not used
     * @param rewrite
     *            - this flag is not used
     * @return always <CODE>true</CODE>; an unknown version throws
     *         <CODE>InvalidClassException</CODE>
     */
    private boolean readOldVersion(ObjectInput input, long oldStoredVersionID,
            boolean doingEvolvable, boolean rewrite) throws IOException,
            ClassNotFoundException {
        boolean rewriteEvolvableNow = true;
        // The old layout holds only the table after the version, so it loads the same way as the
        // current one.
        if (oldStoredVersionID == OLD_FORMAT_VERSION_UID) {
            this.rules = (Hashtable) input.readObject();
            return rewriteEvolvableNow;
        }

        // Any version other than the current or the old one is rejected, rather than read in an
        // unknown layout.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
                + " stream classdesc externalizationVersionUID="
                + oldStoredVersionID + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Constructs a <code>CopyRules</code> object containing the copy rules
     * defined in wt.properties.
     * 
     * @throws WTException
     */
    public CopyRules() throws WTException {
        this(true);
    }

    /**
     * Constructs a <code>CopyRules</code> object, loading the copy rules from
     * wt.properties if <code>initializeCopyRules</code> is <code>true</code>,
     * otherwise leaving it empty.
     * 
     * @throws WTException
     */
    public CopyRules(boolean initializeCopyRules) throws WTException {
        if (initializeCopyRules) {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Starting to initialize copy rules from wt.properties.");
            }

            String copyRuleName = "";

            WTProperties wtp = null;
            try {
                wtp = WTProperties.getLocalProperties();
            } catch (IOException e) {
                System.err
                        .println("wt.enterprise.CopyRules : Error reading wt.enterprise.* properties");
                e.printStackTrace(System.err);
                throw new WTException(e);
            }

            Enumeration propertyNames = wtp.propertyNames();

            SortedMap copyRules = new TreeMap();

            while (propertyNames.hasMoreElements()) {

                copyRuleName = (String) propertyNames.nextElement();

                // Verify that we got a valid copy rule name

                if (copyRuleName == null)
                    continue;
                if (!copyRuleName.startsWith(COPYRULES))
                    continue;
                // A name that is exactly the prefix has no priority suffix and is skipped.
                if (copyRuleName.length() <= COPYRULES_LENGTH)
                    continue;

                // Determine the priority based upon a numeric value

                int priority = 0;
                try {
                    // The suffix after the prefix is the priority. For example,
                    // wt.enterprise.copyRules12 gives 12. A suffix such as "-1" also parses and
                    // sorts before 0.
                    priority = Integer.parseInt(copyRuleName
                            .substring(COPYRULES_LENGTH));
                } catch (NumberFormatException e) {
                    LOG.error("Invalid copy rule name: " + copyRuleName);
                    continue;
                }

                // Get the copy rule's value from the properties

                String copyRuleValue = wtp.getProperty(copyRuleName, null);
                // A missing or empty value adds no rule.
                if (copyRuleValue != null && !copyRuleValue.equals("")) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Initializing CopyRule. Name: " + copyRuleName
                                + " Rule: " + copyRuleValue);
                    }
                    // Store the copy rule by its priority

                    CopyRule rule = new CopyRule(copyRuleValue);
                    // TreeMap keys are Integer priorities, so later iteration follows numeric
                    // order: copyRules2 comes before copyRules10, which plain string order would
                    // not give. copyRules01 and copyRules1 both parse to 1, so one replaces the
                    // other, and which one survives depends on property enumeration order.
                    copyRules.put(priority, rule);
                } else {
                    // An empty first copy rule means no copy rules are
                    // defined in wt.properties

                    if (priority == 0) {
                        LOG.error("wt.enterprise.CopyRules : Warning no copy rules found in wt.properties.");
                        return;
                    }
                }
            }

            // Initialize the internal copy rule set

            Iterator it = copyRules.keySet().iterator();
            while (it.hasNext()) {
                Integer n = (Integer) it.next();
                CopyRule rule = (CopyRule) copyRules.get(n);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Copy rule #" + n + ", " + rule.toPrintableValue());
                }
                Class c = rule.getRuleClass();

                // Rules go into their class's set in ascending priority. Lookups in CopyRuleSet
                // return the first match, so for duplicate types the lower-numbered rule wins.
                CopyRuleSet set = (CopyRuleSet) this.rules.get(c);
                if (set == null) {
                    set = new CopyRuleSet(rule);
                    this.rules.put(c, set);
                } else {
                    set.addRuleToSet(rule);
                }
            }
        } // if
    }

    /**
     * Returns the value of the made-from copy rule for the given class or its
     * nearest superclass that has rules.
     * 
     * @param c1
     *            the class of the object being copied.
     * @return the made-from value; <code>true</code> if no such rule exists
     **/

    public boolean getMadeFrom(Class c1) throws WTException {
        CopyRuleSet s = getRules(c1);
        if (s == null) {
            // No rules for the class or its superclasses means made-from is kept.
            return true;
        }

        return s.getMadeFromValue();
    }

    /**
     * Returns the value of the content copy rule for the given class or its
     * nearest superclass that has rules.
     * 
     * @param c1
     *            the class of the object being copied.
     * @return <code>true</code> if content should be copied as well; also
     *         <code>true</code> if no such rule exists
     **/

    public boolean getContent(Class c1) throws WTException {
        CopyRuleSet s = getRules(c1);
        if (s == null) {
            return true;
        }

        return s.getContentValue();
    }

    /**
     * Returns the <code>Class</code> objects corresponding to the relationships
     * of an object that will be copied.
     * 
     * @param c1
     *            the class of the original object.
     * @return the class objects of the relationships, or <code>null</code> if
     *         there are no rules for the class
     */

    public Vector getRelationships(Class c1) throws WTException {
        CopyRuleSet s = getRules(c1);
        if (s == null) {
            // This returns null when no set exists, but an empty Vector when a set exists without
            // Relationship rules.
            return null;
        }

        return (s.getRelationships());
    }

    /**
     * Indicates whether or not a particular relationship will be allowed to
     * copy during a cloning operation.
     * 
     * @param c1
     *            the class of the original object
     * @param c2
     *            relationship object class
     * @param role
     * @return <code>true</code> if the copy rule for the class permits this
     *         relationship to be copied
     */

    public boolean getRelationship(Class c1, Class c2, String role)
            throws WTException {
        CopyRuleSet s = getRules(c1);
        if (s == null) {
            // Without rules, no relationship is copied.
            return false;
        }

        return (s.getRelationshipValue(c2, role));
    }

    /**
     * Adds or updates the made-from copy rule for the given class.
     * 
     * @param c1
     *            the class of the object being copied.
     * @param b1
     *            the made-from value
     **/
    public void addMadeFromRule(Class c1, boolean b1) throws WTException {
        // Only c1's own set is changed, or made, as for the rules read from the properties; a
        // superclass's set is left alone.
        CopyRuleSet s = (CopyRuleSet) this.rules.get(c1);
        if (s != null) {
            CopyRule r = s.getMadeFromRule();
            if (r != null) {
                r.setBValue(b1);
            } else {
                s.addRuleToSet(new CopyRule(c1, MADEFROM, b1));
            }
        } else {
            this.rules.put(c1, new CopyRuleSet(new CopyRule(c1, MADEFROM, b1)));
        }
    }

    /**
     * Adds or updates the content copy rule for the given class.
     * 
     * @param c1
     *            the class of the object being copied.
     * @param b1
     *            <code>true</code> if the content should be copied
     */

    public void addContentRule(Class c1, boolean b1) throws WTException {
        CopyRuleSet s = (CopyRuleSet) this.rules.get(c1);
        if (s != null) {
            CopyRule cr = s.getContentRule();
            if (cr != null) {
                cr.setBValue(b1);
            } else {
                s.addRuleToSet(new CopyRule(c1, CONTENT, b1));
            }
        } else {
            this.rules.put(c1, new CopyRuleSet(new CopyRule(c1, CONTENT, b1)));
        }
    }

    /**
     * Adds a rule to copy the relationships of an object.
     * 
     * @param c1
     *            the Class object of the source object being copied
     * @param c2
     *            the Class of the relationship
     * @param role
     *            the role of the relationship
     */

    public void addRelationship(Class c1, Class c2, String role)
            throws WTException {
        CopyRuleSet s = (CopyRuleSet) this.rules.get(c1);
        if (s != null) {
            CopyRule cr = s.getRelationshipRule(c2);
            if (cr != null) {
                // setCValue appends the role to the rule's role list, so repeated calls for the
                // same relationship class accumulate roles rather than replace them.
                cr.setCValue(c2, role);
            } else {
                s.addRuleToSet(new CopyRule(c1, RELATIONSHIP, c2, role));
            }
        } else {
            this.rules.put(c1, new CopyRuleSet(new CopyRule(c1, RELATIONSHIP,
                    c2, role)));
        }
    }

    /**
     * Get the roles of the relationship from the copy rule
     * 
     * @param c1
     * @param c2
     * @return Vector
     * @exception wt.util.WTException
     */
    public Vector getRelationshipRoles(Class c1, Class c2) throws WTException {
        CopyRuleSet s = getRules(c1);
        if (s == null) {
            return null;
        }

        return (s.getRelationshipRoles(c2));
    }

    private boolean readCurrentVersion(ObjectInput input,
            long oldStoredVersionID, boolean doingEvolvable)
            throws IOException, ClassNotFoundException {

        rules = (Hashtable) input.readObject();
        // The current format needs no conversion, but true is still reported to the caller.
        boolean rewriteRequired = true;

        return rewriteRequired;
    }

    /**
     * Returns a clone of the current object.
     */
    @Override
    public CopyRules clone() throws CloneNotSupportedException {
        // Both the table and each set's vector are copied, but the CopyRule objects are shared. A
        // setBValue or setCValue on a rule reached through the clone is also seen by the original.
        CopyRules copyRules = (CopyRules) super.clone();
        copyRules.rules = (Hashtable) copyRules.rules.clone();

        Enumeration keys = copyRules.rules.keys();
        while (keys.hasMoreElements()) {
            Class c = (Class) keys.nextElement();
            CopyRuleSet copyRuleSet = (CopyRuleSet) copyRules.rules.get(c);
            copyRules.rules.put(c, copyRuleSet.clone());
        }
        return copyRules;
    }

    /**
     * Returns the classes whose AllowMerge copy rule is <code>true</code>.
     * 
     * @return the set of classes that allow merging
     */
    public Set<Class<?>> getAllowMergeClasses() throws WTException {
        Set result = new HashSet();

        Enumeration keys = this.rules.keys();
        while (keys.hasMoreElements()) {
            Class clazz = (Class) keys.nextElement();
            // The key itself has a set, so this lookup never falls through to a superclass.
            CopyRuleSet s = getRules(clazz);
            if (s == null) {
                continue;
            }

            boolean allowMerge = s.getAllowMergeValue();
            if (allowMerge) {
                result.add(clazz);
            }
        }

        return result;
    }

    /**
     * Removes all relationship rules from the current object
     **/
    protected void removeRelationships() throws WTException {
        Enumeration keys = this.rules.keys();
        while (keys.hasMoreElements()) {
            Class c = (Class) keys.nextElement();
            // Each key has its own set, so every set in the table is visited.
            CopyRuleSet s = getRules(c);
            if (s == null) {
                return;
            }

            s.removeRelationships();
        }

    }

    /**
     * Walks the superclass chain and returns the set of the nearest class that has one. The set
     * does not need to hold the rule type the caller asks for, so a subclass with only a Content
     * rule gets the MadeFrom default, not its superclass's MadeFrom rule. Interfaces are never
     * consulted.
     */
    private CopyRuleSet getRules(Class clazz) throws WTException {
        // With an empty table no lookup can succeed, so the chain walk is skipped.
        if (this.rules.size() == 0) {
            return null;
        }
        Class target = clazz;
        while (target != null) {
            CopyRuleSet set = (CopyRuleSet) this.rules.get(target);
            if (set != null) {
                return set;
            }
            target = target.getSuperclass();
        }
        return null;
    }

    private class CopyRuleSet implements Cloneable, Serializable {

        private Vector ruleSet = null;

        CopyRuleSet() {
            this.ruleSet = new Vector(5);
        }

        CopyRuleSet(CopyRule cr) {
            this.ruleSet = new Vector(5);
            this.ruleSet.addElement(cr);
        }

        /**
         * Returns a clone of the {@link CopyRuleSet} object.
         */
        @Override
        public CopyRuleSet clone() throws CloneNotSupportedException {

            CopyRuleSet copyRuleSet = (CopyRuleSet) super.clone();
            copyRuleSet.ruleSet = (Vector) copyRuleSet.ruleSet.clone();
            return copyRuleSet;
        }

        void addRuleToSet(CopyRule cr) {
            this.ruleSet.addElement(cr);
        }

        // Required functions for interpreting CopyRuleSet

        boolean getMadeFromValue() {

            boolean s;

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(MADEFROM)) {
                    s = cr.getBValue();
                    return s;
                }
            }
            return true;
        }

        CopyRule getMadeFromRule() {

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(MADEFROM)) {
                    return cr;
                }
            }
            return null;
        }

        boolean getContentValue() {

            boolean s;

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(CONTENT)) {
                    s = cr.getBValue();
                    return s;
                }
            }
            return true;
        }

        CopyRule getContentRule() {

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(CONTENT)) {
                    return cr;
                }
            }
            return null;
        }

        boolean getAllowMergeValue() {

            boolean s;

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(ALLOWMERGE)) {
                    s = cr.getBValue();
                    return s;
                }
            }
            // Unlike MadeFrom and Content, which default to true, AllowMerge defaults to false
            // when the set has no such rule.
            return false;
        }

        Vector getRelationships() {

            Vector relationships = new Vector(10);

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(RELATIONSHIP)) {
                    relationships.addElement(cr.getCValue());
                }
            }
            return relationships;
        }

        boolean getRelationshipValue(Class c, String role) {

            Vector v;

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);
                v = cr.getRoles();

                // Both the class and the role must match; a rule for the right class but another
                // role does not count.
                if (cr.getType().equals(RELATIONSHIP)
                        && cr.getCValue().equals(c) && v.contains(role)) {
                    return true;
                }
            }
            return false;
        }

        Vector getRelationshipRoles(Class c) {

            Vector v;

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                // Only the first Relationship rule for the class is consulted, so its roles
                // include those added through addRelationship.
                if (cr.getType().equals(RELATIONSHIP) && cr.getCValue().equals(c)) {
                    v = cr.getRoles();
                    return v;
                }
            }
            return null;
        }

        CopyRule getRelationshipRule(Class c) {

            for (int i = 0; i < this.ruleSet.size(); i++) {

                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);

                if (cr.getType().equals(RELATIONSHIP)
                        && cr.getCValue().equals(c)) {
                    return cr;
                }
            }
            return null;
        }

        /**
         * Adds a rule of the given type and value for the class to this set;
         * the <code>rules</code> argument is not used.
         * 
         * @param rules
         * @param c
         * @param type
         * @param value
         * @exception wt.util.WTException
         */
        void addRule(Vector rules, Class c, String type, String value)
                throws WTException {
            this.ruleSet.addElement(new CopyRule(c, type, value));
        }

        /**
         * Removes all relationships from a CopyRuleSet object
         * 
         */
        void removeRelationships() {
            // Matching rules are collected first and removed afterwards, so the index loop never
            // runs over a vector that is shrinking.
            Vector v = new Vector();
            for (int i = 0; i < this.ruleSet.size(); i++) {
                CopyRule cr = (CopyRule) this.ruleSet.elementAt(i);
                if (cr.getType().equals(RELATIONSHIP)) {
                    v.add(cr);
                }
            }

            this.ruleSet.removeAll(v);

        }

    } // End CopyRuleSet class

    private class CopyRule implements Serializable {

        private Class ruleClass;
        private String type;
        private boolean bValue;
        private Class cValue;
        private Vector roles;

        CopyRule(String copyRuleValue) throws WTException {
            try {

                // A value has three fields: class, type and value, separated by the configured
                // delimiter. For example, "wt.part.WTPart,Content,false" uses the default
                // delimiter. A missing field throws NoSuchElementException, which is not wrapped.
                StringTokenizer strTok = new StringTokenizer(copyRuleValue,
                    RULEDELIM);

                this.setRuleClass(strTok.nextToken());
                this.setType(strTok.nextToken());
                this.setValue(strTok.nextToken());

            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } catch (ClassNotFoundException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        CopyRule(Class ruleClazz, String t, String v) throws WTException {
            try {
                this.ruleClass = ruleClazz;
                this.setType(t);
                this.setValue(v);
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            } catch (ClassNotFoundException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        CopyRule(Class c, String t, boolean b) throws WTException {
            try {
                this.ruleClass = c;
                this.setType(t);
                this.setBValue(b);
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        CopyRule(Class c1, String t, Class c2, String role) throws WTException {
            try {
                this.ruleClass = c1;
                this.setType(t);
                this.setCValue(c2, role);
            } catch (WTException e) {
                throw new WTException(e, RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        private String getType() {

            return this.type;
        }

        /**
         * Only the four known type names are accepted. Matching is exact and case-sensitive.
         */
        private void setType(String t) throws WTException {

            if (t.equals(MADEFROM)) {
                this.type = t;
            } else if (t.equals(CONTENT)) {
                this.type = t;
            } else if (t.equals(RELATIONSHIP)) {
                this.type = t;
            } else if (t.equals(ALLOWMERGE)) {
                this.type = t;
            } else {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        private String getPrintableValue() {
            if (this.type.equals(MADEFROM)) {
                return new Boolean(bValue).toString();
            } else if (this.type.equals(CONTENT)) {
                return new Boolean(bValue).toString();
            } else if (this.type.equals(ALLOWMERGE)) {
                return new Boolean(bValue).toString();
            } else if (this.type.equals(RELATIONSHIP)) {
                return this.cValue.toString();
            }
            return "unsupported type - no value";
        }

        private void setValue(String value) throws WTException,
                ClassNotFoundException {
            if (value == null || value.equals("")) {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }

            if (this.type.equals(MADEFROM)) {
                // Boolean.valueOf gives true only for "true", ignoring case; any other text, such
                // as "yes", gives false.
                this.bValue = Boolean.valueOf(value).booleanValue();
            } else if (this.type.equals(CONTENT)) {
                this.bValue = Boolean.valueOf(value).booleanValue();
            } else if (this.type.equals(ALLOWMERGE)) {
                this.bValue = Boolean.valueOf(value).booleanValue();
            } else if (this.type.equals(RELATIONSHIP)) {
                // Relationship values have the form <class>-<role>
                StringTokenizer st = new StringTokenizer(value, "-");
                // The first token is loaded as a class and the second becomes a role. A value with
                // no "-" leaves no second token and throws NoSuchElementException.
                this.setCValue(Class.forName(st.nextToken()), st.nextToken());
            }
            else {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        private Class getCValue() {
            return cValue;
        }

        private Vector getRoles() {
            return roles;
        }

        private void setCValue(Class c, String role) throws WTException {
            if ((c == null)) {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }

            // A class value is accepted only on a Relationship rule. The check relies on the type
            // being set first, as every constructor does.
            if (this.type.equals(RELATIONSHIP)) {
                this.cValue = c;

                if (roles == null) {
                    roles = new Vector(2);
                    roles.addElement(role);
                } else {
                    roles.addElement(role);
                }
            } else {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }

        }

        private boolean getBValue() {

            return this.bValue;
        }

        /**
         * A boolean value is accepted only on MadeFrom, Content and AllowMerge rules.
         */
        private void setBValue(boolean b) throws WTException {

            if (this.type.equals(MADEFROM) || this.type.equals(CONTENT)
                    || this.type.equals(ALLOWMERGE)) {
                this.bValue = b;
            } else {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }
        }

        Class getRuleClass() {
            return this.ruleClass;
        }

        private void setRuleClass(String className) throws WTException,
                ClassNotFoundException {
            if ((className == null) || className.equals("")) {
                throw new WTException(RESOURCE, enterpriseResource.COPY_INVALID_RULE, null);
            }

            this.ruleClass = Class.forName(className);

        }

        private String toPrintableValue() {
            return getRuleClass().toString() + ", " + getType() + ", "
                    + getPrintableValue();
        }

    }
}
