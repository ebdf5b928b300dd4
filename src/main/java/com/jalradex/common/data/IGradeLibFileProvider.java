/*
 * Supplies the GradeLibFile to use for a given application mode and data directory.
 */
package com.jalradex.common.data;

import com.jalradex.common.constants.ApplicationMode;

public interface IGradeLibFileProvider {
    GradeLibFile provideGradeLibFile(ApplicationMode appMode, String dataDir);
}
