package com.cysavik.dsm.accelerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that is shipped as a class-path resource.
 */
public class NativeUtils {

    private NativeUtils() {
    }

    /**
     * Copies the resource at path (e.g. "/libdsmaccelerator.so") to a temporary file, which is
     * deleted when the JVM exits, and loads it.
     */
    public static void loadLibraryFromJar(String path) throws IOException {
        try (InputStream in = NativeUtils.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException("Native library " + path + " not found on the class path");
            }
            File temp = File.createTempFile("dsma", new File(path).getName());
            temp.deleteOnExit();
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(temp.getAbsolutePath());
        }
    }
}
