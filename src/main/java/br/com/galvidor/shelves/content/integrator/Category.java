package br.com.galvidor.shelves.content.integrator;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.galvidor.shelves.xml.CategoryParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A catalog category: id, name, parent and sub-categories. Editions (catalog and journal.xml) and
 * the category tree of the categorized newsstand both use it. Categories with the same id are equal.
 */
public class Category implements Parcelable {

	private static final String CATEGORIES_ELEMENT = "categories";
	private static final String CATEGORY_ELEMENT = "category";

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	private final String id;
	private final String name;
	private Category parent;
	private final List<Category> children = new ArrayList<Category>();

	public Category(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads what writeToParcel wrote: id, name, the number of children, then each child.
	 */
	private Category(Parcel in) {
		this(in.readString(), in.readString());
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			addChild(new Category(in));
		}
	}

	/**
	 * Categories of the first categories element of the document (as written to journal.xml),
	 * with their sub-categories; empty when the document has none.
	 */
	public static List<Category> parseCategories(Document doc) {
		final List<Category> result = new ArrayList<Category>();
		final NodeList blocks = doc.getElementsByTagName(CATEGORIES_ELEMENT);
		final NodeList list = blocks.getLength() == 0 ? blocks : blocks.item(0).getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (CATEGORY_ELEMENT.equals(list.item(i).getNodeName())) {
				result.add(CategoryParser.parseCategory((Element) list.item(i)));
			}
		}
		return result;
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	public Category parent() {
		return parent;
	}

	public List<Category> children() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void addChild(Category child) {
		child.parent = this;
		children.add(child);
	}

	public void addChilds(List<Category> childs) {
		for (Category child : childs) {
			addChild(child);
		}
	}

	/**
	 * True when s is the id of this category, or the id or the name of a category below it.
	 */
	public boolean contains(String s) {
		if (id.equals(s)) {
			return true;
		}
		for (Category child : children) {
			if (child.name.equals(s) || child.contains(s)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Category && id.equals(((Category) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(children.size());
		for (Category child : children) {
			child.writeToParcel(dest, flags);
		}
	}
}
