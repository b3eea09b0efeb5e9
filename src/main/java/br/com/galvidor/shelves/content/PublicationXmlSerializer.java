/*
 * Turns a publication list XML stream into a Publication that holds one Journal per edition, and
 * also merges paged list documents into one DOM. novoXml keeps the first page's Document in the
 * static oldRoot and appends the publication elements of each later page to it. It reads and
 * writes currentPage, pageCount and isLastPage on ShelfSpec.get(), so callers must set currentPage
 * before each call. Both parse overloads build a DOM, resolve the publisher id, read the popups
 * and the title, and then fill one Journal.Builder per matching element. The single-stream
 * overload reads edition elements and takes their id attribute; the two-stream overload reads
 * publication elements and takes the sunflower-id tag value as the id.
 */
package br.com.galvidor.shelves.content;

import android.content.res.Configuration;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.ConvertUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.integrator.Category;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class PublicationXmlSerializer {

  private static final String LOG_TAG = "PublicationXmlSerializer";

  /**
   * Names read from the document element: its id becomes the publisher id, and version and
   * page_count go to the Publication builder as raw strings.
   */
  private static final String PUBLICATION_ELEMENT = "publication";
  private static final String PUBLICATION_ATTR_ID = "id";
  private static final String PUBLICATION_ATTR_VERSION = "version";
  private static final String PUBLICATION_ATTR_PAGE_COUNT = "page_count";

  /**
   * Popup elements hold title and text child tags and a button element whose label attribute is
   * the button text.
   */
  private static final String POPUP_TAG = "popup";
  private static final String POPUP_ATTR_TEXT = "text";
  private static final String POPUP_ATTR_BTN = "button";
  private static final String DEFAULT_ATTR_TITLE = "title";
  private static final String BTN_ATTR_LABEL = "label";

  private static final String CATEGORY = "category";

  /**
   * Tag and attribute names read inside each edition element; the payments, lms and training names
   * cover nested blocks.
   */
  private static final String EDITION_ELEMENT = "edition";
  private static final String EDITION_ATTR_ID = "id";
  private static final String EDITION_ATTR_CATEGORY = "category";
  private static final String EDITION_ATTR_ACESS_TYPE = "accessType";
  private static final String EDITION_ATTR_SUNFLOWER_ID = "sunflower-id";
  private static final String EDITION_ATTR_PAYMENTS = "payments";
  private static final String EDITION_ATTR_LMS = "lms";
  private static final String EDITION_ATTR_TYPE = "type";
  private static final String EDITION_ATTR_THUMB = "thumb";
  private static final String EDITION_ATTR_PREVIEW = "preview";
  private static final String EDITION_ATTR_SUBTITLE = "subtitle";
  private static final String EDITION_ATTR_AUTHOR = "author";
  private static final String EDITION_ATTR_METAINFO = "metaInfo";
  private static final String EDITION_ATTR_PUBLICATION_TIMESTAMP = "publicationTimestamp";
  private static final String EDITION_ATTR_ISBN = "isbn";
  private static final String EDITION_ATTR_DATE = "date";
  private static final String EDITION_ATTR_DESCRIPTION = "description";
  private static final String EDITION_ATTR_DESCRIPTION_VALUE = "value";

  private static final String EDITION_ATTR_PAYMENTS_ID = "id";
  private static final String EDITION_ATTR_PAYMENT = "payment";
  private static final String EDITION_ATTR_PAYMENT_PRODUCT = "product";
  private static final String EDITION_ATTR_PAYMENT_PRICE = "price";
  private static final String EDITION_ATTR_PAYMENT_TITLE = "title";

  private static final String EDITION_ATTR_LMS_DESCRIPTION = "description";
  private static final String EDITION_ATTR_LMS_TITLE = "title";

  private static final String EDITION_ATTR_LMS_TRAINING = "training";
  private static final String EDITION_ATTR_LMS_TRAINING_ID = "id";
  private static final String EDITION_ATTR_LMS_TRAINING_TOKEN = "token";
  private static final String EDITION_ATTR_LMS_TRAINING_IS_QUESTIONS = "isQuestions";
  private static final String EDITION_ATTR_LMS_TRAINING_REQUIREMENT = "requirement";
  private static final String EDITION_ATTR_LMS_TRAINING_TITLE = "title";
  private static final String EDITION_ATTR_LMS_TRAINING_DESCRIPTION = "description";
  private static final String EDITION_ATTR_CATEGORY_ID = "id";
  private static final String EDITION_ATTR_CATEGORY_NAME = "name";

  /**
   * Shared prefix of the log messages written before a parse failure is rethrown.
   */
  private static final String PARSING_ERROR_MESSAGE = "Error when parsing editionList.xml:";

  // Resolves every external entity to empty content so parsed documents cannot pull in outside resources.
  private static final EntityResolver EMPTY_ENTITY_RESOLVER = new EntityResolver() {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }
  };

  /**
   * Accumulated first-page Document that novoXml appends to; it is static, so it persists across
   * calls until page 1 resets it.
   */
  static Document oldRoot = null;

  private PublicationXmlSerializer() {}

  /**
   * Returns the merged document for the current page. Example: page 1 stores doc and sets
   * pageCount to 1. Page 2 with 25 publications appends them and sets pageCount to 2. Page 3 with
   * 10 publications appends them, sets pageCount to 3 and sets isLastPage because 10 < 25. If the
   * same page number comes again, pageCount already equals currentPage, so nothing is appended and
   * the stored document is returned unchanged.
   */
  public static Document novoXml(final Document doc){
    NodeList editionNovo;

    // Page 1 starts a new sequence, so any earlier accumulation is dropped before the null check
    // below stores this doc.
    if(ShelfSpec.get().currentPage == 1){
      oldRoot = null;
      ShelfSpec.get().pageCount = 1;
    }

    if(oldRoot == null){
      oldRoot = doc;


    }else if(ShelfSpec.get().pageCount != ShelfSpec.get().currentPage){

      final Element oldRootElement = oldRoot.getDocumentElement();

      editionNovo = doc.getElementsByTagName("publication");

      // Recording the page before appending makes a repeat call for this page skip the merge
      // branch.
      ShelfSpec.get().pageCount = ShelfSpec.get().currentPage;

      // A page with fewer than 25 publication elements is taken to be the final page; the flag is
      // only ever set here, never cleared.
      if(editionNovo.getLength() < 25)
        ShelfSpec.get().isLastPage = true;

      for(int i = 0; i < editionNovo.getLength(); i++){
        // The deep clone is adopted into oldRoot's document before it is appended, because DOM
        // rejects appending a node owned by another Document. The source list stays stable because
        // doc itself is not modified.
        oldRootElement.appendChild(oldRoot.adoptNode(editionNovo.item(i).cloneNode(true)));
      }
    }

    return oldRoot;
  }

  /**
   * Builds a Publication from one stream and always closes the stream in finally, on success and
   * on failure. Parser setup and XML syntax errors become ApplicationException, and read errors
   * become UnhandledException, each after a log entry.
   */
  static Publication parse(InputStream is) {
    Validate.notNull(is, "is cannot be null");

    try {
      final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Parsing uses the empty-entity resolver, so external entities and DTDs contribute no
      // content.
      builder.setEntityResolver(EMPTY_ENTITY_RESOLVER);

      final Document doc = builder.parse(is);

      final Element element = doc.getDocumentElement();
      DomUtils.validateEmpty(element, "Empty edition.xml");
      
      // Merges adjacent text nodes so that the tag values read below arrive as single text nodes.
      element.normalize();

      long pubId;
      final String attrId = element.getAttribute(PUBLICATION_ATTR_ID);
      
      // Publisher id fallback: a missing or empty id logs a warning and uses the ShelfSpec from
      // Registry. A non-numeric id such as "abc" fails asLong and uses ShelfSpec.get() without a
      // log entry.
      if (StringUtils.isEmpty(attrId)) {
    	  LogU.w(LOG_TAG, "Unknown publisher id in publication.xml (editionList.xml)");
          pubId = ((ShelfSpec) Registry.get("ShelfSpec")).publisherId();
      } else {
          try {
                pubId = ConvertUtils.asLong(attrId);
          } catch (Throwable e) {
                pubId = ShelfSpec.get().publisherId();
          }
      }

      Publication.Builder publicationBuilder = new Publication.Builder(pubId);

      publicationBuilder.version(element.getAttribute(PUBLICATION_ATTR_VERSION));
      publicationBuilder.pageCount(element.getAttribute(PUBLICATION_ATTR_PAGE_COUNT));

      NodeList popupNl = doc.getElementsByTagName(POPUP_TAG);

      // Every popup element anywhere in the document is added in document order.
      for (int i = 0; i < popupNl.getLength(); i++) {
        final Element node = (Element) popupNl.item(i);

        final String title = StringUtils.trim(DomUtils.getTagValue(DEFAULT_ATTR_TITLE, node));
        final String text = StringUtils.trim(DomUtils.getTagValue(POPUP_ATTR_TEXT, node));
        // Each popup needs a button element with a label attribute, because this chain
        // dereferences item(0) and getNamedItem without null checks.
        final String buttonLabel = StringUtils.trim(node.getElementsByTagName(POPUP_ATTR_BTN).item(0).getAttributes().getNamedItem(BTN_ATTR_LABEL).getNodeValue());

        publicationBuilder.popup(new Publication.Popup(title, text, buttonLabel));
      }

      // Only the first title element in the whole document is considered, and it is used only if
      // its grandparent is named publication, so journal titles nested deeper are not taken as the
      // publication title.
      NodeList titleNl = doc.getElementsByTagName(DEFAULT_ATTR_TITLE);
      Node titleNode = titleNl.item(0);

      if (titleNode != null &&
          titleNode
            .getParentNode()
            .getParentNode()
            .getNodeName()
            .equals(PUBLICATION_ELEMENT)) {

    	  publicationBuilder.title(StringUtils.trim(titleNode.getTextContent()));
      }

      NodeList editionNl = doc.getElementsByTagName(EDITION_ELEMENT);

      for (int i = 0; i < editionNl.getLength(); i++) {
        Element node = (Element) editionNl.item(i);

        if (node.getNodeType() == Node.ELEMENT_NODE) {
          // The journal id comes from the edition's id attribute, and the journal shares the
          // publisher id resolved above.
          Journal.Builder journalBuilder = new Journal.Builder(
        		  ConvertUtils.asLong(node.getAttribute(EDITION_ATTR_ID)), pubId
        		  );

          journalBuilder.acessType(node.getAttribute("accessType"));

          // The type comes from a fixed string rather than from the element, so it does not vary
          // between editions.
          if(StringUtils.isNotEmpty("FACSIMILAR")){
            journalBuilder.type(Journal.Type.valueOf("FACSIMILAR".toUpperCase()));
          }

          
          // Each of these fields is the trimmed text of the named child tag, read through
          // DomUtils.getTagValue.
          journalBuilder.thumbUri(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_THUMB, node)));
          journalBuilder.preview(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_PREVIEW, node)));
          journalBuilder.title(StringUtils.trim(DomUtils.getTagValue(DEFAULT_ATTR_TITLE, node)));
          journalBuilder.subtitle(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_SUBTITLE, node)));
          journalBuilder.author(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_AUTHOR, node)));
          journalBuilder.metaInfo(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_METAINFO, node)));
          journalBuilder.publicationTimestamp(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_PUBLICATION_TIMESTAMP, node)));
          journalBuilder.isbn(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_ISBN, node)));
          journalBuilder.date(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_DATE, node)));

          List<Category> categories = new ArrayList<Category>();

          // getElementsByTagName searches all descendants, so category elements nested at any
          // depth inside this edition are collected, each as an id/name pair.
          final NodeList cats = node.getElementsByTagName(EDITION_ATTR_CATEGORY);

          for (int k = 0; k < cats.getLength(); k++) {
            Node childNode = cats.item(k);

            if (childNode instanceof Element) {
              final Element elem = (Element) childNode;
              categories.add(
            		  new Category(
                      elem.getAttribute(EDITION_ATTR_CATEGORY_ID),
                      elem.getAttribute(EDITION_ATTR_CATEGORY_NAME)
                    )
                  );
            }
          }

          journalBuilder.categories(categories);
          int xlargeOffset = (ShelfApplication.appContext().getResources().getConfiguration().screenLayout);
          
          //Caso o dispositivo seja um tablet com largura de tela grande
          if((xlargeOffset&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
        	  NodeList editionNodes = node.getChildNodes();
        	  
        	  for(int k = 0; k < editionNodes.getLength(); k++){
        		  Node childNode = editionNodes.item(k);
        		  
        		  if(childNode instanceof Element){
        			  final Element elem = (Element) childNode;
        			  if(node.getNodeType() == Node.ELEMENT_NODE){
        				  // On large screens a description is set only if a direct description
        				  // child contains a nested description element. The value is still read
        				  // from the first description descendant of the edition, and it is set
        				  // once for each matching nested element.
        				  if(elem.getTagName().equals(EDITION_ATTR_DESCRIPTION)){
        					  NodeList description = elem.getChildNodes();
        					  for(int y = 0; y < description.getLength(); y++){
        						  Node innerNode = description.item(y);
        						  if(innerNode instanceof Element){
        							  final Element desc = (Element) innerNode;
        							  if(innerNode.getNodeType() == Node.ELEMENT_NODE){
                        				  if(desc.getTagName().equals(EDITION_ATTR_DESCRIPTION)){
                        					  journalBuilder.description(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_DESCRIPTION, (Element)node.getElementsByTagName(EDITION_ATTR_DESCRIPTION).item(0))));
                        				  }
                        			  }
        						  }
        					  }
        				  }
        			  }
        		  }
        	  }
          }else{
        	  // On other screens the description is always read from the first description element
        	  // under the edition.
        	  journalBuilder.description(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_DESCRIPTION, (Element)node.getElementsByTagName(EDITION_ATTR_DESCRIPTION).item(0))));
          }

          NodeList childNodes = node.getChildNodes();

          for (int j = 0; j < childNodes.getLength(); j++) {
            Node childNode = childNodes.item(j);

            if (childNode instanceof Element) {
              final Element elem = (Element) childNode;

              if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Only direct payments children count. paymentsId comes from the payments id
                // attribute, and each payment child overwrites product, price and paymentTitle, so
                // with two payment elements the second one's values remain.
                if (elem.getTagName().equals(EDITION_ATTR_PAYMENTS)) {
                	journalBuilder.paymentsId(elem.getAttribute(EDITION_ATTR_PAYMENTS_ID));

                  NodeList paymentNl = elem.getChildNodes();

                  for (int k = 0; k < paymentNl.getLength(); k++) {
                    Node innerNode = paymentNl.item(k);

                    if (innerNode instanceof Element) {
                      final Element paymentEl = (Element) innerNode;

                      if (node.getNodeType() == Node.ELEMENT_NODE && 
                          paymentEl.getTagName().equals(EDITION_ATTR_PAYMENT)) {
                    	  journalBuilder.product(paymentEl.getAttribute(EDITION_ATTR_PAYMENT_PRODUCT));
                    	  journalBuilder.price(paymentEl.getAttribute(EDITION_ATTR_PAYMENT_PRICE));
                    	  journalBuilder.paymentTitle(paymentEl.getAttribute(EDITION_ATTR_PAYMENT_TITLE));
                      }
                    }
                  }
                }
              }
            }
          }

          // Training elements are searched across the whole document rather than inside this
          // edition.
          NodeList editionLms = doc.getElementsByTagName(EDITION_ATTR_LMS_TRAINING);

          if(editionLms.getLength() != 0){
            // The training element is chosen by the edition's position i, so editions and training
            // elements are paired by document order. Example: the third edition takes the third
            // training element.
            Element nodeTraining = (Element)editionLms.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {

            	journalBuilder.trainingId( ConvertUtils.asLong(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_ID)));
            	journalBuilder.isQuestions(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_IS_QUESTIONS));
            	journalBuilder.trainingRequirement(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_REQUIREMENT));
            	journalBuilder.trainingToken(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_TOKEN));
            	journalBuilder.trainingTitle(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_TITLE));
            	journalBuilder.trainingDescription(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_DESCRIPTION));
            }
          }

          // The journal builder is handed over unbuilt; build() on the publication builder
          // finishes all journals.
          publicationBuilder.addJournal(journalBuilder);
        }
      }

      return publicationBuilder.build();
    } catch (ParserConfigurationException e) {
      LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
      throw new ApplicationException(e);
    } catch (SAXException e) {
      LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
      throw new ApplicationException(e);
    } catch (IOException e) {
      LogU.e(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
      throw new UnhandledException(e);
    } finally {
      IoUtils.close(is);
    }
  }

  /**
   * Same flow as the single-stream parse, but journals come from publication elements and their id
   * from the sunflower-id tag value. secondIs is parsed, but the Document built from it is not
   * kept. Only is is closed in finally.
   */
  static Publication parse(InputStream is, InputStream secondIs) {
    Validate.notNull(is, "is cannot be null");

    try {
      final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver(EMPTY_ENTITY_RESOLVER);

      final Document doc = builder.parse(is);
      // The returned Document is discarded, so nothing read from secondIs reaches the Publication
      // built below.
      builder.parse(secondIs);

      final Element element = doc.getDocumentElement();
      DomUtils.validateEmpty(element, "Empty edition.xml");
      
      element.normalize();

      long pubId;
      final String attrId = element.getAttribute(PUBLICATION_ATTR_ID);
      
      // Same publisher id fallback as the single-stream parse: an empty id uses the Registry
      // ShelfSpec, and an unparsable id uses ShelfSpec.get().
      if (StringUtils.isEmpty(attrId)) {
    	  LogU.w(LOG_TAG, "Unknown publisher id in publication.xml (editionList.xml)");
          pubId = ((ShelfSpec) Registry.get("ShelfSpec")).publisherId();
      } else {
          try {
                pubId = ConvertUtils.asLong(attrId);
          } catch (Throwable e) {
                pubId = ShelfSpec.get().publisherId();
          }
      }

      Publication.Builder publicationBuilder = new Publication.Builder(pubId);

      publicationBuilder.version(element.getAttribute(PUBLICATION_ATTR_VERSION));
      publicationBuilder.pageCount(element.getAttribute(PUBLICATION_ATTR_PAGE_COUNT));

      NodeList popupNl = doc.getElementsByTagName(POPUP_TAG);

      for (int i = 0; i < popupNl.getLength(); i++) {
        final Element node = (Element) popupNl.item(i);

        final String title = StringUtils.trim(DomUtils.getTagValue(DEFAULT_ATTR_TITLE, node));
        final String text = StringUtils.trim(DomUtils.getTagValue(POPUP_ATTR_TEXT, node));
        // As in the other overload, each popup needs a button element with a label attribute.
        final String buttonLabel = StringUtils.trim(node.getElementsByTagName(POPUP_ATTR_BTN).item(0).getAttributes().getNamedItem(BTN_ATTR_LABEL).getNodeValue());

        publicationBuilder.popup(new Publication.Popup(title, text, buttonLabel));
      }

      NodeList titleNl = doc.getElementsByTagName(DEFAULT_ATTR_TITLE);
      Node titleNode = titleNl.item(0);

      if (titleNode != null &&
          titleNode
            .getParentNode()
            .getParentNode()
            .getNodeName()
            .equals(PUBLICATION_ELEMENT)) {

    	  publicationBuilder.title(StringUtils.trim(titleNode.getTextContent()));
      }

      // Document.getElementsByTagName searches the whole tree, so the document element is included
      // when it is itself named publication, and each match becomes a journal.
      NodeList editionNl = doc.getElementsByTagName("publication");

      for (int i = 0; i < editionNl.getLength(); i++) {
        Element node = (Element) editionNl.item(i);

        if (node.getNodeType() == Node.ELEMENT_NODE) {
          // The id is the text of the sunflower-id child tag and is converted with asLong; no
          // fallback surrounds this conversion.
          Journal.Builder journalBuilder = new Journal.Builder(
        		  ConvertUtils.asLong(DomUtils.getTagValue(EDITION_ATTR_SUNFLOWER_ID, node)), pubId
        		  );

          journalBuilder.acessType(node.getAttribute("accessType"));

          if(StringUtils.isNotEmpty("FACSIMILAR")){
            journalBuilder.type(Journal.Type.valueOf("FACSIMILAR".toUpperCase()));
          }

          
          journalBuilder.thumbUri(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_THUMB, node)));
          journalBuilder.preview(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_PREVIEW, node)));
          journalBuilder.title(StringUtils.trim(DomUtils.getTagValue(DEFAULT_ATTR_TITLE, node)));
          journalBuilder.subtitle(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_SUBTITLE, node)));
          journalBuilder.author(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_AUTHOR, node)));
          journalBuilder.metaInfo(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_METAINFO, node)));
          journalBuilder.publicationTimestamp(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_PUBLICATION_TIMESTAMP, node)));
          journalBuilder.isbn(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_ISBN, node)));
          journalBuilder.date(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_DATE, node)));

          List<Category> categories = new ArrayList<Category>();

          // Categories are collected from any depth under this publication element.
          final NodeList cats = node.getElementsByTagName(EDITION_ATTR_CATEGORY);

          for (int k = 0; k < cats.getLength(); k++) {
            Node childNode = cats.item(k);

            if (childNode instanceof Element) {
              final Element elem = (Element) childNode;
              categories.add(
            		  new Category(
                      elem.getAttribute(EDITION_ATTR_CATEGORY_ID),
                      elem.getAttribute(EDITION_ATTR_CATEGORY_NAME)
                    )
                  );
            }
          }

          journalBuilder.categories(categories);
          int xlargeOffset = (ShelfApplication.appContext().getResources().getConfiguration().screenLayout);
          
          //Caso o dispositivo seja um tablet com largura de tela grande
          if((xlargeOffset&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
        	  NodeList editionNodes = node.getChildNodes();
        	  
        	  for(int k = 0; k < editionNodes.getLength(); k++){
        		  Node childNode = editionNodes.item(k);
        		  
        		  if(childNode instanceof Element){
        			  final Element elem = (Element) childNode;
        			  if(node.getNodeType() == Node.ELEMENT_NODE){
        				  if(elem.getTagName().equals(EDITION_ATTR_DESCRIPTION)){
        					  NodeList description = elem.getChildNodes();
        					  for(int y = 0; y < description.getLength(); y++){
        						  Node innerNode = description.item(y);
        						  if(innerNode instanceof Element){
        							  final Element desc = (Element) innerNode;
        							  if(innerNode.getNodeType() == Node.ELEMENT_NODE){
                        				  if(desc.getTagName().equals(EDITION_ATTR_DESCRIPTION)){
                        					  journalBuilder.description(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_DESCRIPTION, (Element)node.getElementsByTagName(EDITION_ATTR_DESCRIPTION).item(0))));
                        				  }
                        			  }
        						  }
        					  }
        				  }
        			  }
        		  }
        	  }
          }else{
        	  journalBuilder.description(StringUtils.trim(DomUtils.getTagValue(EDITION_ATTR_DESCRIPTION, (Element)node.getElementsByTagName(EDITION_ATTR_DESCRIPTION).item(0))));
          }

          NodeList childNodes = node.getChildNodes();

          for (int j = 0; j < childNodes.getLength(); j++) {
            Node childNode = childNodes.item(j);

            if (childNode instanceof Element) {
              final Element elem = (Element) childNode;

              if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Payment fields follow the same last-payment-wins rule as in the single-stream
                // parse.
                if (elem.getTagName().equals(EDITION_ATTR_PAYMENTS)) {
                	journalBuilder.paymentsId(elem.getAttribute(EDITION_ATTR_PAYMENTS_ID));

                  NodeList paymentNl = elem.getChildNodes();

                  for (int k = 0; k < paymentNl.getLength(); k++) {
                    Node innerNode = paymentNl.item(k);

                    if (innerNode instanceof Element) {
                      final Element paymentEl = (Element) innerNode;

                      if (node.getNodeType() == Node.ELEMENT_NODE && 
                          paymentEl.getTagName().equals(EDITION_ATTR_PAYMENT)) {
                    	  journalBuilder.product(paymentEl.getAttribute(EDITION_ATTR_PAYMENT_PRODUCT));
                    	  journalBuilder.price(paymentEl.getAttribute(EDITION_ATTR_PAYMENT_PRICE));
                    	  journalBuilder.paymentTitle(paymentEl.getAttribute(EDITION_ATTR_PAYMENT_TITLE));
                      }
                    }
                  }
                }
              }
            }
          }

          NodeList editionLms = doc.getElementsByTagName(EDITION_ATTR_LMS_TRAINING);

          if(editionLms.getLength() != 0){
            // As above, the training element is paired with this publication by index i over a
            // document-wide list.
            Element nodeTraining = (Element)editionLms.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {

            	journalBuilder.trainingId( ConvertUtils.asLong(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_ID)));
            	journalBuilder.isQuestions(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_IS_QUESTIONS));
            	journalBuilder.trainingRequirement(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_REQUIREMENT));
            	journalBuilder.trainingToken(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_TOKEN));
            	journalBuilder.trainingTitle(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_TITLE));
            	journalBuilder.trainingDescription(nodeTraining.getAttribute(EDITION_ATTR_LMS_TRAINING_DESCRIPTION));
            }
          }

          publicationBuilder.addJournal(journalBuilder);
        }
      }

      return publicationBuilder.build();
    } catch (ParserConfigurationException e) {
      LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
      throw new ApplicationException(e);
    } catch (SAXException e) {
      LogU.w(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
      throw new ApplicationException(e);
    } catch (IOException e) {
      LogU.e(LOG_TAG, PARSING_ERROR_MESSAGE, e.getMessage());
      throw new UnhandledException(e);
    } finally {
      // Only the first stream is closed here; secondIs is left to the caller.
      IoUtils.close(is);
    }
  }
}
