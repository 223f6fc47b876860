package wt.eff;

public interface ProductInstance extends EffContext {

    java.sql.Timestamp getBuildDate();
}
