/*
 * Parses a comma-separated address string into JavaMail addresses. Each item goes into the valid
 * array, or, if building its address throws, into the invalid list as raw text. In an item of the
 * form "Name <addr>", the name becomes the personal part, encoded as iso-8859-1.
 */
package org.obsara.mmcomp.mailer;

import java.util.LinkedList;

import javax.mail.internet.InternetAddress;

import org.obsara.util.StringParser;
import org.obsara.util.XString;

/**
 * Parse an mail addresses string<br>
 * It check for the validity of the address. For incorrect addresses, it add them in the 'invalid' list.
 * Only valid one are in the 'valids' list.
 */

public class MailAddress {
  LinkedList invalids = null;
  InternetAddress[] ias = null;

  public MailAddress(String adresses) {
    LinkedList valids = new LinkedList();
    InternetAddress internetAddress;
    StringParser parser = new StringParser(adresses,  ',');
    while (parser.eos() == false) {
      String item = parser.nextItem();
      try {
        String person = XString.before(item, '<', "").trim();
        String addr = XString.after(item, '<');
        addr = XString.before(addr, '>');
        
        if ( person.length() > 0) {
          internetAddress = new InternetAddress(addr, person, "iso-8859-1");
        }
        else {
          internetAddress = new InternetAddress(addr);
        }
        
        valids.addLast(internetAddress);
      }
      catch (Exception e) {
        // The invalid list is created only on the first failure; getInvalids turns a null list
        // into an empty array.
        if ( invalids == null ) {
          invalids = new LinkedList();
        }
        invalids.addLast(item);
      }
    }
    // With no valid item, ias stays null: hasValidAddress is false and getAddresses returns null,
    // while getValids returns an empty array.
    if ( valids.size() > 0 ) {
      ias = new InternetAddress[valids.size()];
      valids.toArray(ias);
    }
  }

  public boolean hasValidAddress() {
    return (ias != null);
  }

  public InternetAddress[] getAddresses(){
    return ias;
  }

  public String[] getValids() {
    if ( ias == null ) {
      return new String[0];
    }
    else {
      String[] result = new String[ias.length];
      for ( int i=0; i<ias.length ; i++ ) {
        result[i] = ias[i].getAddress();
      }
      return result;
    }
  }

  public String[] getInvalids() {
    if ( invalids == null ) {
      return new String[0];
    }
    else {
      String[] result = new String[invalids.size()];
      invalids.toArray(result);
      return result;
    }
  }
}
