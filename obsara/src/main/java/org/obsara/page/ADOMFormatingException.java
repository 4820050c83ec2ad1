/*
 * Page generation exception whose three constructors forward a root cause, a message, or a message
 * with arguments and cause to the parent.
 */
package org.obsara.page;

public class ADOMFormatingException extends PageGenerationException
{
   public ADOMFormatingException(Exception rootCause)
   {
      super(rootCause);
   }

   public ADOMFormatingException(String messsage)
   {
      super(messsage);
   }

   public ADOMFormatingException(String messsage, String[] arguments, Exception rootCause)
   {
      super(messsage, arguments, rootCause);
   }

   
}
