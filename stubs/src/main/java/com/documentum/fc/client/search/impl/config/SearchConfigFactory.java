/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.search.impl.config;

/** Search settings: the stand-in searches the repository with DQL, never with an XQuery full-text engine. */
public final class SearchConfigFactory {
    private SearchConfigFactory() {}

    public static SearchConfig getConfig() { return new SearchConfig(); }

    public static class SearchConfig {
        public boolean isXQuerySearchEnabled() { return false; }
    }
}
