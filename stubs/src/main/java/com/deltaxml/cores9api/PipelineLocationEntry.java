/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

public class PipelineLocationEntry {
    private final String name;
    public PipelineLocationEntry(String name) { this.name = name; }
    public String getName() { return name; }
}
