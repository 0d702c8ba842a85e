/*
 * Rewrites every SAX element event into one fixed OFD namespace before passing it on, so input
 * with any or no namespace reaches the handler alike.
 */
package belsarix.tools;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * 用于修正ofd解析时命名空间的问题
 */
public final class NamespaceFixFilter extends XMLFilterImpl {

  static final String ns = "http://www.ofdspec.org/2016";

  @Override
  public final void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(ns, localName, qName);
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Only the start tag's qualified name loses its prefix, e.g. "ofd:Page" becomes "Page".
    int pos = qName.lastIndexOf(":");
    if (pos != -1) {
      qName = qName.substring(pos + 1);
    }

    super.startElement(ns, localName, qName, atts);
  }

}
