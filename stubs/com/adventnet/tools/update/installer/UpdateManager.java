/* Stand-in for the update manager (host program, not rebuilt): it runs the service pack's post-processors
   on a server home, as the host does, and prints each answer. */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpdateManager {

    /**
     * Usage: UpdateManager &lt;server home&gt; &lt;service pack definition file&gt; install|revert
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !(args[2].equals("install") || args[2].equals("revert"))) {
            System.err.println("usage: UpdateManager <server home> <service pack definition file> install|revert");
            System.exit(2);
        }
        String home = new File(args[0]).getAbsolutePath();
        System.setProperty("server.dir", home);
        System.setProperty("server.home", home);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            props.load(in);
        }
        props.setProperty("home", home);
        List<PrePostProcessInterface> processors = new ArrayList<>();
        for (String name : props.getProperty("postprocessors").split(",")) {
            processors.add((PrePostProcessInterface) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
        }
        int failures = 0;
        if (args[2].equals("install")) {
            for (int i = 0; i < processors.size(); i++) {
                int status = processors.get(i).install(props);
                System.out.println("install " + processors.get(i).getClass().getName() + " :: " + status);
                if (status != 1) {
                    failures++;
                    revert(processors.subList(0, i + 1), props);
                    break;
                }
            }
        } else {
            failures = revert(processors, props);
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    private static int revert(List<PrePostProcessInterface> processors, Properties props) {
        int failures = 0;
        for (int i = processors.size() - 1; i >= 0; i--) {
            int status = processors.get(i).revert(props);
            System.out.println("revert " + processors.get(i).getClass().getName() + " :: " + status);
            failures += status == 1 ? 0 : 1;
        }
        return failures;
    }
}
