/*
 * The constructor connects the transport and starts the thread right away, so a worker is already
 * polling the task once it has been constructed. Each entry goes to the HTML or the plain-text
 * sender according to the task's flag. A failed send does not end the loop. When the loop ends,
 * the connection is closed and the worker drops its task and session references.
 */
package com.dalneto.mmcomp.mailer;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.obsara.exception.ExceptionUtils;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailLogger;
import org.obsara.mmcomp.mailer.MailTask;
import org.obsara.mmcomp.mailer.MailerException;
import org.obsara.mmcomp.mailer.TextMailSender;

/**
 * Daemon worker that drains a shared mail task over its own transport connection until the task is
 * complete and empty, or stop is called.
 */
public class MailThread implements Runnable {
    private Thread thread;
    /**
     * Checked once per loop pass, so after stop the current send finishes before the loop exits
     * and the connection is closed.
     */
    private boolean stopped = false;

    private String threadName;
    private MailTask mailTask;
    private Session session;
    Transport transport;

    public MailThread(Session session, String threadName, MailTask mailTask) throws MailerException {
        try {
            this.threadName = threadName;
            this.mailTask = mailTask;
            this.session = session;

            transport = session.getTransport();
            transport.connect();

            thread = new Thread(this);
            // As a daemon, this thread does not keep the JVM alive if the task is never marked
            // complete.
            thread.setDaemon(true);
            thread.start();
        }
        catch (NoSuchProviderException e) {
            throw new MailerException(e);
        }
        catch (MessagingException e) {
            throw new MailerException(e);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        while (!stopped) {
            // Completion is read before the fetch, so an entry queued just before completion is
            // set is still taken rather than skipped.
            boolean complete = mailTask.getEntriesComplete();
            MailEntry entry = mailTask.getNextEntryToProcess();

            if (entry == null && complete)
                break;

            try {
                // A null entry while the task is still open just loops again, polling until an
                // entry is queued or completion is set.
                if (entry != null) {
                    if (mailTask.getHtmlMail())
                        HTMLMailSender.send(this.session, transport, mailTask, entry, threadName);
                    else
                        TextMailSender.send(session, transport, mailTask, entry, threadName);
                }
            }
            catch (Exception e) {
                // The stack trace goes to the task's mail log when one is configured, and always
                // to standard error.
                String stackTrace = ExceptionUtils.getStackTrace(e);
                MailLogger mailLogger = mailTask.getMailLogger();
                if(mailLogger != null) {
                    mailLogger.print(stackTrace);
                }
                e.printStackTrace();
                // A failed send is logged and this thread moves on to the remaining entries.
                continue;
            }

        }

        try {
            transport.close();
            // References are cleared after the close so the finished worker keeps neither the task
            // nor the session.
            mailTask = null;
            session = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void finalize() {
        stop();
    }

}
