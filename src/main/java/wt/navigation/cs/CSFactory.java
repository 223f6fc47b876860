/*
 * Creates collection kind and context objects and obtains the collection service by loading
 * implementation classes by name at runtime and casting them to the CS interfaces. The service is
 * looked up once in the static initializer and kept in a public static field. Any failure is
 * printed and leaves a null result.
 */
package wt.navigation.cs;

import wt.services.ServiceFactory;

public class CSFactory
{
  public static CSCollectionService service = null;

  public static CSCollectionKind newCollectionKind()
  {
    CSCollectionKind collectionKind = null;
    try {
      Class c = Class.forName("com.ptc.core.htmlcomp.collection.engine.CollectionKind");
      // newInstance needs an accessible no-argument constructor; any exception here, including a
      // failed cast, returns null.
      collectionKind = (CSCollectionKind) c.newInstance(); } catch (Exception e) {
      e.printStackTrace();
    }
    return collectionKind;
  }

  public static CSCollectionContext newCollectionContext() {
    CSCollectionContext ctx = null;
    try {
      Class c = Class.forName("com.ptc.core.htmlcomp.collection.engine.CollectionContext");
      ctx = (CSCollectionContext) c.newInstance(); } catch (Exception e) {
      e.printStackTrace();
    }
    return ctx;
  }

  public static CSCollectionService getCSService()
  {
    return service;
  }

  static
  {
    try {
      Class c = Class.forName("com.ptc.core.htmlcomp.collection.engine.UICollectionService");
      service = (CSCollectionService) ServiceFactory.getService(c);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
