package org.obsara.mmcomp.ajax;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The response string that AjaxResponse builds for the browser. */
public class AjaxResponseTest {

  @Test
  public void aStyleNameLongerThanEightCharactersIsWrittenWhole() {
    AjaxResponse response = new AjaxResponse();
    response.setAreas(new ArrayList());
    response.addStyle("x0headline", "color:red");
    assertTrue(response.getResponseString().contains(".x0headline{color:red}"));
  }
}
