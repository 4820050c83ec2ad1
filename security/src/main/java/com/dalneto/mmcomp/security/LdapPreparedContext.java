/*
 * Holds name/value properties that an evaluator reads as symbols, alongside a directory context
 * that doClose releases. setProperty and clearProperties mirror each change into dbContext when
 * one is set, so both property sets stay in step, while setValue writes only the local copy.
 * String lookups return the stored value, or an empty string for unknown names.
 */
package com.dalneto.mmcomp.security;

import java.sql.Connection;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.SymbolResolver;
import org.obsara.log.Logger;
import org.obsara.security.broker.BrokerCommunicationContext;
import org.obsara.servlet.Closable;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;

class LdapPreparedContext extends BrokerCommunicationContext implements SymbolResolver, Closable {

    protected Connection connection;
    protected ObsaRaRequest request;
    protected BrokerCommunicationContext dbContext = null;
    protected DirContext dirContext;
    protected Properties properties = new Properties();
    protected Logger logger = null;


    public void setProperty(String name, String value) {
        // The local copy passes through XString.safe, while dbContext receives the value exactly
        // as given.
        properties.setProperty(name, XString.safe(value));
        if (dbContext != null) {
            dbContext.setProperty(name, value);
        }
    }

    public void clearProperties() {
        properties.clear();
        if (dbContext != null) {
            dbContext.clearProperties();
        }
    }

    public int getType(String name) throws EvaluationException {
        return 0;
    }

    /**
     * An unknown name yields an empty string, not null, so callers cannot tell a missing property
     * from one set to empty.
     */
    public String getValue(String name) throws EvaluationException {
        return properties.getProperty(name, "");
    }

    public String getStringValue(String name) throws EvaluationException {
        return properties.getProperty(name, "");
    }

    public double getNumberValue(String name) throws EvaluationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean getBoolValue(String name) throws EvaluationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setValue(String name, String object) throws EvaluationException {
        properties.setProperty(name, object);
    }

    /**
     * A NamingException from close is printed and not rethrown, so the caller never learns that
     * the close failed.
     */
    public void doClose() {
        try {
            if (dirContext != null) {
                dirContext.close();
            }
            if (logger.LEVEL1) {
                logger.print("Ldap Connection Closed");
            }
        } catch (NamingException ne) {
            ne.printStackTrace();
        }

    }
}
