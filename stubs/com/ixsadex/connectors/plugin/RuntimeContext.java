package com.ixsadex.connectors.plugin;

/**
 * Stand-in for the plugin runtime's context, which the program that loads the plugin hands in. It
 * only tells the id of this running instance.
 */
public class RuntimeContext {
  private final String id;

  public RuntimeContext(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
