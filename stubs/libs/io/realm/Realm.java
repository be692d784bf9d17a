// Stand-in for Realm (io.realm.Realm, a native object database): an always-empty store, since the app
// never writes anything to Realm.
package io.realm;

public class Realm {
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>();
    }

    public <E> E copyFromRealm(E object) {
        return object;
    }

    public void close() {
    }
}
