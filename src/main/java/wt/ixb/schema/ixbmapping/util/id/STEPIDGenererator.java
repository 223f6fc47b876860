package wt.ixb.schema.ixbmapping.util.id;

public class STEPIDGenererator implements IdGenerator {
}
