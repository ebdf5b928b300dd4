/*
 * Stand-in for the devsmart-core utility class com.devsmart.IOUtils, which no registry serves in a
 * fitting version. Written from this tree's callers only: they use its progress callback alone.
 */
package com.devsmart;

public class IOUtils {

    public interface IOProgress {
        void onProgress(int bytesTransferred);
    }
}
