/*
 * Builds the ADOM for an AJAX data source request. A page data request with the given name is
 * looked up in the page configuration of the request's scope; when found, it supplies the real
 * data source name, the builder parameters and the extra-item rules. Without a data source
 * configuration, an existing ADOM of that name is used; otherwise a new one is built. In both
 * cases the listed leaf nodes are encrypted, and the extra items go into a copy.
 */
package org.obsara.mmcomp.ajax;

import java.util.ArrayList;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.adom.ADOMUtils;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.datasrc.DataSrcUtils;
import org.obsara.datasrc.RefreshDataSource;
import org.obsara.log.DummyLogger;
import org.obsara.page.PageDataRequest;
import org.obsara.page.PageManager;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

/**
 * Some static methods that belong nowhere in particular
 */

public class Utils {

  /**
   * nodesToEncrypt is a comma-separated list of "name" or "name/key" entries, or null to encrypt
   * nothing. Any exception, including the DATASOURCE_MISSING one raised below, leaves as a new
   * AjaxException that wraps it.
   */
  protected static ADOM generateADOM(String dsname, ObsaRaRequest request, String nodesToEncrypt) throws AjaxException {
    try {
      ADOM adom = new ADOM();
      PageDataRequest pdr = null;
      String pageName = request.getConfigurationScope();
      // Any failure here is swallowed, so a missing page or data request just leaves pdr null and
      // dsname is used as given.
      try {
        pdr = PageManager.getPageInfo(request, pageName).getPageConfig().getDataRequests().getDataRequest(dsname, request);
      }
      catch (Exception ex) {}
      if (pdr != null)
        dsname = pdr.getDataSourceName(request);

      DataSourceConfig dsconfig;
      try {
        dsconfig = DataSourceManager.getDataSourceConfig(request, dsname);
      }
      catch (ConfigurationException ex) {
        throw new AjaxException(ex);
      }

      String adomName = (dsconfig == null)
                        ? dsname
                        : DataSrcUtils.getAdomName(pdr, dsconfig, request.getLanguage());
      
      if ( dsconfig == null ) {
        adom = ADOMUtils.findADOM(request, adomName);
        if ( adom != null ) {
          if ( nodesToEncrypt != null ) {
            encryptNodes(adom, nodesToEncrypt);
          }
          adom = applyPdr(request, adom, pdr);
          return adom;
        }
        throw new AjaxException("DATASOURCE_MISSING", new String[] {dsname}, null);
      }

      // take care we have cached adoms refreshed
      RefreshDataSource.refresh(request);

      ADOMBuilder builder = new ADOMBuilder(request,  dsconfig,  new DummyLogger());
      if (pdr != null) {
        builder.setPageDataRequest(pdr);
        builder.setCallParameters(pdr.getParams());
      }

      builder.setAdomName(adomName);
      try {
        // THIS_DSNAME sits in the variable pool only while the builder runs; the finally removes
        // it even when build throws.
        request.getVPool().put("THIS_DSNAME", dsname);
        adom =  builder.build();
      }
      finally {
        request.getVPool().remove("THIS_DSNAME");
      }

      if (adom != null) {
        if ( nodesToEncrypt != null ) {
          encryptNodes(adom, nodesToEncrypt);
        }
      }
      adom = applyPdr(request, adom, pdr);
      return adom;
    }
    catch (Exception ex) {
      throw new AjaxException(ex);
    }
  }

  /**
   * Returns the given ADOM when there is no page data request or nothing to add; otherwise every
   * addition goes into one clone, and the given ADOM is not modified. Example: add-if-empty on an
   * empty root, with 2 before and 1 after, gives the item order before, before, empty, after. The
   * empty item is added first, and before-items are pushed to the top.
   */
  private static ADOM applyPdr(ObsaRaRequest request, ADOM adom, PageDataRequest pdr)
      throws ConfigParameterException, CloneNotSupportedException {
    if ( pdr == null ) {
      return adom;
    }
    ADOM clone = null;
    if (pdr.getAddItemIfEmpty(request)) {
      if ( clone == null ) {
        clone = (ADOM)adom.clone();
      }
      if (clone.getRootNode().getNodeCount() == 0) {
        ADOMNode item = new ADOMNode("item");
        item.addAttribute("extra", "empty");
        clone.getRootNode().addNode(item);
      }
    }
    int cnt = pdr.getExtraItemsBefore(request);
    if (cnt > 0) {
      if ( clone == null ) {
        clone = (ADOM)adom.clone();
      }
      for (int i=0; i<cnt; i++) {
        ADOMNode item = new ADOMNode("item");
        item.addAttribute("extra", "before");
        clone.getRootNode().addNodeToTop(item);
      }
    }
    cnt = pdr.getExtraItemsAfter(request);
    if (cnt > 0) {
      if ( clone == null ) {
        clone = (ADOM)adom.clone();
      }
      for (int i=0; i<cnt; i++) {
        ADOMNode item = new ADOMNode("item");
        item.addAttribute("extra", "after");
        clone.getRootNode().addNode(item);
      }
    }
    return clone == null ? adom : clone;
  }

  /**
   * Splits the list into parallel name and key arrays. An entry without '/' uses its own name as
   * key, so "card/k1,pin" gives names card, pin and keys k1, pin.
   */
  private static void encryptNodes(ADOM adom, String nodesToEncrypt) {
    ArrayList nameList = new ArrayList();
    ArrayList keyList = new ArrayList();
    StringParser parser = new StringParser(nodesToEncrypt,  ',');
    parser.trimmed();
    while ( parser.hasMore() ) {
      String name = parser.nextItem();
      String key = XString.after(name,  '/',  null);
      if ( key == null ) {
        key = name;
      }
      else {
        name = XString.before(name,  '/');
      }
      nameList.add(name);
      keyList.add(key);
    }
    String[] nodeNames = new String[nameList.size()];
    String[] keys = new String[nameList.size()];
    nameList.toArray(nodeNames);
    keyList.toArray(keys);
    _encryptNodes(adom.getRootNode(), nodeNames, keys);
  }

  /**
   * Walks the tree depth first and encrypts only leaves (nodes without child nodes) whose name
   * matches. The key is the entry's key followed by the system request-parameter encryption key. A
   * name listed twice is encrypted once per entry, the second time over the first result.
   */
  private static void _encryptNodes(ADOMNode node, String[] nte, String[] keys ) {
    if ( node.getNodeCount() > 0 ) {
      Iterator itr = node.getNodes();
      while ( itr.hasNext() ) {
        _encryptNodes((ADOMNode)itr.next(), nte, keys);
      }
    }
    else {
      String nodeName = node.getName();
      for ( int i=0; i < nte.length; i++ ) {
        if ( nodeName.equals(nte[i]) ) {
          String nodeValue = node.getValue();
          String key = keys[i] +SystemConfig.requestParametersEncryptionKey();
          String encValue = SystemContext.encryptor().encrypt(nodeValue, key);
          node.setValue(encValue);
        }
      }
    }
  }

} // Utils
