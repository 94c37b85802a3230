// Stand-in for the unserved Realm library (io.realm): a query over the in-memory store of one class,
// filtering on field values read by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> out = new ArrayList<>();
        Realm.LOCK.lock();
        try {
            for (RealmObject o : Realm.table(clazz)) if (matches(o)) out.add((E) o);
        } finally {
            Realm.LOCK.unlock();
        }
        return new RealmResults<>(clazz, out);
    }

    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(Object o) {
        for (int i = 0; i < fields.size(); i++) {
            Object v = value(o, fields.get(i)), w = values.get(i);
            boolean eq = v instanceof Number && w instanceof Number
                    ? ((Number) v).longValue() == ((Number) w).longValue() : v == null ? w == null : v.equals(w);
            if (!eq) return false;
        }
        return true;
    }

    /** The value of the named field of o, looked up through its superclasses. */
    static Object value(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + o.getClass().getName());
    }
}
