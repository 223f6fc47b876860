package wt.httpgw;

public class EncodingConverter extends wt.util.EncodingConverter {

   public EncodingConverter() {
      super();
   }
}
