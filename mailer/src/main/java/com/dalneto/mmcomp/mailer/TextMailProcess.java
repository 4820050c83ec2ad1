/*
 * Sends one plain-text mail per process record, built from the configured recipients, subject,
 * message and attachments. Each mail goes either synchronously over one transport or into a queue
 * drained by MailThread workers that share a MailTask. prepare opens the session, reads the
 * parameters, applies any cc pause settings, starts the workers and sets the task charset from the
 * request. processRecord resolves the parameters per record and sends or queues a MailEntry.
 * finalizeProcess marks the task complete and closes the foreground connection, and prepare must
 * run first since it sets every field the others use.
 */
package com.dalneto.mmcomp.mailer;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigurationException;
import org.obsara.mmcomp.mailer.Attachment;
import org.obsara.mmcomp.mailer.MailConnection;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailLogger;
import org.obsara.mmcomp.mailer.MailTask;
import org.obsara.mmcomp.mailer.MailerException;
import org.obsara.mmcomp.mailer.TextMailSender;
import org.obsara.mmcomp.mailer.Utils;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

public class TextMailProcess extends org.obsara.process.Process {
    /**
     * Shared by all workers; it is never flagged as HTML here, so the workers pick the plain-text
     * sender.
     */
    MailTask mailTask = null;
    private ConfigParameter toParam;
    private ConfigParameter ccParam;
    private ConfigParameter bccParam;
    private ConfigParameter subjectParam;
    private ConfigParameter messageParam;
    private ConfigParameter fieldsParam;
    private ConfigParameter attachsParam;
    private ConfigParameter sendParam;
    private ConfigParameter threadQParam;
    private ConfigParameter logfileParam;
    private String statusSymbol = null;

    /**
     * Zero means mails are sent from processRecord; otherwise it is the number of workers started
     * in prepare.
     */
    private int threadCount = 0;
    /**
     * Running counter numbering entries from 1 in record order.
     */
    private int seqNr = 0;

    private boolean hasMScript;
    private MailConnection mailConnection = null;
    private Session session = null;
    private Transport transport = null;

