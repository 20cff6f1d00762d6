/*
 * Declares the schema-described configuration model for fetching. `fetchSettings` returns a nested
 * `FetchSystemSettings` whose accessors each carry a title, a description and, through the number
 * or boolean schema annotations, a default and an allowed range. Some accessors are marked hidden
 * and some deprecated. The interfaces themselves hold no logic: the annotations carry the bounds
 * and defaults for whatever builds or validates the schema, and the accessors only return the
 * configured values.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface CoreConfig extends Model {
  @SchemaAnnotations.Property(title = "Fetch Settings", description = "System level settings for controlling fetch behavior and performance.")
  FetchSystemSettings fetchSettings();

  @SchemaAnnotations.ObjectSchema
  interface FetchSystemSettings extends Model{

    /**
     * This holds the same number as the `defaultValue` on `fetchRequestCheckInterval`, but that
     * annotation repeats the literal, so changing one does not change the other.
     */
    long DEFAULT_FETCH_REQ_CHECK_INTERVAL = 15000l;

    @SchemaAnnotations.Property(title = "Fetch Threads", description = "Maximum number of fetch threads; defaults to 20." +
        "This setting controls the number of threads that call the Connectors fetch method." +
        "Higher values can, but not always, help with overall fetch performance.")
    @SchemaAnnotations.NumberSchema(defaultValue = 20, minimum = 1, maximum = 500)
    int numFetchThreads();

    @SchemaAnnotations.Property(title = "Index Subscription Threads",
        description = "Maximum number of indexing threads; defaults to 4." +
            "This setting controls the number of threads in the indexing service used for processing" +
            " content documents emitted by this datasource.Higher values can sometimes help with overall fetch performance.")
    @SchemaAnnotations.NumberSchema(defaultValue = 4, minimum = 1, maximum = 10)
    int indexingThreads();

    @SchemaAnnotations.Property(title = "Number of plugin instances for distributed fetching",
        description = "Maximum number of plugin instances for distributed fetching. Only specified number of plugin instances" +
            "will do fetching. This is useful for distributing load between different instances.")
    @SchemaAnnotations.NumberSchema(defaultValue = 0, minimum = 0, maximum = 500)
    int pluginInstances();

    @SchemaAnnotations.Property(title = "Fetch Item Queue Size", hints = "hidden",
        description = "Size of the fetch item queue." +
        "Larger values result in increased memory usage, but potentially higher performance." +
        "Default is 10k.")
    @SchemaAnnotations.NumberSchema(minimum = 1, maximum = 500000, defaultValue = 10000)
    @Deprecated
    int fetchItemQueueSize();

    @SchemaAnnotations.Property(title = "Fetch request check interval(ms)", hints = "hidden",
        description = "The amount of time to wait before check if a request is done")
    @SchemaAnnotations.NumberSchema(minimum=1000, maximum=500000, defaultValue=15000)
    @Deprecated
    long fetchRequestCheckInterval();

    @SchemaAnnotations.Property(title = "Fetch response scheduled timeout(ms)",
        description = "The maximum amount of time for a response to be scheduled. The task will be canceled if this setting" +
            " is exceeded.")
    @SchemaAnnotations.NumberSchema(minimum=1000, maximum=500000, defaultValue=300000)
    @Deprecated
    long fetchResponseScheduledTimeout();

    @SchemaAnnotations.Property(title = "Fetch response completion timeout(ms)", hints = "hidden",
        description = "The maximum amount of time for a response to be completed. If exceeded, the task will be retried if the job" +
            " is still running")
    @SchemaAnnotations.NumberSchema(minimum=1, maximum=600000, defaultValue=300000)
    @Deprecated
    long fetchResponseCompletedTimeout();

    @SchemaAnnotations.Property(title = "Indexing inactivity timeout(seconds)",
        description = "The maximum amount of time to wait for indexing results (in seconds). If exceeded, the job" +
            " will fail with an indexing inactivity timeout.")
    @SchemaAnnotations.NumberSchema(minimum = 60, maximum = 691200, defaultValue = 86400)
    long indexingInactivityTimeout();

    @SchemaAnnotations.Property(title = "Plugin inactivity timeout(seconds)",
        description = "The maximum amount of time to wait for plugin activity (in seconds). If exceeded, the job" +
            " will fail with a plugin inactivity timeout.")
    @SchemaAnnotations.NumberSchema(minimum = 60, maximum = 691200, defaultValue = 600)
    long pluginInactivityTimeout();

    @SchemaAnnotations.Property(title = "Index metadata",
        description = "When enabled the metadata of skipped items will be indexed to the content collection")
    @SchemaAnnotations.BooleanSchema(defaultValue = false)
    boolean indexMetadata();

    @SchemaAnnotations.Property(title = "Index content fields",
        description = "When enabled, content fields will be indexed to the crawl-db collection")
    @SchemaAnnotations.BooleanSchema(defaultValue = false)
    boolean indexContentFields();
  }
}
