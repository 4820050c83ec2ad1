/*
 * Service exception for this module; the message-key constructor also names the "mor_xmlservices"
 * resource bundle for that key and its arguments.
 */
package com.dalneto.mmcomp.xmlservices;

import org.obsara.servlet.ServiceException;

public class XMLServicesException extends ServiceException {
   public XMLServicesException(Exception wrappedException) {
      super(wrappedException);
   }

   public XMLServicesException(String message) {
      super(message);
   }

   public XMLServicesException(String msg, String[] args, Exception e) {
      super(msg, args, e);
      setResBundleName("mor_xmlservices");
   }
}
