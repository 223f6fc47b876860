package wt.epm.build;

import java.io.Serializable;
import java.util.ArrayList;

import wt.part.Quantity;
import wt.part.WTPartMaster;
import wt.util.WTPropertyVetoException;

public class AdditionalLinkInfo implements Serializable {

    static final long serialVersionUID = 1;

    private WTPartMaster childMaster;
    private Quantity quantity;
    private ArrayList referenceDesignator;

    public AdditionalLinkInfo(WTPartMaster childMaster, Quantity quantity, ArrayList referenceDesignator) {
        this.childMaster = childMaster;
        this.quantity = quantity;
        this.referenceDesignator = referenceDesignator;
    }

    public WTPartMaster getChildMaster() {
        return childMaster;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public ArrayList getReferenceDesignator() {
        return referenceDesignator;
    }

    public void setReferenceDesignator(ArrayList referenceDesignator) throws WTPropertyVetoException {
        this.referenceDesignator = referenceDesignator;
    }
}
