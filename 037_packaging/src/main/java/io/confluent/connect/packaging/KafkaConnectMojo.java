/*
 * Maven goal that packages the current project as a Kafka Connect component archive described by a
 * JSON manifest. execute() runs a fixed sequence: normalise the injected parameters, build a
 * PluginMetadata from them, validate it, copy any logo files into the build directory, write
 * manifest.json, build the project jar, and finally generate an assembly descriptor and run the
 * assembly plugin on it. The jar, jar-plugin and assembly-plugin runs all go through MojoExecutor,
 * using the same project, session and plugin manager. Logo paths in the metadata are rewritten
 * before the manifest is written, so the manifest points at the copied assets rather than at the
 * source files.
 */
package io.confluent.connect.packaging;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.packaging.manifest.DeliveryGuarantee;
import io.confluent.connect.packaging.manifest.DockerImage;
import io.confluent.connect.packaging.manifest.Owner;
import io.confluent.connect.packaging.manifest.PluginFeatures;
import io.confluent.connect.packaging.manifest.PluginLicense;
import io.confluent.connect.packaging.manifest.PluginMetadata;
import io.confluent.connect.packaging.manifest.PluginType;
import io.confluent.connect.packaging.manifest.Support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.License;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingRequest;
import org.apache.maven.shared.artifact.filter.resolve.ScopeFilter;
import org.apache.maven.shared.artifact.resolve.ArtifactResult;
import org.apache.maven.shared.dependencies.resolve.DependencyResolver;
import org.apache.maven.shared.dependencies.resolve.DependencyResolverException;
import org.twdata.maven.mojoexecutor.MojoExecutor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static org.twdata.maven.mojoexecutor.MojoExecutor.artifactId;
import static org.twdata.maven.mojoexecutor.MojoExecutor.configuration;
import static org.twdata.maven.mojoexecutor.MojoExecutor.element;
import static org.twdata.maven.mojoexecutor.MojoExecutor.executeMojo;
import static org.twdata.maven.mojoexecutor.MojoExecutor.executionEnvironment;
import static org.twdata.maven.mojoexecutor.MojoExecutor.goal;
import static org.twdata.maven.mojoexecutor.MojoExecutor.groupId;
import static org.twdata.maven.mojoexecutor.MojoExecutor.name;
import static org.twdata.maven.mojoexecutor.MojoExecutor.plugin;
import static org.twdata.maven.mojoexecutor.MojoExecutor.version;

/**
 * Bound to the package phase by default, so the project's classes and dependencies are already
 * resolved when it runs.
 */
@Mojo(
    name = "kafka-connect",
    defaultPhase = LifecyclePhase.PACKAGE
)
public class KafkaConnectMojo extends AbstractMojo {

  /**
   * Documentation patterns looked up in the top-level project directory and copied into doc/. The
   * trailing character of each pattern is ignored when getDefaults compares them against user
   * includes.
   */
  private static final List<String> expectedToplevelDocs = Arrays.asList(
    "version.txt*",
    "README*",
    "LICENSE*",
    "NOTICE*"
  );

  /**
   * Documentation patterns looked up in the module's own base directory and also copied into doc/.
   */
  private static final List<String> expectedModuleDocs = Arrays.asList(
    "licenses.html*",
    "licenses/",
    "notices/"
  );

  /**
   * Shared by the release-date default and its validation, so a defaulted date always passes the
   * check.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * groupId:artifactId coordinates always excluded from the lib/ dependency set; user excludes are
   * appended to these, never replacing them.
   */
  private static List<String> excludePackages = Arrays.asList(
    "io.confluent:kafka-connect-maven-plugin",
    "org.apache.kafka:connect-api",
    "org.apache.kafka:connect-file",
    "org.apache.kafka:connect-json",
    "org.apache.kafka:connect-runtime",
    "org.apache.kafka:connect-transform",
    "org.apache.kafka:kafka-clients"
  );

  /**
   * Configured in the constructor to leave out null and empty values, so unset fields and empty
   * sets such as tags do not appear in manifest.json.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  @Parameter(defaultValue = "${project}", required = true, readonly = true)
  private MavenProject project;

  @Parameter(defaultValue = "${session}", readonly = true)
  private MavenSession session;

  @Component
  private BuildPluginManager manager;

  @Parameter( defaultValue = "2.6", readonly = true )
  private String jarPluginVersion;

  @Parameter( defaultValue = "2.6", readonly = true )
  private String assemblyPluginVersion;

  /**
   * Unboxed directly in requestAssembly, so it relies on the "false" default to stay non-null.
   */
  @Parameter( defaultValue = "false", readonly = true)
  private Boolean useLegacyDependencyResolution;

