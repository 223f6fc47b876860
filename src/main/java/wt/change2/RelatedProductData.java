package wt.change2;

import wt.fc.BinaryLink;
import wt.util.WTPropertyVetoException;

public interface RelatedProductData extends BinaryLink {

    public String getDescription();

    public void setDescription(String description) throws WTPropertyVetoException;
}
