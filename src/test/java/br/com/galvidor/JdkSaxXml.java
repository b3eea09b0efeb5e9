package br.com.galvidor;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: Robolectric lacks the native Expat behind Xml.parse, so the JDK's namespace-aware
 * SAX parser stands in. robolectric.properties registers it for the start and every test.
 */
@Implements(Xml.class)
public class JdkSaxXml {

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		final XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		final InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