  /**
   * Used in two places: every fileSet built by createFileSetNode, and the dependency set, after
   * the fixed excludePackages.
   */
  @Parameter(
    alias = "excludes",
    defaultValue = "${excludes}",
    readonly = true
  )
  private List<String> userExcludes;

  /**
   * Each of these becomes its own fileSet in the descriptor; their includes also suppress matching
   * default doc patterns through getDefaults.
   */
  @Parameter(
    alias = "fileSets",
    readonly = true
  )
  private List<FileSet> userFileSets;

  /**
   * Subdirectory of the build directory where the assembly plugin writes the finished archive.
   */
  public static final String ARCHIVE_DIRECTORY = "/components/packages";
  /**
   * Setting title, documentation URL or source URL to this value clears it, because those fields
   * otherwise default to values from the POM.
   */
  public static final String EMPTY_CONFIGURATION_VALUE = "none";
  public static final String PROPERTY_PREFIX = "connect.component.";

  /**
   * Passed through unchanged as the assembly plugin's attach setting.
   */
  @Parameter(
    property = PROPERTY_PREFIX + "attach",
    defaultValue = "false",
    readonly = true
  )
  private String attach;

  @Parameter(
    property = PROPERTY_PREFIX + "name",
    defaultValue = "${project.artifactId}",
    required = true
  )
  private String name;

  @Parameter(
    property = PROPERTY_PREFIX + "version",
    defaultValue = "${project.version}",
    required = true
  )
  private String version;

  @Parameter(
    property = PROPERTY_PREFIX + "title",
    defaultValue = "${project.name}"
  )
  private String title;

  @Parameter(
    property = PROPERTY_PREFIX + "description",
    defaultValue = "${project.description}",
    required = true
  )
  private String description;

  @Parameter(
    property = PROPERTY_PREFIX + "logo"
  )
  private String logo;

  @Parameter(
    property = PROPERTY_PREFIX + "documentation.url",
    defaultValue = "${project.url}"
  )
  private String documentationUrl;

  @Parameter(
    property = PROPERTY_PREFIX + "source.url",
    defaultValue = "${project.scm.url}"
  )
  private String sourceUrl;

  @Parameter(
    property = PROPERTY_PREFIX + "owner.username",
    required = true
  )
  private String ownerUsername;

  @Parameter(
    property = PROPERTY_PREFIX + "owner.type"
  )
  private String ownerType;

  @Parameter(
    property = PROPERTY_PREFIX + "owner.name"
  )
  private String ownerName;

  @Parameter(
    property = PROPERTY_PREFIX + "owner.url"
  )
  private String ownerUrl;

  @Parameter(
    property = PROPERTY_PREFIX + "owner.logo"
  )
  private String ownerLogo;

  @Parameter(
    property = PROPERTY_PREFIX + "support.providerName"
  )
  private String supportProviderName;

  @Parameter(
    property = PROPERTY_PREFIX + "support.summary"
  )
  private String supportSummary;

  @Parameter(
    property = PROPERTY_PREFIX + "support.url"
  )
  private String supportUrl;

  @Parameter(
    property = PROPERTY_PREFIX + "support.logo"
  )
  private String supportLogo;

  @Parameter(
    property = PROPERTY_PREFIX + "docker.namespace"
  )
  private String dockerNamespace;

  @Parameter(
    property = PROPERTY_PREFIX + "docker.name"
  )
  private String dockerName;

  @Parameter(
    property = PROPERTY_PREFIX + "docker.tag"
  )
  private String dockerTag;

  @Parameter(
    property = PROPERTY_PREFIX + "docker.registries"
  )
  private List<String> dockerRegistries;

  /**
   * @deprecated the 'dockerLabel' property is no longer used and is not included in component manifests
   */
  @Deprecated
  @Parameter(
      property = PROPERTY_PREFIX + "docker.label"
  )
  private String dockerLabel;

  /**
   * When left unset, it is filled in setDefaultParameters from the POM's license entries.
   * Configured entries are used as given and may carry logos.
   */
  @Parameter
  private List<PluginLicense> licenses;

  /**
   * Required, but instantiateNullCollectionParameters can still turn it into an empty set, which
   * validateManifestRequirements then rejects.
   */
  @Parameter(
    property = PROPERTY_PREFIX + "componentTypes",
    required = true
  )
  private Set<String> componentTypes;

  @Parameter(
    property = PROPERTY_PREFIX + "tags"
  )
  private Set<String> tags;

  @Parameter(
    property = PROPERTY_PREFIX + "requirements"
  )
  private Set<String> requirements;

