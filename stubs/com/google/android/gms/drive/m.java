// Stand-in for the Drive API's MetadataBuffer (one-letter name as the app calls it): b() = getCount, b(i) = get(i).
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public class m {

    private final List<l> items;

    m(List<l> items) {
        this.items = new ArrayList<>(items);
    }

    /** getCount */
    public int b() {
        return items.size();
    }

    /** get */
    public l b(int index) {
        return items.get(index);
    }
}
