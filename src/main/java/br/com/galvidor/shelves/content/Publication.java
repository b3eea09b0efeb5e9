/*
 * Holds a publication, its journals and an optional popup as an immutable value, created through
 * Builder or parsed from XML by PublicationXmlSerializer. The builder accepts either journal
 * builders one at a time or a ready-made journal list, and build() turns them into an unmodifiable
 * list. A supplied list takes precedence, and the added builders are then ignored. Equality and
 * hashing use only the id, so two publications with the same id but different titles or journals
 * compare equal. Popup is a plain value of three texts compared field by field.
 */
package br.com.galvidor.shelves.content;

import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Publication {

    private final long id;
    private final String version;
    private final String title;
    /**
     * Derived from the id by the builder, for example id 7 gives "pub_7".
     */
    private final String uid;
    /**
     * Never null after build, and not modifiable through this reference.
     */
    private final List<Journal> journals;
    private final Popup popup;
    private final String pageCount;

    private Publication(Builder builder) {
	this.id = builder.id;
	this.version = builder.version;
	this.title = builder.title;
	this.journals = builder.journals;
	this.popup = builder.popup;
	this.uid = builder.uid;
	this.pageCount = builder.pageCount;
    }

    public static final class Builder {

	private static final String UID_PREFIX = "pub_";

	private String uid;
	/**
	 * Version and title default to empty strings, but the setters accept null.
	 */
	private String version = "";
	private String title = "";
	private long id;
	private final List<Journal.Builder> journalBuilders = new ArrayList<Journal.Builder>();
	private List<Journal> journals;
	private Popup popup;
	/**
	 * Stays null unless pageCount(...) is called.
	 */
	public String pageCount;

	public Builder(long id) {
	    // The id must be positive; empty() relies on this by using 1.
	    Validate.isTrue(id > 0, "id must be > 0");
	    this.id = id;
	    // The uid is fixed here, and no setter changes id afterwards.
	    this.uid = buildUid();
	}

	public Builder version(String version) {
	    this.version = version;
	    return this;
	}
	
	public Builder pageCount(String pagesCount) {
		this.pageCount = pagesCount;
		return this;
	}

	public Builder title(String title) {
	    this.title = title;
	    return this;
	}

	public Builder popup(Popup popup) {
	    this.popup = popup;
	    return this;
	}

	public Builder addJournal(Journal.Builder journalBuilder) {
	    // Null builders are rejected here and not at build time.
	    Validate.notNull(journalBuilder, "journalBuilder cannot be null");
	    this.journalBuilders.add(journalBuilder);
	    return this;
	}

	public Builder setJournals(List<Journal> journals) {
	    // When non-null, this list is used as is and every builder added through addJournal is
	    // ignored.
	    this.journals = journals;
	    return this;
	}

	public Publication build() {
	    // Stores the result in journals, so a second build() reuses that list and ignores builders
	    // added after the first build.
	    this.journals = buildJournals();
	    return new Publication(this);
	}

	private List<Journal> buildJournals() {
	    if (journals != null) {
		// unmodifiableList is a read-only view, so later changes to the caller's list still show
		// through.
		return Collections.unmodifiableList(journals);
	    }
	    // Each journal builder is built in the order it was added.
	    List<Journal> journals = new ArrayList<Journal>();
	    for (Journal.Builder builder : journalBuilders) {
		journals.add(builder.build());
	    }
	    return Collections.unmodifiableList(journals);
	}

	private String buildUid() {
	    return UID_PREFIX + this.id;
	}
    }

    public static Publication empty() {
	// id 1, uid "pub_1", empty title and version, no journals and no popup. Being equal to any
	// other publication with id 1.
	return new Builder(1).build();
    }

    public static Publication fromXml(InputStream inputStream) {
	return PublicationXmlSerializer.parse(inputStream);
    }
    
    public static Publication fromXmlTemp(InputStream inputStream, InputStream inputStream2) {
	return PublicationXmlSerializer.parse(inputStream, inputStream2);
    }

    public static Publication fromXml(File xmlFile) throws FileNotFoundException {
	// The stream opened here is handed to the parser; a missing file throws FileNotFoundException
	// before any parsing.
	return fromXml(new FileInputStream(xmlFile));
    }

    public long id() {
	return id;
    }

    public String version() {
	return version;
    }

    public String title() {
	return title;
    }

    public List<Journal> allJournals() {
	return journals;
    }

    public String uid() {
	return uid;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Folds the 64-bit id into an int, for example id 5 gives 31 * 1 + 5 = 36.
	result = prime * result + (int) (id ^ (id >>> 32));
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	// instanceof also accepts null-free subclasses, though the class is final, so only Publication
	// matches.
	if (!(obj instanceof Publication)) {
	    return false;
	}
	Publication other = (Publication) obj;
	if (id != other.id) {
	    return false;
	}
	return true;
    }

    @Override
    public String toString() {
	// journals is non-null after build, so size() is safe for any built instance.
	return "Publication [id=" + id + ", version=" + version + ", title=" + title + ", number of journals=" + this.journals.size() + "]";
    }

    public Popup popup() {
	return popup;
    }

    public String pageCount() {
	return pageCount;
    }

    public static class Popup {

	private final String title;
	private final String text;
	private final String buttonLabel;

	public Popup(String title, String text, String buttonLabel) {
	    this.title = title;
	    this.text = text;
	    this.buttonLabel = buttonLabel;
	}

	public String title() {
	    return title;
	}

	public String text() {
	    return text;
	}

	public String buttonLabel() {
	    return buttonLabel;
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // Null fields count as 0, so popups with equal texts, including nulls, hash alike.
	    result = prime * result + ((buttonLabel == null) ? 0 : buttonLabel.hashCode());
	    result = prime * result + ((text == null) ? 0 : text.hashCode());
	    result = prime * result + ((title == null) ? 0 : title.hashCode());
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    // Requires the exact same class, so a subclass of Popup never equals a plain Popup.
	    if (getClass() != obj.getClass())
		return false;
	    Popup other = (Popup) obj;
	    if (buttonLabel == null) {
		if (other.buttonLabel != null)
		    return false;
	    } else if (!buttonLabel.equals(other.buttonLabel))
		return false;
	    if (text == null) {
		if (other.text != null)
		    return false;
	    } else if (!text.equals(other.text))
		return false;
	    if (title == null) {
		if (other.title != null)
		    return false;
	    } else if (!title.equals(other.title))
		return false;
	    return true;
	}
    }
}
