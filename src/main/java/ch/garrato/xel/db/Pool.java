/*
 * Keeps idle values in a queue per key, handing out a queued one, or a new one from the factory
 * when the queue is empty. Each handed-out value is mapped to its key so bringBack can requeue it
 * without the caller naming the key.
 */
package ch.garrato.xel.db;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Pool<K,V> {

    private Map<K    ,Queue<V>> internalPool = new ConcurrentHashMap<K,Queue<V>>();
    private Map<V,K> objectxkey = new ConcurrentHashMap<V,K>();
    private PoolEntryFactory<K,V> pef = null;

    public Pool(PoolEntryFactory<K,V> pef) {
        this.pef = pef;
    }

    public void clear() {
        internalPool.clear();
        objectxkey.clear();
    }

    public V borrow(K key) {
        Queue<V> queue = internalPool.get(key);
        if(null == queue) {
            queue = new ConcurrentLinkedQueue<V>();
            // putIfAbsent lets two threads racing on a new key end up sharing the first queue
            // stored.
            Queue<V> known = internalPool.putIfAbsent(key,queue);
            if(null != known) {
                queue = known;
            }
        }
        return borrow(key,queue);
    }

    private V borrow(K key, Queue<V> queue) {
        V retval = null;
        if(null != queue) {
            retval = queue.poll();
            if(null == retval) {
                retval = pef.create(key);
            }
        }
        // A null from the factory is returned unrecorded.
        if(null != retval) {
            objectxkey.put(retval, key);
        }
        return retval;
    }

    public void bringBack(V obj) {
        K key = (null == obj) ? null : objectxkey.remove( obj );
        // Values never borrowed, already returned, or borrowed before clear() have no recorded key
        // and are dropped.
        if( null != key ) {
            internalPool.get(key).add(obj);
        }
    }

}

// vim:expandtab:ts=4:softtabstop=4:shiftwidth=4:filetype=java
