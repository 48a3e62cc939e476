/*
 * Builds a KafkaConnectMojo by writing its private parameter fields through reflection, then calls
 * its private manifest steps by name in the order execute() uses. It reads back the manifest.json
 * those steps write into the build directory, which points at a temporary folder. The first test
 * traces one valid configuration into the JSON; the second checks which bad settings fail and with
 * which exception.
 */
package io.confluent.connect.packaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.packaging.manifest.PluginMetadata;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.apache.maven.model.License;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the goal's manifest steps (those of {@code execute()} before it hands on to the jar and
 * assembly plug-ins) on a mojo configured as Maven would inject it.
 */
public class KafkaConnectMojoTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The project supplies the build directory and one licence. A title of "none" and a description
   * with outer and inner spaces exercise the clearing and whitespace rules of the later steps.
   */
  private KafkaConnectMojo mojo(String owner, Set<String> types, Set<String> guarantees) throws Exception {
    MavenProject project = new MavenProject();
    project.getBuild().setDirectory(folder.getRoot().getAbsolutePath());
    License license = new License();
    license.setName("Apache License 2.0");
    license.setUrl("https://www.apache.org/licenses/LICENSE-2.0");
    project.getModel().addLicense(license);

    KafkaConnectMojo mojo = new KafkaConnectMojo();
    set(mojo, "project", project);
    set(mojo, "name", "mqtt-connector");
    set(mojo, "version", "1.2.0");
    set(mojo, "title", "none");
    set(mojo, "description", "  MQTT source\n     and sink  ");
    set(mojo, "ownerUsername", owner);
    set(mojo, "componentTypes", types);
    set(mojo, "deliveryGuarantee", guarantees);
    set(mojo, "singleMessageTransforms", true);
    return mojo;
  }

  /**
   * getDeclaredField searches KafkaConnectMojo alone, so a parameter declared in a superclass
   * would throw NoSuchFieldException.
   */
  private static void set(Object target, String field, Object value) throws Exception {
    Field f = KafkaConnectMojo.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }

  /**
   * Invokes a declared method with the given name, ignoring overloads. It unwraps
   * InvocationTargetException so that tests see the step's own exception, such as
   * IllegalArgumentException or MojoExecutionException.
   */
  private static Object call(KafkaConnectMojo mojo, String method, Object... args) throws Throwable {
    for (Method m : KafkaConnectMojo.class.getDeclaredMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        try {
          return m.invoke(mojo, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** The steps of execute() up to the manifest. */
  private static PluginMetadata buildManifest(KafkaConnectMojo mojo) throws Throwable {
    // Each step works on the fields the step before it left. constructPluginMetadata returns the
    // object that the last two steps validate and write out.
    call(mojo, "instantiateNullCollectionParameters");
    call(mojo, "setDefaultParameters");
    call(mojo, "nullifyEmptyParameters");
    PluginMetadata metadata = (PluginMetadata) call(mojo, "constructPluginMetadata");
    call(mojo, "validateManifestRequirements", metadata);
    call(mojo, "exportManifest", metadata);
    return metadata;
  }

  @Test
  public void writesTheManifestFromTheSettingsAndTheProject() throws Throwable {
    KafkaConnectMojo mojo = mojo("example-org", Set.of("Source", "sink"), Set.of("atLeastOnce"));
    PluginMetadata metadata = buildManifest(mojo);
    assertEquals("1.2.0", metadata.getVersion());

    // exportManifest writes into the build directory that mojo() set to the temporary folder root.
    JsonNode manifest = new ObjectMapper().readTree(new File(folder.getRoot(), "manifest.json"));
    assertEquals("mqtt-connector", manifest.get("name").asText());
    // Leading and trailing spaces are dropped, and the line break together with the indentation
    // after it becomes a single newline.
    assertEquals("MQTT source\nand sink", manifest.get("description").asText());
    // "none" clears a setting.
    assertTrue(manifest.path("title").isMissingNode());
    assertEquals("example-org", manifest.get("owner").get("username").asText());
    // The types are compared as a set because Set.of has no fixed order; "Source" is accepted
    // despite its case and is written in lower case.
    assertEquals(Set.of("source", "sink"), Set.of(manifest.get("pluginTypes").get(0).asText(),
        manifest.get("pluginTypes").get(1).asText()));
    // No licence was set on the mojo, so this entry comes from the Maven project.
    assertEquals("Apache License 2.0", manifest.get("licenses").get(0).get("name").asText());
    // supportedEncodings was never set, so "any" comes from the defaults applied before
    // construction.
    assertEquals("any", manifest.get("features").get("supportedEncodings").get(0).asText());
    assertEquals("atLeastOnce", manifest.get("features").get("deliveryGuarantee").get(0).asText());
    // releaseDate was never set, yet it appears in year-month-day form.
    assertTrue(manifest.get("releaseDate").asText().matches("\\d{4}-\\d{2}-\\d{2}"));
  }

  @Test
  public void refusesInvalidSettings() throws Exception {
    IllegalArgumentException type = assertThrows(IllegalArgumentException.class,
        () -> buildManifest(mojo("example", Set.of("sauce"), Set.of())));
    // The message holds the valid names in the List.toString form of PluginType.names().
    assertTrue(type.getMessage(), type.getMessage().contains("[source, sink, transform, converter]"));
    // "sometimes" is no DeliveryGuarantee spelling, so it is refused like an unknown type.
    assertThrows(IllegalArgumentException.class,
        () -> buildManifest(mojo("example", Set.of("sink"), Set.of("sometimes"))));
    // A username starting with '-' fails validation with MojoExecutionException rather than
    // IllegalArgumentException.
    assertThrows(MojoExecutionException.class,
        () -> buildManifest(mojo("-example", Set.of("sink"), Set.of())));
    // An empty componentTypes set also fails validation.
    assertThrows(MojoExecutionException.class,
        () -> buildManifest(mojo("example", Set.of(), Set.of())));
  }
}
