/*
 * Turns the ExtendedResult of one test class into either a text summary followed by each failure's
 * trace, or a testsuite XML document built with DOM and written out by a JAXP Transformer. Both
 * forms take the elapsed time from the seconds helper. Both split problems through
 * ExtendedResult.isFailure, so an AssertionError is reported as a failure and any other throwable
 * as an error.
 */
package biz.fenrevo.osgi.junit4runner;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the result of one test class as a plain-text report or as a JUnit XML report.
 */
public final class JunitResultUtil {

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private JunitResultUtil() {
    }

    /**
     * Divides by 1000.0 so the fraction survives: 1234 ms gives "1.234", and 0 gives "0.0".
     */
    private static String seconds(final long millis) {
        return String.valueOf(millis / 1000.0);
    }

    /**
     * The writer is flushed, not closed.
     */
    public static void dumpTextResult(final Class<?> testClass, final ExtendedResult result,
            final Writer writer) {
        PrintWriter pw = new PrintWriter(writer);
        pw.println("Test set: " + testClass.getName());
        // Failures and errors are derived counts: with three Failure entries, one of which holds
        // an AssertionError, this prints Failures: 1, Errors: 2.
        pw.println("Tests run: " + result.getRunCount() + ", Failures: " + result.getFailureCount()
                + ", Errors: " + result.getErrorCount() + ", Skipped: " + result.getIgnoreCount()
                + ", Time elapsed: " + seconds(result.getRunTime()) + " sec");
        for (Failure failure : result.getFailures()) {
            // Each problem gets its test header tagged FAILURE! or ERROR!, followed by its full
            // stack trace.
            pw.println(failure.getTestHeader() + "  <<< "
                    + (ExtendedResult.isFailure(failure) ? "FAILURE!" : "ERROR!"));
            pw.println(failure.getTrace());
        }
        pw.flush();
    }

    public static void writeXmlResultToFile(final Class<?> testClass, final ExtendedResult result,
            final File file, final boolean indent) throws IOException {
        try {
            // A fresh empty DOM document for each call; the root testsuite element carries the
            // totals as string attributes.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .newDocument();
            Element suite = document.createElement("testsuite");
            document.appendChild(suite);
            suite.setAttribute("name", testClass.getName());
            suite.setAttribute("tests", String.valueOf(result.getRunCount()));
            suite.setAttribute("failures", String.valueOf(result.getFailureCount()));
            suite.setAttribute("errors", String.valueOf(result.getErrorCount()));
            suite.setAttribute("skipped", String.valueOf(result.getIgnoreCount()));
            suite.setAttribute("time", seconds(result.getRunTime()));

            // Every finished test becomes a testcase element, and each failure is matched to its
            // test by Description equality, so a test with two recorded failures gets two child
            // elements.
            for (Description test : result.getTests()) {
                Element testcase = addTestcase(suite, test);
                for (Failure failure : result.getFailures()) {
                    if (test.equals(failure.getDescription())) {
                        Element child = document.createElement(
                                ExtendedResult.isFailure(failure) ? "failure" : "error");
                        testcase.appendChild(child);
                        // The message attribute is left out when the failure has no message.
                        if (failure.getMessage() != null) {
                            child.setAttribute("message", failure.getMessage());
                        }
                        child.setAttribute("type", failure.getException().getClass().getName());
                        child.setTextContent(failure.getTrace());
                    }
                }
            }
            // Ignored descriptions are appended after the finished tests, as testcase elements
            // with an empty skipped child.
            for (Description test : result.getIgnored()) {
                addTestcase(suite, test).appendChild(document.createElement("skipped"));
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // "yes" adds line breaks between elements; how far lines are indented is up to the
            // Transformer implementation.
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (ParserConfigurationException e) {
            throw new IOException("Could not write " + file, e);
        } catch (TransformerException e) {
            throw new IOException("Could not write " + file, e);
        }
    }

    /**
     * Creates the testcase through the suite's owner document, appends it, and sets classname and
     * name from the Description; it is returned so that callers can add failure, error or skipped
     * children.
     */
    private static Element addTestcase(final Element suite, final Description test) {
        Element testcase = suite.getOwnerDocument().createElement("testcase");
        suite.appendChild(testcase);
        testcase.setAttribute("classname", test.getClassName());
        testcase.setAttribute("name", test.getMethodName());
        return testcase;
    }

}
