package com.fenrinex.hrs.web

import java.util.function.Function

// Adapts a Kotlin function to java.util.function.Function.
internal class CorporationRestApiSamFunction(private val function: (Any?) -> Any?)
  : Function<Any?, Any?> {

   /**
    * Passes the argument and the result straight through, and either may be null.
    */
   override fun apply(o: Any?): Any? {
      return function(o)
   }

}
