/*
 * Holds two lists of taxonomy path strings, all paths and the default ones, as given to the
 * constructor and returned as is by the getters.
 */
package com.emc.d2.api.config.taxonomy;

import java.util.List;

public class TaxonomyPathAndDefaults
{
  List<String> paths; 
  List<String> defaultPaths;
  
  public TaxonomyPathAndDefaults(List<String> paths,List<String> defaultPaths){
    this.paths=paths;
    this.defaultPaths=defaultPaths;
  }
  
  public List<String> getPaths(){
    return paths;
  }
  public List<String> getDefaultpaths(){
    return defaultPaths;
  }
}
