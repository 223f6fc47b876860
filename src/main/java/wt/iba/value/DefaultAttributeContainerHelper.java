package wt.iba.value;

import java.util.ArrayList;
import java.util.List;

import wt.iba.value.litevalue.AbstractValueView;

public final class DefaultAttributeContainerHelper {

    private DefaultAttributeContainerHelper() {
    }

    public static AbstractValueView[] getUnclonedAttributeValues(DefaultAttributeContainer container) {
        return container.getAttributeValues();
    }

    public static AbstractValueView[] getUnclonedAttributeValuesByState(DefaultAttributeContainer container, int state) {
        List<AbstractValueView> result = new ArrayList<AbstractValueView>();
        addByState(result, container.getAttributeValues(), state);
        addByState(result, container.getDeletedAttributeValues(), state);
        return result.toArray(new AbstractValueView[result.size()]);
    }

    private static void addByState(List<AbstractValueView> result, AbstractValueView[] views, int state) {
        for (int i = 0; i < views.length; i++) {
            if (views[i].getState() == state && !result.contains(views[i])) {
                result.add(views[i]);
            }
        }
    }
}
