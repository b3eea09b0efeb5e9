/*
 * Converts a Journal to and from its XML form. parse reads a stream with external entities
 * switched off and fills a Journal.Builder in three stages: root attributes, tag values looked up
 * under the root, and payment attributes from the root's grandchildren. Categories come from the
 * whole document, and the stream is closed afterwards. serialize builds a document the other way
 * round, with the descriptive fields nested inside a description element and the payments and
 * categories under the root. It writes the result to a file and deletes that file when any step
 * fails. Parse failures surface as ApplicationException, I/O and serialisation failures as
 * UnhandledException.
 */
package br.com.galvidor.shelves.content;

import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.ConvertUtils;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.shelves.content.integrator.Category;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class JournalXmlSerializer {
	
	private static final String LOG_TAG = "JournalXmlSerializer";
	
	private static final String PARSING_ERROR_MESSAGE = "Error when parsing edition xml";
	private static final String SERIALIZING_ERROR_MESSAGE = "Error when serializing journal xml";
	
	private static final String JOURNAL_ELEMENT = "journal";
	private static final String ID_ATTR = "id";
	private static final String PUBLISHER_ID_ATTR = "pubId";
	private static final String VERSION_ATTR = "version";
	private static final String PUBLICATION_UID_ATTR = "publicationUid";

    private static final String TYPE_ELEMENT = "type";
	private static final String THUMB_ELEMENT = "thumb";
    private static final String PREVIEW_ELEMENT = "preview";
	private static final String TITLE_ELEMENT = "title";
	private static final String TAGGA_ELEMENT = "googleAnalytics";
	private static final String AUTHOR_ELEMENT = "author";
	private static final String DESCRIPTION_ELEMENT = "description";
	private static final String DATE_ELEMENT = "date";
	private static final String TIMESTAMP_ELEMENT = "publicationTimestamp";
	
	private static final String PAYMENTS_ELEMENT = "payments";
	private static final String PAYMENTS_ID = "id";
	private static final String PAYMENT_ELEMENT = "payment";
	
	private static final String PAYMENT_PRODUCT = "product";
	private static final String PAYMENT_PRICE = "price";
	private static final String PAYMENT_TITLE = "title";
	
	// Category
	private static final String CATEGORIES_ELEMENT = "categories";
	private static final String CATEGORY_ELEMENT = "category";
	private static final String CATEGORY_NAME = "name";
	private static final String CATEGORY_ID = "id";



	static Journal parse(InputStream is) {
		Validate.notNull(is, "is cannot be null");

        try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Features must be set on the factory before newDocumentBuilder, because they apply
			// only to builders created afterwards.
			disableExternalEntities(builderFactory);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			
			DomUtils.validateEmpty(root,"Empty journal.xml");
			// normalize merges adjacent text nodes, so each tag value read below comes from a
			// single text node.
			root.normalize();

			Journal.Builder journalBuilder = new Journal.Builder(
					 ConvertUtils.asLong(root.getAttribute(ID_ATTR)),
					 ConvertUtils.asLong(root.getAttribute(PUBLISHER_ID_ATTR))
			);
			journalBuilder.version( root.getAttribute(VERSION_ATTR) );

            // Trimmed and upper-cased before valueOf, e.g. " magazine " becomes "MAGAZINE". A name
            // matching no Journal.Type throws IllegalArgumentException, which no catch block here
            // handles, so it reaches the caller.
            String jounalType = StringUtils.trim(DomUtils.getTagValue(TYPE_ELEMENT,root));
            if (StringUtils.isNotEmpty(jounalType)) {
                journalBuilder.type(Journal.Type.valueOf(jounalType.toUpperCase()));
            }

			journalBuilder.thumbUri( StringUtils.trim(DomUtils.getTagValue(THUMB_ELEMENT,root)) );
            journalBuilder.preview( StringUtils.trim(DomUtils.getTagValue(PREVIEW_ELEMENT, root)) );
			journalBuilder.title( StringUtils.trim(DomUtils.getTagValue(TITLE_ELEMENT, root)) );
			journalBuilder.author( StringUtils.trim(DomUtils.getTagValue(AUTHOR_ELEMENT, root)) );
			// getElementsByTagName walks descendants in document order, so item 0 is the outer
			// description wrapper written by serialize; looking up description inside it reaches
			// the nested text element.
			journalBuilder.description( StringUtils.trim(DomUtils.getTagValue(DESCRIPTION_ELEMENT, (Element) root.getElementsByTagName(DESCRIPTION_ELEMENT).item(0))) );
			journalBuilder.date( StringUtils.trim(DomUtils.getTagValue(DATE_ELEMENT, root)) );
			journalBuilder.publicationTimestamp( StringUtils.trim(DomUtils.getTagValue(TIMESTAMP_ELEMENT, root)) );
            journalBuilder.tagGA( StringUtils.trim(DomUtils.getTagValue(TAGGA_ELEMENT, root)) );

			// Only direct children of the root are scanned; a child named payments supplies
			// paymentsId.
			NodeList childs =  root.getChildNodes();
			for(int i = 0; i < childs.getLength(); i++) {
				
				Node node = childs.item(i);
				
				if (node instanceof Element) {
					Element element = (Element) node;

					if(root.getNodeType() == Node.ELEMENT_NODE) {
						if(element.getTagName().equals(PAYMENTS_ELEMENT)) {
							journalBuilder.paymentsId(element.getAttribute(PAYMENTS_ID));
						}
					}
					
					// Grandchildren named payment are read under every root child, not only under
					// payments. Each one overwrites product, price and paymentTitle, so the last
					// payment in document order wins.
					NodeList payments = element.getChildNodes();
					for(int j = 0; j < payments.getLength(); j++) {
						
						Node childnode = payments.item(j);
						if (childnode instanceof Element) {
							Element childelement = (Element) childnode;
							
							if(root.getNodeType() == Node.ELEMENT_NODE) {
								if(childelement.getTagName().equals(PAYMENT_ELEMENT)) {
									journalBuilder.product(childelement.getAttribute(PAYMENT_PRODUCT));
									journalBuilder.price(childelement.getAttribute(PAYMENT_PRICE));
									journalBuilder.paymentTitle(childelement.getAttribute(PAYMENT_TITLE));
								}	
							}
						}
						
					}
				}
			}
			
			journalBuilder.categories( Category.parseCategories(doc) );
			return journalBuilder.build();
			
		} catch (IllegalStateException e) {
			LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
			throw new ApplicationException("Invalid journal.xml");
		} catch (ParserConfigurationException e) {
			LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
			throw new ApplicationException(e);
		} catch (SAXException e) {
			LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
			throw new ApplicationException(e);
		} catch (IOException e) {
			LogU.e(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
			throw new UnhandledException(e);
		}finally{
			// The stream is closed on success too, so callers must not reuse it after parse.
			IoUtils.close( is );
		}
	}

	// Keeps the parser from loading external entities and DTDs
	private static void disableExternalEntities(DocumentBuilderFactory builderFactory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		// Each feature is set on its own, so a parser that rejects one still gets the others.
		for (String feature : features) {
			try {
				builderFactory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
		// Entity references stay as reference nodes instead of being replaced by their replacement
		// text.
		builderFactory.setExpandEntityReferences(false);
	}
	
	/**
	 * Requires a non-null journal and a target that is not a directory. The version attribute is
	 * always written as "1.0", whatever journal.version holds.
	 */
	static void serialize(Journal journal, File journalXml) {

        Validate.notNull(journal, "journal cannot be null");
		Validate.notNull(journalXml, "journalXml cannot be null");
		Validate.isFalse(journalXml.isDirectory(), journalXml, "cannot be a directory");
		
		Writer writer = null;
		Document doc;
		
		try {
			DocumentBuilder builder =
				(DocumentBuilderFactory.newInstance()).newDocumentBuilder();
			doc = builder.newDocument();
			Element root = doc.createElement(JOURNAL_ELEMENT);
			root.setAttribute(ID_ATTR, Long.toString(journal.id()));
			root.setAttribute(PUBLISHER_ID_ATTR, Long.toString(journal.publisherId()));
			root.setAttribute(VERSION_ATTR, "1.0");
			root.setAttribute(PUBLICATION_UID_ATTR, journal.uid());

			doc.appendChild(root);
			
			Element description = doc.createElement(DESCRIPTION_ELEMENT);
			root.appendChild(description);
			
			Element type = doc.createElement(TYPE_ELEMENT);
			type.appendChild(doc.createTextNode(journal.type().toString()));
			description.appendChild(type);

            Element thumb = doc.createElement(THUMB_ELEMENT);
			// Prefers realThumbUri when it is non-empty, e.g. realThumbUri "" and thumbUri "a.jpg"
			// writes "a.jpg".
			thumb.appendChild(doc.createTextNode( StringUtils.isNotEmpty(journal.realThumbUri())
                    ? journal.realThumbUri() : journal.thumbUri() ));
			description.appendChild(thumb);

            Element preview = doc.createElement(PREVIEW_ELEMENT);
            // A null preview is written as empty text, as author is below.
            preview.appendChild(doc.createTextNode(
                    journal.preview()==null ? "" : journal.preview()));
            description.appendChild(preview);

			Element title = doc.createElement(TITLE_ELEMENT);
			title.appendChild(doc.createTextNode(journal.title()));
			description.appendChild(title);
			
			Element timestamp = doc.createElement(TIMESTAMP_ELEMENT);
			timestamp.appendChild(doc.createTextNode(journal.publicationTimestamp()));
			description.appendChild(timestamp);

            Element tagGA = doc.createElement(TAGGA_ELEMENT);
            tagGA.appendChild(doc.createTextNode(journal.tagGA()));
            description.appendChild(tagGA);

            Element author = doc.createElement(AUTHOR_ELEMENT);
            author.appendChild(doc.createTextNode(
                    journal.author()==null ? "" : journal.author()));
            description.appendChild(author);

            // Nested inside the outer description element with the same tag name, which is the
            // layout that parse's description lookup expects.
            Element description2 = doc.createElement(DESCRIPTION_ELEMENT);
            description2.appendChild(doc.createTextNode(journal.description()));
            description.appendChild(description2);

            Element date = doc.createElement(DATE_ELEMENT);
            date.appendChild(doc.createTextNode(journal.dateAsString()));
            description.appendChild(date);

			// The payments block and its single payment element are written only when paymentsId
			// is non-empty.
			if(!StringUtils.isEmpty(journal.paymentsId())){
				Element payments = doc.createElement(PAYMENTS_ELEMENT);
				payments.setAttribute(PAYMENTS_ID, journal.paymentsId());
				root.appendChild(payments);
				
				Element payment = doc.createElement(PAYMENT_ELEMENT);
				payment.setAttribute(PAYMENT_PRODUCT, journal.product());
				payment.setAttribute(PAYMENT_PRICE, journal.price());
				payment.setAttribute(PAYMENT_TITLE, journal.paymentTitle());
				payments.appendChild(payment);
			}

			// The categories element is always written, left empty when the journal has no
			// categories.
			Element categories = doc.createElement(CATEGORIES_ELEMENT);
			root.appendChild(categories);

			if(journal.categories() != null){
				for(Category cat: journal.categories()){
					categories.appendChild(writeCategories(doc, cat));
				}
			}
			
			// A default Transformer copies the DOM to the file unchanged, with no output
			// properties set.
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// The file is opened only after the whole document is built.
			writer = new BufferedWriter(new FileWriter(journalXml));
			
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);

        } catch (Exception e) {
			LogU.e(LOG_TAG, e, SERIALIZING_ERROR_MESSAGE);
			FileUtils.delete(journalXml);
			throw new UnhandledException(e);
		} finally {
			IoUtils.close( writer );
		}
	}
	
	/**
	 * Recursive, depth-first: a category with child B becomes a category element holding B's
	 * category element, with id and name set on each. children() must not return null.
	 */
	private static Element writeCategories(Document doc, Category cat) {
		Element thisCat = doc.createElement(CATEGORY_ELEMENT);
		thisCat.setAttribute(CATEGORY_ID, cat.id());
		thisCat.setAttribute(CATEGORY_NAME, cat.name());
		
		for(Category it: cat.children()){
		    thisCat.appendChild(writeCategories(doc, it));
		}
		
		return thisCat;
	}


    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private JournalXmlSerializer() {}
}
