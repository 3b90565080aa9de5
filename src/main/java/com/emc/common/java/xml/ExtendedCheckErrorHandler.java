package com.emc.common.java.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the first error and the first warning of a validation.
 */
public class ExtendedCheckErrorHandler implements ErrorHandler {

    private SAXParseException m_exception;
    private SAXParseException m_warning;

    @Override
    public void warning(final SAXParseException e) {
        if (m_warning == null) {
            m_warning = e;
        }
    }

    @Override
    public void error(final SAXParseException e) {
        if (m_exception == null) {
            m_exception = e;
        }
    }

    @Override
    public void fatalError(final SAXParseException e) {
        error(e);
    }

    public boolean isValid() {
        return m_exception == null;
    }

    /** The first error, or null. */
    public SAXParseException getException() {
        return m_exception;
    }

    /** The first warning, or null. */
    public SAXParseException getWarning() {
        return m_warning;
    }
}
