package com.soltatra.space.bootstrap;

import com.soltatra.kernel.ext.security.channel.exception.ConnectExceptionWithUrlInfo;
import com.soltatra.kernel.ext.security.channel.exception.RMIBindException;
import com.soltatra.kernel.ext.security.channel.exception.SidebandServletException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Handle the exceptions that we get from connecting to the server. In general try to suppress all of
 * the stack traces UNLESS in 'debug' mode. Try and give a short simple detail message and if needed
 * perhaps describe a solution.
 * 
 */
public class AgentErrorHandler {
    static final String SAME_EXCEPTION_FOUND = "Caught exception same as the last.";
    PrintStream out = System.out;
    private String lastStackTrace = null;

    /**
     * Determine if we should print out the stack trace based on whether or not the exception matches
     * the last set and try and return a sensible detail error message.
     * 
     * @param exception is the exception we're investigating
     * @return a short error message if we've come across one, if not null
     */
    public String handleException(Exception exception) {
        String detailErrorMsg = null;
        String newStackTrace = getStackTraceAsString(exception);
        // Stack traces are compared as full text, so the same exception type thrown from a
        // different call path counts as a new error and resets the remembered trace.
        boolean foundSameErrorAsLast = newStackTrace.equals(lastStackTrace);
        if (foundSameErrorAsLast) {
            out.println(SAME_EXCEPTION_FOUND);
        }
        else {
            lastStackTrace = newStackTrace;
        }

        Throwable err = exception;
        // Walks the cause chain and stops at the first recognised connection exception; its
        // message becomes the short detail shown to the user.
        while (err != null) {
            if (isKnownGoodException(err)) {
                detailErrorMsg = err.getMessage();
                err = null;
            }
            else {
                err = err.getCause();
            }
        }
        // Outside debug mode a trace is printed only once for a repeated failure, and never when a
        // short detail message was found.
        if (shouldPrintOutStackTrace(foundSameErrorAsLast, detailErrorMsg)) {
            out.println(newStackTrace);
        }

        return detailErrorMsg;
    }

    private boolean isKnownGoodException(Throwable err) {
        return err instanceof ConnectExceptionWithUrlInfo || err instanceof RMIBindException
                || err instanceof SidebandServletException;
    }

    private boolean shouldPrintOutStackTrace(boolean foundSameErrorAsLast, String detailErrorMsg) {
        // Debug overrides both the repeat suppression and the detail message check.
        return BootstrapLauncher.DEBUG || (!foundSameErrorAsLast && detailErrorMsg == null);
    }

    /**
     * Create a string representation of the exception using {@link PrintWriter}.
     * 
     * @param exception is a exception to convert to string
     * @return a representation of the exception.
     */
    String getStackTraceAsString(Exception exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Printing into a StringWriter gives the exact text that is later compared against the
        // previous failure.
        exception.printStackTrace(pw);
        pw.flush();
        return sw.getBuffer().toString();
    }
}
