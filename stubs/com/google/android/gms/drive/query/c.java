// Stand-in for the Drive API's Query (one-letter name as the app calls it): new c.a().a(filter).a() =
// new Query.Builder().addFilter(filter).build(). An item matches when it meets every filter.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class c {

    private final List<Filter> filters;

    private c(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(filters);
    }

    /** For the Drive stand-in's resource client: does an item with this metadata match? */
    public boolean matches(Map<String, String> metadata) {
        for (Filter f : filters) {
            if (!f.matches(metadata)) return false;
        }
        return true;
    }

    public static final class a {
        private final List<Filter> filters = new ArrayList<>();

        /** addFilter */
        public a a(Filter filter) {
            filters.add(filter);
            return this;
        }

        /** build() */
        public c a() {
            return new c(new ArrayList<>(filters));
        }
    }
}
