// Stand-in for the Drive API's MetadataChangeSet (one-letter name as the app calls it) and its Builder n.a:
// b(String) = setTitle, a(String) = setMimeType, a(boolean) = setStarred, a(Date) = setLastViewedByMeDate,
// a() = build(). Only the fields that were set are changed.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class n {

    static final String TITLE = "title";
    static final String MIME_TYPE = "mimeType";
    static final String STARRED = "starred";
    static final String LAST_VIEWED = "lastViewedByMe";

    final Map<String, String> changes;

    private n(Map<String, String> changes) {
        this.changes = changes;
    }

    public static class a {
        private final Map<String, String> changes = new HashMap<>();

        /** setTitle */
        public a b(String title) {
            changes.put(TITLE, title);
            return this;
        }

        /** setMimeType */
        public a a(String mimeType) {
            changes.put(MIME_TYPE, mimeType);
            return this;
        }

        /** setStarred */
        public a a(boolean starred) {
            changes.put(STARRED, String.valueOf(starred));
            return this;
        }

        /** setLastViewedByMeDate */
        public a a(Date date) {
            changes.put(LAST_VIEWED, String.valueOf(date.getTime()));
            return this;
        }

        /** build() */
        public n a() {
            return new n(new HashMap<>(changes));
        }
    }
}
