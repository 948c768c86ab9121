/*
 * Adds every .jar file in a directory to the system class loader at runtime by calling the
 * protected URLClassLoader.addURL through reflection. This requires the system class loader to be
 * a URLClassLoader, which holds up to Java 8.
 */
package by.telvavan.dpu.jce;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Загрузчик jar библиотек
 */
public class LegacyDynamicLoader {

    private static final Logger log = LoggerFactory.getLogger(LegacyDynamicLoader.class);

    public static void addJarToSystemClasspath(String jarFilePath) throws Exception {
        File fileLib = new File(jarFilePath);
        URL url = fileLib.toURI().toURL();
        URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<?> sysclass = URLClassLoader.class;
        // addURL is protected, so it is looked up with getDeclaredMethod and made accessible
        // before the call.
        Method method = sysclass.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);
        method.invoke(sysloader, new Object[]{url});
    }

    /**
     * Динамически загружает jar библиотеки
     * @param pathToAvJCEProv путь к папке
     */
    public static void dynamicLoaderAvJCEProv(String pathToAvJCEProv) {
        Path dir = Paths.get(pathToAvJCEProv);
        // The glob matches only names ending in .jar. The first failing jar ends the loop with a
        // logged error, and jars already added stay on the classpath.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.{jar}")) {
            for (Path jarFile : stream) {
                LegacyDynamicLoader.addJarToSystemClasspath(jarFile.toString());
                log.trace("jarFile: {}", jarFile.toString());
            }
        } catch (Exception e) {
            log.error("Error LegacyDynamicLoader! ", e);
        }
    }

}