  /**
   * Expected in yyyy-MM-dd form; today's date is used when unset.
   */
  @Parameter(
    property = PROPERTY_PREFIX + "releaseDate"
  )
  private String releaseDate;

  /**
   * Defaults to the single value "any" when not configured.
   */
  @Parameter
  private Set<String> supportedEncodings;

  @Parameter(
    property = PROPERTY_PREFIX + "features.singleMessageTransforms",
    defaultValue = "true"
  )
  private Boolean singleMessageTransforms;

  @Parameter(
    property = PROPERTY_PREFIX + "features.confluentControlCenterIntegration",
    defaultValue = "false"
  )
  private Boolean confluentControlCenterIntegration;

  @Parameter(
    property = PROPERTY_PREFIX + "features.kafkaConnectApi",
    defaultValue = "true"
  )
  private Boolean kafkaConnectApi;

  /**
   * Given as names and converted to DeliveryGuarantee values in constructPluginMetadata; an
   * unknown name fails the build there.
   */
  @Parameter(
    property = PROPERTY_PREFIX + "features.deliveryGuarantee"
  )
  private Set<String> deliveryGuarantee;

  @Component
  private DependencyResolver dependencyResolver;

  /**
   * Drops null and empty values from every serialised manifest field; see the mapper field.
   */
  public KafkaConnectMojo() {
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
  }

  /**
   * The steps must stay in this order. Later steps assume non-null collections and defaults.
   * collectAssets must rewrite logo paths before exportManifest writes them. The jar must exist
   * before the assembly packs it.
   */
  @Override
  public void execute() throws MojoExecutionException {
    instantiateNullCollectionParameters();
    setDefaultParameters();
    nullifyEmptyParameters();
    logDeprecationWarnings();
    PluginMetadata pluginMetadata = constructPluginMetadata();
    validateManifestRequirements(pluginMetadata);
    collectAssets(pluginMetadata);
    exportManifest(pluginMetadata);
    requestPackageBuild();
    requestAssembly(getPluginIdentifier(pluginMetadata));
  }

  /**
   * Replaces unset collection parameters with empty collections so later loops and isEmpty checks
   * need no null guards. supportedEncodings is the exception: it gets a one-element default
   * instead.
   */
  private void instantiateNullCollectionParameters() {
    if (userFileSets == null) {
      userFileSets = Collections.emptyList();
    }

    if (userExcludes == null) {
      userExcludes = Collections.emptyList();
    }

    if (componentTypes == null) {
      componentTypes = Collections.emptySet();
    }

    if (dockerRegistries == null) {
      dockerRegistries = Collections.emptyList();
    }

    if (tags == null) {
      tags = Collections.emptySet();
    }

    if (requirements == null) {
      requirements = Collections.emptySet();
    }

    if (deliveryGuarantee == null) {
      deliveryGuarantee = Collections.emptySet();
    }

    if (supportedEncodings == null) {
      supportedEncodings = Collections.singleton("any");
    }
  }

  /**
   * Fills licenses from the POM and releaseDate from the current day. Each is filled only when the
   * user left it null.
   */
  private void setDefaultParameters() {
    // Each POM license keeps only its name and URL. A POM with no license list yields an empty
    // list, which validation only warns about.
    if (licenses == null) {
      if (project.getLicenses() != null) {
        licenses = new ArrayList<>();
        for (License license : project.getLicenses()) {
          licenses.add(
            new PluginLicense()
              .setName(license.getName())
              .setUrl(license.getUrl())
          );
        }
      } else {
        licenses = Collections.emptyList();
      }
    }

    // Formats the current time with the shared pattern, e.g. a run on the fifth of March gives
    // "yyyy-03-05" in that year.
    if (releaseDate == null) {
      releaseDate = DATE_FORMAT.format(System.currentTimeMillis());
    }
  }

  /**
   * Only these three fields default to POM values and support the "none" override.
   */
  private void nullifyEmptyParameters() {
    title = nullifyEmptyParameter(title);
    documentationUrl = nullifyEmptyParameter(documentationUrl);
    sourceUrl = nullifyEmptyParameter(sourceUrl);
  }

  /**
   * Exact, case-sensitive match: "none" becomes null, while "None" or "" are kept as given.
   */
  private String nullifyEmptyParameter(String parameter) {
    return EMPTY_CONFIGURATION_VALUE.equals(parameter) ? null : parameter;
  }

  /**
   * The field is still accepted, but it is never copied into the metadata.
   */
  private void logDeprecationWarnings() {
    if (dockerLabel != null) {
      getLog().warn("The 'dockerLabel' property is no longer used and will be removed in a future release.");
    }
  }

