package wt.part;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;
import wt.vc.views.View;

public class WTPartEffectivityConfigSpec implements Serializable {

    static final long serialVersionUID = 1;

    View view;

    public View getView() {
        return view;
    }

    public void setView(View view) throws WTPropertyVetoException {
        this.view = view;
    }
}