    public void prepare() throws ProcessException {
        if (logger.LEVEL1) {
            logger.printres("*PROCESS_STARTED", callDef.getStepName());
        }

        try {
            mailConnection = Utils.getMailConnection(processConfig, request);
            session = mailConnection.getSession(logger);

            toParam = processConfig.getParameter("to");
            ccParam = processConfig.getParameter("cc");
            bccParam = processConfig.getParameter("bcc");
            subjectParam = processConfig.getParameter("subject");
            messageParam = processConfig.getParameter("message");
            fieldsParam = processConfig.getParameter("fields");
            attachsParam = processConfig.getParameter("attachs");
            sendParam = processConfig.getParameter("send");
            threadQParam = processConfig.getParameter("threadQ");
            logfileParam = processConfig.getParameter("logfile");

            statusSymbol = processConfig.getParameter("sendStatusSym").resolve(request).stringValue("f:SEND_STATUS");

            if (logger.LEVEL2) {
                logger.printres("*PROCESS_PARAMETERS_LINE");

                logger.printres("mor_mailer*TEXT_MAIL_PROCESS_PARAMETERS", new String[]{toParam + "", ccParam + "", bccParam + "", subjectParam + "", attachsParam + ""});
                logger.printres("TEXT_MAIL_PROCESS_PARAMETERS_EXTRA", new String[]{sendParam + "", threadQParam + "", logfileParam + ""});
            }

            mailTask = new MailTask();
            mailTask.setLogger(logger);

            if (logfileParam.hasValue()) {
                File out = request.getOutputFile(logfileParam.resolve(request).stringValue(), "text/plain");
                mailTask.setMailLogger(new MailLogger(out));
            }

            // Send mode defaults to '1', and only '2' starts workers, defaulting to one; for
            // example, send=2 with threadQ=3 starts Thread-1 to Thread-3.
            char sendMode = sendParam.resolve(request).charValue('1');
            threadCount = sendMode == '2' ? threadQParam.resolve(request).intValue(1) : 0;

            // A cc parameter containing pause( is passed to the task for its pause settings, and
            // cc is rebuilt from the text the task returns.
            String ccText = ccParam.toString();
            if (ccText != null && ccText.indexOf("pause(") > -1)
                ccParam = new ConfigParameter("cc", mailTask.setPauseSettings(ccText));

            // A worker whose connection fails throws MailerException from its constructor; that
            // exception reaches the catch below and fails prepare.
            for (int i = 0; i < threadCount; i++) {
                new MailThread(session, "Thread-" + (i + 1), mailTask);

                if (logger.LEVEL2)
                    logger.printres("THREAD_STARTED", (i + 1) + "");
            }

            hasMScript = toParam.hasMScript() ||
                    ccParam.hasMScript() ||
                    bccParam.hasMScript() ||
                    subjectParam.hasMScript() ||
                    messageParam.hasMScript() ||
                    fieldsParam.hasMScript() ||
                    attachsParam.hasMScript();

            // The task charset comes from the request's _enc parameter, defaulting to utf-8.
            String enc = request.getParameter("_enc", "utf-8");
            mailTask.setCharset(enc);

            // In foreground mode one connection is opened here and reused for every record until
            // finalizeProcess closes it.
            if (threadCount == 0) {
                transport = session.getTransport();
                transport.connect();
            }
        } catch (ConfigurationException e) {
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        } catch (MailerException e) {
            if (logger.LEVEL1) {
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            }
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
            String to = toParam.resolve(request).stringValue("");
            String cc = ccParam.resolve(request).stringValue("");
            String bcc = bccParam.resolve(request).stringValue("");
            // Here subject and message default to an empty string, like every other parameter.
            String subject = subjectParam.resolve(request).stringValue("");
            String message = messageParam.resolve(request).stringValue("");
            String fields = fieldsParam.resolve(request).stringValue("");
            String attachs = attachsParam.resolve(request).stringValue("");

            if (hasMScript && logger.LEVEL3) {
                logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
                logger.printres("mor_mailer*TEXT_MAIL_PROCESS_PARAMETERS", new String[]{to, cc, bcc, subject, attachs});
            }

            Attachment[] attachments = Attachment.getAttachments(request, rec, attachs);

            MailEntry mailEntry = new MailEntry();
            mailEntry.seqnr = ++seqNr;
            mailEntry.from = mailConnection.getFromUser();
            mailEntry.to = to;
            mailEntry.cc = cc;
            mailEntry.bcc = bcc;
            mailEntry.subject = subject;
            mailEntry.message = message;
            mailEntry.attachs = attachments;

            // A synchronous send stores its status in the status symbol; a queued entry gets none.
            if (threadCount == 0) {
                int status = sendEntry(mailEntry);
                request.getSymbolResolver().setValue(statusSymbol, status + "");
            } else {
                mailTask.addEntry(mailEntry);
            }

        } catch (Exception e) {
            // Marking the task complete on failure lets the workers drain what is queued and stop,
            // rather than wait for entries that will not come.
            if (mailTask != null)
                mailTask.setEntriesComplete();
            if (logger.LEVEL1)
                logger.printres("*EXCEPTION_OCCURED", e.getMessage());
            throw new ProcessException(e);
        }
    }

    private int sendEntry(MailEntry entry) throws Exception {
        return TextMailSender.send(session, transport, mailTask, entry, "Foreground Mailer");
    }

    /* (non-Javadoc)
     * @see org.obsara.process.Process#finalizeProcess()
     */
    public void finalizeProcess() throws ProcessException {
        // Completion is always set first so the workers end once the queue is empty. A completion
        // code above 8 instead clears the queue, dropping unsent entries, and returns.
        if (mailTask != null) {
            mailTask.setEntriesComplete();

            if (getCompletionCode() > 8) {
                mailTask.clear();
                return;
            }
        }

        if (logger.LEVEL2)
            logger.printres("*PROCESS_FINALIZING", callDef.getStepName());

        // Workers close their own transports when they finish, so only the foreground connection
        // is closed here.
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
}
