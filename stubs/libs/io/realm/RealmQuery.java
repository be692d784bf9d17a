// Stand-in for Realm's RealmQuery: a query on the (empty) store of this stand-in.
package io.realm;

public class RealmQuery<E> {
    RealmQuery() {
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return this;
    }

    /** Nothing in the app ever writes to Realm, so no stored object matches. */
    public E findFirst() {
        return null;
    }
}
