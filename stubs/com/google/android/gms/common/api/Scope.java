// Stand-in for Play services' Scope: an OAuth scope, compared by its URI string.
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        if (uri == null || uri.trim().isEmpty()) throw new IllegalArgumentException("scopeUri must not be null or empty");
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
