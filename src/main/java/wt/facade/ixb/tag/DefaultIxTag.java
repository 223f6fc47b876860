package wt.facade.ixb.tag;

import java.io.Serializable;
import java.util.Objects;

public class DefaultIxTag implements IxTag, Serializable {
    private static final long serialVersionUID = 1L;

    private final IxTagType tagType;
    private final String value;

    public DefaultIxTag(IxTagType tagType, String value) {
        this.tagType = tagType;
        this.value = value;
    }

    @Override
    public IxTagType getTagType() {
        return tagType;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IxTag)) {
            return false;
        }
        IxTag other = (IxTag) obj;
        return tagType == other.getTagType() && Objects.equals(value, other.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(tagType, value);
    }

    @Override
    public String toString() {
        return tagType + "=" + value;
    }
}