  /**
   * Converts string parameters into typed enums, failing fast with IllegalArgumentException rather
   * than MojoExecutionException. It then assembles the full metadata tree with nested Owner,
   * Support, DockerImage and PluginFeatures objects.
   */
  private PluginMetadata constructPluginMetadata() {
    Set<PluginType> parsedPluginTypes = new HashSet<>();
    // Duplicate names collapse in the HashSet, so the manifest lists each type once.
    for (String pluginTypeName : componentTypes) {
      PluginType pluginType = PluginType.parse(pluginTypeName);
      if (pluginType == null) {
        throw new IllegalArgumentException(
            String.format(
                "Invalid component type: '%s'; valid values are %s",
                pluginTypeName,
                PluginType.names()
            )
        );
      }
      parsedPluginTypes.add(pluginType);
    }
    Set<DeliveryGuarantee> parsedDeliveryGuarantees = new HashSet<>();
    for (String deliveryGuaranteeName : deliveryGuarantee) {
      DeliveryGuarantee parsedDeliveryGuarantee = DeliveryGuarantee.parseXml(deliveryGuaranteeName);
      if (parsedDeliveryGuarantee == null) {
        throw new IllegalArgumentException(
            String.format(
                "Invalid delivery guarantee: '%s'; valid values are %s",
                deliveryGuaranteeName,
                DeliveryGuarantee.names()
            )
        );
      }
      parsedDeliveryGuarantees.add(parsedDeliveryGuarantee);
    }
    // Description and support summary go through trimMultiLineField. Every other string is copied
    // as configured, including logos that collectAssets rewrites later.
    return new PluginMetadata()
      .setName(name)
      .setVersion(version)
      .setTitle(title)
      .setDescription(trimMultiLineField(description))
      .setLogo(logo)
      .setDocumentationUrl(documentationUrl)
      .setSourceUrl(sourceUrl)
      .setOwner(new Owner()
        .setUsername(ownerUsername)
        .setType(ownerType)
        .setName(ownerName)
        .setUrl(ownerUrl)
        .setLogo(ownerLogo))
      .setSupport(new Support()
        .setProviderName(supportProviderName)
        .setSummary(trimMultiLineField(supportSummary))
        .setUrl(supportUrl)
        .setLogo(supportLogo))
      .setDockerImage(new DockerImage()
        .setNamespace(dockerNamespace)
        .setName(dockerName)
        .setTag(dockerTag)
        .setRegistries(dockerRegistries))
      .setLicenses(licenses)
      .setPluginTypes(parsedPluginTypes)
      .setTags(tags)
      .setRequirements(requirements)
      .setReleaseDate(releaseDate)
      .setFeatures(new PluginFeatures()
        .setSupportedEncodings(supportedEncodings)
        .setSingleMessageTransforms(singleMessageTransforms)
        .setConfluentControlCenterIntegration(confluentControlCenterIntegration)
        .setKafkaConnectApi(kafkaConnectApi)
        .setDeliveryGuarantee(parsedDeliveryGuarantees));
  }

  /**
   * Normalises indented multi-line POM text. It trims the whole value, then trims every line after
   * the first. For example "  a\n    b \n  c " becomes "a\nb\nc". Null stays null.
   */
  public static String trimMultiLineField(String field) {
    if (field == null) {
      return null;
    }
    // Splits only on "\n". The first line needs no extra trim because the whole-string trim
    // already removed its leading whitespace; its trailing spaces before the newline are kept.
    String[] lines = field.trim().split("\n");
    StringBuilder result = new StringBuilder(lines[0]);
    for (int i = 1; i < lines.length; i++) {
      result.append('\n').append(lines[i].trim());
    }
    return result.toString();
  }

  /**
   * Collects the manifest rules that stop the build. An empty license list only produces a
   * warning.
   */
  private void validateManifestRequirements(PluginMetadata pluginMetadata) throws MojoExecutionException {
    if (pluginMetadata.getOwner() == null || pluginMetadata.getOwner().getUsername() == null) {
      throw new MojoExecutionException("Component owner username must be provided");
    }

    // Must start with a letter or digit, then letters, digits, '_' or '-'. "acme_io-1" passes;
    // "-acme" and "acme.io" fail. The name becomes the first part of the archive file name.
    String pluginOwnerRegex = "[a-zA-Z0-9][a-zA-Z0-9_-]*";
    String pluginOwner = pluginMetadata.getOwner().getUsername();
    if (!pluginOwner.matches(pluginOwnerRegex)) {
      throw new MojoExecutionException(
              String.format(
                      "Invalid component owner name: '%s'; must match regex %s",
                      pluginOwner,
                      pluginOwnerRegex
              )
      );
    }

    if (pluginMetadata.getPluginTypes().isEmpty()) {
      throw new MojoExecutionException("At least one component type must be specified");
    }

    // Only the thrown ParseException is checked; the parsed value is discarded.
    try {
      DATE_FORMAT.parse(releaseDate);
    } catch (ParseException e) {
      throw new MojoExecutionException(
              String.format(
                      "Invalid release date: '%s'; must match format %s",
                      releaseDate,
                      DATE_FORMAT.toPattern()
              )
      );
    }

    if (pluginMetadata.getLicenses().isEmpty()) {
      getLog().warn("No licenses supplied");
    }
  }

