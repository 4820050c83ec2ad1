package org.obsara.mmcomp.utils;

import org.obsara.adom.ADOM;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.exception.ExceptionUtils;
import org.obsara.page.PageUtils;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/** The data service which returns xml using external xml. Can be url or a file */ public class ExternalXmlDataService implements DataService { public ExternalXmlDataService () {} public void doService (ADOM adom, DataServiceContext dsc) throws ServiceException { adom.clear(); ObsaRaRequest request = dsc.getRequest(); DataSourceConfig dsconfig = dsc.getDataSourceConfig(); try { ExternalXml exml = new ExternalXml (dsconfig, request, dsc.logger); adom.setXmlExplicit (exml.getXml()); } catch (Exception e) { String trace = ExceptionUtils.getStackTrace (e); trace = PageUtils.encodeXMLElementValue (trace); adom.setXmlExplicit ("<exception-trace>" + trace + "</exception-trace>"); } } /* end do service */ } // END OF CLASS
