/*
 * Returns a named attribute's text from a DOM attribute map, or null when it is absent so callers
 * can apply defaults.
 */
package si.telvanor.ballistic.config;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlAttributes {

    public static String getAttribute(final NamedNodeMap map,
                                      final String name) {

        final Node node = map.getNamedItem(name);

        return (node != null) ? node.getTextContent() : null;
    }

}