  /**
   * Writes pretty-printed JSON to <build dir>/manifest.json, which requestAssembly later copies to
   * the archive root. Failures are only logged, so the build continues without a manifest.
   * JsonProcessingException is caught before IOException because it is a subclass of it.
   */
  private void exportManifest(PluginMetadata pluginMetadata) {
    String dir = project.getBuild().getDirectory();
    try {
      mapper.writerWithDefaultPrettyPrinter().writeValue(
          new File(dir + "/manifest.json"),
          pluginMetadata
      );
      getLog().info("Writing manifest file at: " + dir + "/manifest.json");
    } catch (JsonProcessingException je) {
      getLog().error("Unable to export manifest for project: " + project.getArtifactId(), je);
    } catch (IOException io) {
      getLog().error("Unable to create manifest file as: " + dir + "/manifest.json", io);
    }
  }

  /**
   * Runs the jar goal of maven-jar-plugin with its output sent to <build dir>/components. A
   * failure becomes an unchecked IllegalStateException so execute() needs no extra handling.
   */
  private void requestPackageBuild() {
    try {
      String dir = project.getBuild().getDirectory();

      executeMojo(
          plugin(
              groupId("org.apache.maven.plugins"),
              artifactId("maven-jar-plugin"),
              version(jarPluginVersion)
          ),
          goal("jar"),
          configuration(
              element(
                  name("outputDirectory"),
                  dir + "/components"
              )
          ),
          executionEnvironment(
              project,
              session,
              manager
          )
      );

    } catch (MojoExecutionException e) {
      getLog().error("Error executing assembly", e);
      throw new IllegalStateException("Error executing assembly", e);
    }
  }

  private void collectAssets(PluginMetadata pluginMetadata) {
    try {
      List<MojoExecutor.Element> fileSets = new ArrayList<>();
      String assetPath;

      assetPath = pluginMetadata.getLogo();
      if (addAssetToFileSet(assetPath, fileSets)) {
        pluginMetadata.setLogo("assets/" + basename(assetPath));
      }

      // Owner and Support are always set by constructPluginMetadata, but the null guards keep this
      // safe if the metadata is built differently.
      assetPath = pluginMetadata.getOwner() != null ? pluginMetadata.getOwner().getLogo() : null;
      if (addAssetToFileSet(assetPath, fileSets)) {
        pluginMetadata.getOwner().setLogo("assets/" + basename(assetPath));
      }

      assetPath = pluginMetadata.getSupport() != null ? pluginMetadata.getSupport().getLogo() : null;
      if (addAssetToFileSet(assetPath, fileSets)) {
        pluginMetadata.getSupport().setLogo("assets/" + basename(assetPath));
      }

      // License logos are handled like the other logos, so a license entry can ship its own image
      // inside the archive.
      for (PluginLicense license : pluginMetadata.getLicenses()) {
        assetPath = license.getLogo();
        if (addAssetToFileSet(assetPath, fileSets)) {
          license.setLogo("assets/" + basename(assetPath));
        }
      }

      // Runs even when no logo was configured; the plugin then gets an empty fileSets element.
      executeMojo(
          plugin(
              groupId("com.coderplus.maven.plugins"),
              artifactId("copy-rename-maven-plugin"),
              version("1.0")
          ),
          goal("copy"),
          configuration(
              element(
                  name("fileSets"),
                  fileSets.toArray(new MojoExecutor.Element[0])
              )
          ),
          executionEnvironment(
              project,
              session,
              manager
          )
      );
    } catch (MojoExecutionException e) {
      getLog().error("Error executing assembly", e);
      throw new IllegalStateException("Error executing assembly", e);
    }
  }

