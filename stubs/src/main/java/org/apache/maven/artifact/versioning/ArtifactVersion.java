// Stand-in for Maven's ArtifactVersion, the type the loaders give a mod's version as.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
