package wt.csm.navigation.litenavigation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.csm.query.CSMQueryException;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.lite.CloneUpdateable;
import wt.pds.PDSObjectInput;
import wt.query.specification.AbstractAttributeSearchExp;
import wt.query.specification.AttributeSearchExp;
import wt.query.specification.SimpleValue;
import wt.query.specification.UnaryOperator;
import wt.util.WTException;

public abstract class AbstractQFElementValueView implements CloneUpdateable, Externalizable
{
    private static final String RESOURCE = "wt.csm.navigation.litenavigation.litenavigationResource";
    private static final String CLASSNAME = AbstractQFElementValueView.class.getName();
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 3604791262386476722L;
    protected static final long OLD_FORMAT_VERSION_UID = -8489367084136862289L;

    private int role;
    private ObjectIdentifier slot;
    private boolean not;

    protected AbstractQFElementValueView()
    {
    }

    protected AbstractQFElementValueView(int role, ObjectIdentifier slot)
    {
        this.role = role;
        this.slot = slot;
    }

    public int getRole()
    {
        return role;
    }

    public ObjectIdentifier getSlot()
    {
        return slot;
    }

    public boolean isNot()
    {
        return not;
    }

    public void setNot(boolean not)
    {
        this.not = not;
    }

    public abstract AbstractAttributeSearchExp getSearchExpression(AttributeDefDefaultView objectDef, AttributeDefDefaultView propertyDef)
        throws CSMQueryException;

    public abstract String getLocalizedDisplayString();

    protected AbstractAttributeSearchExp getSearchExpression(AttributeDefDefaultView objectDef, AttributeDefDefaultView propertyDef, UnaryOperator operator, SimpleValue value)
    {
        AttributeDefDefaultView definition = (propertyDef != null) ? propertyDef : objectDef;
        return new AttributeSearchExp(definition.getName(), operator, value, false);
    }

    protected Object getQueryObjectFromValue(AbstractValueView value)
    {
        if (value instanceof StringValueDefaultView)
        {
            return ((StringValueDefaultView) value).getValue();
        }
        if (value instanceof URLValueDefaultView)
        {
            return ((URLValueDefaultView) value).getValue();
        }
        if (value instanceof IntegerValueDefaultView)
        {
            return Long.valueOf(((IntegerValueDefaultView) value).getValue());
        }
        if (value instanceof FloatValueDefaultView)
        {
            return Double.valueOf(((FloatValueDefaultView) value).getValue());
        }
        if (value instanceof UnitValueDefaultView)
        {
            return Double.valueOf(((UnitValueDefaultView) value).getValue());
        }
        if (value instanceof RatioValueDefaultView)
        {
            return Double.valueOf(((RatioValueDefaultView) value).getValue());
        }
        if (value instanceof TimestampValueDefaultView)
        {
            Timestamp timestamp = ((TimestampValueDefaultView) value).getValue();
            return timestamp;
        }
        if (value instanceof BooleanValueDefaultView)
        {
            return Boolean.valueOf(((BooleanValueDefaultView) value).isValue());
        }
        return null;
    }

    @Override
    public void update(CloneUpdateable updateable)
        throws WTException
    {
        if (!(updateable instanceof AbstractQFElementValueView))
        {
            Object[] args = new Object[] {this.getClass().getName(), updateable.getClass().getName()};
            throw new WTException(RESOURCE, litenavigationResource.UPDATE_CLASS_MISMATCH, args);
        }
        AbstractQFElementValueView element = (AbstractQFElementValueView) updateable;
        role = element.role;
        slot = element.slot;
        not = element.not;
    }

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeInt(role);
        output.writeObject(slot);
        output.writeBoolean(not);
    }

    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(AbstractQFElementValueView object, ObjectInput input, long readUID, boolean isInitialized, boolean hasVersionRead)
        throws IOException, ClassNotFoundException
    {
        if (readUID == EXTERNALIZATION_VERSION_UID)
        {
            role = input.readInt();
            slot = (ObjectIdentifier) input.readObject();
            not = input.readBoolean();
            return true;
        }
        if (readUID == OLD_FORMAT_VERSION_UID)
        {
            role = input.readInt();
            slot = (ObjectIdentifier) input.readObject();
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return true;
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
