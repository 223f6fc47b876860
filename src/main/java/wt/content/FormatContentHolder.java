package wt.content;

public interface FormatContentHolder extends ContentHolder {
}
