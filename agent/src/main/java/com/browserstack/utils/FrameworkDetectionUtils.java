/*
 * Works out which Java test runner (JUnit 4, JUnit 5, TestNG) and which engine (Cucumber,
 * Serenity, Selenide, JBehave) the current process uses, and joins them into one framework label.
 * getAutoDetectedFramework collects candidate test class names from a Surefire properties file or
 * from the sun.java.command property. It then scans their annotations on a worker thread with a
 * 5-second limit, and falls back on classpath jar versions from getAllFWDependencies. Classes
 * loaded during that scan, and classes found by getAutoDetectedDependency, go into the shared
 * retransformedClasses set, which retransformClasses walks later. markBlockStart and markBlockEnd
 * record elapsed milliseconds in the shared sessionTimes map.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FrameworkDetectionUtils {
  private static final Logger LOGGER =
      BrowserstackLoggerFactory.getLogger(FrameworkDetectionUtils.class);
  /**
   * Cache for getAllFWDependencies: null until the first call, after which the same list is
   * returned, even when it is empty.
   */
  private static ArrayList<String> dependencies = null;
  /**
   * Seeded from the BROWSERSTACK_DETECTED_FRAMEWORK environment variable; a non-empty value makes
   * getAutoDetectedFramework return it without detecting, and a finished detection also stores its
   * label here.
   */
  private static String detectedFramework = System.getenv("BROWSERSTACK_DETECTED_FRAMEWORK");
  /**
   * Classes queued for retransformClasses, added by getAutoDetectedDependency and by the
   * before/after comparison of loaded classes in getAutoDetectedFramework.
   */
  public static Set<Class<?>> retransformedClasses = new HashSet<>();

  /**
   * While a block is open its start timestamp sits under "name-start"; once it is closed, the
   * plain "name" key holds its duration in milliseconds.
   */
  private static HashMap<String, Long> sessionTimes = new HashMap<>();

  /**
   * An IOException from opening or reading the file propagates to the caller; in
   * getAutoDetectedFramework the outer catch handles it.
   */
  private static Properties parsePropertiesFromFile(String filePath) throws IOException {
    Properties properties = new Properties();
    try (FileInputStream fis = new FileInputStream(filePath); ) {
      properties.load(fis);
    }

    return properties;
  }

  public static HashMap<String, Long> getSessionTimes() {
    return sessionTimes;
  }

  /**
   * Calling this again before markBlockEnd overwrites the stored start, so the duration is
   * measured from the latest start.
   */
  public static void markBlockStart(String blockName) {
    sessionTimes.put(blockName + "-start", System.currentTimeMillis());
  }

  /**
   * Example: a start stored at 1000 and an end at 1250 store 250 under the plain name and remove
   * the "-start" key. An end with no matching start does nothing, and a later start/end pair
   * overwrites the earlier duration.
   */
  public static void markBlockEnd(String blockName) {
    if (!sessionTimes.containsKey(blockName + "-start")) {
      return;
    }
    long totalTime = System.currentTimeMillis() - sessionTimes.get(blockName + "-start");
    sessionTimes.remove(blockName + "-start");
    sessionTimes.put(blockName, totalTime);
  }

  public static Set<Class<?>> getRetransformedClasses() {
    return retransformedClasses;
  }

  /**
   * Loads each listed test class with Class.forName, which also initializes it, and reads its
   * class and method annotations to fill in whichever of runner and engine is still "none". call
   * returns {runner, engine}.
   */
  static class ClassLoaderCallable implements Callable<String[]> {
    private String runner;
    private String engine;
    private ArrayList<String> testClasses;

    public ClassLoaderCallable(
        String runner, String engine, ArrayList<String> testClasses,Instrumentation instrumentation) {
      this.runner = runner;
      this.engine = engine;
      this.testClasses = testClasses;
    }

    @Override
    public String[] call() throws Exception {
      // Values found in earlier classes are never replaced, because each field is only reassigned
      // while it still equals "none".
      for (String targetClassName : testClasses) {
        // Stops once the caller has given up waiting and cancelled the scan.
        if (Thread.currentThread().isInterrupted()) {
          break;
        }
        try {
          Class<?> targetClass = Class.forName(targetClassName);
          for (Annotation annotation : targetClass.getAnnotations()) {
            // The detect helpers return "none" when nothing matches, so this assignment keeps the
            // sentinel rather than nulling the field.
            if (runner.equalsIgnoreCase("none")) {
              runner = detectRunnerFromAnnotation(annotation);
            }

            if (engine.equalsIgnoreCase("none")) {
              engine = detectEngineFromAnnotation(annotation);
            }

            // Each break here only leaves the innermost loop; once both values are set, the
            // remaining method iterations change nothing, and the check after the method loop
            // leaves the class loop.
            if (!runner.equalsIgnoreCase("none") && !engine.equalsIgnoreCase("none")) {
              break;
            }
          }

          for (Method method : targetClass.getDeclaredMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
              if (runner.equalsIgnoreCase("none")) {
                runner = detectRunnerFromAnnotation(annotation);
              }

              if (engine.equalsIgnoreCase("none")) {
                engine = detectEngineFromAnnotation(annotation);
              }

              if (!runner.equalsIgnoreCase("none") && !engine.equalsIgnoreCase("none")) {
                break;
              }
            }
          }

          if (!runner.equalsIgnoreCase("none") && !engine.equalsIgnoreCase("none")) {
            break;
          }
        } catch (ClassNotFoundException ex) {
          LOGGER.debug("Couldn't find the class: " + ex.toString());
          ex.printStackTrace();
        }
      }

      return new String[] {runner, engine};
    }
  }

  /**
   * Matches on the annotation type's toString, which has the form "interface
   * org.testng.annotations.Test". The jupiter/platform check must come before the plain "junit"
   * check, because "org.junit.jupiter.api.Test" also contains "junit" and would otherwise be
   * reported as junit4.
   */
  private static String detectRunnerFromAnnotation(Annotation annotation) {
    if (annotation.annotationType().toString().contains("testng")) {
      return "testng";
    } else if (annotation.annotationType().toString().contains("junit.jupiter")
        || annotation.annotationType().toString().contains("junit.platform")) {
      return "junit5";
    } else if (annotation.annotationType().toString().contains("junit")) {
      return "junit4";
    } else {
      return "none";
    }
  }

  private static String detectEngineFromAnnotation(Annotation annotation) {
    if (annotation.annotationType().toString().contains("cucumber")) {
      return "cucumber";
    }
    if (annotation
            .annotationType()
            .toString()
            .toLowerCase()
            .contains("org.junit.runner.runwith")
        || annotation
            .annotationType()
            .toString()
            .toLowerCase()
            .contains("org.junit.platform.suite.api.includeengines")) {
      if (annotation.toString().toLowerCase().contains("serenity")) {
        return "serenity";
      } else if (annotation.toString().toLowerCase().contains("cucumber")) {
        return "cucumber";
      }
    }

    return "none";
  }

  /**
   * Returns the version of a named dependency, or null when the version is empty, the name is
   * unknown or a lookup throws. For jar-based entries the slash-separated group path is tried
   * first, then the dotted group path. JUnit and TestNG versions come from BrowserStackConfig and
   * ignore classPath.
   */
  public static String getFwDependency(String dependencyName, String classPath) {
    try {
      String fwVersion = null;
      String mvnFwVersion = null;
      switch (dependencyName) {
        case "serenity":
          mvnFwVersion =
              BrowserStackJavaAgent.getDependencyJarVersion(
                  classPath,
                  UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"),
                  "net/serenity-bdd/serenity-core");

          // The dotted-path lookup runs only when the slash-path lookup returns an empty string.
          fwVersion =
              mvnFwVersion.isEmpty()
                  ? BrowserStackJavaAgent.getDependencyJarVersion(
                      classPath,
                      UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"),
                      "net.serenity-bdd/serenity-core")
                  : mvnFwVersion;

          break;
        case "cucumber":
          mvnFwVersion =
              BrowserStackJavaAgent.getDependencyJarVersion(
                  classPath,
                  UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-java"),
                  "io/cucumber/cucumber-java");

          fwVersion =
              mvnFwVersion.isEmpty()
                  ? BrowserStackJavaAgent.getDependencyJarVersion(
                      classPath,
                      UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-java"),
                      "io.cucumber/cucumber-java")
                  : mvnFwVersion;

          break;
        case "junit4":
          fwVersion = BrowserStackConfig.getInstance().getJunit4Version();
          break;
        case "junit5":
          fwVersion = BrowserStackConfig.getInstance().getJunit5Version();
          break;
        case "jbehave":
          mvnFwVersion =
              BrowserStackJavaAgent.getDependencyJarVersion(
                  classPath,
                  UtilityMethods.getSystemIndependentPath("org", "jbehave", "jbehave-core"),
                  "org/jbehave/jbehave-core");

          fwVersion =
              mvnFwVersion.isEmpty()
                  ? BrowserStackJavaAgent.getDependencyJarVersion(
                      classPath,
                      UtilityMethods.getSystemIndependentPath("org.jbehave", "jbehave-core"),
                      "org.jbehave/jbehave-core")
                  : mvnFwVersion;

          break;
        case "testng":
          fwVersion = BrowserStackConfig.getInstance().getTestNGVersion();
          break;
        case "selenide":
          mvnFwVersion =
              BrowserStackJavaAgent.getDependencyJarVersion(
                  classPath,
                  UtilityMethods.getSystemIndependentPath("com", "codeborne", "selenide"),
                  "com/codeborne/selenide");

          fwVersion =
              mvnFwVersion.isEmpty()
                  ? BrowserStackJavaAgent.getDependencyJarVersion(
                      classPath,
                      UtilityMethods.getSystemIndependentPath("com.codeborne", "selenide"),
                      "com.codeborne/selenide")
                  : mvnFwVersion;

          break;

        case "selenium":
          mvnFwVersion =
              BrowserStackJavaAgent.getDependencyJarVersion(
                  classPath,
                  UtilityMethods.getSystemIndependentPath(
                      "org", "seleniumhq", "selenium", "selenium-remote-driver"),
                  "org/seleniumhq/selenium/selenium-remote-driver");

          fwVersion =
              mvnFwVersion.isEmpty()
                  ? BrowserStackJavaAgent.getDependencyJarVersion(
                      classPath,
                      UtilityMethods.getSystemIndependentPath(
                          "org.seleniumhq.selenium", "selenium-remote-driver"),
                      "org.seleniumhq.selenium/selenium-remote-driver")
                  : mvnFwVersion;

          break;

        case "appium":
          mvnFwVersion =
              BrowserStackJavaAgent.getDependencyJarVersion(
                  classPath,
                  UtilityMethods.getSystemIndependentPath("io", "appium", "java-client"),
                  "io/appium/java-client");

          fwVersion =
              mvnFwVersion.isEmpty()
                  ? BrowserStackJavaAgent.getDependencyJarVersion(
                      classPath,
                      UtilityMethods.getSystemIndependentPath("io.appium", "java-client"),
                      "io.appium/java-client")
                  : mvnFwVersion;

          break;

        // An unrecognised name leaves fwVersion null, so the method returns null.
        default:
          break;
      }

      // Turns an empty string into null, so callers only need to test for null.
      if (UtilityMethods.isNullOrEmpty(fwVersion)) {
        return null;
      }

      return fwVersion;
    } catch (Exception ex) {
      LOGGER.debug("Couldn't get dependency: {}", ex.toString());
    }

    return null;
  }

  /**
   * Probes the whole process classpath in a fixed order: cucumber, serenity, selenide, jbehave,
   * then testng, junit4 and junit5 from the config. The field is assigned before the try, so if a
   * probe throws, the entries added so far are cached and returned on later calls.
   */
  public static ArrayList<String> getAllFWDependencies() {
    if (dependencies != null) {
      return dependencies;
    }

    dependencies = new ArrayList<String>();
    String currentProcessClasspath = null;

    try {

      currentProcessClasspath = JavaProperties.getClassPath();
      String fwVersion;
      String mvnFwVersion;

      mvnFwVersion =
          BrowserStackJavaAgent.getDependencyJarVersion(
              currentProcessClasspath,
              UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-java"),
              "io/cucumber/cucumber-java");

      fwVersion =
          mvnFwVersion.isEmpty()
              ? BrowserStackJavaAgent.getDependencyJarVersion(
                  currentProcessClasspath,
                  UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-java"),
                  "io.cucumber/cucumber-java")
              : mvnFwVersion;
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("cucumber");
      }

      mvnFwVersion =
          BrowserStackJavaAgent.getDependencyJarVersion(
              currentProcessClasspath,
              UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"),
              "net/serenity-bdd/serenity-core");

      fwVersion =
          mvnFwVersion.isEmpty()
              ? BrowserStackJavaAgent.getDependencyJarVersion(
                  currentProcessClasspath,
                  UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"),
                  "net.serenity-bdd/serenity-core")
              : mvnFwVersion;
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("serenity");
      }

      mvnFwVersion =
          BrowserStackJavaAgent.getDependencyJarVersion(
              currentProcessClasspath,
              UtilityMethods.getSystemIndependentPath("com", "codeborne", "selenide"),
              "com/codeborne/selenide");

      fwVersion =
          mvnFwVersion.isEmpty()
              ? BrowserStackJavaAgent.getDependencyJarVersion(
                  currentProcessClasspath,
                  UtilityMethods.getSystemIndependentPath("com.codeborne", "selenide"),
                  "com.codeborne/selenide")
              : mvnFwVersion;
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("selenide");
      }

      mvnFwVersion =
          BrowserStackJavaAgent.getDependencyJarVersion(
              currentProcessClasspath,
              UtilityMethods.getSystemIndependentPath("org", "jbehave", "jbehave-core"),
              "org/jbehave/jbehave-core");

      fwVersion =
          mvnFwVersion.isEmpty()
              ? BrowserStackJavaAgent.getDependencyJarVersion(
                  currentProcessClasspath,
                  UtilityMethods.getSystemIndependentPath("org.jbehave", "jbehave-core"),
                  "org.jbehave/jbehave-core")
              : mvnFwVersion;
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("jbehave");
      }

      fwVersion = BrowserStackConfig.getInstance().getTestNGVersion();
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("testng");
      }

      fwVersion = BrowserStackConfig.getInstance().getJunit4Version();
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("junit4");
      }

      fwVersion = BrowserStackConfig.getInstance().getJunit5Version();
      if (!UtilityMethods.isNullOrEmpty(fwVersion)) {
        dependencies.add("junit5");
      }
    } catch (Exception ex) {
      LOGGER.debug("Couldn't get dependencies: {}", ex.toString());
    }

    return dependencies;
  }

  /**
   * Uses a separator-based identifier such as "org\testng\" on Windows, unless there is no
   * separator property or the classpath mentions "surefirebooter", in which case "org/testng/" is
   * used. An empty result triggers one more lookup with the dotted path. Any Throwable is logged
   * and the method returns null.
   */
  public static String getTestngVersion() {
    String currentProcessClasspath = null;
    String testNGVersion = null;

    try {

      String mvnTestNGVersion;
      currentProcessClasspath = JavaProperties.getClassPath();
      String fileSeparator = System.getProperty("file.separator");
      if (fileSeparator != null && (!currentProcessClasspath.contains("surefirebooter"))) {
        String testNgIdentifier = "org" + fileSeparator + "testng" + fileSeparator;
        mvnTestNGVersion =
            BrowserStackJavaAgent.getDependencyJarVersion(
                currentProcessClasspath, testNgIdentifier, "org/testng/");
      } else {
        mvnTestNGVersion =
            BrowserStackJavaAgent.getDependencyJarVersion(
                currentProcessClasspath, "org/testng/", "org/testng/");
      }

      testNGVersion =
          mvnTestNGVersion.isEmpty()
              ? BrowserStackJavaAgent.getDependencyJarVersion(
                  currentProcessClasspath,
                  UtilityMethods.getSystemIndependentPath("", "org.testng", ""),
                  "org/testng/")
              : mvnTestNGVersion;

    } catch (Throwable t) {
      LOGGER.error(String.format("Framework Detection failed - %s", t));
    }

    return testNGVersion;
  }

  /**
   * Returns null when auto-detection is off or the name has no entry in DEPENDENCY_CLASS_MAP.
   * Otherwise it loads the mapped class and passes that class's own jar location as classPath to
   * getFwDependency, so the version comes from the jar that actually supplied the class.
   */
  public static String getAutoDetectedDependency(String dependencyName) {
    if (!BrowserStackConfig.getInstance().isAutoDetectFramework()) {
      return null;
    }

    if (!Constants.DEPENDENCY_CLASS_MAP.containsKey(dependencyName)) {
      return null;
    }

    Class<?> detectedClass = null;

    try {
      try {
        // Catching Throwable also covers linkage errors such as NoClassDefFoundError, which would
        // escape a catch of Exception.
        detectedClass = Class.forName(Constants.DEPENDENCY_CLASS_MAP.get(dependencyName));
      } catch (Throwable t) {
        // dependency class is not available
      }

      if (detectedClass == null) {
        return null;
      }

      // The class is queued before the version lookup, so it stays queued for retransformation
      // even if the lookup below fails.
      retransformedClasses.add(detectedClass);
      // The jar location is URL-decoded so that escapes such as %20 become the real characters
      // before matching, with a literal plus kept as a plus; a class with no code source fails
      // here and falls to the catch, returning null.
      String detectedPath =
          URLDecoder.decode(
              detectedClass.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"),
              StandardCharsets.UTF_8.toString());

      return getFwDependency(dependencyName, detectedPath);

    } catch (Throwable t) {
      LOGGER.debug("Couldn't detect " + dependencyName + " " + t);
      return null;
    }
  }

  /**
   * Steps: check the config flag, return the cached label, collect candidate test class names,
   * scan them under a timeout, fill any gaps from jar dependencies, then combine runner and
   * engine. The result "none" becomes "java".
   */
  public static String getAutoDetectedFramework(Instrumentation instrumentation) {
    if (!BrowserStackConfig.getInstance().isAutoDetectFramework()) {
      return null;
    }

    if (!UtilityMethods.isNullOrEmpty(detectedFramework)) {
      return detectedFramework;
    }

    String framework = "none";

    String runner = "none";
    String engine = "none";

    ArrayList<String> testClasses = new ArrayList<>();

    try {

      String configPath = null;

      String targetPath = null;
      // Every argument is checked, and the last match in each category wins. The regex accepts
      // names ending in, for example, "surefire123tmp" or "surefire-12_34tmp": an optional dash,
      // digits, an optional underscore-and-digits group, then "tmp" at the end.
      for (String cmd : JavaProperties.getProcessCommandLine()) {
        Pattern regex = Pattern.compile(".*surefire[-]?[0-9]+(?:_?[0-9]+)?tmp$");
        Matcher regexMatcher = regex.matcher(cmd);
        if (regexMatcher.find()) {
          LOGGER.debug("Found the configuration path is : " + cmd);
          configPath = cmd;
        } else if (cmd.endsWith(String.join(File.separator, "target", "surefire"))) {
          LOGGER.debug("Found the target path is : " + cmd);
          targetPath = cmd;
        }
      }

      // A config path that does not exist relative to the working directory is retried under the
      // target/surefire directory found on the command line.
      if (configPath != null) {
        if (!new File(configPath).exists()) {
          if (targetPath != null) {
            configPath = Paths.get(targetPath, configPath).toString();
          }
        }

        if (new File(configPath).exists()) {
          Properties surefireProps = parsePropertiesFromFile(configPath);
          // Reads tc.0, tc.1 and so on, and stops at the first missing index, so a gap in the
          // numbering ends the list.
          int i = 0;
          while (surefireProps.getProperty("tc." + i) != null) {
            String targetClassName = surefireProps.getProperty("tc." + i);
            testClasses.add(targetClassName);
            i++;
          }
        } else {
          LOGGER.debug("Coudln't find config path {}", configPath);
          // Returns "none" directly, skipping the dependency fallback and leaving
          // detectedFramework unset.
          return "none";
        }
      } else {
        // With no Surefire config, the launcher is recognised from substrings of sun.java.command,
        // compared in lower case. Each branch sets runner or engine and may add test class names.
        try {
          String javaCommand = System.getProperty("sun.java.command");
          LOGGER.debug("Java command - " + javaCommand);
          if (javaCommand != null) {
            if (javaCommand.toLowerCase().contains("junitstarter")) {
              if (javaCommand.toLowerCase().contains("junit4")) {
                runner = "junit4";
              } else if (javaCommand.toLowerCase().contains("junit5")) {
                runner = "junit5";
              }
              // Only the first class of the last space-separated token is used: a final token
              // "a.ATest,a.BTest" adds only a.ATest.
              String[] testClassNamesArr = javaCommand.split(" ");
              String testClassNames = testClassNamesArr[testClassNamesArr.length - 1];
              testClasses.add(testClassNames.split(",")[0]);
            } else if (javaCommand.toLowerCase().contains("testngstarter")) {
              runner = "testng";
            } else if (javaCommand.toLowerCase().contains("cucumber.core.cli")) {
              engine = "cucumber";
            } else if (javaCommand.toLowerCase().contains("remotetestng")) {
              // The last space-separated token is taken as the TestNG suite XML path, and the name
              // attribute of every <class> element is collected.
              runner = "testng";
              String[] pathsArr = javaCommand.split(" ");
              String xmlPath = pathsArr[pathsArr.length - 1];
              LOGGER.debug("testng suite xml path {}", xmlPath);
              DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
              factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
              DocumentBuilder builder = factory.newDocumentBuilder();
              // The bytes are decoded with the platform default charset, because no charset is
              // given.
              String fileContent = new String(Files.readAllBytes(Paths.get(xmlPath)));
              String[] lines = fileContent.split("\n");
              // If the second line holds a DOCTYPE, blanking it keeps the parse from throwing
              // under the disallow-doctype-decl feature set above; line 1, usually the XML
              // declaration, is kept, and so is a second line that is not a DOCTYPE.
              if (lines.length > 1 && lines[1].trim().startsWith("<!DOCTYPE")) {
                lines[1] = "";
              }
              fileContent = String.join("\n", lines);
              Document document = builder.parse(new InputSource(new StringReader(fileContent)));
              NodeList classNodes = document.getElementsByTagName("class");
              for (int i = 0; i < classNodes.getLength(); i++) {
                Element classElement = (Element) classNodes.item(i);
                String className = classElement.getAttribute("name");
                testClasses.add(className);
              }
            } else if (javaCommand.toLowerCase().contains("junit.runner.remotetestrunner")) {
              if (javaCommand.toLowerCase().contains("junit4testloader")) {
                runner = "junit4";
              } else if (javaCommand.toLowerCase().contains("junit5testloader")) {
                runner = "junit5";
              }
              // Class names come from the token after "-classNames", split on commas and trimmed;
              // if the flag is missing or is the last token, nothing is added.
              List<String> splitCommands = Arrays.asList(javaCommand.split(" "));
              int index = splitCommands.indexOf("-classNames");
              if (index != -1 && index + 1 < splitCommands.size()) {
                String classNamesParam = splitCommands.get(index + 1);
                for (String className : classNamesParam.trim().split(",")) {
                  testClasses.add(className.trim());
                }
              }
            } else if (javaCommand.toLowerCase().contains("cucumber.api.cli")) {
              engine = "cucumber";
            }
          }
        } catch (Exception ex) {
          // A parsing failure is only logged; detection continues with whatever runner, engine and
          // classes were set before it.
          LOGGER.debug("Error while parsing java.command: {}", ex.toString());
        }
      }

      LOGGER.debug("Test classes detected: {}", String.join(", ", testClasses));

      // The scan runs on its own thread so it can be abandoned after 5 seconds, while this thread
      // records the names of all classes loaded so far for the comparison below.
      ClassLoaderCallable classLoaderTask =
          new FrameworkDetectionUtils.ClassLoaderCallable(
              runner, engine, testClasses,instrumentation);
      ExecutorService executor = Executors.newCachedThreadPool();
      Future<String[]> future = executor.submit(classLoaderTask);
      // Defaults to the runner and engine from the command line, so a timeout or a failed task
      // keeps them.
      String[] result = {runner, engine};

      Map<String, Boolean> loadedClassNames = new HashMap<>();

      markBlockStart("parseLoadClass");
      for (Class<?> cl : instrumentation.getAllLoadedClasses()) {
        loadedClassNames.put(cl.getName(), true);
      }

      try {
        // A timeout raises TimeoutException, and a task failure raises ExecutionException; both
        // are logged and leave result at its defaults.
        result = future.get(5, TimeUnit.SECONDS);
      } catch (Exception e) {
        LOGGER.debug("Time out after 5s: {}", e.toString());
      }
      // cancel(true) interrupts the worker, which checks the interrupt flag before each class;
      // shutdownNow then stops the pool.
      future.cancel(true);
      executor.shutdownNow();

      // classes loaded while scanning the test classes need retransforming
      for (Class<?> cl : instrumentation.getAllLoadedClasses()) {
        // Classes are compared by name only, so a class loaded under a name that was already
        // present is not queued.
        if (!loadedClassNames.containsKey(cl.getName())) {
          retransformedClasses.add(cl);
        }
      }
      markBlockEnd("parseLoadClass");

      // The scan result replaces both values, including any that were set from the command line.
      runner = result[0];
      engine = result[1];
      LOGGER.debug("Runner: {}, Engine: {}", runner, engine);
    } catch (Exception ex) {
      LOGGER.debug("Couldn't detect framework with error: " + ex.toString());
    }

    // Based on dependencies
    if (engine.equalsIgnoreCase("none") || runner.equalsIgnoreCase("none")) {
      markBlockStart("parseDependencies");
      ArrayList<String> dependencies = getAllFWDependencies();

      // Runner priority when several are present is junit5, then junit4, then testng; engine
      // priority is serenity, selenide, jbehave, then cucumber.
      if (runner.equalsIgnoreCase("none")) {
        if (dependencies.contains("junit5")) {
          runner = "junit5";
        } else if (dependencies.contains("junit4")) {
          runner = "junit4";
        } else if (dependencies.contains("testng")) {
          runner = "testng";
        }
      }

      if (engine.equalsIgnoreCase("none")) {
        if (dependencies.contains("serenity")) {
          engine = "serenity";
        } else if (dependencies.contains("selenide")) {
          engine = "selenide";
        } else if (dependencies.contains("jbehave")) {
          engine = "jbehave";
        } else if (dependencies.contains("cucumber")) {
          engine = "cucumber";
        }
      }
      markBlockEnd("parseDependencies");
      LOGGER.debug("Runner: {}, Engine: {} from dependencies", runner, engine);
    }

    // Serenity returns the bare label whatever the runner, and returns before detectedFramework is
    // set, so later calls detect again.
    if (engine.equalsIgnoreCase("serenity")) {
      return "serenity";
    }

    // Example: runner "junit4" with engine "cucumber" gives "cucumber-junit4"; an engine alone
    // gives the engine; neither gives "none", which becomes "java" below.
    if (!runner.equalsIgnoreCase("none")) {
      framework = runner;
      if (!engine.equalsIgnoreCase("none")) {
        framework = engine + "-" + framework;
      }
    } else if (!engine.equalsIgnoreCase("none")) {
      framework = engine;
    }

    LOGGER.debug("Detected final framework as: {}", framework);
    if (framework.equalsIgnoreCase("none")) {
      framework = "java";
    }

    detectedFramework = framework;
    return framework;
  }

  /**
   * Retransforms only the queued classes whose slash form (for example "org.testng.TestRunner"
   * becoming "org/testng/TestRunner") appears in TRANSFORM_CLASSES_ARRAY and which the
   * instrumentation reports as modifiable. Each one is timed under "ret-" plus its dotted name.
   */
  public static void retransformClasses(Instrumentation instrumentation) {
    if (!BrowserStackConfig.getInstance().isAutoDetectFramework()) {
      return;
    }

    markBlockStart("retransformClasses");
    for (Class<?> cl : getRetransformedClasses()) {
      try {
        if ((Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY)
                .contains(cl.getName().replace(".", "/")))
            && instrumentation.isModifiableClass(cl)) {
          markBlockStart("ret-" + cl.getName());
          instrumentation.retransformClasses(cl);
          markBlockEnd("ret-" + cl.getName());
        }
      } catch (Exception ignored) {
      }
    }
    markBlockEnd("retransformClasses");
  }
}
