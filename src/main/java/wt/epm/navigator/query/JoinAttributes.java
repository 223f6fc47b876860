package wt.epm.navigator.query;

public final class JoinAttributes
{
   private JoinAttributes()
   {
   }

   public static class Reference implements JoinAttribute
   {
      private final String reference;

      public Reference(String reference)
      {
         this.reference = reference;
      }

      @Override
      public String getPOMAttribute(FromClass fromClass)
      {
         return reference + ".key.id";
      }

      @Override
      public String getPOMClassNameAttribute(FromClass fromClass)
      {
         return reference + ".key.classname";
      }

      @Override
      public boolean equals(Object o)
      {
         return o instanceof Reference && reference.equals(((Reference) o).reference);
      }

      @Override
      public int hashCode()
      {
         return reference.hashCode();
      }

      @Override
      public String toString()
      {
         return reference;
      }
   }
}
