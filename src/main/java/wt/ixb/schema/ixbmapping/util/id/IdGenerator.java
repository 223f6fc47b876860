package wt.ixb.schema.ixbmapping.util.id;

public interface IdGenerator {
}
