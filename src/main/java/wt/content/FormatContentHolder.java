package wt.content;

import wt.util.WTPropertyVetoException;

public interface FormatContentHolder extends ContentHolder {

    public DataFormatReference getFormat();

    public void setFormat(DataFormatReference format) throws WTPropertyVetoException;

    public ContentItem getPrimary();

    public void setPrimary(ContentItem primary) throws WTPropertyVetoException;
}
