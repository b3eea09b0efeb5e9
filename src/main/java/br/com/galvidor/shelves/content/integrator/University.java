/*
 * Immutable value object holding a university's id, name, subdomain and active flag, all set once
 * by the constructor and read through accessors; toString returns only the name.
 */
package br.com.galvidor.shelves.content.integrator;

public class University {

    public static final String TAG = "University";

    private final boolean active;
    private final int id;
    private final String name, subdomain;

    public University(int id, String name, String subdomain, boolean active) {
        this.active = active;
        this.id = id;
        this.name = name;
        this.subdomain = subdomain;
    }

    public boolean active() {
        return active;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String subdomain() {
        return subdomain;
    }

    @Override
    public String toString() {
        return name();
    }

}