  /**
   * Returns true when a copy entry was added and the caller must rewrite the path. Returns false
   * for a null path. Throws for a path that isRelativeLink rejects, which means an http or https
   * URL.
   */
  private boolean addAssetToFileSet(String assetPath, Collection<MojoExecutor.Element> fileSets)
      throws MojoExecutionException {
    if (isRelativeLink(assetPath)) {
      fileSets.add(assetFileSetElement(
          assetPath,
          basename(assetPath)
      ));
      return true;
    } else if (assetPath != null) {
      throw new MojoExecutionException(
          String.format(
              "Invalid logo: '%s' (must refer to a project-local file)",
              assetPath
          )
      );
    } else {
      return false;
    }
  }

  /**
   * Builds one fileSet element for the copy-rename plugin. The target keeps only the file name, so
   * directories in the source path are flattened.
   */
  private MojoExecutor.Element assetFileSetElement(String assetPath, String assetBasename) {
    return element(
        "fileSet",
        element(
            "sourceFile",
            assetPath
        ),
        element(
            "destinationFile",
            project.getBuild().getDirectory() + "/components/assets/" + assetBasename
        )
    );
  }

  private static boolean isRelativeLink(String url) {
    return url != null && !url.startsWith("http://") && !url.startsWith("https://");
  }

  /**
   * Returns the text after the last '/', e.g. "img/a/logo.png" gives "logo.png"; a path without
   * '/' is returned whole because lastIndexOf gives -1.
   */
  private static String basename(String path) {
    return path.substring(path.lastIndexOf("/") + 1);
  }

  /**
   * Fills the bundled component-package.xml template with fileSets and a dependency set, saves it
   * under <build dir>/components, and runs the assembly plugin's single goal on it. The archive is
   * named by pluginIdentifier without an assembly id.
   */
  private void requestAssembly(String pluginIdentifier) {
    try {
      // Only the parent's module list is gathered here; the parent itself is needed below when
      // this project is not the top-level one.
      MavenProject parent = project.getParent();
      List<String> parentModules = new ArrayList<>();
      if (parent != null) {
          parentModules.addAll(parent.getModules());
      }

      // Every new fileSet is inserted before the last child of the first fileSets element.
      // Inserting before that same node keeps them in insertion order, with the template's last
      // child staying at the end.
      Document doc = loadDescriptorTemplate("component-package.xml");
      NodeList fileSets = doc.getElementsByTagName("fileSets");
      Node node = fileSets.item(0);

      // In a multi-module build, top-level documents come from the parent's directory; when this
      // project is the top-level one, they come from its own base directory.
      String directoryName = session.getCurrentProject().equals(session.getTopLevelProject()) ? project.getBasedir().getAbsolutePath() : parent.getBasedir().getAbsolutePath();
      String outputDirectoryName = "doc/";
      // Patterns the user already covers with their own file sets are dropped, so the user's
      // fileSet supplies that document instead of the default one.
      List<String> toplevelDefaults = getDefaults(expectedToplevelDocs);
      if (!toplevelDefaults.isEmpty()) {
        node.insertBefore(createFileSetNode(doc, new FileSet(
                directoryName,
                outputDirectoryName,
                toplevelDefaults
        )), node.getLastChild());
      }

      List<String> moduleDefaults = getDefaults(expectedModuleDocs);
      if (!moduleDefaults.isEmpty()) {
        directoryName = project.getBasedir().getAbsolutePath();
        node.insertBefore(createFileSetNode(doc, new FileSet(
                directoryName,
                outputDirectoryName,
                moduleDefaults
        )), node.getLastChild());
      }

      // Each user file set is added as-is. createFileSetNode also attaches the user excludes to
      // it.
      for (FileSet userFileSet : userFileSets) {
        node.insertBefore(
                createFileSetNode(doc, userFileSet),
                node.getLastChild()
        );
      }

      // Everything in the module's config directory is packaged under etc/.
      directoryName = project.getBasedir().getAbsolutePath() + "/config";
      outputDirectoryName = "etc/";
      node.insertBefore(createFileSetNode(doc, new FileSet(
              directoryName,
              outputDirectoryName,
              Collections.singletonList("*")
      )), node.getLastChild());

      // Picks up the manifest written by exportManifest and places it at the archive root.
      directoryName = project.getBuild().getDirectory();
      outputDirectoryName = "/";
      node.insertBefore(createFileSetNode(doc, new FileSet(
              directoryName,
              outputDirectoryName,
              Collections.singletonList("manifest.json")
      )), node.getLastChild());

      // The dependency set goes under the parent of fileSets, as a sibling of it, not inside the
      // fileSets element.
      List<String> excludePackageAll = new ArrayList<>(excludePackages);
      excludePackageAll.addAll(userExcludes);
      outputDirectoryName = "lib/";
      node.getParentNode().insertBefore(addDependencyExcludes(
              doc,
              outputDirectoryName,
              excludePackageAll
      ), node.getParentNode().getLastChild());

      // Copies the logos that collectAssets placed in components/assets/ into the archive's
      // assets/ directory, matching the rewritten manifest paths.
      directoryName = project.getBuild().getDirectory() + "/components/assets/";
      outputDirectoryName = "assets/";
      node.insertBefore(createFileSetNode(doc, new FileSet(
              directoryName,
              outputDirectoryName,
              Collections.singletonList("*")
      )), node.getLastChild());

      String targetDir = project.getBuild().getDirectory();
      String assemblyDescriptor = targetDir + "/components/component-package.xml";

      saveDescriptor(doc, assemblyDescriptor);

      // When enabled, the project's artifact set is replaced with freshly resolved compile and
      // runtime dependencies before the assembly reads it.
      if (useLegacyDependencyResolution) {
        legacyResolveDependencies();
      }

      // With appendAssemblyId false and finalName set, the archive is written as <build
      // dir>/components/packages/<owner>-<name>-<version> plus the format's extension.
      // tarLongFileMode posix allows paths longer than the old tar limit.
      executeMojo(
          plugin(
              groupId("org.apache.maven.plugins"),
              artifactId("maven-assembly-plugin"),
              version(assemblyPluginVersion)
          ),
          goal("single"),
          configuration(
              element(
                  name("descriptors"),
                  element(
                      name("descriptor"),
                      assemblyDescriptor
                  )
              ),
              element(
                  name("outputDirectory"),
                  targetDir + ARCHIVE_DIRECTORY
              ),
              element(
                  name("tarLongFileMode"),
                  "posix"
              ),
              element(
                  name("attach"),
                  attach
              ),
              element(
                  name("appendAssemblyId"),
                  "false"
              ),
              element(
                  name("finalName"),
                  pluginIdentifier
              )
          ),
          executionEnvironment(
              project,
              session,
              manager
          )
      );
    } catch (MojoExecutionException e) {
      getLog().error("Error executing assembly", e);
      throw new IllegalStateException("Error executing assembly", e);
    }
  }


