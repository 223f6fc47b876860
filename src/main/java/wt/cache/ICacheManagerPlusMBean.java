package wt.cache;

public interface ICacheManagerPlusMBean
{
  String getName();
}
