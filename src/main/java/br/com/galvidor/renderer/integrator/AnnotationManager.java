/*
 * Contract for a store of annotations that callers query and change; AnnotationsManager.ofPage
 * returns one per page id.
 */
package br.com.galvidor.renderer.integrator;

import java.util.List;

/**
 * Manages a group of annotations.
 */
public interface AnnotationManager {
    List<? extends Annotation> annotations();

    Annotation addAnnotation(Annotation ann);

    void update(Annotation ann);

    void updateBounds(Annotation ann);

    void remove(Annotation ann);
}
