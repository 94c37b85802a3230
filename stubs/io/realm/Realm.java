// Stand-in for the unserved Realm library (io.realm): an in-memory object store, one list of objects per
// class, living as long as the process (Realm.init starts it empty). Stored objects are copies ("managed"
// objects: changing them changes the store); copyFromRealm hands out detached copies. A @PrimaryKey field
// decides which object copyToRealmOrUpdate replaces. Transactions are one process-wide lock; the "async"
// transaction runs at once on the calling thread.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    static final ReentrantLock LOCK = new ReentrantLock();
    private static Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** The stored objects of one class (the live list). */
    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> t = store.get(clazz);
        if (t == null) store.put(clazz, t = new ArrayList<>());
        return t;
    }

    public void beginTransaction() {
        LOCK.lock();
    }

    public void commitTransaction() {
        LOCK.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Stores a copy; fails when an object with the same primary key is already stored. */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (find(object) >= 0) throw new IllegalStateException("Primary key value already exists: " + key(object));
        E copy = copy(object);
        table(object.getClass()).add(copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(copyToRealm(o));
        return out;
    }

    /** Stores a copy in place of the stored object with the same primary key, or adds it. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E copy = copy(object);
        int i = find(object);
        if (i >= 0) table(object.getClass()).set(i, copy);
        else table(object.getClass()).add(copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(copy(o));
        return out;
    }

    /** Data stays in memory for the process; an instance holds nothing to release. */
    public void close() {
    }

    private static Field keyField(Class<?> c) {
        for (; c != null && c != RealmObject.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    private static Object key(Object o) {
        Field f = keyField(o.getClass());
        return f == null ? null : RealmQuery.value(o, f.getName());
    }

    /** Index of the stored object with the same primary key as o, or -1 (always -1 without a key). */
    private static int find(RealmObject o) {
        if (keyField(o.getClass()) == null) return -1;
        Object k = key(o);
        List<RealmObject> t = table(o.getClass());
        for (int i = 0; i < t.size(); i++) if (k == null ? key(t.get(i)) == null : k.equals(key(t.get(i)))) return i;
        return -1;
    }

    /** Field-by-field copy; nested stored objects are copied too. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E src) {
        try {
            Constructor<?> ctor = src.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            E dst = (E) ctor.newInstance();
            for (Class<?> c = src.getClass(); c != RealmObject.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(src);
                    f.set(dst, v instanceof RealmObject ? copy(v) : v);
                }
            return dst;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
