// Stand-in for the unserved Realm library (io.realm): base class of the objects the in-memory Realm stores.
package io.realm;

public abstract class RealmObject {
}
