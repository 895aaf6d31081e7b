package ch.talnofen.ppam.androidautomagiclib.util;

import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Evaluates XPath expressions on XML text.
 */
public final class XPathUtils {

    public static final XPathUtils INSTANCE = new XPathUtils();

    private XPathUtils() {
    }

    /**
     * Returns the string value of the expression, e.g. "//a/@b" on &lt;a b="1"/&gt; gives "1". XML
     * that does not parse is reported as an XPathExpressionException as well.
     */
    public String evaluateAsString(String xml, String expression) throws XPathExpressionException {
        // A new factory and XPath on every call, as neither is thread-safe; this lets INSTANCE be
        // shared.
        return XPathFactory.newInstance().newXPath().evaluate(expression, new InputSource(new StringReader(xml)));
    }
}
