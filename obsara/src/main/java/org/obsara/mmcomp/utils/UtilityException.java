/*
 * Service exception whose constructors forward to the parent; only the three-argument form also
 * sets the resource bundle "mor_utils" for its message.
 */
package org.obsara.mmcomp.utils;

import org.obsara.servlet.ServiceException;

public class UtilityException extends ServiceException
{
   public UtilityException(Exception rootCause)
   {
      super(rootCause);
   }

   public UtilityException(String messsage)
   {
      super(messsage);
   }

   public UtilityException(String messsage, String[] arguments, Exception rootCause)
   {
      super(messsage, arguments, rootCause);

      this.setResBundleName("mor_utils");
   }

    
}
