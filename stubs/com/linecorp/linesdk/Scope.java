// Stand-in for the LINE SDK (com.linecorp.linesdk, not served): only the members this app calls.
package com.linecorp.linesdk;

/** A permission asked for at LINE Login. */
public class Scope {

    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    /** @return the scope string sent with the login request */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
