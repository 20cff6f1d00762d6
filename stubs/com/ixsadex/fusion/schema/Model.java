package com.ixsadex.fusion.schema;

/**
 * Stand-in for the platform's schema library: the marker of a schema-described settings type.
 */
public interface Model {
}
