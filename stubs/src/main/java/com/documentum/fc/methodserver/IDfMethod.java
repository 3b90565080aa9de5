/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.methodserver;

import java.io.PrintWriter;
import java.util.Map;

/** A server method: DO_METHOD calls execute with the "-name" -> value arguments. */
public interface IDfMethod {
    int execute(Map args, PrintWriter output) throws Exception;
}