  /**
   * Resolves the POM's compile and runtime dependencies against the project's remote repositories
   * and stores them as the project's artifacts. The dependency set in the descriptor is built from
   * these artifacts.
   */
  private void legacyResolveDependencies() {
    // Copies the session's building request so that setting repositories here does not change the
    // session's own request.
    ProjectBuildingRequest pbr = new DefaultProjectBuildingRequest(session.getProjectBuildingRequest());
    pbr.setRemoteRepositories(project.getRemoteArtifactRepositories());
    try {
      Iterable<ArtifactResult> artifactResults =
          dependencyResolver.resolveDependencies(
              pbr,
              project.getModel(),
              ScopeFilter.including("compile", "runtime")
          );

      // The set collapses any artifact that appears in more than one result.
      Set<Artifact> artifactSet = new HashSet<>();
      for (ArtifactResult item : artifactResults) {
        artifactSet.add(item.getArtifact());
      }

      project.setArtifacts(artifactSet);
    } catch (DependencyResolverException e) {
      getLog().error("Error resolving dependencies", e);
      throw new IllegalStateException("Error resolving dependencies", e);
    }
  }

  /**
   * Joins owner username, component name and version with '-'. For example owner "acme", name
   * "s3-sink", version "1.2.0" gives "acme-s3-sink-1.2.0", used as the archive's file name.
   */
  private String getPluginIdentifier(PluginMetadata pluginMetadata) {
    return String.format("%s-%s-%s",
        pluginMetadata.getOwner().getUsername(),
        pluginMetadata.getName(),
        pluginMetadata.getVersion());
  }

  /**
   * Reads the named XML resource through the thread's context class loader and parses it into a
   * DOM. Comments are dropped so they do not become child nodes. Parser and I/O errors become
   * IllegalStateException.
   */
  private Document loadDescriptorTemplate(String pomFilename) {
    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    domFactory.setIgnoringComments(true);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    InputStream pomTemplate = loader.getResourceAsStream(pomFilename);

    try {
      DocumentBuilder builder = domFactory.newDocumentBuilder();
      return builder.parse(pomTemplate);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new IllegalStateException("Error reading assembly descriptor template " + pomFilename, e);
    }
  }

