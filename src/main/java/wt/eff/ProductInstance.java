package wt.eff;

public interface ProductInstance extends EffContext {
}
