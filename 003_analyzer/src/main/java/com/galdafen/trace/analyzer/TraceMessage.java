package com.galdafen.trace.analyzer;

import antlr.CommonHiddenStreamToken;
import antlr.Token;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One trace message as a parser token: an XML element with its name, line, attributes (and
 * children, for some messages) as properties and its text as contents. The token type comes from
 * the element name, the text is the name.
 */
public class TraceMessage extends CommonHiddenStreamToken {

    /**
     * Element names to token types: the literals of the grammar's tokens section.
     */
    private static final Map types = new HashMap();

    static {
        for (int type = Token.MIN_USER_TYPE; type < TraceParser._tokenNames.length; ++type) {
            String literal = TraceParser._tokenNames[type];
            if (literal.startsWith("\"")) {
                types.put(literal.substring(1, literal.length() - 1), Integer.valueOf(type));
            }
        }
    }

    private String name;

    /** Attributes in document order; the thread id is the "trace" attribute. */
    private Map properties = new LinkedHashMap();

    private String contents = "";

    /**
     * A message with the given element name; a name the grammar does not know gives an
     * unrecognized message.
     */
    public TraceMessage(String name) {
        Integer type = (Integer)types.get(name);
        setType(type != null ? type.intValue() : TraceParserTokenTypes.UNRECOGNIZED_MESSAGE);
        setText(name);
        this.name = name;
    }

    /**
     * An XML event that is no message, with its text.
     */
    public TraceMessage(int eventType, String text) {
        super(TraceParserTokenTypes.UNEXPECTED_XML_EVENT, text);
    }

    private TraceMessage() {
    }

    /** The root element, whose attributes (e.g. version) the scanner adds. */
    public static TraceMessage create_BOT_TOKEN() {
        return new TraceMessage("trace");
    }

    /** The end of input at the given line. */
    public static TraceMessage create_EOF_TOKEN(int line) {
        TraceMessage message = new TraceMessage();
        message.setType(Token.EOF_TYPE);
        message.setLine(line);
        return message;
    }

    public boolean is_BOT_TOKEN() {
        return getType() == TraceParserTokenTypes.BEGIN_OF_TRACE;
    }

    public boolean is_EOF_TOKEN() {
        return getType() == Token.EOF_TYPE;
    }

    /**
     * End messages give the end line of the element they close, others a start line.
     */
    public boolean isEndMessage() {
        return name != null && name.endsWith("_end");
    }

    public String getName() {
        return name;
    }

    public Map getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return (String)properties.get(name);
    }

    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getThreadId() {
        return getProperty("trace");
    }

    public void setThreadId(String threadId) {
        setProperty("trace", threadId);
    }
}
