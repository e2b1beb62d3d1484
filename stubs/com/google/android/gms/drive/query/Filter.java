// Stand-in for the Drive API's query Filter: one "field equals value" condition (the only kind the app builds).
package com.google.android.gms.drive.query;

import java.util.Map;

public final class Filter {

    private final d field;
    private final String value;

    Filter(d field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Map<String, String> metadata) {
        return value != null && value.equals(metadata.get(field.metadataKey));
    }
}
