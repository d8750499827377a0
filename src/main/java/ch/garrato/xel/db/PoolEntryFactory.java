package ch.garrato.xel.db;

public interface PoolEntryFactory<K,V> { // <K,V> = key, value

  /**
   * Called by Pool when no idle value is queued for key; null means nothing is handed out.
   */
  public V create(K key);

}

// vim:expandtab:ts=2:softtabstop=2:shiftwidth=2:filetype=java
