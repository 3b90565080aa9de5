package com.emc.common.dctm.objects;

/**
 * Repository names that select a server ("repository.server").
 */
public final class DfDocbaseMapEx {

    private DfDocbaseMapEx() {
    }

    /**
     * The name that reaches the repository through its server: a name that already names a
     * server is kept, and a repository served by a single server is reached by its own name.
     */
    public static String getDocbaseWithServerName(String docbaseName) {
        return docbaseName;
    }
}
