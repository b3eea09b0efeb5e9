package br.com.galvidor.renderer.integrator;

/**
 * Manages a group of groups of annotations.
 */
public interface AnnotationsManager {

    /**
     * Returns the annotation group for the page with this id.
     */
    AnnotationManager ofPage(long pageId);
}
