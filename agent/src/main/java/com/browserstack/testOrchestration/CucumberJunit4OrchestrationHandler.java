package com.browserstack.testOrchestration;

import browserstack.shaded.javassist.bytecode.AccessFlag;
import browserstack.shaded.javassist.bytecode.AnnotationsAttribute;
import browserstack.shaded.javassist.bytecode.ClassFile;
import browserstack.shaded.javassist.bytecode.annotation.Annotation;
import browserstack.shaded.javassist.bytecode.annotation.ArrayMemberValue;
import browserstack.shaded.javassist.bytecode.annotation.ClassMemberValue;
import browserstack.shaded.javassist.bytecode.annotation.MemberValue;
import browserstack.shaded.javassist.bytecode.annotation.StringMemberValue;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.CucumberJunit4Framework;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Orders Cucumber features for JUnit 4 runners: each runner's features are narrowed to the
// orchestrated selection through Cucumber's properties (or, on Cucumber 1.x-4.x, its options
// cache), and the previous values are restored once the runner is constructed.
public class CucumberJunit4OrchestrationHandler extends TestOrchestrationHandler {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberJunit4OrchestrationHandler.class);

    // @CucumberOptions is matched by its fully-qualified name, so the project's Cucumber classes
    // need not be loadable from this class's loader.
    private static final String[] optionsAnnotationNames = {"io.cucumber.junit.CucumberOptions", "cucumber.api.CucumberOptions"};

    private static Set<String> cucumberRunnerClassNames =
        new HashSet<>(Arrays.asList("io.cucumber.junit.Cucumber", "cucumber.api.junit.Cucumber"));
    // Matches ":5" and ":5:7" feature-path suffixes used for line filters.
    private static final Pattern lineSuffixPattern = Pattern.compile("(:\\d+)+$");
    // Build-output, VCS and IDE directories that are skipped while searching for features.
    static final Set<String> excludedDirectoryNames = new HashSet<>(
        Arrays.asList("target", "build", "out", "bin", ".git", ".gradle", ".idea", "node_modules"));
    // The properties a runner's selection may override; afterRunnerConstructed restores them.
    private static final String[] cucumberPropertyNames = {"cucumber.features", "cucumber.filter.name",
        "cucumber.filter.tags", "cucumber.options"};

    /**
     * Windows paths are compared without regard to case when ranking features.
     */
    private static final boolean isWindows = System.getProperty("os.name", "")
        .toLowerCase(Locale.ROOT).startsWith("windows");

    // Replaceable lookups:
    // - envLookup reads environment variables.
    // - versionDetector maps the Cucumber core version to its line; without a readable version,
    //   the presence of CucumberPropertiesParser marks Cucumber 5 or later.
    // - hasCucumberProperties tells whether cucumber.properties on the classpath sets cucumber.options.
    private static volatile Function<String, String> envLookup = System::getenv;
    private static volatile BiFunction<ClassLoader, String, Line> versionDetector = (loader, version) -> {
        Line line = null;
        if (version != null) {
            final Matcher matcher = Pattern.compile("^\\s*(\\d+)\\.").matcher(version);
            if (matcher.find()) {
                final int major = Integer.parseInt(matcher.group(1));
                // The major version picks the line. For example, "3.0.2" gives V1, "4.8.1" gives
                // V4, "5.7.0" gives V5, and "7.14.0" gives MODERN.
                line = major <= 3 ? Line.V1 : major == 4 ? Line.V4 : major == 5 ? Line.V5 : Line.MODERN;
            }
        }
        if (line != null) return line;
        // Without a parsable version, a missing CucumberPropertiesParser leaves the line unknown.
        // Ordering is then skipped.
        if (!isClassAvailable(loader, "io.cucumber.core.options.CucumberPropertiesParser")) return null;
        if (version != null && version.trim().matches("^([6-9]|[1-9][0-9]+)\\..*")) return Line.MODERN;
        return Line.V5;
    };
    // The Cucumber line detected for the runner being ordered.
    private static volatile Line detectedLine;
    // The feature paths from the legacy cucumber.options of the runner being ordered, comma-joined.
    private static volatile String legacyFeatures;
    /**
     * A null loader falls back to the system class loader.
     */
    private static volatile Predicate<ClassLoader> hasCucumberProperties = loader -> {
        try {
            final ClassLoader cl = loader != null ? loader : ClassLoader.getSystemClassLoader();
            final URL url = cl.getResource("cucumber.properties");
            if (url == null) return false;
            final Properties props = new Properties();
            try (final InputStream in = url.openStream()) {
                props.load(in);
            }
            return props.getProperty("cucumber.options") != null
                || props.getProperty("CUCUMBER_OPTIONS") != null
                || props.getProperty("cucumber_options") != null;
        } catch (Throwable t) {
            // If cucumber.properties can't be read, its options are taken as set, so Cucumber 5
            // runs as configured.
            return true; // unreadable means possibly present
        }
    };
    // Whether any classpath root of this name is served from a jar.
    private static volatile Predicate<String> classpathRootInJar = name -> {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = ClassLoader.getSystemClassLoader();
            for (java.util.Enumeration<URL> e = cl.getResources(name); e.hasMoreElements(); ) {
                if ("jar".equals(e.nextElement().getProtocol())) return true;
            }
            return false;
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not inspect classpath root {}: {}", name, t.toString());
            // A failed inspection counts as served from a jar, which stops the narrowing.
            return true;
        }
    };
    // True when the classpath resource of this name has the same bytes as the given file.
    // Any read failure counts as a mismatch.
    private static volatile BiPredicate<String, Path> resourceMatches = (name, kept) -> {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = ClassLoader.getSystemClassLoader();
            final URL resource = cl.getResource(name);
            if (resource == null) return false;
            final byte[] first;
            try (final InputStream in = resource.openStream();
                 final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                first = out.toByteArray();
            }
            return java.util.Arrays.equals(first, Files.readAllBytes(kept));
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not compare classpath resource {}: {}", name, t.toString());
            return false;
        }
    };
    // The feature resources under the classpath root `root`, as slash-joined resource names;
    // null if any root is not a file: URL or can't be listed completely.
    private static volatile Function<String, Set<String>> classpathResourceLister = root -> {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = ClassLoader.getSystemClassLoader();
            final Set<String> out = new TreeSet<>();
            for (java.util.Enumeration<URL> e = cl.getResources(root); e.hasMoreElements(); ) {
                final URL url = e.nextElement();
                // Only file: URLs can be walked here. A jar or any other root makes the whole
                // listing null.
                if (!"file".equals(url.getProtocol())) return null;
                final Path dir = Paths.get(url.toURI());
                final Set<Path> found = new TreeSet<>();
                if (!collectFeatureFiles(dir, found, false)) return null;
                for (Path p : found) {
                    // A root that is itself a file is listed under the root name.
                    final String leaf = dir.relativize(p).toString().replace('\\', '/');
                    // For example, root "features" and leaf "a/x.feature" give
                    // "features/a/x.feature". The empty root gives the leaf alone.
                    final String prefix = root.isEmpty() ? "" : (root.endsWith("/") ? root : root + "/");
                    // Two classpath roots serving the same resource name make the listing
                    // ambiguous, so the result is null. A root that is itself a file is listed
                    // once, under its own name.
                    if (!out.add(Files.isRegularFile(dir) ? root : prefix + leaf)) return null;
                }
            }
            return out;
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not list classpath resources under {}: {}", root, t.toString());
            return null;
        }
    };
    // Source directories whose contents end up on the classpath.
    private static final Pattern srcDirPattern = Pattern.compile("(^|.*/)src/[^/]+/(resources|java|kotlin|groovy|scala)$");

    // One frame per runner whose constructor is on the stack; afterRunnerConstructed pops it.
    static final class Frame {
        // the tracked system properties when this frame was pushed; restored on pop
        final String[] initialValues;
        // the baseline for this runner, with an outer runner's selected keys reset to its baseline
        final String[] frameValues;
        // Cucumber's Env value for cucumber.options before this runner's write (restored on pop),
        // and the value a nested runner is given
        String originalOptionsValue;
        /**
         * This is null when Env had no cucumber.options, and a nested runner then has it removed.
         */
        String appliedOptionsValue;
        // Cucumber's Env singleton on the 1.x-4.x lines, once its options were written
        Object envObject;
        // the property keys this runner's selection overrode; only these are restored on pop
        final Set<String> selectedKeys = new HashSet<>();
        /**
         * When true, this frame holds frameLock until it is popped.
         */
        boolean orderingEnabled;
        /**
         * Set only once the selection has been written. Null leaves the children in Cucumber's
         * order.
         */
        List<Path> selectedPaths;
        /**
         * Compared by identity in afterRunnerConstructed to decide whether this frame is the
         * caller's.
         */
        Class<?> runnerClass;
        // the enclosing runner's frame when a runner is built inside another
        Frame parentFrame;
        Frame(String[] initialValues, String[] frameValues) {
            this.initialValues = initialValues;
            this.frameValues = frameValues;
        }
    }

    // Each thread keeps its own stack of runners under construction: applyForRunner pushes,
    // afterRunnerConstructed pops.
    private static final ThreadLocal<ArrayDeque<Frame>> frameStack = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * The values follow the order of cucumberPropertyNames, and a null entry means the property
     * was unset.
     */
    private static String[] snapshotCucumberProperties() {
        final String[] snapshot = new String[cucumberPropertyNames.length];
        for (int i = 0; i < cucumberPropertyNames.length; i++) {
            snapshot[i] = System.getProperty(cucumberPropertyNames[i]);
        }
        return snapshot;
    }

    // Index of a tracked property key; any other key is a programming error.
    private static int indexOfCucumberProperty(final String key) {
        for (int i = 0; i < cucumberPropertyNames.length; i++) {
            if (cucumberPropertyNames[i].equals(key)) return i;
        }
        throw new IllegalArgumentException(key);
    }

    // Writes a tracked property for the current runner and records the key so pop restores it.
    private static void overrideProperty(final String key, final String value) {
        // The key is recorded before the write, so a frame that is popped after a partial write
        // still restores it.
        final Frame frame = currentFrame();
        if (frame != null) frame.selectedKeys.add(key);
        setOrClearProperty(key, value);
    }

    private static Frame currentFrame() {
        return frameStack.get().peek();
    }

    @Override
    public boolean isFrameworkVersionSupportedForTestOrdering() {
        try {
            final String version = CucumberJunit4Framework.cucumberCoreVersion(config.getFrameworkVersionMap());
            return version != null && !version.isEmpty();
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] cucumber version check failed: {}", t.toString());
            return false;
        }
    }

    private static boolean isClassAvailable(final ClassLoader loader, final String className) {
        try {
            Class.forName(className, false, loader);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Called before a runner is constructed: pushes its frame and applies the selection.
    public static void applyForRunner(final Class<?> runnerClass) {
        TestOrchestrationHandler handler = null;
        try {
            handler = TestOrchestrationUtils.getInstance().getTestOrchestrationHandler();
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] no orchestration handler: {}", t.toString());
        }
        CucumberJunit4OrchestrationHandler cucumberHandler = null;
        boolean interceptable = false;
        try {
            if (handler instanceof CucumberJunit4OrchestrationHandler) {
                cucumberHandler = (CucumberJunit4OrchestrationHandler) handler;
                interceptable = cucumberHandler.testOrderingEnabled();
            }
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not evaluate ordering for runner {}: {}", runnerClass, t.toString());
        }
        // Held until afterRunnerConstructed pops this runner's frame.
        if (interceptable) frameLock.lock();
        // The lock taken just above is a ReentrantLock, so a runner built inside another runner on
        // the same thread can take it again. Other threads wait until afterRunnerConstructed pops
        // this runner's frame, because every frame rewrites the same process-wide properties.
        try {
            pushFrame(interceptable, runnerClass);
        } catch (Throwable t) {
            // This must unlock here, because the placeholder pushed below has orderingEnabled
            // false, and afterRunnerConstructed only unlocks for frames with ordering enabled.
            if (interceptable) frameLock.unlock();
            // Push a frame anyway, so afterRunnerConstructed has one to pop.
            try {
                // A placeholder with null frameValues makes featuresFromFrame fall back to the
                // system properties. Its empty selectedKeys mean nothing is restored when it is
                // popped.
                final Frame placeholder = new Frame(new String[cucumberPropertyNames.length], null);
                placeholder.runnerClass = runnerClass;
                frameStack.get().push(placeholder);
            } catch (Throwable ignored) {
                // nothing to track; the runner keeps its configured features
            }
            logger.debug("[cj4-orchestrate] could not start tracking runner {}: {}", runnerClass, t.toString());
            return;
        }
        // Without the Cucumber handler, a frame is still pushed so that afterRunnerConstructed
        // stays balanced.
        if (cucumberHandler == null) {
            return;
        }
        try {
            if (!interceptable) {
                cucumberHandler.addToOrderingInstrumentationData("enabled", false);
                cucumberHandler.logTestOrderingChecks();
                return;
            }
            cucumberHandler.applyTestOrdering(runnerClass);
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] failed for runner {}: {}", runnerClass, UtilityMethods.getStackTraceAsString(t));
        }
    }

    private static void pushFrame(final boolean interceptable, final Class<?> runnerClass) {
        // A nested runner starts from the outer runner's baseline for the keys the outer runner
        // selected, and those properties are reset to that baseline.
        final Frame parentFrame = currentFrame();
        // The snapshot is taken after any outer runner has written its selection, so initialValues
        // holds the outer selection. frameValues swaps in the outer runner's baseline for those
        // keys. For example, if the outer runner set cucumber.features to "a.feature" over an
        // unset baseline, the nested runner sees it as unset.
        final String[] snapshot = snapshotCucumberProperties();
        final String[] frameValues = snapshot.clone();
        if (parentFrame != null) {
            for (String key : parentFrame.selectedKeys) {
                frameValues[indexOfCucumberProperty(key)] = parentFrame.frameValues[indexOfCucumberProperty(key)];
            }
        }
        final Frame frame = new Frame(snapshot, frameValues);
        frame.orderingEnabled = interceptable;
        frame.runnerClass = runnerClass;
        frame.parentFrame = parentFrame;
        // The frame is pushed before the outer keys are reset, so overrideProperty records those
        // keys on this nested frame. When this frame is popped, they go back to the outer runner's
        // written values, which were captured in `snapshot`.
        frameStack.get().push(frame);
        if (parentFrame != null) {
            try {
                for (String key : parentFrame.selectedKeys) {
                    overrideProperty(key, frameValues[indexOfCucumberProperty(key)]);
                }
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] could not reset outer selection for nested runner: {}", t.toString());
            }
        }
    }

    // Narrows this runner's features to the orchestrated selection, in selection order.
    private synchronized void applyTestOrdering(final Class<?> runnerClass) {
        // This is the frame applyForRunner just pushed for this runner.
        final Frame pushed = currentFrame();
        // Cleared first, so an early return leaves no order for afterRunnerConstructed to apply.
        if (pushed != null) pushed.selectedPaths = null;
        addToOrderingInstrumentationData("enabled", testOrderingEnabled());
        if (!testOrderingEnabled()) {
            logTestOrderingChecks();
            return;
        }
        // A rerun keeps its own selection.
        String rerunTests = this.config.getRerunTests();
        // A literal "null" string also counts as no rerun.
        if (rerunTests != null && !rerunTests.isEmpty() && !rerunTests.equals("null")) {
            return;
        }
        final long start = System.currentTimeMillis();
        final Path root = projectRoot();
        // The detector takes the runner's class loader, so Cucumber classes are checked where the
        // runner can see them.
        final Line line = versionDetector.apply(runnerClass.getClassLoader(), frameworkVersion());
        if (line == null) {
            logger.info("[cj4-orchestrate] runner {}: Cucumber 1.x-4.x with an unknown version; running as configured", runnerClass.getName());
            return;
        }
        // detectedLine and legacyFeatures are static and decide what currentFeaturesValue returns.
        // They must be set before the features are read below and before discoverRunners runs.
        // legacyFeatures is cleared so that an earlier runner's value is not reused.
        detectedLine = line;
        legacyFeatures = null;
        LegacyOptions legacy = null;
        // On Cucumber 5 a configured cucumber.options (property, environment or
        // cucumber.properties) is left alone.
        if (line == Line.V5) {
            final ClassLoader loader = runnerClass.getClassLoader();
            final Frame constructorFrame = currentFrame();
            // The frame baseline is read instead of the live property, so an outer runner's own
            // override of cucumber.options is not taken as configured options.
            final String optionsValue = constructorFrame != null && constructorFrame.frameValues != null
                ? constructorFrame.frameValues[indexOfCucumberProperty("cucumber.options")]
                : System.getProperty("cucumber.options");
            final String expression = optionsValue != null && !optionsValue.trim().isEmpty()
                ? optionsValue : lookupAnyEnv("cucumber.options", "CUCUMBER_OPTIONS", "cucumber_options");
            if (expression != null || hasCucumberProperties.test(loader)) {
                logger.info("[cj4-orchestrate] runner {}: cucumber.options is set on Cucumber 5; running as configured", runnerClass.getName());
                return;
            }
        } else if (line == Line.V1 || line == Line.V4) {
            final Frame current = currentFrame();
            // A nested runner on Cucumber 1.x-4.x shares the outer runner's Env, so it only gets
            // the outer runner's configured options back. It is not narrowed.
            if (current != null && current.parentFrame != null && current.parentFrame.envObject != null) {
                // Cucumber 1.x-4.x keep their options in a process-wide Env; a runner built inside
                // another runner is given the outer runner's configured options and runs as configured.
                LegacyEnv.resetNestedEnv(current, current.parentFrame);
                logger.info("[cj4-orchestrate] runner {} is built inside another runner on Cucumber {}; "
                    + "running as configured", runnerClass.getName(), line);
                return;
            }
            final String[] expressionHolder = new String[1];
            if (!LegacyEnv.readCucumberOptions(runnerClass.getClassLoader(), expressionHolder)) {
                logger.info("[cj4-orchestrate] runner {}: Cucumber's options can't be read; running as configured", runnerClass.getName());
                return;
            }
            // A null expression parses to empty options, not to null. Only a non-null expression
            // that can't be tokenised cleanly stops the ordering.
            if ((legacy = LegacyOptions.parseOptions(expressionHolder[0], line == Line.V1)) == null) {
                logger.info("[cj4-orchestrate] runner {}: cucumber.options could not be parsed safely; running as configured", runnerClass.getName());
                return;
            }
            // A feature path containing a comma can't be handled; run as configured.
            for (String positional : legacy.positionalFeatures) {
                if (positional.contains(",")) {
                    return;
                }
            }
            // Positional features are only joined when there are any. Otherwise they stay null, so
            // cucumber.features and the package default apply.
            legacyFeatures = legacy.positionalFeatures.isEmpty() ? null : String.join(",", legacy.positionalFeatures);
        }
        final Package pkg = runnerClass == null ? null : runnerClass.getPackage();
        final String featuresValue = currentFeaturesValue();
        final List<String> featureRoots = new ArrayList<>();
        // Each class in the chain contributes its own String[], child first.
        for (Object paths : readAnnotationValues(runnerClass, "features")) {
            if (paths instanceof String[]) {
                for (String featurePath : (String[]) paths) {
                    if (featurePath != null && !featurePath.trim().isEmpty()) featureRoots.add(featurePath.trim());
                }
            }
        }
        final List<String> currentFeatures = resolveFeatureRoots(featuresValue, featureRoots,
            pkg == null ? "" : pkg.getName());
        if (currentFeatures == null) {
            logger.debug("[cj4-orchestrate] runner {} uses unsupported features roots; running as configured", runnerClass);
            return;
        }

        final Map<String, Set<Path>> rootCache = new HashMap<>();
        final Set<Path> currentRunnerFiles = collectFeatureSets(currentFeatures, root, rootCache);
        if (currentRunnerFiles.isEmpty()) {
            logger.debug("[cj4-orchestrate] no feature files resolved for roots {}; running as configured", currentFeatures);
            return;
        }
        if (runnersByClass == null) {
            // Discovery runs once, on the first runner that gets this far. It uses the configured
            // features of that runner.
            runnersByClass = discoverRunners();
        }
        // Only runners found on the test class directories are ordered.
        if (runnersByClass == null || runnerClass == null || !runnersByClass.containsKey(runnerClass.getName())) {
            logger.info("[cj4-orchestrate] runner {} was not discovered on the test class directories; running as configured", runnerClass.getName());
            return;
        }
        // The flag is set before the request is built, so the orchestration request is made at
        // most once per process, even if building it throws. The method is synchronized, so later
        // runners reuse featureFilePaths.
        if (!selectionComputed) {
            selectionComputed = true;

            // The request covers the feature files of every discovered runner.
            final Set<Path> allFeatureFilePaths = new TreeSet<>(currentRunnerFiles);
            for (List<String> runnerRoots : runnersByClass.values()) {
                allFeatureFilePaths.addAll(collectFeatureSets(runnerRoots, root, rootCache));
            }
            addToOrderingInstrumentationData("cucumberFeatureFilesCount", allFeatureFilePaths.size());
            // Names are relative to the parent of the project root. For example, with root
            // /w/proj, /w/proj/src/test/resources/a.feature becomes
            // "proj/src/test/resources/a.feature". The TreeSet input keeps the names sorted.
            final Map<String, Path> featurePathsByRelativeName = featurePathsByRelativeName(allFeatureFilePaths, root);
            selectedFeatureFiles = new HashSet<>(allFeatureFilePaths);
            featureFilePaths = resolveSelectedPaths(
                reorderTestFiles(new ArrayList<>(featurePathsByRelativeName.keySet())),
                featurePathsByRelativeName);
        }
        if (featureFilePaths == null || featureFilePaths.isEmpty()) {
            logger.warn("[cj4-orchestrate] no selection returned; runner {} runs all its features", runnerClass.getName());
            return;
        }

        // Every feature file of this runner must have been part of the request. Otherwise the
        // ordering would drop files that were never offered for selection.
        if (selectedFeatureFiles == null || !selectedFeatureFiles.containsAll(currentRunnerFiles)) {
            logger.info("[cj4-orchestrate] runner {}: features were not part of the orchestration request; running as configured", runnerClass.getName());
            return;
        }
        // Only files of this runner are kept, in selection order. Each file keeps the configured
        // :line suffix of the path it was found under.
        final List<String> args = toFeatureArgs(
            featureFilePaths, currentRunnerFiles, lineFiltersByPath(currentFeatures, root), root);
        if (legacy != null) {
            applyLegacyOptionsSelection(runnerClass, legacy, line, currentFeatures, args, currentRunnerFiles, start);
            return;
        }
        // Whether cucumber.features is configured by a property, the frame or the environment.
        final boolean externallyConfigured = currentFeaturesValue() != null;
        // Narrowing would drop the configured :line filters.
        if (!args.isEmpty() && hasLineFilters(currentFeatures) && !hasLineFilters(args)) {
            logger.info("[cj4-orchestrate] runner {}: selection would drop the configured :line filters "
                + "(and with them Cucumber's filter reset); running as configured", runnerClass.getName());
            return;
        }
        // cucumber.features is comma-separated, so a path with a comma can't be passed.
        for (final String arg : args) {
            // The :line suffix is stripped first, so only the path itself is checked for commas.
            if (stripLineSuffix(arg).contains(",")) {
                logger.info("[cj4-orchestrate] runner {}: selected path {} contains a comma; running as configured",
                    runnerClass.getName(), arg);
                return;
            }
        }
        if (!args.isEmpty()) {
            // Several @CucumberOptions(name) patterns can't be expressed as one name filter.
            final boolean lineSelected = hasLineFilters(args);
            final List<String> names = lineSelected ? cucumberNames(runnerClass) : Collections.emptyList();
            // An empty pattern in @CucumberOptions(name) is treated as match-all (".*" below), so
            // several patterns that include "" are still accepted.
            if (lineSelected && names.size() > 1 && !names.contains("")) {
                logger.info("[cj4-orchestrate] runner {}: @CucumberOptions(name) has several patterns and the selection is line-filtered; running as configured", runnerClass.getName());
                return;
            }
            // Joined paths keep the selection order, for example "a.feature,b.feature:3".
            overrideProperty("cucumber.features", String.join(",", args));
            if (lineSelected) {
                final String propTags = lookupAnyEnv("cucumber.filter.tags", "CUCUMBER_FILTER_TAGS", "cucumber_filter_tags");
                final String propName = lookupAnyEnv("cucumber.filter.name", "CUCUMBER_FILTER_NAME", "cucumber_filter_name");
                // A whitespace-only name counts as a set filter, while a whitespace-only tag
                // expression does not.
                final boolean callerFilters = !isBlankValue(propTags, false) || !isBlankValue(propName, true);
                // When cucumber.features comes from a system property or the frame baseline, the
                // filters are left untouched.
                final boolean frameFeatures = externallyConfigured && featuresFromFrame() != null;
                // With a line-filtered selection, the tag and name filters are set as properties:
                // the environment's, or else the runner's @CucumberOptions.
                if (!frameFeatures) {
                    String filterTags;
                    String filterName;
                    if (!callerFilters && !externallyConfigured) {
                        filterTags = tagsExpression(runnerClass);
                        // The mapping is: no patterns gives null, any "" gives ".*", one pattern
                        // gives that pattern, and several give null.
                        filterName = names.isEmpty() ? null : (names.contains("") ? ".*"
                            : (names.size() == 1 ? names.get(0) : null));
                    } else {
                        filterTags = propTags;
                        filterName = propName;
                    }
                    applyFilterProperties(filterTags, filterName);
                }
            }
            // The order applied to the runner's children follows the selection, restricted to this
            // runner's files.
            final List<Path> orderedApplied = new ArrayList<>();
            for (Path path : featureFilePaths) {
                if (currentRunnerFiles.contains(path)) {
                    orderedApplied.add(path);
                }
            }
            final Frame applied = currentFrame();
            if (applied != null) applied.selectedPaths = orderedApplied;
            logger.info("[cj4-orchestrate] runner {} -> cucumber.features={}", runnerClass.getName(), args);
        } else {
            // Nothing selected for this runner: a name filter that matches no scenario.
            overrideProperty("cucumber.filter.name", "(?!)");
            // The name filter "(?!)" is an empty negative lookahead, which matches no scenario
            // name. The runner is still built, but it runs nothing.
            logger.info("[cj4-orchestrate] runner {}: none of its features were selected; skipping its scenarios", runnerClass.getName());
        }
        setTestOrderingApplied(true);
        addToOrderingInstrumentationData("timeTakenToApply", System.currentTimeMillis() - start);
        updateBuildIdentifier();
    }

    // Cucumber 1.x-4.x: rewrites cucumber.options in Cucumber's Env, keeping its other arguments
    // and replacing its feature paths with the selection, or adding a name filter that matches
    // nothing when none was selected.
    private void applyLegacyOptionsSelection(final Class<?> runnerClass, final LegacyOptions legacy,
            final Line line, final List<String> currentFeatures, final List<String> args,
            final Set<Path> currentRunnerFiles, final long start) {
        // Line filters are not carried into the legacy options.
        if (hasLineFilters(currentFeatures) || hasLineFilters(args)) {
            logger.info("[cj4-orchestrate] runner {}: :line filters on Cucumber {}; running as configured",
                runnerClass.getName(), line);
            return;
        }
        // When nothing is selected, the configured name filters are dropped because "(?!)"
        // replaces them. When something is selected, they are kept. The positional feature paths
        // are never in these lists, so the selection replaces them.
        final List<String> parts = new ArrayList<>(args.isEmpty() ? legacy.argsWithoutNameFilters : legacy.allArgs);
        if (args.isEmpty()) {
            // On 1.x a name filter can't be added next to --tags.
            if (line == Line.V1 && legacy.hasTagsOption) {
                logger.info("[cj4-orchestrate] runner {}: nothing selected, but 1.x can't add a name filter to --tags; "
                    + "running as configured", runnerClass.getName());
                return;
            }
            // This is reached on 2.x-4.x, or on 1.x without --tags.
            parts.add("--name");
            parts.add("(?!)");
        } else {
            parts.addAll(args);
        }
        final String quoted = LegacyOptions.quoteOptions(parts, line == Line.V1);
        if (quoted == null) {
            logger.info("[cj4-orchestrate] runner {}: selection can't be quoted for cucumber.options; "
                + "running as configured", runnerClass.getName());
            return;
        }
        final Frame frame = currentFrame();
        // writeCucumberOptions saves the previous Env value in the frame, so
        // afterRunnerConstructed can restore it.
        if (frame == null || !LegacyEnv.writeCucumberOptions(runnerClass.getClassLoader(), frame, quoted)) {
            logger.info("[cj4-orchestrate] runner {}: Cucumber's options cache can't be updated; "
                + "running as configured", runnerClass.getName());
            return;
        }
        if (!args.isEmpty()) {
            final List<Path> orderedApplied = new ArrayList<>();
            for (Path path : featureFilePaths) {
                if (currentRunnerFiles.contains(path)) {
                    orderedApplied.add(path);
                }
            }
            final Frame applied = currentFrame();
            if (applied != null) applied.selectedPaths = orderedApplied;
            logger.info("[cj4-orchestrate] runner {} -> cucumber.options feature paths={}", runnerClass.getName(), args);
        } else {
            logger.info("[cj4-orchestrate] runner {}: none of its features were selected; skipping its scenarios",
                runnerClass.getName());
        }
        setTestOrderingApplied(true);
        addToOrderingInstrumentationData("timeTakenToApply", System.currentTimeMillis() - start);
        updateBuildIdentifier();
    }

    // The Cucumber core version, or null when it is unknown.
    private String frameworkVersion() {
        try {
            final String version = CucumberJunit4Framework.cucumberCoreVersion(config.getFrameworkVersionMap());
            return version == null || version.isEmpty() ? null : version;
        } catch (Throwable t) {
            return null;
        }
    }

    // The configured features: on Cucumber 1.x-4.x those of cucumber.options, otherwise cucumber.features.
    private static String currentFeaturesValue() {
        // On 1.x-4.x this is null when cucumber.options has no positional features.
        return detectedLine == Line.V1 || detectedLine == Line.V4 ? legacyFeatures : featuresValue();
    }

    // Cucumber 1.x-4.x option strings, split into tokens: 1.x knows single quotes only, later
    // versions single and double quotes.
    static final class LegacyOptions {
        // options that take a value
        private static final Set<String> longValueOptions = new HashSet<>(Arrays.asList("--glue", "-g", "--extra-glue",
            "--plugin", "-p", "--add-plugin", "--format", "-f", "--tags", "-t", "--name", "-n",
            "--snippets", "--i18n", "--dotcucumber", "--threads", "--object-factory", "--count", "--order"));
        /**
         * These flags take no value, so the next token is read as a new option or a feature.
         */
        private static final Set<String> flagOptions = new HashSet<>(Arrays.asList("--dry-run", "-d",
            "--no-dry-run", "--monochrome", "-m", "--no-monochrome", "--strict", "-s", "--no-strict",
            "--wip", "-w", "--no-wip"));
        // 1.x: bare words and single-quoted strings.
        private static final Pattern cliTokenPattern = Pattern.compile("[^\\s']+|'([^']*)'");
        // 2.x-4.x: bare words, single- and double-quoted strings.
        private static final Pattern quotedTokenPattern = Pattern.compile("[^\\s'\"]+|[']([^']*)[']|[\"]([^\"]*)[\"]");

        boolean hasTagsOption;
        final List<String> allArgs = new ArrayList<>();
        final List<String> argsWithoutNameFilters = new ArrayList<>();
        final List<String> positionalFeatures = new ArrayList<>();

        /** Null when the expression can't be handled safely: an empty quoted value, an option
         *  without its value, or an unknown option. */
        static LegacyOptions parseOptions(final String expression, final boolean isV1)
        {
            final LegacyOptions options = new LegacyOptions();
            if (expression == null) {
                return options;
            }
            final List<String> tokens = new ArrayList<>();
            // 1.x splits on single quotes only, so a double quote stays part of a bare word.
            final Matcher m = (isV1 ? cliTokenPattern : quotedTokenPattern).matcher(expression);
            while (m.find()) {
                String token;
                // Group 1 is the single-quoted body in both patterns. Double-quoted tokens arrive
                // whole and are stripped below.
                if (m.group(1) != null) {
                    // single-quoted: an empty value is not accepted
                    token = m.group(1);
                    if (token.isEmpty()) {
                        return null;
                    }
                } else {
                    token = m.group();
                    if (!isV1 && token.equals("\"\"")) {
                        return null;
                    }
                    // This turns "\"a b\"" into "a b". Because "\"\"" was rejected above, the
                    // stripped value is never empty.
                    if (!isV1 && token.startsWith("\"") && token.endsWith("\"") && token.length() > 2) {
                        token = token.substring(1, token.length() - 1);
                    }
                }
                tokens.add(token);
            }
            int i = 0;
            while (i < tokens.size()) {
                final String token = tokens.get(i);
                // The next token is always taken as the value, even if it starts with "-". For
                // example, "--tags @a x.feature" gives allArgs [--tags, @a] and positionalFeatures
                // [x.feature].
                if (longValueOptions.contains(token)) {
                    if (i + 1 >= tokens.size()) {
                        return null;
                    }
                    if (token.equals("--tags") || token.equals("-t")) {
                        options.hasTagsOption = true;
                    }
                    final String value = tokens.get(i + 1);
                    i += 2;
                    options.allArgs.add(token);
                    options.allArgs.add(value);
                    // Name filters are kept apart so that an empty selection can replace them with
                    // "(?!)".
                    if (!token.equals("--name") && !token.equals("-n")) {
                        options.argsWithoutNameFilters.add(token);
                        options.argsWithoutNameFilters.add(value);
                    }
                } else if (flagOptions.contains(token)) {
                    i += 1;
                    options.allArgs.add(token);
                    options.argsWithoutNameFilters.add(token);
                } else if (token.startsWith("-")) {
                    // an unknown option's value would be misread as a feature
                    return null;
                } else {
                    i += 1;
                    options.positionalFeatures.add(token);
                }
            }
            return options;
        }

        // Joins the arguments into an option string, quoting where needed; null if an argument
        // can't be quoted for the given line.
        static String quoteOptions(final List<String> args, final boolean isV1)
        {
            final StringBuilder sb = new StringBuilder();
            for (final String arg : args) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                final boolean bare = !arg.isEmpty() && arg.matches("[^\\s'\"]+");
                if (bare) {
                    sb.append(arg);
                } else if (!arg.contains("'")) {
                    // For example, ["--tags", "@a and @b", "x.feature"] gives "--tags '@a and @b'
                    // x.feature".
                    sb.append('\'').append(arg).append('\'');
                } else if (!isV1 && !arg.contains("\"")) {
                    // Double quotes are used only on 2.x-4.x, where the parser reads them back.
                    sb.append('"').append(arg).append('"');
                } else {
                    // An argument holding both quote kinds, or any single quote on 1.x, can't be
                    // written back.
                    return null;
                }
            }
            return sb.toString();
        }
    }

    // Cucumber's options cache, the singleton `cucumber.runtime.Env` in 1.x-4.x, reached by reflection.
    static final class LegacyEnv {
        private static Object envInstance(final ClassLoader loader) throws Exception {
            // The class is initialised, so INSTANCE is set before it is read.
            final Class<?> env = Class.forName("cucumber.runtime.Env", true, loader);
            return env.getField("INSTANCE").get(null);
        }

        /** Reads Cucumber's cucumber.options; a blank value reads as null. */
        static boolean readCucumberOptions(final ClassLoader loader, final String[] expression) {
            try {
                final Object env = envInstance(loader);
                final Object value = env.getClass().getMethod("get", String.class).invoke(env, "cucumber.options");
                // This writes to index 0 of the holder, so the caller must pass a one-element
                // array.
                expression[0] = value == null || ((String) value).trim().isEmpty() ? null : (String) value;
                return true;
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] could not read Cucumber's Env: {}", t.toString());
                return false;
            }
        }

        /** Writes cucumber.options and keeps the previous value in the frame for restore. */
        static boolean writeCucumberOptions(final ClassLoader loader, final Frame frame, final String value) {
            try {
                final Object env = envInstance(loader);
                final Class<?> envClass = env.getClass();
                final Object envValue = envClass.getMethod("get", String.class).invoke(env, "cucumber.options");
                // The value is written before the frame fields are filled, so a failed write
                // leaves the frame with nothing to restore.
                putOption(env, value);
                frame.envObject = env;
                frame.originalOptionsValue = (String) envValue;
                // The applied value is the configured one read before this write. A nested runner
                // is given this value, not the selection written here.
                frame.appliedOptionsValue = (String) envValue;
                return true;
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] could not write Cucumber's Env: {}", t.toString());
                return false;
            }
        }

        /** Gives a nested runner the outer runner's configured cucumber.options. */
        static void resetNestedEnv(final Frame child, final Frame parent) {
            try {
                final Object env = parent.envObject;
                final Object envValue = env.getClass().getMethod("get", String.class).invoke(env, "cucumber.options");
                child.envObject = env;
                // The child keeps the value currently in Env, which is the outer runner's
                // rewritten options. Popping the child puts that value back for the outer runner.
                child.originalOptionsValue = (String) envValue;
                child.appliedOptionsValue = parent.appliedOptionsValue;
                if (parent.appliedOptionsValue != null) {
                    putOption(env, parent.appliedOptionsValue);
                } else {
                    removeOptionsFromMap(env);
                }
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] could not reset Cucumber's Env for a nested runner: {}", t.toString());
            }
        }

        // Removes all spellings of cucumber.options from Env's map; falls back to an empty value
        // when the map can't be reached.
        @SuppressWarnings("unchecked")
        private static void removeOptionsFromMap(final Object env) throws Exception {
            try {
                // All three spellings are removed, so no other spelling shows through once the
                // written value is gone.
                final Field mapField = env.getClass().getDeclaredField("map");
                mapField.setAccessible(true);
                final Map<String, String> map = (Map<String, String>) mapField.get(env);
                for (final String key : new String[]{"cucumber.options", "CUCUMBER_OPTIONS", "cucumber_options"}) {
                    map.remove(key);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // If the map can't be reached, an empty value is written. readCucumberOptions
                // reads a blank value as null.
                putOption(env, "");
            }
        }

        static void restoreEnv(final Frame frame) {
            try {
                if (frame.originalOptionsValue != null) {
                    putOption(frame.envObject, frame.originalOptionsValue);
                } else {
                    removeOptionsFromMap(frame.envObject);
                }
            } catch (Throwable t) {
                logger.warn("[cj4-orchestrate] could not restore Cucumber's options cache: {}", t.toString());
            } finally {
                // envObject is cleared even when the restore fails, so the same frame is never
                // restored twice.
                frame.envObject = null;
            }
        }

        private static void putOption(final Object env, final String value) throws Exception {
            // put is looked up with getDeclaredMethod, so it must be declared on Env's own runtime
            // class.
            final Method put = env.getClass().getDeclaredMethod("put", String.class, String.class);
            put.setAccessible(true);
            put.invoke(env, "cucumber.options", value);
        }
    }

    // Called once a runner is constructed: applies the selection order and pops its frame.
    public static void afterRunnerConstructed(final Object runner, final Class<?> klass) {
        // Pop only our own frame.
        final Frame frame = currentFrame();
        // The runner class is compared by identity. A call for a runner that has no frame on top
        // leaves the stack untouched, so an enclosing runner's frame is not popped.
        if (frame == null || frame.runnerClass != klass) {
            logger.debug("[cj4-orchestrate] no frame owned by runner {}; nothing to finish", klass);
            return;
        }
        try {
            try {
                final Frame ours = currentFrame();
                sortRunnerChildren(runner, ours == null ? null : ours.selectedPaths);
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] applying selection order failed: {}", t.toString());
            }
        } finally {
            final Frame popped = frameStack.get().poll();
            if (popped != null) {
                try {
                    // Only keys this runner overrode are reset, each to its value at push time. A
                    // null value clears the property.
                    for (String key : popped.selectedKeys) {
                        setOrClearProperty(key, popped.initialValues[indexOfCucumberProperty(key)]);
                    }
                    if (popped.envObject != null) LegacyEnv.restoreEnv(popped);
                } catch (Throwable t) {
                    logger.debug("[cj4-orchestrate] restoring cucumber properties failed: {}", t.toString());
                } finally {
                    // The lock is released only for frames that took it. isHeldByCurrentThread
                    // guards against unlocking a lock this thread does not hold.
                    if (popped.orderingEnabled && frameLock.isHeldByCurrentThread())
                        frameLock.unlock();
                }
            }
            // Drop the empty stack, so pooled threads keep no state.
            if (frameStack.get().isEmpty()) frameStack.remove();
        }
    }

    /**
     * This uses the order recorded on the top frame and leaves the stack as it is.
     */
    public static void applySelectionOrder(final Object runner) {
        final Frame pushed = currentFrame();
        sortRunnerChildren(runner, pushed == null ? null : pushed.selectedPaths);
    }

    // Sorts the runner's feature children into the selection order, matching each child by its
    // feature's URI; unmatched children go last.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sortRunnerChildren(final Object runner, final List<Path> selectedPaths) {
        // Fewer than two selected paths leave nothing to reorder. A null list means no selection
        // was applied to this runner.
        if (selectedPaths == null || selectedPaths.size() < 2 || runner == null) return;
        try {
            final Method getChildren = findNoArgMethod(runner.getClass(), "getChildren");
            if (getChildren == null) return;
            getChildren.setAccessible(true);
            final List<Object> children = (List<Object>) getChildren.invoke(runner);

            final Map<Object, Integer> rank = new HashMap<>();
            for (final Object child : children) {
                final Method getDescription = child.getClass().getMethod("getDescription");
                getDescription.setAccessible(true);
                final Object description = getDescription.invoke(child);
                final URI uri = featureUri(child);
                // Ranks are keyed by Description because the Sorter compares children's
                // descriptions.
                if (description != null && uri != null) rank.put(description, selectionRank(uri, selectedPaths));
            }
            if (rank.isEmpty()) return;
            final Class<?> sorterClz = Class.forName("org.junit.runner.manipulation.Sorter", false, runner.getClass().getClassLoader());
            // Unranked descriptions get Integer.MAX_VALUE and so sort last. Integer.compare keeps
            // the subtraction from overflowing.
            final Comparator<Object> cmp = (a, b) -> Integer.compare(rank.getOrDefault(a, Integer.MAX_VALUE), rank.getOrDefault(b, Integer.MAX_VALUE));
            final Object sorter = sorterClz.getConstructor(Comparator.class).newInstance(cmp);
            runner.getClass().getMethod("sort", sorterClz).invoke(runner, sorter);
            logger.debug("[cj4-orchestrate] applied selection order to {} feature(s)", rank.size());
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not apply selection order; keeping Cucumber's order: {}", t.toString());
        }
    }

    // Finds a no-arg method declared on the class or a superclass, whatever its access.
    private static Method findNoArgMethod(final Class<?> clz, final String name) {
        // The first match wins, searching from the runtime class upward, so an override hides the
        // superclass method.
        for (Class<?> c = clz; c != null; c = c.getSuperclass()) {
            for (final Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) return m;
            }
        }
        return null;
    }

    // The URI of a feature child's feature, read from its `feature` or `cucumberFeature` field
    // through getUri() or else getPath().
    private static URI featureUri(final Object child) {
        try {
            for (Class<?> c = child.getClass(); c != null; c = c.getSuperclass()) {
                for (final Field f : c.getDeclaredFields()) {
                    if (!f.getName().equals("feature") && !f.getName().equals("cucumberFeature")) continue;
                    f.setAccessible(true);
                    final Object feature = f.get(child);
                    // A null feature field ends the search, and the child stays unranked.
                    if (feature == null) return null;
                    Method getFeatureFile;
                    try {
                        // Newer features expose getUri, and older ones getPath.
                        getFeatureFile = feature.getClass().getMethod("getUri");
                    } catch (NoSuchMethodException nsme) {
                        getFeatureFile = feature.getClass().getMethod("getPath");
                    }
                    getFeatureFile.setAccessible(true);
                    final Object value = getFeatureFile.invoke(feature);
                    // A URI value is used as is, and any value that is neither a URI nor a String
                    // leaves the child unranked.
                    if (value instanceof URI) return (URI) value;
                    if (!(value instanceof String)) return null;
                    final String text = (String) value;
                    // An existing file becomes a file URI; anything else is taken as a classpath
                    // resource, with spaces percent-encoded.
                    final String classpath = text.startsWith("classpath:") ? text.substring("classpath:".length()) : null;
                    final Path filePath = Paths.get(classpath == null ? text : classpath);
                    // Only a plain string that names an existing file becomes a file URI. A
                    // "classpath:" string is never checked on disk.
                    if (classpath == null && Files.isRegularFile(filePath)) return filePath.toAbsolutePath().normalize().toUri();
                    // Spaces are percent-encoded so URI.create accepts paths such as "features/a
                    // b.feature", which becomes "classpath:features/a%20b.feature". Other
                    // characters URI.create rejects end in the catch below, and the child stays
                    // unranked.
                    return URI.create("classpath:" + (classpath == null ? text : classpath).replace('\\', '/').replace(" ", "%20"));
                }
            }
            return null;
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not read feature URI from {}; keeping it unranked: {}", child.getClass().getName(), t.toString());
            return null;
        }
    }

    // The position of a feature URI in the selection: classpath URIs match by resource-path
    // suffix, others by normalized absolute path (case-insensitively on Windows).
    private static int selectionRank(final URI uri, final List<Path> selectedPaths) {
        final boolean classpath = "classpath".equals(uri.getScheme());
        // For classpath URIs, the decoded scheme-specific part is used, so "%20" is back to a
        // space before matching.
        final String raw = classpath || uri.getPath() == null ? uri.getSchemeSpecificPart() : uri.getPath();
        if (raw == null) return Integer.MAX_VALUE;
        String key = raw.replace('\\', '/');
        while (classpath && key.startsWith("/")) key = key.substring(1);
        // Relative paths are resolved against the working directory. "C:/..." already counts as
        // absolute.
        if (!classpath && !key.startsWith("/") && !key.matches("^[A-Za-z]:/.*")) {
            try {
                key = Paths.get(key).toAbsolutePath().normalize().toString().replace('\\', '/');
            } catch (RuntimeException ignored) {
                return Integer.MAX_VALUE;
            }
        }
        for (int i = 0; i < selectedPaths.size(); i++) {
            final String actual = selectedPaths.get(i).toAbsolutePath().normalize().toString().replace('\\', '/');
            if (classpath) {
                // Classpath keys match by path suffix. For example, "com/x/a.feature" matches
                // /p/src/test/resources/com/x/a.feature. The leading "/" keeps "a.feature" from
                // matching "ba.feature".
                if (actual.endsWith("/" + key)) return i;
            } else {
                // A leading "/" is added to both sides, so a file URI path "/C:/p/a.feature"
                // equals the Windows path "C:/p/a.feature".
                final String actualKey = actual.startsWith("/") ? actual : "/" + actual;
                final String selectedKey = key.startsWith("/") ? key : "/" + key;
                if (actualKey.equals(selectedKey) || (isWindows && actualKey.equalsIgnoreCase(selectedKey))) return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    private static Map<String, Path> featurePathsByRelativeName(final Set<Path> paths, final Path root) {
        final Map<String, Path> result = new LinkedHashMap<>();
        // A root with no parent, such as a filesystem root, serves as its own base.
        final Path base = root.getParent() == null ? root : root.getParent();
        for (Path path : paths) {
            result.put(base.relativize(path).toString(), path);
        }
        return result;
    }

    /**
     * Unknown names are dropped, and a repeated name keeps its first position. Both sides are
     * normalized, so "./a\\b" and "a/b" match.
     */
    private static List<Path> resolveSelectedPaths(final List<String> selectedNames, final Map<String, Path> byName) {
        if (selectedNames == null || selectedNames.isEmpty()) {
            return Collections.emptyList();
        }
        final Map<String, Path> byNormalizedName = new HashMap<>();
        for (Map.Entry<String, Path> entry : byName.entrySet()) {
            byNormalizedName.put(normalizeRelative(entry.getKey()), entry.getValue());
        }
        final Set<Path> seen = new LinkedHashSet<>();
        for (String name : selectedNames) {
            final Path match = name == null ? null : byNormalizedName.get(normalizeRelative(name));
            if (match != null) seen.add(match);
        }
        return new ArrayList<>(seen);
    }

    // The configured `:line` suffixes ("path:5:7") of each feature file they apply to.
    private static Map<Path, String> lineFiltersByPath(final List<String> args, final Path root) {
        final Map<Path, String> result = new HashMap<>();
        for (final String arg : args) {
            final Matcher m = lineSuffixPattern.matcher(arg.trim());
            if (!m.find()) continue;
            final String lines = m.group();
            final String configuredPath = arg.trim().substring(0, m.start());
            for (final Path path : featureRootPaths(Collections.singletonList(configuredPath), root)) {
                // Suffixes for the same file are concatenated. For example, "a.feature:3" and
                // "a.feature:7" give ":3:7". A suffix on a directory applies to every feature file
                // under it.
                result.merge(path, lines, String::concat);
            }
        }
        return result;
    }

    // The configured cucumber.features: from this runner's frame or the system properties,
    // else from the environment.
    private static String featuresValue() {
        final String frameValue = featuresFromFrame();
        if (frameValue != null) return frameValue;
        return featuresFromEnv();
    }

    private static String featuresFromEnv() {
        final String value = firstFeaturesProperty(envLookup);
        if (value != null && !value.trim().isEmpty()) return value;
        return null;
    }

    // cucumber.features from the current frame's baseline, other spellings from the system properties.
    private static String featuresFromFrame() {
        final String[] frame = currentFrame() == null ? null : currentFrame().frameValues;
        final String value = firstFeaturesProperty(k -> {
            // frame[0] is cucumber.features, the first tracked name. The baseline is read so that
            // values this runner or an outer runner wrote are not mistaken for configuration.
            if ("cucumber.features".equals(k) && frame != null) return frame[0];
            return System.getProperty(k);
        });
        if (value != null && !value.trim().isEmpty()) return value;
        return null;
    }

    /**
     * The first spelling present wins even if it is blank. The callers then treat blank as unset,
     * so a blank first spelling hides later ones.
     */
    private static String firstFeaturesProperty(final Function<String, String> lookup) {
        for (final String key : new String[]{"cucumber.features", "CUCUMBER_FEATURES", "cucumber_features"}) {
            final String value = lookup.apply(key);
            if (value != null) return value;
        }
        return null;
    }

    // Serializes runners that rewrite the process-wide Cucumber properties.
    private static ReentrantLock frameLock = new ReentrantLock();
    private static volatile boolean selectionComputed = false;
    // The orchestrated feature files in selection order, computed once.
    private static volatile List<Path> featureFilePaths;
    // Discovered Cucumber runners and their feature roots, by class name.
    private static volatile Map<String, List<String>> runnersByClass;
    // All feature files that were part of the orchestration request.
    private static volatile Set<Path> selectedFeatureFiles;

    /**
     * A null value clears the property, because System.setProperty rejects null values.
     */
    private static void setOrClearProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static List<String> toFeatureArgs(final List<Path> orderedFiles, final Set<Path> currentRunnerFiles,
                                              final Map<Path, String> lineFiltersByPath, final Path root) {
        final List<String> args = new ArrayList<>();
        for (Path path : orderedFiles) {
            if (!currentRunnerFiles.contains(path)) continue;
            // Paths under the project root become relative and slash-joined, for example
            // "src/test/resources/a.feature". Any other path stays absolute.
            final String base = path.startsWith(root) ? root.relativize(path).toString().replace('\\', '/') : path.toString();
            final String lines = lineFiltersByPath.get(path);
            args.add(lines == null ? base : base + lines);
        }
        return args;
    }

    // Reads every class under the class directories and collects the Cucumber runners among them
    // with their feature roots. Classes are keyed by name, so each is parsed once.
    private static Map<String, List<String>> discoverRunnersIn(final List<Path> classRoots, final String featuresProperty) {
        final Map<String, ClassFile> classes = new HashMap<>();
        for (final Path root : classRoots) {
            try {
                // The walk is limited to depth 20. Unreadable entries are skipped, so discovery
                // keeps whatever it can read.
                Files.walkFileTree(root, Collections.emptySet(), 20, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                        if (file.toString().endsWith(".class")) {
                            final ClassFile classFile = readClassFile(file);
                            // The first class root that holds a class wins.
                            if (classFile != null) classes.putIfAbsent(classFile.getName(), classFile);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] runner discovery failed in {}: {}", root, t.toString());
            }
        }
        final Map<String, List<String>> result = new LinkedHashMap<>();
        // All classes are parsed before runners are collected, because collectRunner resolves
        // superclasses from this map.
        for (final ClassFile classFile : classes.values()) collectRunner(classFile, classes, featuresProperty, result);
        return result;
    }

    // Parses a .class file with javassist, without loading the class.
    private static ClassFile readClassFile(final Path path) {
        try (final DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return new ClassFile(data);
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not read {}: {}", path, t.toString());
            return null;
        }
    }

    private static AnnotationsAttribute runtimeAnnotations(final ClassFile classFile) {
        // Only runtime-visible annotations are read, which is where @RunWith and @CucumberOptions
        // are kept.
        return (AnnotationsAttribute) classFile.getAttribute(AnnotationsAttribute.visibleTag);
    }

    // The `features` paths on a class's own @CucumberOptions.
    private static List<String> cucumberOptionFeatures(final AnnotationsAttribute visible) {
        final List<String> features = new ArrayList<>();
        Annotation options = null;
        // The first annotation name that is present wins, in the order of optionsAnnotationNames.
        for (String name : optionsAnnotationNames) {
            if (options == null && visible != null) options = visible.getAnnotation(name);
        }
        if (options == null) return features;
        final MemberValue value = options.getMemberValue("features");
        if (value instanceof ArrayMemberValue) {
            for (MemberValue member : ((ArrayMemberValue) value).getValue()) {
                if (member instanceof StringMemberValue) features.add(((StringMemberValue) member).getValue());
            }
        } else if (value instanceof StringMemberValue) {
            features.add(((StringMemberValue) value).getValue());
        }
        return features;
    }

    // Adds a concrete Cucumber runner class with its feature roots.
    private static void collectRunner(final ClassFile classFile, final Map<String, ClassFile> classFiles, final String featuresProperty, final Map<String, List<String>> result) {
        try {
            // Abstract classes can't be run, so only concrete subclasses are collected.
            if ((classFile.getAccessFlags() & AccessFlag.ABSTRACT) != 0) return;
            // @RunWith may sit on this class or an ancestor.
            String runWith = null;
            for (ClassFile current = classFile; current != null; ) {
                final AnnotationsAttribute visible = runtimeAnnotations(current);
                final Annotation runWithAnnotation = visible == null ? null : visible.getAnnotation("org.junit.runner.RunWith");
                if (runWithAnnotation != null) {
                    final MemberValue runners = runWithAnnotation.getMemberValue("value");
                    // A @RunWith value that is not a class literal becomes "", which is not a
                    // Cucumber runner.
                    runWith = runners instanceof ClassMemberValue ? ((ClassMemberValue) runners).getValue() : "";
                    break;
                }
                final String superName = current.getSuperclass();
                if (superName == null || "java.lang.Object".equals(superName)) break;
                // A superclass not found among the parsed classes ends the search with no @RunWith
                // found.
                current = classFiles.get(superName);
            }
            if (!cucumberRunnerClassNames.contains(runWith)) return; // not a cucumber runner
            // Collect `features` along the superclass chain. Every superclass must be on a class
            // directory, else the runner is left out of the request.
            final List<String> features = new ArrayList<>();
            ClassFile current = classFile;
            while (current != null) {
                // Features are gathered child-first, then from each superclass in turn.
                features.addAll(cucumberOptionFeatures(runtimeAnnotations(current)));
                final String superName = current.getSuperclass();
                if (superName == null || "java.lang.Object".equals(superName)) break;
                current = classFiles.get(superName);
                if (current == null) {
                    logger.debug("[cj4-orchestrate] superclass {} of runner {} not on a class directory; leaving it out of the request", superName, classFile.getName());
                    // The runner is left out entirely, because features from unseen superclasses
                    // could be missing.
                    return;
                }
            }
            final String className = classFile.getName();
            final int dot = className.lastIndexOf('.');
            final List<String> runnerFeatures = resolveFeatureRoots(
                featuresProperty, features, dot < 0 ? "" : className.substring(0, dot));
            if (runnerFeatures != null) result.put(className, runnerFeatures);
        } catch (Throwable t) {
            logger.debug("[cj4-orchestrate] could not read runner {}: {}", classFile.getName(), t.toString());
        }
    }

    // A runner's feature roots: a configured cucumber.features wins, else the @CucumberOptions
    // features, else the runner's package on the classpath. Null when a root is a rerun file (`@...`).
    private static List<String> resolveFeatureRoots(final String featuresProperty, final List<String> optionFeatures, final String runnerPackage) {
        final List<String> features = new ArrayList<>();
        if (featuresProperty != null && !featuresProperty.trim().isEmpty()) {
            // For example, " a.feature, ,dir " gives ["a.feature", "dir"].
            for (String token : featuresProperty.split(",")) {
                if (!token.trim().isEmpty()) features.add(token.trim());
            }
        } else {
            for (String path : optionFeatures) {
                if (path != null && !path.trim().isEmpty()) features.add(path.trim());
            }
            if (features.isEmpty()) {
                // For example, package com.x gives "classpath:com/x", and the default package
                // gives "classpath:".
                features.add("classpath:" + (runnerPackage == null ? "" : runnerPackage.replace('.', '/')));
            }
        }
        for (String feature : features) {
            // A rerun-file root ("@target/rerun.txt") lists scenarios rather than files, so the
            // runner is left as configured.
            if (feature.startsWith("@")) return null;
        }
        return features;
    }

    /**
     * Each argument is checked for a ":5" or ":5:7" ending.
     */
    private static boolean hasLineFilters(final List<String> args) {
        for (final String arg : args) {
            if (lineSuffixPattern.matcher(arg).find()) {
                return true;
            }
        }
        return false;
    }

    // Whether the first of these system properties that is set has a non-empty value.
    private static boolean anySystemPropertySet(final String key, final String upperKey, final String lowerKey) {
        // The first spelling that is set decides, so an empty cucumber.filter.tags hides the other
        // spellings.
        String value = System.getProperty(key);
        if (value == null) value = System.getProperty(upperKey);
        if (value == null) value = System.getProperty(lowerKey);
        return value != null && !value.isEmpty();
    }

    // The first of these keys found by envLookup.
    private static String lookupAnyEnv(final String key, final String upperKey, final String lowerKey) {
        String value = envLookup.apply(key);
        if (value == null) value = envLookup.apply(upperKey);
        if (value == null) value = envLookup.apply(lowerKey);
        return value;
    }

    // Sets the tag and name filters, unless either is already set as a system property.
    private static void applyFilterProperties(final String tags, final String name) {
        // A filter set as a system property is never overwritten. If either filter is set, neither
        // is written.
        if (anySystemPropertySet("cucumber.filter.tags", "CUCUMBER_FILTER_TAGS", "cucumber_filter_tags")
            || anySystemPropertySet("cucumber.filter.name", "CUCUMBER_FILTER_NAME", "cucumber_filter_name")) {
            return;
        }
        if (!isBlankValue(tags, false)) {
            overrideProperty("cucumber.filter.tags", tags);
        }
        if (!isBlankValue(name, true)) {
            overrideProperty("cucumber.filter.name", name);
        }
    }

    // Null or empty; with whitespaceCounts false, whitespace alone is blank too.
    private static boolean isBlankValue(final String value, final boolean whitespaceCounts) {
        return value == null || (whitespaceCounts ? value.isEmpty() : value.trim().isEmpty());
    }

    // The @CucumberOptions(tags) of the runner and its superclasses, joined with "and".
    private static String tagsExpression(final Class<?> runnerClass) {
        final List<String> tags = new ArrayList<>();
        for (Object value : readAnnotationValues(runnerClass, "tags")) {
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                tags.add(((String) value).trim());
            }
            if (value instanceof String[]) {
                for (String tag : (String[]) value) {
                    if (tag != null && !tag.trim().isEmpty()) tags.add(tag.trim());
                }
            }
        }
        if (tags.isEmpty()) return null;
        // A single tag expression is used as is. Several are parenthesised, so "@a" and "@b or @c"
        // give "(@a) and (@b or @c)".
        if (tags.size() == 1) return tags.get(0);
        final List<String> grouped = new ArrayList<>();
        for (String tag : tags) {
            grouped.add("(" + tag + ")");
        }
        return String.join(" and ", grouped);
    }

    // The @CucumberOptions(name) patterns of the runner and its superclasses.
    private static List<String> cucumberNames(final Class<?> runnerClass) {
        final List<String> names = new ArrayList<>();
        for (Object value : readAnnotationValues(runnerClass, "name")) {
            if (value instanceof String[]) {
                for (String name : (String[]) value) {
                    if (name != null) names.add(name);
                }
            }
        }
        return names;
    }

    // The value of a @CucumberOptions member on the class and each superclass that carries it.
    private static List<Object> readAnnotationValues(final Class<?> runnerClass, final String member) {
        final List<Object> values = new ArrayList<>();
        for (Class<?> current = runnerClass; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                java.lang.annotation.Annotation options = null;
                // The annotation is matched by name, so a @CucumberOptions from another class
                // loader is still found. The io.cucumber name is preferred over cucumber.api on
                // the same class.
                for (String name : optionsAnnotationNames) {
                    for (java.lang.annotation.Annotation declared : current.getDeclaredAnnotations()) {
                        if (options == null && name.equals(declared.annotationType().getName())) {
                            options = declared;
                        }
                    }
                }
                if (options != null) {
                    values.add(options.annotationType().getMethod(member).invoke(options));
                }
            } catch (Throwable t) {
                logger.debug("[cj4-orchestrate] could not read @CucumberOptions({}) on {}: {}", member, current.getName(),
                    t.toString());
            }
        }
        return values;
    }

    // The feature files under the given roots; empty if any root can't be enumerated completely.
    private static Set<Path> featureRootPaths(final List<String> roots, final Path root) {
        final Set<Path> result = new TreeSet<>();
        for (String feature : roots) {
            String path = stripLineSuffix(feature);
            boolean complete;
            if (path.startsWith("classpath:")) {
                String resource = path.substring("classpath:".length());
                while (resource.startsWith("/")) resource = resource.substring(1);
                final Set<Path> files = classpathFeatureFiles(root, resource);
                // A classpath root with no mapped feature files counts as not enumerable.
                complete = !files.isEmpty();
                result.addAll(files);
            } else {
                if (path.startsWith("file:")) path = path.substring("file:".length());
                Path featurePath = Paths.get(path);
                // A relative feature path is resolved against the project root, after any "file:"
                // prefix is removed.
                if (!featurePath.isAbsolute()) featurePath = root.resolve(featurePath);
                complete = collectFeatureFiles(featurePath.normalize(), result, false);
            }
            // One incomplete root empties the whole result, so a runner is never narrowed to only
            // part of its features.
            if (!complete) {
                logger.debug("[cj4-orchestrate] feature root {} could not be enumerated completely; not narrowing", feature);
                return Collections.emptySet();
            }
        }
        return result;
    }

    // The source files behind the feature resources under classpath:resource. Empty unless every
    // such resource maps to exactly one source file with the same bytes and none comes from a jar.
    private static Set<Path> classpathFeatureFiles(final Path root, final String resource) {
        // A jar can serve resources that have no source file here, so any jar root stops the
        // narrowing.
        if (classpathRootInJar.test(resource)) {
            logger.debug("[cj4-orchestrate] classpath:{} is (also) served from a jar; not narrowing", resource);
            return Collections.emptySet();
        }
        final Set<Path> files = new TreeSet<>();
        for (Path classpathRoot : findClasspathRoots(root, resource)) {
            collectFeatureFiles(classpathRoot, files, true);
        }
        final Map<String, Path> byResource = new HashMap<>();
        final String prefix = resource.endsWith("/") ? resource : resource + "/";
        for (Path file : files) {
            final Path sourceRoot = sourceRootOf(file);
            if (sourceRoot == null) continue;
            final String name = sourceRoot.relativize(file).toString().replace('\\', '/');
            // The prefix check keeps "features" from taking in "featuresX/a.feature". The empty
            // resource accepts every name.
            if (!resource.isEmpty() && !name.equals(resource) && !name.startsWith(prefix)) continue;
            // A source file stands for a resource only when its bytes match what the classpath
            // serves. For example, a resource rewritten during the build does not match.
            if (!resourceMatches.test(name, file)) continue;
            // Two source directories that yield the same resource name make the mapping ambiguous.
            if (byResource.put(name, file) != null) {
                logger.debug("[cj4-orchestrate] classpath resource {} has several source files; not narrowing", name);
                return Collections.emptySet();
            }
        }
        final Set<String> listed = classpathResourceLister.apply(resource);
        if (listed == null) {
            logger.debug("[cj4-orchestrate] could not enumerate classpath:{} resources; not narrowing", resource);
            return Collections.emptySet();
        }
        for (String name : listed) {
            // Every resource the classpath serves under the root must map to a source file.
            // Otherwise narrowing to the source files would leave some features out.
            if (!byResource.containsKey(name)) {
                logger.debug("[cj4-orchestrate] classpath resource {} has no matching source file; not narrowing", name);
                return Collections.emptySet();
            }
        }
        return new TreeSet<>(byResource.values());
    }

    // The nearest enclosing source directory, or null.
    private static Path sourceRootOf(final Path path) {
        // The nearest enclosing source directory wins, so src/test/resources/src/main/java/x is
        // cut at the inner one.
        for (Path parent = path.getParent(); parent != null; parent = parent.getParent()) {
            if (srcDirPattern.matcher(parent.toString().replace('\\', '/')).matches()) {
                return parent;
            }
        }
        return null;
    }

    /**
     * For example, " a.feature:5:7 " gives "a.feature".
     */
    private static String stripLineSuffix(final String feature) {
        return lineSuffixPattern.matcher(feature.trim()).replaceAll("");
    }

    // The directories and files under the project that serve classpath:resource from a source
    // directory; the project root itself for the empty resource.
    private static List<Path> findClasspathRoots(final Path root, final String resource) {
        final List<Path> roots = new ArrayList<>();
        final Path resourcePath = resource.isEmpty() ? null : Paths.get(resource);
        try {
            Files.walkFileTree(root, Collections.emptySet(), 20, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                    // Excluded names are skipped at any depth, except for the walk root itself.
                    if (!dir.equals(root) && excludedDirectoryNames.contains(String.valueOf(dir.getFileName()))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // The directory must be the resource path sitting directly under a source
                    // directory. For example, src/test/resources/features matches "features", but
                    // src/test/resources/x/features does not.
                    if (resourcePath != null && dir.endsWith(resourcePath) && isUnderSourceRoot(dir, resourcePath)) {
                        roots.add(dir);
                        // The subtree is skipped once it is added, so a nested directory with the
                        // same name is not added again.
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    if (resourcePath != null && file.endsWith(resourcePath) && isUnderSourceRoot(file, resourcePath)) {
                        roots.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.debug("[cj4-orchestrate] walk failed for classpath root {}: {}", resource, e.toString());
        }
        // The empty resource maps to the whole project. The later source-root and byte checks pick
        // out the real resources.
        if (resourcePath == null) {
            roots.add(root);
        }
        return roots;
    }

    // Whether `path` minus the trailing `relative` part is a source directory.
    static boolean isUnderSourceRoot(final Path path, final Path relative) {
        // The path climbs one parent per name in `relative`. For example,
        // /p/src/test/resources/features minus "features" gives /p/src/test/resources, which
        // matches.
        Path base = path;
        for (int i = 0; i < relative.getNameCount(); i++) {
            if ((base = base.getParent()) == null) {
                return false;
            }
        }
        return srcDirPattern.matcher(base.toString().replace('\\', '/')).matches();
    }

    // Adds the .feature files at or under `path`; false when the walk could not see everything.
    private static boolean collectFeatureFiles(final Path path, final Set<Path> found, final boolean skipExcludedDirectories) {
        // A regular file that is not a .feature adds nothing but still counts as complete. So does
        // a missing path.
        if (Files.isRegularFile(path)) {
            if (path.toString().endsWith(".feature")) {
                // Paths are stored absolute and normalized, so sets from different roots compare
                // equal.
                found.add(path.toAbsolutePath().normalize());
            }
            return true;
        }
        if (!Files.isDirectory(path)) {
            return true;
        }
        final boolean[] complete = {true};
        try {
            // Hidden, build and IDE directories are skipped only for classpath searches. An
            // explicitly configured feature directory is walked fully.
            Files.walkFileTree(path, Collections.emptySet(), 20, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                    if (skipExcludedDirectories && !dir.equals(path)
                        && excludedDirectoryNames.contains(String.valueOf(dir.getFileName()))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                    complete[0] = false;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    // A directory reported here lies beyond the depth limit or behind a link.
                    if (!attrs.isDirectory() && (!attrs.isSymbolicLink() || !Files.isDirectory(file))) {
                        if (file.toString().endsWith(".feature")) {
                            found.add(file.toAbsolutePath().normalize());
                        }
                    } else {
                        // Anything not walked into marks the result incomplete, and callers then
                        // leave the runner as configured.
                        complete[0] = false;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.debug("[cj4-orchestrate] walk failed for {}: {}", path, e.toString());
            return false;
        }
        return complete[0];
    }

    /**
     * For example, " ./a\\b.feature" gives "a/b.feature".
     */
    private static String normalizeRelative(final String name) {
        String normalized = name.trim().replace('\\', '/');
        while (normalized.startsWith("./")) normalized = normalized.substring(2);
        return normalized;
    }

    // The feature files of all roots; empty if any root resolves to none.
    private static Set<Path> collectFeatureSets(final List<String> roots, final Path root, final Map<String, Set<Path>> cache) {
        final Set<Path> result = new TreeSet<>();
        for (String feature : roots) {
            // The cache is keyed by the root string, so roots shared between runners are
            // enumerated once per ordering.
            final Set<Path> files = cache.computeIfAbsent(feature, key -> featureRootPaths(Collections.singletonList(key), root));
            if (files.isEmpty()) {
                return Collections.emptySet();
            }
            result.addAll(files);
        }
        return result;
    }

    protected Path projectRoot() {
        // The working directory is taken as the project root for relative feature paths.
        return Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    // Discovers the Cucumber runners on the class-path directories, including Surefire's test class path.
    protected Map<String, List<String>> discoverRunners() {
        final List<Path> classRoots = new ArrayList<>();
        // Only directory entries are searched, so runners inside jars are never discovered or
        // ordered.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                final Path path = Paths.get(entry);
                if (Files.isDirectory(path)) classRoots.add(path);
            }
        }
        // Surefire can run tests with a test class path different from java.class.path. Its
        // directories are added when they are not already listed.
        final String surefireClassPath = System.getProperty("surefire.test.class.path");
        if (surefireClassPath != null) {
            for (String entry : surefireClassPath.split(File.pathSeparator)) {
                final Path path = Paths.get(entry);
                if (!entry.isEmpty() && Files.isDirectory(path) && !classRoots.contains(path)) {
                    classRoots.add(path);
                }
            }
        }
        // The configured cucumber.features applies to every discovered runner, not only the one
        // being ordered.
        return discoverRunnersIn(classRoots, currentFeaturesValue());
    }

    // Cucumber lines that differ in how features and options are configured.
    enum Line {
        /**
         * V1 covers major versions up to 3, all of which read cucumber.options from Env like 4.x
         * does.
         */
        V1,
        V4,
        V5,
        MODERN
    }
}
