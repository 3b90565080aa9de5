/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

public class FilterChain {
    public void addStep(FilterStep step) {}
}
