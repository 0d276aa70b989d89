package unnamed;

/**
 * An error in the card markup, thrown unchecked by AttributeReader: kXML2's XmlPullParserException
 * (its message gives the line and column) or the read error under it.
 */
public class PositionedException extends RuntimeException {

    public PositionedException(String message) {
        super(message);
    }
}
