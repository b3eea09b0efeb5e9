/*
 * Commands a newsstand screen accepts: show a user's library or own library, login, help and
 * terms, and delete a user's library.
 */
package br.com.galvidor.shelves.activity.newsstand;

public interface NewsstandController {

	void showMyLibraryOf(long userId);

	void showLibraryOf(long userId);

	void showLogin(long userId);

	void showHelp();

	void showTerms();

	public void deleteMyLibrary(long userId);

}
