package wt.taglib.util;

public interface FallbackSubtag {
    void setFallback(String fallback);
}
