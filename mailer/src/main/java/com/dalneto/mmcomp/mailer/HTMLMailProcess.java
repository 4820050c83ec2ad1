/*
 * Builds one HTML mail per process record from configured parameters, a template looked up through
 * the page manager, and an XML document made from chosen record fields. Each mail is either sent
 * at once or queued for worker threads. prepare checks the licence, opens the mail session and
 * reads every parameter. By the send mode it then either starts MailThread workers sharing one
 * MailTask or opens a single transport. processRecord resolves the parameters per record and fills
 * a MailEntry, and finalizeProcess marks the task complete and closes the foreground connection.
 * prepare must run before processRecord, because the session and all parameter fields are set
 * there.
 */
package com.dalneto.mmcomp.mailer;

import com.dalneto.mmas.LicenceManager;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigurationException;
import org.obsara.mmcomp.mailer.Attachment;
import org.obsara.mmcomp.mailer.MailConnection;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailLogger;
import org.obsara.mmcomp.mailer.MailTask;
import org.obsara.mmcomp.mailer.MailerException;
import org.obsara.mmcomp.mailer.Utils;
import org.obsara.page.PageInfo;
import org.obsara.page.PageManager;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class HTMLMailProcess extends org.obsara.process.Process {
    /**
     * Queue and settings shared by every worker thread; it is flagged as HTML in initialize so the
     * workers choose the HTML sender.
     */
    private MailTask mailTask = null;
    private ConfigParameter toParam;
    private ConfigParameter ccParam;
    private ConfigParameter bccParam;
    private ConfigParameter subjectParam;
    private ConfigParameter messageParam;
    private ConfigParameter templateParam;
    private ConfigParameter variantParam;
    private ConfigParameter fieldsParam;
    private ConfigParameter attachsParam;
    private ConfigParameter sendParam;
    private ConfigParameter threadQParam;
    private ConfigParameter logfileParam;
    private String statusSymbol = null;

    /**
     * Number of worker threads started; zero means each mail is sent synchronously from
     * processRecord over the transport field.
     */
    int threadCount = 0;
    /**
     * Running counter that numbers entries from 1 in the order their records are processed.
     */
    int seqNr = 0;

    /**
     * True when any parameter holds script; it only decides whether the resolved values are logged
     * for each record.
     */
    private boolean hasMScript;

    private MailConnection mailConnection = null;
    private Session session = null;
    /**
     * Opened only when threadCount is zero; each worker thread holds its own connection instead.
     */
    private Transport transport = null;

    public void prepare() throws ProcessException {
        initialize();
    }

    private void initialize() throws ProcessException {
        if (logger.LEVEL1)
            logger.printres("*PROCESS_STARTED", callDef.getStepName());

        try {
            // The licence check comes before any connection is made, so an unlicensed run fails
            // without opening a session.
            if(!LicenceManager.getInstance().isLicenceValid("mor.Mailer.Extra", request)) {
        		throw new MailerExtraException("NO_LICENCE_AVAILABLE", new String[]{"mor.Mailer.Extra"}, null);
        	}
        	
            mailConnection = Utils.getMailConnection(processConfig, request);
            session = mailConnection.getSession(logger);

            toParam = processConfig.getParameter("to");
            ccParam = processConfig.getParameter("cc");
            bccParam = processConfig.getParameter("bcc");
            subjectParam = processConfig.getParameter("subject");
            messageParam = processConfig.getParameter("message");
            templateParam = processConfig.getParameter("template");
            variantParam = processConfig.getParameter("variant");
            fieldsParam = processConfig.getParameter("fields");
            attachsParam = processConfig.getParameter("attachs");
            sendParam = processConfig.getParameter("send");
            threadQParam = processConfig.getParameter("threadQ");
            logfileParam = processConfig.getParameter("logfile");

            // Symbol that receives the status of each synchronously sent entry, defaulting to
            // f:SEND_STATUS.
            statusSymbol = processConfig.getParameter("sendStatusSym").resolve(request).stringValue("f:SEND_STATUS");

            if (logger.LEVEL2) {
                logger.printres("*PROCESS_PARAMETERS_LINE");
                logger.printres("mor_mailer*TEXT_MAIL_PROCESS_PARAMETERS", new String[]{toParam + "", ccParam + "", bccParam + "", subjectParam + "", attachsParam + ""});
                logger.printres("HTML_MAIL_PROCESS_PARAMETERS_EXTRA", new String[]{templateParam + "", fieldsParam + ""});
                logger.printres("TEXT_MAIL_PROCESS_PARAMETERS_EXTRA", new String[]{sendParam + "", threadQParam + "", logfileParam + ""});
            }

            mailTask = new MailTask();
            mailTask.setHtmlMail(true);
            mailTask.setLogger(logger);

            // A log file is optional; when one is named, the task is given a MailLogger writing to
            // that output file.
            if (logfileParam.hasValue()) {
                File out = request.getOutputFile(logfileParam.resolve(request).stringValue(), "text/plain");
                mailTask.setMailLogger(new MailLogger(out));
            }

            // Send mode defaults to '1', and only '2' starts threads, whose count defaults to 1.
            // For example, send=2 with no threadQ gives one worker, and send=1 gives none.
            char sendMode = sendParam.resolve(request).charValue('1');
            threadCount = (sendMode == '2' ? threadQParam.resolve(request).intValue(1) : 0);

            // Each MailThread connects its own transport and starts running in its constructor, so
            // workers are already waiting on the empty task before any record arrives.
            for (int i = 0; i < threadCount; i++) {
                try {
                    new MailThread(session, "Thread-" + (i + 1), mailTask);
                } catch (Exception e) {
                    throw new ProcessException(e);
                }

                if (logger.LEVEL2)
                    logger.printres("THREAD_STARTED", (i + 1) + "");
            }

            // A cc parameter containing pause( is passed to the task, which takes its pause
            // settings from it; the cc parameter is then rebuilt from the text the task returns.
            String ccText = ccParam.toString();
            if (ccText != null && ccText.indexOf("pause(") > -1)
                ccParam = new ConfigParameter("cc", mailTask.setPauseSettings(ccText));

            hasMScript = toParam.hasMScript() ||
                    ccParam.hasMScript() ||
                    bccParam.hasMScript() ||
                    subjectParam.hasMScript() ||
                    messageParam.hasMScript() ||
                    templateParam.hasMScript() ||
                    variantParam.hasMScript() ||
                    fieldsParam.hasMScript() ||
                    attachsParam.hasMScript();

            // In foreground mode a single connection is opened here and reused for every record
            // until finalizeProcess closes it.
            if (threadCount == 0) {
                transport = session.getTransport();
                transport.connect();
            }
        } catch (MailerException e) {
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        } catch (MailerExtraException e) {
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        } catch (ConfigurationException e) {
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        } catch (NoSuchProviderException e) {
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        } catch (MessagingException e) {
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        }
    }

    /* (non-Javadoc)
     * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
     */
    public void processRecord(ProcessRecord rec) throws ProcessException {
        if (logger.LEVEL2)
            logger.printres("*PROCESSING_RECORD", rec.getIndex() + "");

        try {
            // Parameters are resolved again for each record so scripted values can differ per
            // mail; subject and message default to null, the others to an empty string.
            String to = toParam.resolve(request).stringValue("");
            String cc = ccParam.resolve(request).stringValue("");
            String bcc = bccParam.resolve(request).stringValue("");
            String subject = subjectParam.resolve(request).stringValue(null);
            String message = messageParam.resolve(request).stringValue(null);
            String template = templateParam.resolve(request).stringValue("");
            String variant = variantParam.resolve(request).stringValue("");
            String fields = fieldsParam.resolve(request).stringValue("");
            String attachs = attachsParam.resolve(request).stringValue("");

            if (hasMScript && logger.LEVEL3) {
                logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
                logger.printres("HTML_MAIL_PROCESS_PARAMETERS_EXTRA", new String[]{template, fields});
                logger.printres("mor_mailer*TEXT_MAIL_PROCESS_PARAMETERS", new String[]{to, cc, bcc, subject, attachs});
            }

            // The XML holds only the fields named in the fields parameter; with none listed it is
            // just <root></root>.
            String xml = buildXml(rec, fields);
            if (logger.LEVEL3)
                logger.print("XML : " + xml);

            Attachment[] attachments = Attachment.getAttachments(request, rec, attachs);
            // Throws when the template name is blank or not found, so such a record is neither
            // queued nor sent.
            Object templateObject = getTemplateObject(template, variant);

            MailEntry mailEntry = new MailEntry();
            mailEntry.seqnr = ++seqNr;
            // The sender address always comes from the mail connection, not from the record.
            mailEntry.from = mailConnection.getFromUser();
            mailEntry.to = to;
            mailEntry.cc = cc;
            mailEntry.bcc = bcc;
            mailEntry.message = message;
            mailEntry.subject = subject;
            mailEntry.xml = xml;
            mailEntry.attachs = attachments;
            mailEntry.object = templateObject;

            // A synchronous send writes its returned status into the status symbol for this
            // record; queued entries get no status here.
            if (threadCount == 0) {
                int status = sendEntry(mailEntry);
                request.getSymbolResolver().setValue(statusSymbol, status + "");
            } else {
                mailTask.addEntry(mailEntry);
            }
        } catch (Exception e) {
            // Marking the task complete on failure lets the workers finish the entries already
            // queued and exit instead of waiting for more.
            if (mailTask != null)
                mailTask.setEntriesComplete();

            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        }
    }

    private int sendEntry(MailEntry entry) throws Exception {
        return HTMLMailSender.send(session, transport, mailTask, entry, "Foreground Mailer");
    }

    /* (non-Javadoc)
     * @see org.obsara.process.Process#finalizeProcess()
     */
    public void finalizeProcess() throws ProcessException {
        // The task is marked complete first so that workers stop once the queue is empty. A
        // completion code above 8 clears the queue instead, dropping unsent entries, and returns
        // at once.
        if (mailTask != null) {
            mailTask.setEntriesComplete();
            if (getCompletionCode() > 8) {
                mailTask.clear();
                return;
            }
        }

        if (logger.LEVEL2)
            logger.printres("*PROCESS_FINALIZING", callDef.getStepName());

        // With workers, each thread closes its own transport when its loop ends, so only the
        // foreground connection is closed here.
        if (threadCount == 0)
            try {
                if (transport != null)
                    transport.close();
            } catch (Exception e) {
                if (logger.LEVEL1)
                    logger.printres("*EXCEPTION_OCCURED", e.getMessage());
                throw new ProcessException(e);
            }
    }

    /**
     * The entry's object becomes the page file for an HTML page, or a cached XSL transformer for
     * an XSL page; any other page type gives null.
     */
    private Object getTemplateObject(String template, String variant) throws Exception {
        if (template == null || template.trim().length() == 0)
            throw new MailerExtraException("TEMPLATE_NAME_EMPTY");

        // Backslashes become forward slashes, so a name such as mail\welcome is looked up as
        // mail/welcome.
        String localizedName = template.replace('\\', '/');

        PageInfo pInfo = PageManager.getPageInfo(request, localizedName, variant);

        if (pInfo == null)
            throw new MailerExtraException("TEMPLATE_NOT_FOUND", new String[]{localizedName, variant}, null);

        if (pInfo.isHtml())
            return pInfo.getPageFile();
        else if (pInfo.isXsl())
            return SystemContext.getXSLTransformerCache().getTransformer(pInfo.getPageFile());
        else {
            return null;
        }
    }

    /**
     * Wraps each listed field in a tag inside a root element, for example "f:NAME" with value
     * "A&B" becomes <root><NAME>A&amp;B</NAME></root>.
     */
    private String buildXml(ProcessRecord rec, String fields) throws Exception {
        StringBuffer sb = new StringBuffer(512);
        sb.append("<root>");

        // An empty fields string skips parsing and leaves only the root element.
        if (!fields.equals("")) {
            StringParser sp = new StringParser(fields, ',');

            while (!sp.eos()) {
                // Items are split on commas and trimmed; for example, "f:NAME, f:CITY" gives
                // f:NAME and f:CITY.
                String field = sp.nextItem().trim();

                String value = request.getSymbolResolver().getValue(field);

                // The tag name is taken from the text after ':' in the field name, with the full
                // field name passed as the fallback.
                String tag = XString.after(field, ':', field);
                sb.append("<" + tag + ">");
                sb.append(escapeXml(value));
                sb.append("</" + tag + ">");

                if (logger.LEVEL3)
                    logger.print("Field (" + field + ") Value : " + value);
            }
        }

        sb.append("</root>");

        return sb.toString();
    }

    /**
     * Replaces the five XML special characters with entities, so a<b & 'c' becomes a&lt;b &amp;
     * &apos;c&apos;. A null input is returned as null.
     */
    private static String escapeXml(String text) {
        if (text == null)
            return null;

        StringBuffer sb = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the named record object as XML only when it is an ADOMNode; a missing object or any
     * other type gives null.
     */
    private String objectToXml(String obj, ProcessRecord rec) {
        Object o = rec.getObject(obj);

        if (o == null)
            return null;

        if (!(o instanceof ADOMNode))
            return null;

        return ((ADOMNode) o).toXml();
    }
}
