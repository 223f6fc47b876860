package wt.ixb.schema.ixbmapping.util.id;

public class DefaultIDGenerator implements IdGenerator {
}
