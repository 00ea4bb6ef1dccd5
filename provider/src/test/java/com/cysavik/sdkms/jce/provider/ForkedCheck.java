package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.config.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a check in a new JVM whose class path starts with a directory holding one properties file,
 * as a user puts sdkms.properties, or an accelerator-mode sdkms-jce-provider.properties, ahead of
 * the provider's jar.
 */
public class ForkedCheck {

    static final String ADD_EXPORTS = "--add-exports java.base/sun.security.util=ALL-UNNAMED "
            + "--add-exports java.base/sun.security.pkcs=ALL-UNNAMED --add-exports java.base/sun.security.x509=ALL-UNNAMED";

    /** "configuration" puts the lines in sdkms.properties, "accelerator" in sdkms-jce-provider.properties. */
    static String run(String check, String... properties) throws Exception {
        File dir = Files.createTempDirectory("classpath-first").toFile();
        String file = check.equals("configuration") ? "sdkms.properties" : "sdkms-jce-provider.properties";
        Files.write(new File(dir, file).toPath(), Arrays.asList(properties));
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(ADD_EXPORTS.split(" ")));
        command.addAll(Arrays.asList("-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
                ForkedCheck.class.getName(), check));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new AssertionError("forked " + check + " check failed:\n" + output);
        }
        return output;
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("configuration")) {
            System.out.println(Configuration.getInstance().getSdkmsApiKey());
        } else {
            AcceleratorModeCheck.main(args);
        }
    }
}
