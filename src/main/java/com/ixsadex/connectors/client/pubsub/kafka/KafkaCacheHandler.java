package com.ixsadex.connectors.client.pubsub.kafka;

import com.github.benmanes.caffeine.cache.LoadingCache;

/**
 * Ties a consumer or producer to its cache entry, so that one whose stream ended by itself can drop
 * that entry: the cache's removal listener then shuts it down, and the next get makes a fresh one.
 */
public class KafkaCacheHandler<V> {
  private final LoadingCache<String, V> cache;
  private final String key;

  public KafkaCacheHandler(final LoadingCache<String, V> cache, final String key) {
    this.cache = cache;
    this.key = key;
  }

  public void invalidate() {
    cache.invalidate(key);
  }
}
