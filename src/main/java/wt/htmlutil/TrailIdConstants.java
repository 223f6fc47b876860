package wt.htmlutil;

public interface TrailIdConstants {
}
