package wt.vc.views;

import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ViewHelper {

    public static final ViewService service = ServiceFactory.getService(ViewService.class);

    public static boolean areViewVariationsDifferent(ViewManageable first, ViewManageable second) {
        return !sameKey(first.getView(), second.getView())
            || !same(first.getVariation1(), second.getVariation1())
            || !same(first.getVariation2(), second.getVariation2());
    }

    public static void assignToView(ViewManageable manageable, View view) throws WTException {
        try {
            manageable.setView(ViewReference.newViewReference(view));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public static View getView(ViewManageable manageable) {
        ViewReference reference = manageable.getView();
        return reference == null ? null : (View) reference.getObject();
    }

    public static EnumeratedType getVariation(ViewManageable manageable, Class variationClass) {
        if (Variation1.class.equals(variationClass))
            return manageable.getVariation1();
        if (Variation2.class.equals(variationClass))
            return manageable.getVariation2();
        throw new IllegalArgumentException(String.valueOf(variationClass));
    }

    public static QuerySpec appendWhereView(QuerySpec querySpec, Class targetClass, int[] indices, ViewReference view, boolean ignoreNull) throws WTException {
        if (view == null && ignoreNull)
            return querySpec;
        String attribute = ViewManageable.VIEW + ".key.id";
        appendCondition(querySpec, view == null ? new SearchCondition(targetClass, attribute, SearchCondition.IS_NULL)
            : new SearchCondition(targetClass, attribute, SearchCondition.EQUAL, Long.valueOf(view.getKey().getId())), indices);
        return querySpec;
    }

    public static QuerySpec appendWhereVariation(QuerySpec querySpec, Class targetClass, int[] indices, Class variationClass, EnumeratedType variation, boolean ignoreNull) throws WTException {
        if (variation == null && ignoreNull)
            return querySpec;
        String attribute;
        if (Variation1.class.equals(variationClass))
            attribute = "variation1";
        else if (Variation2.class.equals(variationClass))
            attribute = "variation2";
        else
            throw new IllegalArgumentException(String.valueOf(variationClass));
        appendCondition(querySpec, variation == null ? new SearchCondition(targetClass, attribute, SearchCondition.IS_NULL)
            : new SearchCondition(targetClass, attribute, SearchCondition.EQUAL, variation.toString()), indices);
        return querySpec;
    }

    private static void appendCondition(QuerySpec querySpec, SearchCondition condition, int[] indices) throws WTException {
        if (querySpec.getConditionCount() > 0)
            querySpec.appendAnd();
        querySpec.appendWhere(condition, indices);
    }

    private static boolean sameKey(ViewReference first, ViewReference second) {
        ObjectIdentifier firstKey = first == null ? null : first.getKey();
        ObjectIdentifier secondKey = second == null ? null : second.getKey();
        return same(firstKey, secondKey);
    }

    private static boolean same(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
