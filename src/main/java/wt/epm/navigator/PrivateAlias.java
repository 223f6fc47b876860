package wt.epm.navigator;

class PrivateAlias extends ClassAlias
{
   private static final long serialVersionUID = 1L;

   PrivateAlias(String name, String queryAlias)
   {
      super(name, queryAlias);
   }
}
