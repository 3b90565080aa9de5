/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.pipe.filters;

public class NormalizeSpace {
}
