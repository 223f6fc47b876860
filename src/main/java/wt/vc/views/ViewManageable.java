package wt.vc.views;

import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface ViewManageable extends Iterated {

    public static final String VIEW = "view";
    public static final String VARIATION1 = "variation1";
    public static final String VARIATION2 = "variation2";

    public ViewReference getView();

    public void setView(ViewReference view) throws WTPropertyVetoException;

    public Variation1 getVariation1();

    public void setVariation1(Variation1 variation1) throws WTPropertyVetoException;

    public Variation2 getVariation2();

    public void setVariation2(Variation2 variation2) throws WTPropertyVetoException;

    public default String getViewName() {
        ViewReference view = getView();
        return (view == null) ? null : view.getName();
    }
}
