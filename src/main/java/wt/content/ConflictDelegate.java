package wt.content;

public interface ConflictDelegate {

    public boolean assertConflict(ContentHolder holder);
}
