package wt.clients.iba.container;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NewValueCreator {

    private NewValueCreator() {
    }

    public static Object createNewValueObject(AttributeDefDefaultView definition) throws WTException {
        try {
            if (definition instanceof StringDefView) {
                StringValueDefaultView value = new StringValueDefaultView();
                value.setStringDefinition((StringDefView) definition);
                return value;
            }
            if (definition instanceof IntegerDefView) {
                IntegerValueDefaultView value = new IntegerValueDefaultView();
                value.setIntegerDefinition((IntegerDefView) definition);
                return value;
            }
            if (definition instanceof FloatDefView) {
                FloatValueDefaultView value = new FloatValueDefaultView();
                value.setFloatDefinition((FloatDefView) definition);
                return value;
            }
            if (definition instanceof BooleanDefView) {
                BooleanValueDefaultView value = new BooleanValueDefaultView();
                value.setBooleanDefinition((BooleanDefView) definition);
                return value;
            }
            if (definition instanceof TimestampDefView) {
                TimestampValueDefaultView value = new TimestampValueDefaultView();
                value.setTimestampDefinition((TimestampDefView) definition);
                return value;
            }
            if (definition instanceof URLDefView) {
                URLValueDefaultView value = new URLValueDefaultView();
                value.setUrlDefinition((URLDefView) definition);
                return value;
            }
            if (definition instanceof RatioDefView) {
                RatioValueDefaultView value = new RatioValueDefaultView();
                value.setRatioDefinition((RatioDefView) definition);
                return value;
            }
            if (definition instanceof UnitDefView) {
                UnitValueDefaultView value = new UnitValueDefaultView();
                value.setUnitDefinition((UnitDefView) definition);
                return value;
            }
            if (definition instanceof ReferenceDefView) {
                ReferenceValueDefaultView value = new ReferenceValueDefaultView();
                value.setReferenceDefinition((ReferenceDefView) definition);
                return value;
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        throw new WTException("No value kind for attribute definition " + definition);
    }
}
