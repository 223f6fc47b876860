package wt.ixb.schema.ixbmapping.util.id;

public class SimpleUIDGenerator implements IdGenerator {
}
