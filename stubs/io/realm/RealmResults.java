// Stand-in for the unserved Realm library (io.realm): the objects a query found (the stored objects
// themselves), sortable by a field, and removable from the in-memory store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean isLoaded() {
        return true;
    }

    /** A new result of the same objects ordered by fieldName (nulls first when ascending). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(final String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(items);
        final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
        Collections.sort(sorted, (a, b) -> {
            Comparable x = (Comparable) RealmQuery.value(a, fieldName), y = (Comparable) RealmQuery.value(b, fieldName);
            return sign * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y));
        });
        return new RealmResults<>(clazz, sorted);
    }

    public void deleteFromRealm(int location) {
        E o = items.remove(location);
        List<RealmObject> table = Realm.table(clazz);
        for (int i = 0; i < table.size(); i++) if (table.get(i) == o) table.remove(i--);
    }

    public boolean deleteFirstFromRealm() {
        if (items.isEmpty()) return false;
        deleteFromRealm(0);
        return true;
    }

    public boolean deleteLastFromRealm() {
        if (items.isEmpty()) return false;
        deleteFromRealm(items.size() - 1);
        return true;
    }

    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) return false;
        while (!items.isEmpty()) deleteFromRealm(0);
        return true;
    }
}
