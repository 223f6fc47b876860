package wt.vc.views;

import wt.fc.ObjectIdentifier;
import wt.services.ServiceFactory;

public class ViewHelper {

    public static final ViewService service = ServiceFactory.getService(ViewService.class);

    public static boolean areViewVariationsDifferent(ViewManageable first, ViewManageable second) {
        return !sameKey(first.getView(), second.getView())
            || !same(first.getVariation1(), second.getVariation1())
            || !same(first.getVariation2(), second.getVariation2());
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
