/*
 * Stand-in for org.json.XML (JSON-java). Android's own org.json has JSONObject and JSONArray but no
 * XML class, and the library's XML class does not run against Android's JSONObject. This small
 * class provides only XML.toJSONObject(String), which ResponseParser calls, and builds Android
 * JSONObjects with the library's conversion rules:
 *  - attributes and child elements become keys; the namespace prefix stays in the key ("ns2:RespPay");
 *  - a repeated key becomes a JSONArray (JSONObject.accumulate);
 *  - element text is trimmed; text next to attributes or children goes under "content", and an
 *    element with only text becomes that text;
 *  - an empty element becomes "";
 *  - text and attribute values are converted like XML.stringToValue: true/false (any case) become
 *    Booleans, "null" becomes JSONObject.NULL, numbers become Integer, Long, BigInteger or
 *    BigDecimal, and a number with a leading zero such as "0000" stays a string;
 *  - CDATA is kept as text under "content"; comments, processing instructions and DOCTYPE are skipped;
 *  - the five predefined entities and numeric character references are decoded.
 */
package org.json;

import java.math.BigDecimal;
import java.math.BigInteger;

public class XML {

    private XML() {
    }

    /**
     * Converts well-formed XML text into a JSONObject keyed by the root element name.
     */
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject root = new JSONObject();
        Reader reader = new Reader(string);
        while (reader.skipToTag()) {
            reader.parseNode(root);
        }
        return root;
    }

    /**
     * Converts text the way the library's XML.stringToValue does.
     */
    public static Object stringToValue(String string) {
        if ("".equals(string)) {
            return string;
        }
        if ("true".equalsIgnoreCase(string)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(string)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(string)) {
            return JSONObject.NULL;
        }
        char initial = string.charAt(0);
        if ((initial >= '0' && initial <= '9') || initial == '-') {
            try {
                return stringToNumber(string);
            } catch (Exception ignore) {
                // not a number: kept as text
            }
        }
        return string;
    }

    private static Number stringToNumber(String val) {
        char initial = val.charAt(0);
        if (val.indexOf('.') > -1 || val.indexOf('e') > -1 || val.indexOf('E') > -1 || "-0".equals(val)) {
            try {
                BigDecimal bd = new BigDecimal(val);
                if (initial == '-' && BigDecimal.ZERO.compareTo(bd) == 0) {
                    return Double.valueOf(-0.0);
                }
                return bd;
            } catch (NumberFormatException retryAsDouble) {
                Double d = Double.valueOf(val);
                if (d.isNaN() || d.isInfinite()) {
                    throw new NumberFormatException("val [" + val + "] is not a valid number.");
                }
                return d;
            }
        }
        // "00", "01" and the like stay text, as in the library
        if (initial == '0' && val.length() > 1) {
            char at1 = val.charAt(1);
            if (at1 >= '0' && at1 <= '9') {
                throw new NumberFormatException("val [" + val + "] is not a valid number.");
            }
        } else if (initial == '-' && val.length() > 2) {
            char at1 = val.charAt(1);
            char at2 = val.charAt(2);
            if (at1 == '0' && at2 >= '0' && at2 <= '9') {
                throw new NumberFormatException("val [" + val + "] is not a valid number.");
            }
        }
        BigInteger bi = new BigInteger(val);
        if (bi.bitLength() <= 31) {
            return Integer.valueOf(bi.intValue());
        }
        if (bi.bitLength() <= 63) {
            return Long.valueOf(bi.longValue());
        }
        return bi;
    }

    /**
     * A forward-only reader over the XML text.
     */
    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s == null ? "" : s;
        }

        private JSONException error(String message) {
            return new JSONException(message + " at " + pos);
        }

        /**
         * Moves to the next element start at this level, skipping text, comments, declarations
         * and processing instructions. Returns false at the end of the input.
         */
        boolean skipToTag() throws JSONException {
            while (true) {
                int lt = s.indexOf('<', pos);
                if (lt < 0) {
                    pos = s.length();
                    return false;
                }
                pos = lt;
                if (s.startsWith("<?", pos)) {
                    skipPast("?>");
                } else if (s.startsWith("<!--", pos)) {
                    skipPast("-->");
                } else if (s.startsWith("<!", pos)) {
                    skipDeclaration();
                } else if (s.startsWith("</", pos)) {
                    throw error("Mismatched close tag");
                } else {
                    return true;
                }
            }
        }

        private void skipPast(String end) throws JSONException {
            int i = s.indexOf(end, pos);
            if (i < 0) {
                throw error("Unclosed markup");
            }
            pos = i + end.length();
        }

        private void skipDeclaration() throws JSONException {
            int depth = 0;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '<') {
                    depth++;
                } else if (c == '>') {
                    depth--;
                    if (depth == 0) {
                        return;
                    }
                }
            }
            throw error("Unclosed declaration");
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private String readName() throws JSONException {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=' || c == '<') {
                    break;
                }
                pos++;
            }
            if (start == pos) {
                throw error("Missing name");
            }
            return s.substring(start, pos);
        }

        /**
         * Reads one element at pos (which is at '<') and accumulates it into parent.
         */
        void parseNode(JSONObject parent) throws JSONException {
            pos++; // '<'
            String tagName = readName();
            JSONObject element = new JSONObject();
            // attributes
            while (true) {
                skipSpace();
                if (pos >= s.length()) {
                    throw error("Unclosed tag " + tagName);
                }
                char c = s.charAt(pos);
                if (c == '/') {
                    if (pos + 1 >= s.length() || s.charAt(pos + 1) != '>') {
                        throw error("Misshaped tag");
                    }
                    pos += 2;
                    close(parent, tagName, element);
                    return;
                }
                if (c == '>') {
                    pos++;
                    break;
                }
                String attribute = readName();
                skipSpace();
                if (pos < s.length() && s.charAt(pos) == '=') {
                    pos++;
                    skipSpace();
                    char quote = pos < s.length() ? s.charAt(pos) : 0;
                    String value;
                    if (quote == '"' || quote == '\'') {
                        int end = s.indexOf(quote, pos + 1);
                        if (end < 0) {
                            throw error("Unterminated attribute value");
                        }
                        value = unescape(s.substring(pos + 1, end));
                        pos = end + 1;
                    } else {
                        value = unescape(readName());
                    }
                    element.accumulate(attribute, stringToValue(value));
                } else {
                    element.accumulate(attribute, "");
                }
            }
            // content
            while (true) {
                int lt = s.indexOf('<', pos);
                if (lt < 0) {
                    throw error("Unclosed tag " + tagName);
                }
                String text = s.substring(pos, lt).trim();
                if (text.length() > 0) {
                    element.accumulate("content", stringToValue(unescape(text)));
                }
                pos = lt;
                if (s.startsWith("</", pos)) {
                    pos += 2;
                    String closeName = readName();
                    if (!closeName.equals(tagName)) {
                        throw error("Mismatched " + tagName + " and " + closeName);
                    }
                    skipSpace();
                    if (pos >= s.length() || s.charAt(pos) != '>') {
                        throw error("Misshaped close tag");
                    }
                    pos++;
                    close(parent, tagName, element);
                    return;
                } else if (s.startsWith("<![CDATA[", pos)) {
                    int end = s.indexOf("]]>", pos);
                    if (end < 0) {
                        throw error("Unclosed CDATA");
                    }
                    String cdata = s.substring(pos + 9, end);
                    if (cdata.length() > 0) {
                        element.accumulate("content", cdata);
                    }
                    pos = end + 3;
                } else if (s.startsWith("<!--", pos)) {
                    skipPast("-->");
                } else if (s.startsWith("<?", pos)) {
                    skipPast("?>");
                } else if (s.startsWith("<!", pos)) {
                    skipDeclaration();
                } else {
                    parseNode(element);
                }
            }
        }

        private static void close(JSONObject parent, String tagName, JSONObject element) throws JSONException {
            if (element.length() == 0) {
                parent.accumulate(tagName, "");
            } else if (element.length() == 1 && element.has("content")) {
                parent.accumulate(tagName, element.opt("content"));
            } else {
                parent.accumulate(tagName, element);
            }
        }

        /**
         * An '&' that starts no known entity or character reference is kept as written here, even
         * when no ';' follows it, while JSON-java's tokener throws a JSONException for an entity
         * with no closing ';'.
         */
        private String unescape(String text) throws JSONException {
            if (text.indexOf('&') < 0) {
                return text;
            }
            StringBuilder sb = new StringBuilder(text.length());
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == '&') {
                    int semi = text.indexOf(';', i);
                    if (semi > i) {
                        String entity = text.substring(i + 1, semi);
                        String decoded = decodeEntity(entity);
                        if (decoded != null) {
                            sb.append(decoded);
                            i = semi + 1;
                            continue;
                        }
                    }
                }
                sb.append(c);
                i++;
            }
            return sb.toString();
        }

        private static String decodeEntity(String entity) {
            switch (entity) {
                case "amp":
                    return "&";
                case "lt":
                    return "<";
                case "gt":
                    return ">";
                case "quot":
                    return "\"";
                case "apos":
                    return "'";
                default:
                    break;
            }
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                }
                if (entity.startsWith("#")) {
                    return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                }
            } catch (IllegalArgumentException ignore) {
                // not a character reference: kept as written
            }
            return null;
        }
    }
}
