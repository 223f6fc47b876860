package com.ptc.windchill.annotations.metadata;

public @interface TableProperties {

   String tableName() default "";

   String tableSpaceName() default "";

   OracleTableSize oracleTableSize() default OracleTableSize.SMALL;

   String compositeIndex1() default "";

   String compositeIndex2() default "";

   String compositeIndex3() default "";

   String compositeIndex4() default "";

   String compositeIndex10() default "";

   String compositeIndex11() default "";

   String compositeIndex12() default "";

   String compositeIndex13() default "";

   String compositeUnique1() default "";

   String compositeUnique2() default "";
}
