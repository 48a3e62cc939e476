/*
 * Scans each plug-in directory given as an argument: one class loader spans all of its jars, but
 * only the module's own jars are searched. Each class entry is loaded and tested for being a
 * concrete public Source or Sink connector; class names go to standard output and load failures to
 * standard error.
 */
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.apache.kafka.connect.sink.SinkConnector;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * Prints, one a line, the connector classes a Connect worker should list for the given plug-in
 * directories (target/plugin/<artifactId>): every public, non-abstract class of the module's own
 * jar that extends SourceConnector or SinkConnector, loaded with the plug-in's jars the way the
 * worker loads them. Run with the host's class path (Kafka Connect API) as -cp.
 */
public class ConnectorClasses {
  public static void main(String[] args) throws Exception {
    for (String dir : args) {
      File[] jars = new File(dir).listFiles((d, n) -> n.endsWith(".jar"));
      List<URL> urls = new ArrayList<>();
      for (File jar : jars) {
        urls.add(jar.toURI().toURL());
      }
      // A jar belongs to the module when its name starts with the directory name and a dash: in
      // target/plugin/foo, foo-1.0.jar is searched and its dependency jars are not.
      String own = new File(dir).getName() + "-";
      try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
          ConnectorClasses.class.getClassLoader())) {
        for (File jar : jars) {
          if (!jar.getName().startsWith(own)) {
            continue;
          }
          try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
              String name = e.nextElement().getName();
              if (!name.endsWith(".class") || name.contains("module-info")) {
                continue;
              }
              // Drops the six characters of ".class" and turns slashes into dots: a/b/C.class
              // becomes a.b.C.
              String cls = name.substring(0, name.length() - 6).replace('/', '.');
              try {
                // initialize=false keeps static initializers from running while the class is only
                // inspected.
                Class<?> c = Class.forName(cls, false, loader);
                int m = c.getModifiers();
                if ((SourceConnector.class.isAssignableFrom(c) || SinkConnector.class.isAssignableFrom(c))
                    && Modifier.isPublic(m) && !Modifier.isAbstract(m) && !c.isInterface()) {
                  System.out.println(cls);
                }
              } catch (Throwable t) {
                // A class whose name ends in Connector is still listed when it fails to load, with
                // the error on standard error; other failures are skipped without a message.
                if (cls.endsWith("Connector")) {
                  System.err.println("cannot load " + cls + " from " + dir + ": " + t);
                  System.out.println(cls);
                }
              }
            }
          }
        }
      }
    }
  }
}
