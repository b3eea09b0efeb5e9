package br.com.galvidor.shelves.content;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.galvidor.commons.image.Decoder;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.DeliveryResult;
import br.com.galvidor.commons.util.Observable;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.shelves.application.Arts;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.content.integrator.Category;
import br.com.galvidor.shelves.content.integrator.Psd;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.dao.JournalStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Immutable apart from dbId and magicId, and built only through Builder or a Parcel. Equality and
 * hash use id alone, so two journals with the same id are equal whatever else differs.
 */
public final class Journal implements Parcelable {

	/** Tag usada pelo LogU. */
	private static final String LOG_TAG = "Journal";

	/** Versão corrente do formato de dados. */
	public static final String CURRENT_JOURNAL_VERSION = "1.0";

	/** ISBN do jornal sendo aberto. */
	public static final String ISBN = "isbn_key";

	/** Nome da chave do {@link Bundle} onde está o jornal em alguma Intent. */
	public static final String JOURNAL_KEY = "journal_key";

	/** Padrão da data. */
	private static final String DATE_PATTERN = "dd/MM/yyyy";

	/** Formatador dos objetos do tipo {@link Date}. */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);

	/**
	 * Construtor parcelable para o Jornal.
	 */
	public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {

		public Journal createFromParcel(Parcel in) {
			return new Journal(in);
		}

		public Journal[] newArray(int size) {
			return new Journal[size];
		}
	};

	/**
	 * Journals with no date sort first. Dated ones follow newest first, because j2 is compared to
	 * j1.
	 */
	public static final class DescDateComparator implements Comparator<Journal> {

		public int compare(Journal j1, Journal j2) {
			if (j1.date() == null && j2.date() != null)
				return -1;
			else if (j1.date() == null && j2.date() == null)
				return 0;
			else if (j1.date() != null && j2.date() == null)
				return 1;
			else
				return j2.date().compareTo(j1.date());
		}
	}

	/**
	 * Optional strings default to "", except realThumbUri, version and the payment and training
	 * fields, which stay null unless set.
	 */
	public static final class Builder {

		private static final String UID_PREFIX = "journal_";

		private final long id;
		private final long publisherId;

		private Type type;
		private String thumbUri = "";
		private String acessType = "";
		private String realThumbUri;
		private String preview = "";
		private String title = "";
		private String subtitle = "";
		private String author = "";
		private String description = "";
		private String isbn = "";
		private String version;
		private String tagGA = "";
		private String publicationTimestamp = "";
		private String metaInfo = "";
		private Date date;

		private String paymentsId;
		private String product;
		private String price;
		private String paymentTitle;
		private long trainingId;
		private String isQuestions;
		private String trainingRequirement;
		private String trainingToken;
		private String trainingTitle;
		private String trainingDescription;

		private List<Category> categories;

		private String uid;

		/**
		 * Only id is checked. publisherId accepts any value, including 0.
		 */
		public Builder(long id, long publisherId) {
			Validate.isTrue(id > 0, "id must be > 0");
			this.id = id;
			this.publisherId = publisherId;
		}

		public Builder type(Type type) {
			this.type = type;
			return this;
		}

		/**
		 * Takes a Type ordinal: 0 is FACSIMILAR and 1 is TABLET. Any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public Builder type(int type) {
			this.type = Type.values()[type];
			return this;
		}

		public Builder thumbUri(String thumbUri) {
			this.thumbUri = thumbUri;
			return this;
		}

		public Builder acessType(String acessType) {
			this.acessType = acessType;
			return this;
		}

		public Builder preview(String preview) {
			this.preview = preview;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder subtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder author(String author) {
			this.author = author;
			return this;
		}

		public Builder metaInfo(String metaInfo) {
			this.metaInfo = metaInfo;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder isbn(String isbn) {
			this.isbn = isbn;
			return this;
		}

		public Builder publicationTimestamp(String publicationTimestamp) {
			this.publicationTimestamp = publicationTimestamp;
			return this;
		}

		/**
		 * Must not be null. An empty string keeps any earlier date. An unparseable one clears it
		 * and logs a warning, leaving the journal with no date for sorting. The format is
		 * dd/MM/yyyy, e.g. "05/03/2012".
		 */
		public Builder date(String date) {
			if (date.length() > 0) {
				try {
					this.date = DATE_FORMAT.parse(date);
				} catch (Throwable e) {
					LogU.w(LOG_TAG, "Invalid date string. It may cause unsortable journals:", e.getMessage());
					this.date = null;
				}
			}
			return this;
		}

		public Builder paymentsId(String paymentsId) {
			this.paymentsId = paymentsId;
			return this;
		}

		public Builder product(String product) {
			this.product = product;
			return this;
		}

		public Builder price(String price) {
			this.price = price;
			return this;
		}

		public Builder paymentTitle(String paymentTitle) {
			this.paymentTitle = paymentTitle;
			return this;
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public Builder trainingId(long trainingId) {
			this.trainingId = trainingId;
			return this;
		}

		public Builder isQuestions(String isQuestions) {
			this.isQuestions = isQuestions;
			return this;
		}

		public Builder trainingRequirement(String trainingRequirement) {
			this.trainingRequirement = trainingRequirement;
			return this;
		}

		public Builder trainingToken(String trainingToken) {
			this.trainingToken = trainingToken;
			return this;
		}

		public Builder trainingTitle(String trainingTitle) {
			this.trainingTitle = trainingTitle;
			return this;
		}

		public Builder trainingDescription(String trainingDescription) {
			this.trainingDescription = trainingDescription;
			return this;
		}

		/**
		 * The type is defaulted before the uid is built, and the uid depends only on id.
		 */
		public Journal build() {

			validateInvariants();

			this.uid = buildUid();

			return new Journal(this);
		}

		private String buildUid() {
			// An id of 42 gives "journal_42".
			return UID_PREFIX + id;
		}

		private void validateInvariants() {
			validateType();
		}

		private void validateType() {
			if (type == null) {
				type = Type.FACSIMILAR;
			}
		}

		/**
		 * These three setters return void, so they cannot be chained with the others.
		 */
		public void realThumbUri(String realThumb) {
			this.realThumbUri = realThumb;

		}

		public void categories(List<Category> categories) {
			this.categories = categories;

		}

		public void tagGA(String tagGA) {

			this.tagGA = tagGA;

		}

	}

	/**
	 * Tipos de mídia que uma edição embutida pode ter.
	 */
	public static enum Type {

		FACSIMILAR, TABLET

	}

	/** ID da edição. */
	private final long id;

	/** Tipo da mídia da edição embutida. */
	private final Type type;

	/** URI da thumbnail do recorte. */
	private final String thumbUri;

	/** tipo de acesso. */
	private final String acessType;

	/** URI da thumbnail da edição. */
	private final String realThumbUri;

	/** Texto do recorte. */
	private final String preview;

	/** Título do recorte. */
	private final String title;

	/** Subtítulo do recorte. */
	private final String subtitle;

	/** Autor do recorte. */
	private final String author;

	private final String description;

	private final String isbn;

	/** Data de publicação da edição (em milissegundos). */
	private final String publicationTimestamp;

	/** Informações sobre o jornal. */
	private final String metaInfo;

	/** Data do jornal. */
	private final Date date;

	private final String paymentsId;
	private final String product;
	private final String price;
	private final String paymentTitle;

	/** id do treinamentos **/
	private final long trainingId;
	/** is questions **/
	private final String isQuestions;
	/** training requirements **/
	private final String trainingRequirement;
	/** trainingToken **/
	private final String trainingToken;
	/** trainingTitle **/
	private final String trainingTitle;
	/** trainingDescription **/
	private final String trainingDescription;

	/** UID desta edição no banco de dados. */
	private final String uid;

	/** Versão do formato de dados da edição. */
	private final String version;

	/** ID sequencial do registro da edição no banco de dados. */
	private long dbId;

	/** Editora da edição. */
	private Publisher publisher;

	private Psd psd;

	/** ID da editora da edição. */
	private final long publisherId;

	private final List<Category> categories;

	private final String tagGA;

	private long magicId;

	/**
	 * A null or empty name matches every journal, and a journal with no categories matches nothing
	 * else. Otherwise a category matches by equal name or through its own contains().
	 */
	public boolean containsCategory(String s) {
		boolean contained = false;
		if (!StringUtils.isEmpty(s)) {
			Log.e("category", s + " period s");
			if (categories != null) {
				for (Category cat : categories) {
					Log.e("category", s + " period s");
					Log.e("category", "cat id" + cat.id());
					Log.e("category", "cat name" + cat.name());
					if (cat.name().equals(s) || cat.contains(s)) {
						contained = true;
						break;
					}
				}
			} else
				contained = false;
		} else
			contained = true;

		return contained;

	}

	private Journal(Journal.Builder builder) {

		this.id = builder.id;
		this.publisherId = builder.publisherId;
		this.type = builder.type;
		this.thumbUri = builder.thumbUri;
		this.acessType = builder.acessType;
		this.realThumbUri = builder.realThumbUri;
		this.preview = builder.preview;
		this.title = builder.title;
		this.subtitle = builder.subtitle;
		this.author = builder.author;
		this.description = builder.description;
		this.date = builder.date;
		this.isbn = builder.isbn;
		this.tagGA = builder.tagGA;
		this.publicationTimestamp = builder.publicationTimestamp;
		this.metaInfo = builder.metaInfo;
		this.paymentsId = builder.paymentsId;
		this.product = builder.product;
		this.price = builder.price;
		this.paymentTitle = builder.paymentTitle;
		this.trainingId = builder.trainingId;
		this.isQuestions = builder.isQuestions;
		this.trainingRequirement = builder.trainingRequirement;
		this.trainingToken = builder.trainingToken;
		this.trainingTitle = builder.trainingTitle;
		this.trainingDescription = builder.trainingDescription;
		this.uid = builder.uid;
		this.version = builder.version;
		// publisher and psd are derived from publisherId, not copied from the builder. dbId and
		// magicId start at 0.
		this.publisher = Publisher.newInstance(publisherId);
		this.psd = Psd.newInstance(publisherId);
		this.categories = builder.categories;

	}

	/**
	 * Field order must match writeToParcel exactly. date, subtitle and magicId are not parcelled,
	 * so a copy read here has them null, or 0 for magicId. publisher and psd are derived from
	 * publisherId.
	 */
	private Journal(Parcel in) {

		this.id = in.readLong();
		this.publisherId = in.readLong();
		this.type = Type.values()[in.readInt()];
		this.thumbUri = in.readString();
		this.acessType = in.readString();
		this.realThumbUri = in.readString();
		this.preview = in.readString();
		this.title = in.readString();
		this.author = in.readString();
		this.description = in.readString();
		this.isbn = in.readString();
		this.tagGA = in.readString();
		this.publicationTimestamp = in.readString();
		this.metaInfo = in.readString();
		this.date = null;
		this.subtitle = null;

		this.paymentsId = in.readString();
		this.product = in.readString();
		this.price = in.readString();
		this.paymentTitle = in.readString();
		this.trainingId = in.readLong();
		this.isQuestions = in.readString();
		this.trainingRequirement = in.readString();
		this.trainingToken = in.readString();
		this.trainingTitle = in.readString();
		this.trainingDescription = in.readString();

		this.uid = in.readString();
		this.version = in.readString();
		this.dbId = in.readLong();
		this.publisher = Publisher.newInstance(publisherId);
		this.psd = Psd.newInstance(publisherId);

		int size = in.readInt();

		this.categories = new ArrayList<Category>();
		for (int i = 0; i < size; i++) {
			// Category's own class loader is used so the class can be found.
			this.categories.add((Category) in.readParcelable(Category.class.getClassLoader()));
		}
	}

	/**
	 * Faz o parsing dos dados no arquivo XML e cria a edição correspondente.
	 * 
	 * @param journalXmlFile
	 *            XML contendo os dados da edição.
	 * 
	 * @return Edição do jornal.
	 */
	public static Journal fromXml(File journalXmlFile) {

		// Both checks throw before the file is opened. FileNotFoundException is rethrown unchecked
		// only if the file disappears between the check and the open.
		Validate.notNull(journalXmlFile, "journalXmlFile cannot be null");
		Validate.isTrue(journalXmlFile.isFile(), "journalXmlFile file must exist");

		InputStream journalXmlInputStream = null;
		try {

			Journal journal = null;

			try {
				journalXmlInputStream = new FileInputStream(journalXmlFile);
				journal = fromXml(journalXmlInputStream);
				final JournalStore store = new JournalStore(ShelfApplication.appContext()).open();
				// dbId is looked up in the JournalStore by id and replaces whatever the parse set.
				journal.setDbId(store.internalId(journal.id()));
				store.close();
			} catch (FileNotFoundException e) {
				throw new UnhandledException(e);
			}

			return journal;

		} finally {
			// Runs on both return and exception, so the stream is closed whether or not parsing
			// succeeded.
			IoUtils.close(journalXmlInputStream);
		}
	}

	static Journal fromXml(InputStream is) {

		return JournalXmlSerializer.parse(is);
	}

	/**
	 * Escreve os dados da Edição em um arquivo XML.
	 */
	public void toXml() {
		// Writes to the same file wasDelivered() checks, so the journal counts as delivered once
		// that file exists.
		JournalXmlSerializer.serialize(this, psd.xmlOf(this));
	}

	/**
	 * @return Retorna o id.
	 */
	public long id() {
		return id;
	}

	/**
	 * @return Tipo da mídia embutida desta edição.
	 */
	public Type type() {
		return type;
	}

	/**
	 * @return URI da thumbnail.
	 */
	public String thumbUri() {
		return thumbUri;
	}

	/**
	 * @return tipo de acesso
	 */
	public String acessType() {
		return acessType;
	}

	/**
	 * @return URI da thumbnail.
	 */
	public String realThumbUri() {
		// Falls back to thumbUri while no separate edition thumbnail is set.
		return StringUtils.isEmpty(realThumbUri) ? thumbUri : realThumbUri;
	}

	/**
	 * @return Texto do recorte.
	 */
	public String preview() {
		return preview;
	}

	/**
	 * @return Título do recorte.
	 */
	public String title() {
		return title;
	}

	/**
	 * @return Subtítulo do recorte.
	 */
	public String subtitle() {
		return subtitle;
	}

	/**
	 * @return Autor do recorte.
	 */
	public String author() {
		return author;
	}

	/**
	 * @return description
	 */
	public String description() {
		return description;
	}

	/**
	 * @return isbn
	 */
	public String isbn() {
		return isbn;
	}

	/**
	 * @return publicationTimestamp
	 */
	public String publicationTimestamp() {
		return publicationTimestamp;
	}

	/**
	 * @return metaInfo
	 */
	public String metaInfo() {
		return metaInfo;
	}

	/**
	 * @return date
	 */
	public Date date() {
		return date;
	}

	/**
	 * @return representação textual da data.
	 */
	public String dateAsString() {
		return date == null ? "" : DATE_FORMAT.format(date);
	}

	/**
	 * @return paymentsId
	 */
	public String paymentsId() {
		return paymentsId;
	}

	/**
	 * @return product
	 */
	public String product() {
		return product;
	}

	/**
	 * @return price
	 */
	public String price() {
		return price;
	}

	/**
	 * @return paymentTitle
	 */
	public String paymentTitle() {
		return paymentTitle;
	}

	/**
	 * @return uid
	 */
	public String uid() {
		return uid;
	}

	/**
	 * @return versão do formato de dados
	 */
	public String version() {
		return version;
	}

	/**
	 * Seta o id sequencial no banco de dados da edição.
	 * 
	 * @param dbId
	 */
	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	/**
	 * @return ID sequencial no banco de dados da edição.
	 */
	public long dbId() {
		return dbId;
	}

	/**
	 * @return id do treinamentos
	 */
	public long trainingId() {
		return trainingId;
	}

	/**
	 * @return questions
	 */
	public String isQuestions() {
		return isQuestions;
	}

	/**
	 * @return requisitos do treinamento
	 */
	public String trainingRequirement() {
		return trainingRequirement;
	}

	/**
	 * @return token
	 */
	public String trainingToken() {
		return trainingToken;
	}

	/**
	 * @return titulo
	 */
	public String trainingTitle() {
		return trainingTitle;
	}

	/**
	 * @return descricao do treinamento
	 */
	public String trainingDescription() {
		return trainingDescription;
	}

	/**
	 * Retorna a thumbnail desta edição, a partir do arquivo local, se houver.
	 * Em caso de erro, retorna o padrão.
	 * 
	 * @return Thumbnail desta edição.
	 *
	 */
	public Bitmap thumbnail() {

		Bitmap thumb = null;
		final File thumbFile = cachedThumb();

		try {
			thumb = Decoder.decodeImage(thumbFile); // muito rápido. Não é para
			// colocar num async task.
			if (thumb == null) {
				thumb = Arts.unavailableJournalThumbnail();
			}
		} catch (Throwable e) {
			// A file that throws while decoding is deleted so later calls do not hit it again. A
			// null decode keeps the file and only returns the placeholder.
			if (thumbFile.exists()) {
				FileUtils.delete(thumbFile);
			}

			thumb = Arts.unavailableJournalThumbnail();
		}

		return thumb;
	}

	/**
	 * @return true se a thumbnail desta edição estiver no cache local. false
	 *         caso contrário.
	 * 
	 * @see #cachedThumb()
	 * @see #thumbnail()
	 */
	public boolean isThumbCached() {

		final File cachedThumb = psd.cachedThumbOf(this);

		return cachedThumb.exists();
	}

	/**
	 * Retorna a thumbnail desta edição do cache local.
	 * 
	 * @return Thumbnail da Edição.
	 * @see #isThumbCached()
	 * @see #thumbnail()
	 */
	public File cachedThumb() {
		return psd.cachedThumbOf(this);
	}

	/**
	 * @return true se a edição já foi baixada pelo usuário. false caso
	 *         contrário.
	 */
	public boolean wasDelivered() {
		return psd.xmlOf(this).exists();
	}

	public long downloadSize() {

		final Edition edition = Edition.fromXml(editionXml());

		// The search database counts only for FACSIMILAR editions, so a TABLET size is page
		// thumbnails alone. Calling editionXml() here deletes the journal XML if the edition XML
		// is missing.
		final long databaseSize = type == Type.FACSIMILAR ? edition.totalSearchDatabase() : 0;
		final long thumbsSize = edition.totalPageThumbnails();

		return databaseSize + thumbsSize;
	}

	/**
	 * Baixa o XML que define a Edição, além da thumbnail da Edição (sem as
	 * imagens).
	 * 
	 * @param observers
	 *            Observers para acompanhar os estados do download.
	 * 
	 * @return Resultado do download.
	 * 
	 * @see DeliveryResult
	 */
	public DeliveryResult downloadIt(Observer... observers) {
		final DeliveryResult result = publisher.grabMinimumContentOf(this, observers);
		// The journal XML is written only on SUCCESS, so a failed download does not make
		// wasDelivered() true.
		if (result == DeliveryResult.SUCCESS) {
			toXml();
		}
		return result;
	}

	/**
	 * @return Id da editora.
	 */
	public long publisherId() {
		return publisherId;
	}

	/**
	 * @return Path do XML de construção da edição.
	 */
	public String editionXmlPath() {
		return editionXml().getAbsolutePath();
	}

	public void grabThumbnail(Observable cancelNotifier) {
		publisher.grabThumbnailFileOf(this, cancelNotifier);
	}

	public void grabEditionXml() {
		publisher.doGrabEditionXmlOf(this);
	}

	public boolean hasEditionAndThumbnailCached() {
		return publisher.hasEditionXmlOf(this) && publisher.hasThumbnailOf(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits into the low ones. For example, id 5 gives 31 * 1 + 5 = 36. It
		// uses only id, matching equals.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Journal))
			return false;
		Journal other = (Journal) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Journal [id=" + id + ", type=" + type + ", title=" + title + ", description=" + description + ", date="
				+ date + ", version=" + version + ", publicationTimestamp=" + publicationTimestamp + "]";
	}

	public boolean isEditionXmlCached() {
		return psd.editionXmlOf(this).exists();
	}

	/**
	 * Returns the file even when it does not exist, so callers must check. When it is missing, the
	 * journal XML is also removed, so wasDelivered() becomes false. A failed delete is logged, not
	 * thrown.
	 */
	public File editionXml() {

		final File editionXml = psd.editionXmlOf(this);

		if (!editionXml.exists()) {
			final String msg = StringBuilderUtils.buildWithSpace(this, "points to", editionXml, "that doesn't exist");
			LogU.e(LOG_TAG, msg);
			try { // Corrige problema quando o EDITION_XML sumiu (delete o
					// journal.xml para ele ser baixado da próxima vez)
				FileUtils.delete(psd.xmlOf(this));
			} catch (Throwable e) {
				LogU.e("error", e);
			}
		}

		return editionXml;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {

		// Same order as read in Journal(Parcel)
		dest.writeLong(this.id);
		dest.writeLong(this.publisherId);
		// type is never null here, since the builder defaults it and the parcel constructor always
		// sets it. Values follow Type's declaration order, so reordering Type changes how
		// parcelled journals are read.
		dest.writeInt(this.type.ordinal());
		dest.writeString(this.thumbUri);
		dest.writeString(this.acessType);
		dest.writeString(this.realThumbUri);
		dest.writeString(this.preview);
		dest.writeString(this.title);
		dest.writeString(this.author);
		dest.writeString(this.description);
		dest.writeString(this.isbn);
		dest.writeString(this.tagGA);
		dest.writeString(this.publicationTimestamp);
		dest.writeString(this.metaInfo);
		dest.writeString(this.paymentsId);
		dest.writeString(this.product);
		dest.writeString(this.price);
		dest.writeString(this.paymentTitle);
		dest.writeLong(this.trainingId);
		dest.writeString(this.isQuestions);
		dest.writeString(this.trainingRequirement);
		dest.writeString(this.trainingToken);
		dest.writeString(this.trainingTitle);
		dest.writeString(this.trainingDescription);
		dest.writeString(this.uid);
		dest.writeString(this.version);
		dest.writeLong(this.dbId);

		// The count goes first, then each category, in the order the parcel constructor reads
		// them.
		final int size = this.categories == null ? 0 : this.categories.size();
		dest.writeInt(size);

		for (int i = 0; i < size; i++) {
			dest.writeParcelable(this.categories.get(i), 0);
		}

	}

	public long magicId() {
		return magicId;
	}

	public void magicId(long id) {
		this.magicId = id;
	}

	public List<Category> categories() {
		return this.categories;
	}

	public String tagGA() {
		return tagGA;
	}

}
