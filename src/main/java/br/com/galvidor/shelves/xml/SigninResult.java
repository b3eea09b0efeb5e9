/*
 * Carries what parse extracts from one sign-in response: auth token, brand logo, link pairs and
 * credentials. Every field starts null and changes only through its setter.
 */
package br.com.galvidor.shelves.xml;

import android.util.Pair;

import java.util.List;

public class SigninResult {

    /**
     * Each pair holds an editionId first and its linkedEditionId second.
     */
    private List<Pair<String, String>> links;

    private String token;

    private String logo;

    private List<Credential> credentials;

    public List<Pair<String, String>> links() {
        return links;
    }

    public String token() {
        return token;
    }

    public void setLinks(List<Pair<String, String>> links) {
        this.links = links;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<Credential> credentials() {
        return credentials;
    }

    public void setCredentials(List<Credential> credentials) {
        this.credentials = credentials;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String logo() {
        return logo;
    }

}
