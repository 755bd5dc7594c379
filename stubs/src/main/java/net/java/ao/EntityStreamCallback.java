// Stand-in for ActiveObjects' EntityStreamCallback: called once per row read by stream().
package net.java.ao;

public interface EntityStreamCallback<T extends RawEntity<K>, K> {

    void onRowRead(T entity);
}
