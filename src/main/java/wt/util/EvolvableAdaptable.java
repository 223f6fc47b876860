package wt.util;

public interface EvolvableAdaptable {

   public Object toEvolvable();
}
