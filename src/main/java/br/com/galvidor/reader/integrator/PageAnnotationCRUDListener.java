/*
 * Callbacks for adding, updating and removing page annotations.
 */
package br.com.galvidor.reader.integrator;

public interface PageAnnotationCRUDListener {
	void add(PageAnnotation ann);
	void update(PageAnnotation ann, boolean updateBounds);
	void remove(PageAnnotation ann);
}
