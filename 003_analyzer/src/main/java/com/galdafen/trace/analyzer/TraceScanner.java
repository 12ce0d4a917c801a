/*
 * Turns trace XML read by a Woodstox stream reader into TraceMessage objects, one for each
 * nextMessage call. Top-level start tags are dispatched by local name: the trace root gives a
 * begin-of-trace token, exception and user_info_map fold their children into properties,
 * coverage_structure builds a CoverageStructureMessage from its sections, and any other element
 * becomes a simple message of attributes plus text. End tags, whitespace, comments and similar
 * events are skipped, and the end of the document, or input that stops early, gives an EOF token.
 * Apart from the trace root, whose children come back as separate messages, each element parser
 * starts on a start tag and leaves the reader on that element's end tag.
 */
package com.galdafen.trace.analyzer;

import com.ctc.wstx.exc.WstxEOFException;
import com.ctc.wstx.stax.MinimalInputFactory;

import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Trace scanner is supplying interface for receiving trace tokens
 * 
 */
public final class TraceScanner {

    /**
     * Created on first use and shared by all scanners.
     */
    private static MinimalInputFactory factory;
    
    /**
     * Creates a scanner reading the trace XML from the given non-null stream.
     */
    public TraceScanner(InputStream input) throws TraceScannerException {
    	if (input == null) {
    		throw new TraceScannerException("Trace scanner input must be non-null");
    	}
    	if (factory == null) {
    		factory = MinimalInputFactory.newMinimalInstance();
    	}
    	try {
			xmlReader = factory.createXMLStreamReader(input);
		} catch (XMLStreamException e) {
			throw new TraceScannerException("Could not set XML parser input", e);
		}
    }
    
    /**
     * This method returns the next token from the trace file and automatically proceeds within the trace contents.
     * Returns EOF token when reached the end of file.
     * @return token
     */
	public TraceMessage nextMessage() throws TraceScannerException {
		try {
			// Each call reads events until it can return one message; a skipped event is handled
			// by calling this method again.
			switch (xmlReader.next()) {
			case XMLStreamConstants.START_ELEMENT:
				if ("exception".equals(xmlReader.getLocalName())) {	// Exception messages don't follow
																	// the primitive format of simple client messages (anyTag (property | text)*
																	// and thus need separate processing logic
					return parseExceptionMessage();
				} else if ("user_info_map".equals(xmlReader.getLocalName())) { // UserInfoMap messages don't follow 
																	// the primitive format of simple client messages (anyTag (property | text)*
																	// and thus need separate processing logic
					return parseUserInfoMapMessage();
				} else if ("coverage_structure".equals(xmlReader.getLocalName())) {
					return parseCoverageStructureMessage();
				} else if ("trace".equals(xmlReader.getLocalName())) {
					// Only the trace start tag is read here; the root's children come back one at
					// a time on later calls.
					return parseBeginOfTrace();
				} else {
					return parseSimpleMessage();
				}
			case XMLStreamConstants.END_ELEMENT:
				// Any end tag that reaches this point, the trace root's included, is skipped; the
				// elements read by the helpers have already read their own end tags.
				if ("trace".equals(xmlReader.getLocalName())) {
					return nextMessage();
				} else {
					return nextMessage();
				}
			case XMLStreamConstants.END_DOCUMENT:
				return TraceMessage.create_EOF_TOKEN(0);
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				return nextMessage();
			case XMLStreamConstants.SPACE:
			case XMLStreamConstants.CHARACTERS:
				return nextMessage();
			case XMLStreamConstants.COMMENT:
				return nextMessage();
			case XMLStreamConstants.START_DOCUMENT:
				return nextMessage();
			default: 
				// Any other event is passed on as a message that carries the event type and its
				// text.
				return new TraceMessage(xmlReader.getEventType(), xmlReader.getText());
			}
		} catch (WstxEOFException e) {
			// Input that ends inside the document is reported as an EOF at the line reached, not
			// as an error.
			return TraceMessage.create_EOF_TOKEN(e.getLocation().getLineNumber());
		} catch (XMLStreamException e) {
			throw new TraceScannerException(e);
		}
	}
    
    private XMLStreamReader xmlReader;

    private TraceMessage parseBeginOfTrace() {
    	return setProperties(TraceMessage.create_BOT_TOKEN());
    }
    
    /**
     * Reused by every simple message; its contents are copied out before the next call clears it.
     */
    private final StringBuffer text = new StringBuffer();
    
