/*
 * Represents a LIKE-style criterion on one attribute value. It holds a value view and an operator
 * code, and turns them into a LIKE or NOT LIKE search expression, with wildcards placed according
 * to the operator. getSearchExpression takes the query object from the value, requires it to be a
 * String, escapes _, % and backslash, then adds % wildcards by operator. Externalization writes a
 * version UID, the superclass state, the operator and the value. Reading dispatches on that UID,
 * accepts the current layout and an older one, and requests a blob rewrite when an older layout
 * came from a PDS stream.
 */
package wt.csm.navigation.litenavigation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.query.CSMQueryException;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.lite.CloneUpdateable;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.query.specification.AbstractAttributeSearchExp;
import wt.query.specification.SimpleValue;
import wt.query.specification.UnaryOperator;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LikeQFElementValueDefaultView extends AbstractQFElementValueView implements Externalizable
{
    /** Resource name for exception messages */
    private static final String RESOURCE = "wt.csm.navigation.litenavigation.litenavigationResource";

    /** Class name */
    private static final String CLASSNAME = LikeQFElementValueDefaultView.class.getName();

    /** Attribute View */
    private AbstractValueView value;

    /**
     * Like query operator, one of the OPERATOR_ constants.
     */
    private int queryOperator;
    /** Like query operator "Contains". */
    public static final int OPERATOR_CONTAINS = 0;

    /** Like query operator "Starts with". */
    public static final int OPERATOR_STARTS_WITH = 1;

    /** Like query operator "Ends with". */
    public static final int OPERATOR_ENDS_WITH = 2;

    /** Like query operator "Exact". */
    public static final int OPERATOR_EXACT = 3;

    /**
     * Fixed at 1; layout compatibility is checked through EXTERNALIZATION_VERSION_UID, which is
     * written at the head of every stream.
     */
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal and matched first in readVersion; changing it sends every
     * existing stream down the old-format path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -2735552476757460343L;
    /**
     * Marks the older layout: operator int then value object, with no superclass state in between.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -6119494674743735770L;

    // Use for query exception
    protected static ResourceBundle queryResource = null;
    private static String QUERY_RESOURCE = "wt.csm.query.QueryRB";
    /**
     * Filled per instance by initResource and used as the message when a LIKE value is not a
     * String.
     */
    private String exceptionMessageLikeNotString = null;

    /**
     * Characters that LIKE treats specially; escapeSpecialCharacters prefixes each with escChar so
     * it matches literally.
     */
    private static final String spChars = "_%\\";
    /**
     * Also passed to the LIKE operator as its escape string, so both sides must use the same
     * character.
     */
    public static final String escChar = "\\";

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // Write order is UID, superclass state, operator, value; readVersion_2735552476757460343L
        // must read in exactly this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeInt(queryOperator);
        output.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Nothing is initialized and no version has been consumed yet, so both flags start false.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(LikeQFElementValueDefaultView object, ObjectInput input, long readUID, boolean isInitialized, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        boolean doResolve = true;
        if (readUID == EXTERNALIZATION_VERSION_UID)
        {
            // The current layout is read directly and needs no rewrite request.
            return readVersion_2735552476757460343L(input, readUID, hasVersionRead);
        }

        doResolve = readOldVersion(input, readUID, isInitialized, hasVersionRead);
        // An old format was read; have the blob rewritten in the current format on the next store.
        if (input instanceof PDSObjectInput)
        {
            // Only persisted blobs read through PDS are flagged for rewriting; other streams just
            // load the old data.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return (doResolve);
    }

    private boolean readOldVersion(ObjectInput input, long readUID, boolean isInitialized, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        boolean doResolve = true;
        // The old layout carries no superclass state, so only the operator and value are read.
        if (readUID == OLD_FORMAT_VERSION_UID)
        {
            queryOperator = input.readInt();
            value = (AbstractValueView) input.readObject();
        }
        else if (hasVersionRead)
        {
            // hasVersionRead means this is already the retry after the superclass consumed its
            // part, so an unknown UID here cannot be resolved further.
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        else
        {
            // Otherwise the UID is offered to the superclass, which may recognise it as one of its
            // own formats and read its state.
            doResolve = super.readVersion(this, input, readUID, false, false);
            if (doResolve && !isInitialized)
            {
                // Except for this one UID, a subclass UID follows the superclass data; it is read
                // and dispatched again with hasVersionRead true so the superclass state is not
                // read twice.
                if (readUID != -8489367084136862289L)
                {
                    readUID = input.readLong();
                    readVersion(this, input, readUID, false, true);
                }
            }
        }
        return (doResolve);
    }

    /**
     * Accessor for Attribute View.
     * 
     * @return AbstractValueView
     */
    public AbstractValueView getValue()
    {
        return value;
    }

    /**
     * Mutator for Attribute View.
     * 
     * @param newValue
     */
    public void setValue(AbstractValueView newValue)
        throws WTPropertyVetoException
    {
        value = newValue;
    }

    /**
     * Accessor for Query operator.
     * 
     * @return int
     */
    public int getQueryOperator()
    {
        return queryOperator;
    }

    /**
     * Set a crtieria query operator.
     * 
     * @param newQueryOperator
     */
    public void setQueryOperator(int newQueryOperator)
        throws WTPropertyVetoException
    {
        queryOperator = newQueryOperator;
    }

    /**
     * Constructor.
     * 
     * @param role
     *            Role
     * @param slot
     *            Slot
     * @param definition
     *            AttributeDefDefaultView
     * @param value
     *            AbstractValueView
     * @param queryOperator
     *            Like query operator
     */
    public LikeQFElementValueDefaultView(int role, ObjectIdentifier slot, AttributeDefDefaultView definition, AbstractValueView value, int queryOperator)
        throws CSMClassificationNavigationException
    {
        super(role, slot);
        initResource();

        // The definition check runs only when both a definition and a value are given; a mismatch
        // raises message key "5".
        if (definition != null && value != null)
        {
            if (!definition.isPersistedObjectEqual(value.getDefinition()))
            {
                throw new CSMClassificationNavigationException(RESOURCE, "5", null);
            }
        }
        try
        {
            // Going through the setters turns any veto into a
            // CSMClassificationNavigationException.
            setValue(value);
            setQueryOperator(queryOperator);
        }
        catch (WTPropertyVetoException e)
        {
            logger.trace(e.getLocalizedMessage(), e);
            throw new CSMClassificationNavigationException(e.getMessage());
        }
    }

    /**
     * No Argument Constructor.
     */
    public LikeQFElementValueDefaultView()
    {
        super();
        // Needed here too so an instance built for deserialization still has its error message.
        initResource();
    }

    /**
     * Update a LikeQFElementValueDefaultView
     * 
     * @param updateable
     *            CloneUpdateable
     */
    @Override
    public void update(CloneUpdateable updateable)
        throws WTException
    {
        if (!(updateable instanceof LikeQFElementValueDefaultView))
        {
            Object[] args = new Object[] {this.getClass().getName(), updateable.getClass().getName()};

            // Message key "3" receives both class names when the argument has a different type.
            throw new WTException(RESOURCE, "3", args);
        }

        super.update(updateable);
        LikeQFElementValueDefaultView eV = (LikeQFElementValueDefaultView) updateable;

        queryOperator = eV.queryOperator;
        if (eV.value != null)
        {
            // The value is cloned so that later edits to the source's value do not reach this
            // object.
            value = (AbstractValueView) eV.value.clone();
        }
        else
        {
            value = null;
        }

    }

    @Override
    public Object clone()
    {
        LikeQFElementValueDefaultView copy = (LikeQFElementValueDefaultView) super.clone();
        if (copy == null)
        {
            // A null from super.clone is passed on unchanged.
            return null;
        }

        copy.queryOperator = queryOperator;
        if (value != null)
        {
            // Deep-copies the value only when it is non-null.
            copy.value = (AbstractValueView) value.clone();
        }

        return copy;
    }

    /**
     * Builds a search expression for this query element.
     * 
     * @param objectDef
     *            the current object's attribute definition
     * @param propertyDef
     *            the value attribute associated with the search value (could be
     *            different from <code>objectDef</code>)
     * 
     * @return a search expression suitable for incorporation into a search
     *         criteria object.
     */
    @Override
    public AbstractAttributeSearchExp getSearchExpression(AttributeDefDefaultView objectDef, AttributeDefDefaultView propertyDef)
        throws CSMQueryException
    {
        AbstractAttributeSearchExp searchExp = null;
        String escStr = null;

        // Value for a query
        Object queryValue = getQueryObjectFromValue(value);

        // With no query value there is no criterion, and null is returned instead of an
        // expression.
        if (queryValue == null)
        {
            return null;
        }
        if (!(queryValue instanceof String))
        {
            // LIKE works only on strings, so any other type is rejected with the localized
            // message.
            throw new CSMQueryException(exceptionMessageLikeNotString);
        }

        // Escaping runs before the wildcards are added, so the added % stay wildcards. Example:
        // "5%_a" becomes "5\%\_a", and with OPERATOR_CONTAINS it becomes "%5\%\_a%".
        escStr = escapeSpecialCharacters((String) queryValue);

        switch (queryOperator)
        {
            case OPERATOR_CONTAINS :
                escStr = "%" + escStr + "%";
                break;
            case OPERATOR_STARTS_WITH :
                escStr = escStr + "%";
                break;
            case OPERATOR_ENDS_WITH :
                escStr = "%" + escStr;
                break;
            case OPERATOR_EXACT :
            // OPERATOR_EXACT and any unknown code add no wildcards, so the whole value must match
            // literally.
            default :
        }

        try
        {
            SimpleValue searchValue = new SimpleValue(escStr);
            // isNot, inherited from the superclass, selects NOT_LIKE instead of LIKE.
            if (!isNot())
            {
                UnaryOperator searchOperator = UnaryOperator.LIKE;
                // The escape string must match the prefix used in escapeSpecialCharacters, or
                // escaped characters would be read as wildcards.
                searchOperator.setLikeEscapeString(escChar);
                searchExp = getSearchExpression(objectDef, propertyDef, searchOperator, searchValue);
            }
            else
            {
                UnaryOperator searchOperator = UnaryOperator.NOT_LIKE;
                searchOperator.setLikeEscapeString(escChar);
                searchExp = getSearchExpression(objectDef, propertyDef, searchOperator, searchValue);
            }
        }
        catch (WTPropertyVetoException e)
        {
            logger.trace(e.getLocalizedMessage(), e);
            // Veto failures are reported to callers as query exceptions.
            throw new CSMQueryException(e.getMessage());
        }

        return searchExp;
    }

    @Override
    public String getLocalizedDisplayString()
    {
        if (value != null)
        {
            // The display text is taken entirely from the value; with no value it is null.
            return value.getLocalizedDisplayString();
        }
        return null;
    }

    private boolean readVersion_2735552476757460343L(ObjectInput input, long readUID, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        // When hasVersionRead is true, readOldVersion has already read the superclass state, so
        // only this class's fields remain.
        if (!hasVersionRead)
        {
            super.readExternal(input);
        }
        queryOperator = input.readInt();
        value = (AbstractValueView) input.readObject();
        return (true);
    }

    protected void initResource()
    {
        // Use for query exception
        try
        {
            // The bundle is loaded once with the current context locale and then shared; the
            // message itself is still looked up for each instance.
            if (queryResource == null)
            {
                queryResource = ResourceBundle.getBundle(QUERY_RESOURCE, WTContext.getContext().getLocale());
            }

            exceptionMessageLikeNotString = queryResource.getString("ex01");

        }
        catch (MissingResourceException e)
        {
            logger.trace(e.getLocalizedMessage(), e);
            // If the bundle or key is missing, a fixed English message is used so construction
            // does not fail.
            exceptionMessageLikeNotString = "Non string value type for LIKE query";
        }
    }

    /**
     * Escape special characters
     */
    public static String escapeSpecialCharacters(String input)
    {
        // In the worst case every character is escaped, doubling the length. For example, "%%"
        // needs 4 chars. count tracks how many are used. A null input throws at input.length().
        char[] output = new char[input.length() * 2];
        int count = 0;

        for (int i = 0; i < input.length(); i++)
        {
            boolean isSpecialChar = false;

            // Stops at the first match, so each special character gets exactly one escape prefix.
            for (int j = 0; j < spChars.length(); j++)
            {
                if (input.charAt(i) == spChars.charAt(j))
                {
                    isSpecialChar = true;
                    output[count++] = escChar.charAt(0);
                    output[count++] = input.charAt(i);
                    break;
                }
            }

            if (!isSpecialChar)
            {
                output[count++] = input.charAt(i);
            }
        }
        // Only the filled prefix is returned; an empty input yields an empty string.
        return new String(output, 0, count);
    }
}
