/*
 * Declares an empty class with no fields or methods.
 */
package br.com.galvidor.reader.integrator;

public class BookmarkService {

}
