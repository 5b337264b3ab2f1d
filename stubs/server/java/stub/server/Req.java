package stub.server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in wallet server (test support, not product code): one parsed request XML with lookups
 * that tolerate the app's templates. Values that are still unfilled placeholders ("@NAME") count
 * as missing.
 */
final class Req {

    final Document doc;
    final Element root;
    /** Local name of the root element, e.g. "ReqPay". */
    final String op;

    private Req(Document doc) {
        this.doc = doc;
        this.root = doc.getDocumentElement();
        this.op = local(root);
    }

    static Req parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return new Req(b.parse(new ByteArrayInputStream(body)));
    }

    static String local(Node n) {
        String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        int i = name.indexOf(':');
        return i >= 0 ? name.substring(i + 1) : name;
    }

    /** A filled value, or "" for null, blank and unfilled "@placeholder" text. */
    static String clean(String v) {
        if (v == null) return "";
        v = v.trim();
        return v.startsWith("@") ? "" : v;
    }

    /** All descendant elements (root included) with this local name, in document order. */
    List<Element> all(String localName) {
        List<Element> out = new ArrayList<>();
        NodeList nl = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            if (local(e).equalsIgnoreCase(localName)) out.add(e);
        }
        return out;
    }

    Element first(String localName) {
        List<Element> l = all(localName);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The first direct child element of parent with this local name, or null. */
    static Element child(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local(n).equalsIgnoreCase(localName)) return (Element) n;
        }
        return null;
    }

    static String attr(Element e, String name) {
        if (e == null) return "";
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); i++) {
            Node a = m.item(i);
            if (local(a).equalsIgnoreCase(name)) return clean(a.getNodeValue());
        }
        return "";
    }

    /** Attribute of the first element with this local name. */
    String attr(String element, String name) {
        return attr(first(element), name);
    }

    String msgId() {
        return attr("Head", "msgId");
    }

    String orgId() {
        String o = attr("Head", "orgId");
        return o.isEmpty() ? "129229" : o;
    }

    /**
     * The first filled value under any of the names, looked up as (1) a name/value row
     * (Detail, Tag or any element with name= and value=), (2) an attribute of any element,
     * (3) the text of an element so named. Names match ignoring case.
     */
    String find(String... names) {
        for (String n : names) {
            String v = row(null, n);
            if (!v.isEmpty()) return v;
        }
        NodeList nl = doc.getElementsByTagNameNS("*", "*");
        for (String n : names) {
            for (int i = 0; i < nl.getLength(); i++) {
                String v = attr((Element) nl.item(i), n);
                if (!v.isEmpty()) return v;
            }
        }
        for (String n : names) {
            for (Element e : all(n)) {
                if (e.getElementsByTagNameNS("*", "*").getLength() == 0) {
                    String v = clean(e.getTextContent());
                    if (!v.isEmpty()) return v;
                }
            }
        }
        return "";
    }

    /**
     * Value of a name/value row below scope; when scope is null, rows inside Details elements
     * first (so Detail type wins over the device's Tag TYPE), then the whole document.
     */
    String row(Element scope, String name) {
        if (scope == null) {
            for (Element details : all("Details")) {
                String v = row(details, name);
                if (!v.isEmpty()) return v;
            }
        }
        NodeList nl = scope == null ? doc.getElementsByTagNameNS("*", "*") : scope.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            if (e.hasAttribute("name") && e.hasAttribute("value") && e.getAttribute("name").trim().equalsIgnoreCase(name)) {
                String v = clean(e.getAttribute("value"));
                if (!v.isEmpty()) return v;
            }
        }
        return "";
    }

    /** The device id the request carries (Tag DEVICEID), or "". */
    String deviceId() {
        return row(null, "DEVICEID");
    }

    /** One credential block of the request. */
    static final class Cred {
        String type = "", subType = "", data = "";
        /** Inside a NewCred element (the new PIN of a PIN change). */
        boolean fresh;

        /** The typed text: Base64 of it after the last "|" (binding payloads), decoded. */
        String plain() {
            String d = data;
            int bar = d.lastIndexOf('|');
            if (bar >= 0) d = d.substring(bar + 1);
            try {
                return new String(Base64.getDecoder().decode(d.trim()), java.nio.charset.StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return d;
            }
        }

        boolean is(String t, String st) {
            return type.equalsIgnoreCase(t) && (st == null || subType.equalsIgnoreCase(st));
        }
    }

    List<Cred> creds() {
        List<Cred> out = new ArrayList<>();
        for (Element e : all("Cred")) {
            Cred c = new Cred();
            c.type = attr(e, "type");
            c.subType = attr(e, "subType");
            Element data = child(e, "Data");
            if (data == null) data = child(e, "Datacode");
            c.data = data == null ? clean(e.getTextContent()) : data.getTextContent().trim();
            for (Node n = e.getParentNode(); n != null; n = n.getParentNode()) {
                if (n instanceof Element && local(n).equalsIgnoreCase("NewCred")) c.fresh = true;
            }
            out.add(c);
        }
        return out;
    }
}
