package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The card markup's pull parser: kXML2's KXmlParser under the names the UI classes call, with its
 * checked exceptions rethrown as PositionedException. Event types are XmlPull's:
 * 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
 */
public final class AttributeReader {

    private final KXmlParser parser = new KXmlParser();

    private static PositionedException fail(Exception e) {
        return new PositionedException(e.toString());
    }

    public void setInput(InputStream in, String encoding) {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw fail(e);
        }
    }

    public int next() {
        try {
            return parser.next();
        } catch (XmlPullParserException | IOException e) {
            throw fail(e);
        }
    }

    /** XmlPull require: the current event must be of this type (and name, when not null). */
    public void expect(int type, String namespace, String name) {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException | IOException e) {
            throw fail(e);
        }
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw fail(e);
        }
    }

    public String getTagName() {
        return parser.getName();
    }

    /** The element depth (the same at a start tag and its end tag). */
    public int getDepth() {
        return parser.getDepth();
    }

    public String getAttribute(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    public int getAttrCount() {
        return parser.getAttributeCount();
    }

    public String getAttrName(int i) {
        return parser.getAttributeName(i);
    }

    public String getAttrValue(int i) {
        return parser.getAttributeValue(i);
    }

    /**
     * At a start tag: the element's text content, leaving the reader on the element's end tag
     * (XmlPull nextText; "" for an empty element). Otherwise the text of the current event (null at a tag).
     */
    public String getText() {
        if (getEventType() != 2) {
            return parser.getText();
        }
        try {
            return parser.nextText();
        } catch (XmlPullParserException | IOException e) {
            throw fail(e);
        }
    }
}
