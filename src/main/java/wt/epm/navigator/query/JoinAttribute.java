package wt.epm.navigator.query;

public interface JoinAttribute
{
   JoinAttribute OBJECT = StandardJoinAttribute.OBJECT;
   JoinAttribute ROLE_A = StandardJoinAttribute.ROLE_A;
   JoinAttribute ROLE_B = StandardJoinAttribute.ROLE_B;
   JoinAttribute MASTER_REF = StandardJoinAttribute.MASTER_REF;
   JoinAttribute PREDECESSOR = StandardJoinAttribute.PREDECESSOR;

   /**
    * @return the attribute of the FROM class that holds the id of the joined object.
    */
   String getPOMAttribute(FromClass fromClass);

   /**
    * @return the attribute of the FROM class that holds the class name of the joined object.
    */
   String getPOMClassNameAttribute(FromClass fromClass);
}
