/* Stand-in for the XML comparison library: written from the callers in this project. */
package com.deltaxml.cores9api;

public class FilterStep {
    public void setParameterValue(String parameter, String value) {}
    public void setParameterValue(String parameter, boolean value) {}
}
