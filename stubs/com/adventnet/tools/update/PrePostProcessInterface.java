/* Stand-in for the update manager's post-processor contract (host program, not rebuilt):
   the update manager calls install or revert on each post-processor the service pack names. */
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {

    int install(Properties properties);

    int revert(Properties properties);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
