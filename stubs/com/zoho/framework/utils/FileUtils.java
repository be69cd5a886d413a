/* Replacement for the framework's file utility: recursive copy and delete with java.nio. */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    public static void copyDirectory(File source, File destination) {
        if (!source.exists()) {
            LOGGER.log(Level.WARNING, "copyDirectory() :: {0} does not exist, nothing copied", source.getAbsolutePath());
            return;
        }
        Path from = source.toPath();
        Path to = destination.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not copy " + source + " to " + destination, e);
        }
        LOGGER.log(Level.INFO, "copyDirectory() :: copied {0} to {1}", new Object[]{source.getAbsolutePath(), destination.getAbsolutePath()});
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        Path root = file.toPath();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "deleteFile() :: could not list " + file.getAbsolutePath(), e);
            return false;
        }
        boolean deleted = true;
        for (Path path : paths) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "deleteFile() :: could not delete " + path, e);
                deleted = false;
            }
        }
        return deleted;
    }
}