    /**
     * Example: <enter id="5">ab<![CDATA[c]]></enter> gives name enter, property id=5 and contents
     * abc.
     */
    private TraceMessage parseSimpleMessage() throws XMLStreamException {
        TraceMessage message = new TraceMessage(xmlReader.getLocalName());
        message.setLine(xmlReader.getLocation().getLineNumber());
        setProperties(message);
        text.setLength(0);
    	int eventType = xmlReader.next();
    	// Text is gathered only until the first event of another kind; e.g. in <a>x<b/>y</a> the
    	// contents are x.
    	while(eventType == XMLStreamConstants.CHARACTERS
    			|| eventType == XMLStreamConstants.CDATA
    			|| eventType == XMLStreamConstants.ENTITY_REFERENCE
    			) 
		{
			text.append(xmlReader.getText());
    		eventType = xmlReader.next();
		}
		message.setContents(text.toString());
        // Skips the rest, nested children included, up to the first end tag with this element's
        // name, and leaves the reader there.
        for (; eventType != XMLStreamConstants.END_ELEMENT || !message.getName().equals(xmlReader.getLocalName()); eventType = xmlReader.next()) {}
		return message;
    }

    /**
     * Exception messages don't follow the primitive format of simple
     * client messages (anyTag (property | text)*
     */
    private TraceMessage parseExceptionMessage() throws XMLStreamException {
        TraceMessage message = new TraceMessage(xmlReader.getLocalName());
        message.setLine(xmlReader.getLocation().getLineNumber());
        setProperties(message);
    	// nextTag steps over whitespace between child elements; parseSimpleMessage reads each
    	// child whole.
    	int eventType = xmlReader.nextTag();
        for (; !(eventType == XMLStreamConstants.END_ELEMENT && message.getName().equals(xmlReader.getLocalName()));) {
	        TraceMessage prop = parseSimpleMessage();
	        // A property child gives a name and a value, with the value attribute taking
	        // precedence over its text; any other child becomes a property named after its tag.
	        // Example: <property name="msg">boom</property> sets msg=boom.
	        if (prop.getName().equals("property")) {
	        	String value = prop.getProperty("value");
	        	if (value == null) {
	        		value = prop.getContents();
	        	}
	        	message.setProperty(prop.getProperty("name"), value);
	        } else {
	        	message.setProperty(prop.getName(), prop.getContents());
	        }
    		eventType = xmlReader.nextTag();
		}
		return message;
    }
    
    /**
     * Copies every attribute into a property by local name and returns the same message.
     */
    private TraceMessage setProperties(TraceMessage message) {
        for (int i = 0; i < xmlReader.getAttributeCount(); ++i) {
        	message.setProperty(xmlReader.getAttributeLocalName(i), xmlReader.getAttributeValue(i));
		}
        return message;
	}    
    
    
    /**
     * UserInfoMap messages don't follow the primitive format of simple client messages (anyTag (property | text)*
     */
    private TraceMessage parseUserInfoMapMessage() throws XMLStreamException {
        TraceMessage message = new TraceMessage(xmlReader.getLocalName());
        message.setLine(xmlReader.getLocation().getLineNumber());
        setProperties(message);
    	// Each child is folded into a property under the same rules as in parseExceptionMessage.
    	int eventType = xmlReader.nextTag();
        for (; !(eventType == XMLStreamConstants.END_ELEMENT && message.getName().equals(xmlReader.getLocalName()));) {
	        TraceMessage prop = parseSimpleMessage();
	        if (prop.getName().equals("property")) {
	        	String value = prop.getProperty("value");
	        	if (value == null) {
	        		value = prop.getContents();
	        	}
	        	message.setProperty(prop.getProperty("name"), value);
	        } else {
	        	message.setProperty(prop.getName(), prop.getContents());
	        }
    		eventType = xmlReader.nextTag();
		}
		return message;
    }
    
