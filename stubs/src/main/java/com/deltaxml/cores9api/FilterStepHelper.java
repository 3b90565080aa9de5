/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

import com.deltaxml.pipe.filters.NormalizeSpace;
import java.net.URL;

public class FilterStepHelper {
    public FilterChain newFilterChain() { return new FilterChain(); }
    public FilterStep newFilterStep(URL stylesheet, String name) { return new FilterStep(); }
    public FilterStep newFilterStep(NormalizeSpace filter, String name) { return new FilterStep(); }
}