  /**
   * Builds <fileSet> with directory, outputDirectory, includes and, when configured, the user
   * excludes. Returns null for a file set with no includes; the default-doc callers check for
   * empty lists before calling.
   */
  private Node createFileSetNode(Document descriptor, FileSet fileSet) {
    if (fileSet.includes.isEmpty()) {
      return null;
    }

    Element fileSetNode = descriptor.createElement("fileSet");

    Element directoryNode = descriptor.createElement("directory");
    directoryNode.appendChild(descriptor.createTextNode(fileSet.directory));
    Element outputDirectoryNode = descriptor.createElement("outputDirectory");
    outputDirectoryNode.appendChild(descriptor.createTextNode(fileSet.outputDirectory));
    fileSetNode.appendChild(directoryNode);
    fileSetNode.appendChild(outputDirectoryNode);

    Element includesNode = descriptor.createElement("includes");
    for (String include : fileSet.includes) {
      Element includeNode = descriptor.createElement("include");
      includeNode.appendChild(descriptor.createTextNode(include));
      includesNode.appendChild(includeNode);
    }
    fileSetNode.appendChild(includesNode);

    // The same user excludes apply to every file set, including config, manifest and assets, as
    // well as to the dependency set.
    if (!userExcludes.isEmpty()) {
      Element excludesNode = descriptor.createElement("excludes");
      for (String exclude : userExcludes) {
        Element excludeNode = descriptor.createElement("exclude");
        excludeNode.appendChild(descriptor.createTextNode(exclude));
        excludesNode.appendChild(excludeNode);
      }
      fileSetNode.appendChild(excludesNode);
    }

    return fileSetNode;
  }

  /**
   * Builds a <dependencySets> wrapper holding one dependencySet that puts dependencies in the
   * given output directory and skips the given coordinates.
   */
  private Node addDependencyExcludes(Document descriptor, String outputDirectory, List<String> excludes) {
    Element depSetsNode = descriptor.createElement("dependencySets");
    Element depSetNode = descriptor.createElement("dependencySet");
    depSetsNode.appendChild(depSetNode);
    Element outputDirectoryNode = descriptor.createElement("outputDirectory");
    outputDirectoryNode.appendChild(descriptor.createTextNode(outputDirectory));
    depSetNode.appendChild(outputDirectoryNode);
    // Also places the project's own jar, built by requestPackageBuild, into lib/ next to its
    // dependencies.
    Element useProjectArtifactNode = descriptor.createElement("useProjectArtifact");
    useProjectArtifactNode.appendChild(descriptor.createTextNode("true"));
    depSetNode.appendChild(useProjectArtifactNode);
    // With transitive filtering, the assembly plugin applies the exclusions along each artifact's
    // dependency trail, not only to the artifact itself.
    Element useTransitiveFilteringNode = descriptor.createElement("useTransitiveFiltering");
    useTransitiveFilteringNode.appendChild(descriptor.createTextNode("true"));
    depSetNode.appendChild(useTransitiveFilteringNode);

    if (!excludes.isEmpty()) {
      Element excludesNode = descriptor.createElement("excludes");
      for (String exclude : excludes) {
        Element excludeNode = descriptor.createElement("exclude");
        excludeNode.appendChild(descriptor.createTextNode(exclude));
        excludesNode.appendChild(excludeNode);
      }
      depSetNode.appendChild(excludesNode);
    }

    return depSetsNode;
  }

  /**
   * Returns a copy of expected with every pattern that some user include overrides removed. The
   * comparison ignores case and covers all but the last character of the pattern. For example
   * "README*" compares "README", so a user include "readme.md" removes it. Likewise "licenses/"
   * compares "licenses", so an include beginning with that word removes it too.
   */
  public List<String> getDefaults(List<String> expected) {
    // Search if there is a user file set that contains the same includes and substitute user's own document.
    List<String> defaults = new ArrayList<>(expected);
    // Loop through the user's file sets.
    for (FileSet userFileSet : userFileSets) {
      // Loop through the user's includes.
      for (String include : userFileSet.includes) {
        // Loop through the expected defaults.
        for (String expectedInclude : expected) {
          // See if one of the expected includes should be overwritten.
          if (include.regionMatches(true, 0, expectedInclude, 0, expectedInclude.length() - 1)) {
            // Removing an entry that is already gone does nothing, so several matching includes
            // are harmless.
            defaults.remove(expectedInclude);
          }
        }
      }
    }
    return defaults;
  }

  /**
   * Serialises the DOM to the given path with indentation set to four spaces. The file must be in
   * place before the assembly plugin reads it. A transformer failure becomes
   * IllegalStateException.
   */
  private void saveDescriptor(Document descriptor, String xmlFilename) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

      StreamResult result = new StreamResult(new File(xmlFilename));
      transformer.transform(new DOMSource(descriptor), result);
    } catch (TransformerException e) {
      throw new IllegalStateException("Error creating transformer to save maven assembly descriptor");
    }
  }
}