    /**
     * Reads the attributes, then dispatches each section child by name; each section reader stops
     * on its own end tag, and the loop ends at the coverage_structure end tag.
     */
    private TraceMessage parseCoverageStructureMessage() throws XMLStreamException {
        CoverageStructureMessage coverageStructure = new CoverageStructureMessage();
        coverageStructure.setLine(xmlReader.getLocation().getLineNumber());
        // processing attributes
        for (int i = 0; i < xmlReader.getAttributeCount(); ++i) {
        	// The trace attribute gives the thread id the structure belongs to; a name attribute
        	// also marks the structure global.
        	if ("trace".equals(xmlReader.getAttributeLocalName(i) )) {
            	coverageStructure.setThreadId(xmlReader.getAttributeValue(i));
        	} else if ("name".equals(xmlReader.getAttributeLocalName(i) )) {
            	coverageStructure.getCoverageStructure().setName(xmlReader.getAttributeValue(i));
            	coverageStructure.getCoverageStructure().setIsGlobal(true);
        	}
		}
        
        // processing body
    	int eventType = xmlReader.nextTag();
        for (; !(eventType == XMLStreamConstants.END_ELEMENT && "coverage_structure".equals(xmlReader.getLocalName() )) ; 
        		eventType = xmlReader.nextTag() 
        		) 
        {
        	// A child with any other name is not parsed; the loop then steps through its tags one
        	// at a time.
        	String name = xmlReader.getLocalName();
        	if ("formulae".equals( name )) {
        		parsePrimeFormulae( coverageStructure );
        	} else if ("branches".equals( name )) {
        		parseBranches( coverageStructure );
        	} else if ("marked_paths".equals( name )) {
	        	parseMarkedPaths( coverageStructure );
        	} else if ("predicates".equals( name )) {
	        	parsePredicates( coverageStructure );
        	} else if ("disjuncts".equals( name )) {
	        	parseDisjuncts( coverageStructure );
	        } else if ("coverage".equals( name )) {
	        	parseUserCoverage( coverageStructure );
	        }
		}
        return coverageStructure;
    }

    private void parsePrimeFormulae( CoverageStructureMessage coverageStructure ) throws XMLStreamException {
    	// Each child of the section is read whole, so the next END_ELEMENT is the section's own
    	// end tag; the other section readers work the same way.
    	int eventType = xmlReader.nextTag();
    	for (; eventType != XMLStreamConstants.END_ELEMENT; 
    				eventType = xmlReader.nextTag())
    	{
        	coverageStructure.addFormula( parseSimpleMessage() );
    	}
    }
    
    private void parseBranches( CoverageStructureMessage coverageStructure ) throws XMLStreamException {
    	int eventType = xmlReader.nextTag();
    	for (; eventType != XMLStreamConstants.END_ELEMENT;
    				eventType = xmlReader.nextTag())
    	{
        	coverageStructure.addBranch( parseSimpleMessage() );
    	}
    }
    
    private void parseMarkedPaths( CoverageStructureMessage coverageStructure ) throws XMLStreamException {
    	int eventType = xmlReader.nextTag();
    	for (; eventType != XMLStreamConstants.END_ELEMENT; 
    				eventType = xmlReader.nextTag() )
    	{
        	coverageStructure.addMarkedPath( parseSimpleMessage() );
    	}
    }

    private void parsePredicates( CoverageStructureMessage coverageStructure ) throws XMLStreamException {
    	int eventType = xmlReader.nextTag();
    	for (; eventType != XMLStreamConstants.END_ELEMENT; 
    				eventType = xmlReader.nextTag() ) 
    	{
        	coverageStructure.addPredicate( parseSimpleMessage() );
    	}
    }

    private void parseDisjuncts( CoverageStructureMessage coverageStructure ) throws XMLStreamException {
    	int eventType = xmlReader.nextTag();
    	for (; eventType != XMLStreamConstants.END_ELEMENT;	
    				eventType = xmlReader.nextTag())
    	{
        	coverageStructure.addDisjunct( parseSimpleMessage() );
    	}
    }

    private void parseUserCoverage( CoverageStructureMessage coverageStructure ) throws XMLStreamException {

    	// processing attributes
        for (int i = 0; i < xmlReader.getAttributeCount(); ++i) {
        	// Only the id attribute is used; it is added before the element's children are read.
        	if ("id".equals(xmlReader.getAttributeLocalName(i) )) {
            	coverageStructure.addCoverage( xmlReader.getAttributeValue(i) );
        	}
		}        
        
    	int eventType = xmlReader.nextTag();
    	for (; eventType != XMLStreamConstants.END_ELEMENT; 
    				eventType = xmlReader.nextTag())
    	{
        	// Each child element is passed whole to addCoverageElement, after the id has been
        	// added.
        	coverageStructure.addCoverageElement( parseSimpleMessage() );
    	}
    }

}
