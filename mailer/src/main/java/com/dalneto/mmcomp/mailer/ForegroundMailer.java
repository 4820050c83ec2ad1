/*
 * Sends the entries of a mail task on the calling thread over one transport connection. Each entry
 * goes to the HTML or plain-text sender, as the task's flag decides. The loop ends once the task
 * reports its entries complete and no entry is left.
 */
package com.dalneto.mmcomp.mailer;

import javax.mail.Session;
import javax.mail.Transport;

import org.obsara.log.Logger;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailTask;
import org.obsara.mmcomp.mailer.TextMailSender;

public class ForegroundMailer {
    public static void send(Session session, MailTask task, Logger logger) throws Exception {
        Transport transport = session.getTransport();
        transport.connect();

        // The completion flag is read before the fetch, so an entry queued just before completion
        // is set is still returned and sent rather than lost.
        while (true) {
            boolean complete = task.getEntriesComplete();
            MailEntry entry = task.getNextEntryToProcess();

            if (entry == null && complete)
                break;

            try {
                if (task.getHtmlMail())
                    HTMLMailSender.send(session, transport, task, entry, "Foreground Mailer");
                else
                    TextMailSender.send(session, transport, task, entry, "Foreground Mailer");
            } catch (Exception e) {
                // On a send failure the connection is closed first, with any close error ignored,
                // so the original exception is the one rethrown.
                try {
                    if (transport != null)
                        transport.close();
                } catch (Exception ee) {
                }
                e.printStackTrace();
                throw e;
            }
        }

        transport.close();
    }
}
