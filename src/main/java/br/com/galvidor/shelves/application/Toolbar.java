/*
 * Contract for a toolbar: setUp prepares it, and switchToView selects a view by index.
 */
package br.com.galvidor.shelves.application;

public interface Toolbar {

	void switchToView(int viewIndex);
	void setUp();

}
