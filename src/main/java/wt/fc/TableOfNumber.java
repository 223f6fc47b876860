package wt.fc;

public final class TableOfNumber implements DatastoreArray<java.math.BigDecimal>
{
}
