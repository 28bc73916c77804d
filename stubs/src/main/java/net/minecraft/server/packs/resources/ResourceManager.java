// Stand-in for Minecraft 1.20.1 net.minecraft.server.packs.resources.ResourceManager: lists resources; the stand-in's one is the classpath (assets/ or data/).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** listResources: every <root>/<namespace>/<path>/... file whose id passes the filter, by id "namespace:path/...". */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** The resources under one classpath root ("assets" for the client, "data" for the server), from directories and jars. */
    static ResourceManager classpath(String root) {
        // The game's manager lists files from its loaded packs; this one scans every copy of root
        // on the classpath, and where two copies hold the same id the later one wins.
        return (path, filter) -> {
            Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
            try {
                Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources(root);
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        Path base = Path.of(url.toURI());
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                                add(found, base.relativize(file).toString().replace('\\', '/'), path, filter, file.toUri().toURL());
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                        for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                                add(found, entry.getName().substring(root.length() + 1), path, filter,
                                        new URL("jar:" + url.getPath().substring(0, url.getPath().indexOf('!')) + "!/" + entry.getName()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return found;
        };
    }

    private static void add(Map<ResourceLocation, Resource> found, String relative, String path, Predicate<ResourceLocation> filter, URL url) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(path + "/", slash + 1)) return;
        ResourceLocation id = ResourceLocation.m_135820_(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        if (id != null && filter.test(id)) found.put(id, new Resource(url));
    }
}
