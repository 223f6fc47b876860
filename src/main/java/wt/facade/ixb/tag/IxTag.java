package wt.facade.ixb.tag;

public interface IxTag {

    public IxTagType getTagType();

    public String getValue();
}
