// Stand-in for the unserved Realm library (io.realm): sort order of RealmResults.sort.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
