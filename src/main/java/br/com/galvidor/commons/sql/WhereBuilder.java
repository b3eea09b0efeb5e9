package br.com.galvidor.commons.sql;

/**
 * Builds the text of a WHERE clause: column(..).equals().value(..).and()... A text value is quoted with its
 * single quotes doubled; like() matches the value anywhere in the column.
 */
public class WhereBuilder {

	private final StringBuilder clause = new StringBuilder();
	private boolean like;

	public WhereBuilder column(String name) {
		clause.append(name);
		return this;
	}

	public WhereBuilder equals() {
		like = false;
		clause.append(" = ");
		return this;
	}

	public WhereBuilder like() {
		like = true;
		clause.append(" LIKE ");
		return this;
	}

	public WhereBuilder and() {
		clause.append(" AND ");
		return this;
	}

	public WhereBuilder value(Object value) {
		if (value instanceof Number) {
			clause.append(value);
		} else {
			final String text = String.valueOf(value).replace("'", "''");
			clause.append('\'').append(like ? "%" + text + "%" : text).append('\'');
		}
		return this;
	}

	@Override
	public String toString() {
		return clause.toString();
	}
}
