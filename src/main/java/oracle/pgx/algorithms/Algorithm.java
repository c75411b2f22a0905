/*
 * Describes an algorithm by id, App class and sequential flag, and finds its JSON metadata on the
 * classpath under the metadata base path, named by its id.
 */
package oracle.pgx.algorithms;

import java.net.URI;

import oracle.pgx.runtime.App;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;

public interface Algorithm {
  URI METADATA_BASE_PATH = URI.create("classpath:/metadata/");

  String getId();

  Class<? extends App> getAppClass();

  boolean isSequential();

  default URI getMetadataPath() {
    // An id such as "x" resolves to classpath:/metadata/x.json; createFromURI then reads that
    // resource.
    String path = getId() + ".json";

    return METADATA_BASE_PATH.resolve(path);
  }

  default SmAlgorithmMetaData getMetaData() throws Exception {
    return SmAlgorithmMetaData.createFromURI(getMetadataPath());
  }
}
