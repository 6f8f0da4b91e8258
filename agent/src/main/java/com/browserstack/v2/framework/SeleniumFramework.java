/*
 * Connects Selenium and Appium drivers to the framework's event hooks. trackEvent drops
 * BrowserStack's own executor and accessibility scripts, keeps only the outermost pair of nested
 * EXECUTE events, then resolves the tracked instance an event belongs to and runs hooks on it.
 * Instances are keyed by target: the current instance name for the first driver, or "secondary"
 * plus the driver init count for later ones, created by trackSeleniumTest on PRE hooks. Init
 * count, session ids and execute depth are per thread, while capabilities sit in concurrent maps
 * keyed by running platform index and thread id.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.SeleniumInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumFramework extends AutomationFramework {

  private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumFramework.class);

  public String browserstackHubUrl;
  public String platformIndex;
  public Object options;
  /**
   * Seed for every thread's driver count: 1 when reverse driver is configured, so a thread's first
   * driver is already tracked under "secondary1" by resolveInstance, otherwise 0.
   */
  private final int initialDriverInitCount;
  /**
   * Inheritable, so a thread started later copies its parent's current count instead of starting
   * from the seed.
   */
  public ThreadLocal<Integer> driverInitCount;
  /**
   * One capabilities object per "platformIndex-threadId" key; a later setDriverCaps on the same
   * thread and platform replaces the earlier one.
   */
  private final ConcurrentHashMap<String, Object> driverCapsMap = new ConcurrentHashMap<>();
  /**
   * Secondary capabilities per "platformIndex-threadId" key, kept in the order they were added.
   */
  private final ConcurrentHashMap<String, ArrayList<Object>> secondaryDriverCapsMap = new ConcurrentHashMap<>();
  private final ThreadLocal<String> primarySession = new InheritableThreadLocal<>();
  /**
   * withInitial is ThreadLocal's static factory and returns a plain ThreadLocal, so each thread,
   * child threads included, starts with its own empty list.
   */
  private final ThreadLocal<ArrayList<String>> secondarySessionList = InheritableThreadLocal.withInitial(ArrayList::new);

  // Per-thread nesting depth of EXECUTE command events
  private final ThreadLocal<Integer> executeDepth = ThreadLocal.withInitial(() -> 0);

  public SeleniumFramework(
      String name,
      String version,
      String platformIndex,
      String browserstackHubUrl
  ) {
    super(name, version);
    this.platformIndex = platformIndex;
    this.browserstackHubUrl = browserstackHubUrl;
    this.initialDriverInitCount = BrowserStackConfig.getInstance().getReverseDriver() ? 1 : 0;
    // The override makes a thread's first get() return the seed rather than null, so
    // getDriverInitCount never unboxes a missing value.
    this.driverInitCount = new InheritableThreadLocal<Integer>() {
      @Override
      protected Integer initialValue() {
        return initialDriverInitCount;
      }
    };
    setDriverInitCount(initialDriverInitCount);
  }

  /**
   * Optionally registers a new instance, then looks one up; the single-platform path tries the
   * thread's tracked instance and then the driver, and the multi-platform path matches the
   * driver's session id against the primary and secondary sessions.
   */
  private AutomationFrameworkInstance resolveInstance(AutomationFrameworkState automationFrameworkState, HookState hookState, HashMap<String, Object> args) {
    logger.debug("resolveInstance: resolving instance for AutomationFrameworkInstance={} HookState={}", automationFrameworkState, hookState);

    try{
      // Only NONE and CREATE events create an instance; every other state just looks up an
      // existing one.
      if(automationFrameworkState.equals(AutomationFrameworkState.NONE) ||
          automationFrameworkState.equals(AutomationFrameworkState.CREATE)){
        if (getDriverInitCount() == 0) {
         trackSeleniumTest(automationFrameworkState, UtilityMethods.getCurrentInstanceName(), args);
        } else {
          trackSeleniumTest(automationFrameworkState, UtilityMethods.getCurrentInstanceName("secondary" + getDriverInitCount()), args);
        }
      }
    } catch (Throwable e){
      // A failed registration is logged and the lookup below still runs, so an earlier instance
      // can still be returned.
      logger.error("resolveInstance: Unable to resolve instance automationFrameworkState={} hookState={}, exception={}", automationFrameworkState, hookState, UtilityMethods.getStackTraceAsString(e));
    }

    // Without additional platforms there is one driver per thread, so the tracked instance alone
    // usually answers.
    if (BrowserStackConfig.getInstance().getAdditionalPlatforms() == null ||
        BrowserStackConfig.getInstance().getAdditionalPlatforms().isEmpty()) {
      AutomationFrameworkInstance instance = getTrackedInstance();
      if(instance != null)
        return instance;
      Object driverObj = args.get("driver");
      if (driverObj != null) {
        instance = getInstanceByDriver(driverObj);
        if (instance != null) {
          logger.debug("resolveInstance: found instance by driver for thread={}", UtilityMethods.getCurrentThreadId());
          return instance;
        }
      }
    } else {
      Object driverObject = args.get("driver");
      AutomationFrameworkInstance instance;
      String driverSession = "";
      if (driverObject != null){
        // A driver of any other type leaves the session empty, which sends it to the init-count
        // lookup below.
        if (driverObject instanceof RemoteWebDriver) {
          driverSession = (((RemoteWebDriver)driverObject).getSessionId() != null) ? ((RemoteWebDriver)driverObject).getSessionId().toString() : "";
        } else if (driverObject instanceof AndroidDriver) {
          driverSession = (((AndroidDriver)driverObject).getSessionId() != null) ? ((AndroidDriver)driverObject).getSessionId().toString() : "";
        } else if (driverObject instanceof IOSDriver) {
          driverSession = (((IOSDriver)driverObject).getSessionId() != null) ? ((IOSDriver)driverObject).getSessionId().toString() : "";
        } else {
          logger.warn("resolveInstance: Missed driver type: {}",driverObject.getClass().getName());
        }
      }
      logger.debug("resolveInstance: driver sessionID: {}", driverSession);
      // With no usable session id, the instance is picked by the current driver count, exactly as
      // it was registered above.
      if (automationFrameworkState.equals(AutomationFrameworkState.NONE) ||
          automationFrameworkState.equals(AutomationFrameworkState.CREATE) ||
          (driverObject == null) || driverSession == "") {
        if (getDriverInitCount() == 0) {
          instance = getTrackedInstance();
        } else {
          instance = getTrackedInstance("secondary" + getDriverInitCount());
        }
      } else {
        logger.debug("Session of driver: {} - primary sessions: {}", driverSession, getPrimarySessions());
        // This comparison ignores case. Any other session maps to "secondaryn", n being its place
        // among this thread's secondary sessions, or to "secondary1" when it is not listed.
        if (driverSession.equalsIgnoreCase(getPrimarySessions())) {
          instance = getTrackedInstance();
        } else {
          // With secondary sessions [s1, s2], session s2 has index 1 and maps to "secondary2".
          instance = getTrackedInstance("secondary" + Math.max(1, getSecondarySessions().indexOf(driverSession) + 1));
        }
      }
      return instance;
    }

    // Reached only on the single-platform path when neither the thread nor the driver yields an
    // instance.
    return null;
  }

  @Override
  public void trackEvent(
      AutomationFrameworkState automationFrameworkState,
      HookState hookState,
      HashMap<String, Object> args
  ) {

    // Skip internal BrowserStack executor and accessibility scripts
    Object maybeCommand = args.getOrDefault("command", null);
    // A string script counts as internal when, after trimming, it starts with the executor marker
    // or contains the accessibility marker; a map script counts when it has either marker as a
    // key.
    if (maybeCommand instanceof Command) {
      Command cmd = (Command) maybeCommand;
      Object script = cmd.getParameters().getOrDefault("script", null);
      if (script != null) {
        boolean isInternal = false;
        if (script instanceof String) {
          String s = ((String) script).trim();
          isInternal = s.startsWith("browserstack_executor")
              || s.contains("browserstack_accessibility_automation_script");
        } else if (script instanceof Map) {
          Map<?, ?> m = (Map<?, ?>) script;
          isInternal = m.containsKey("browserstack_executor")
              || m.containsKey("browserstack_accessibility_automation_script");
        }
        if (isInternal) {
          return;
        }
      }
    }

    // Guard against re-entrant EXECUTE events: only the outermost PRE/POST pair is tracked.
    if (automationFrameworkState == AutomationFrameworkState.EXECUTE && args.containsKey("command")) {
      if (hookState == HookState.PRE) {
        // Trace: outer PRE sets depth 1 and is tracked; inner PRE sets 2 and returns; inner POST
        // reads 2, stores 1 and returns; outer POST reads 1, stores 0 and is tracked.
        int depth = executeDepth.get() + 1;
        executeDepth.set(depth);
        if (depth > 1) {
          return;
        }
      } else if (hookState == HookState.POST) {
        int depth = executeDepth.get();
        // An unbalanced POST leaves depth at 0 but is still tracked, because the return below
        // needs a depth above 1.
        if (depth == 0) {
          logger.warn("trackEvent: unbalanced EXECUTE POST (depth=0); ignoring");
        } else {
          executeDepth.set(depth - 1);
        }
        if (depth > 1) {
          return;
        }
      }
    }

    logger.debug("trackEvent: automationFrameworkState={} hookState={}", automationFrameworkState, hookState);
    // The parent is notified before the instance is resolved, so this happens even when no
    // instance is found.
    super.trackEvent(automationFrameworkState, hookState, args);
    AutomationFrameworkInstance instance = resolveInstance(automationFrameworkState, hookState, args);
    if(instance == null){
      logger.warn("trackEvent: unable to find instance, automationFrameworkState={} hookState={} args={}", automationFrameworkState, hookState, args);
      return;
    }

    // Hooks receive the resolved instance through the event data under the "instance" key.
    args.put("instance", instance);

    Event event = new Event();
    event.setData(args);
    runHooks(instance, automationFrameworkState, hookState, event);

  }

  /**
   * Creates and stores a SeleniumInstance only when args holds "PRE" under "hook"; for any other
   * hook value it only logs the instances already saved.
   */
  public void trackSeleniumTest(AutomationFrameworkState automationFrameworkState, String target, HashMap<String, Object> args) {
    AutomationFrameworkInstance instance;
    TrackedContext trackedContext = TrackedInstance.createContext(target);
    logger.debug("trackSeleniumTest: testFrameworkState={} target={}", automationFrameworkState, target);
    if(args.getOrDefault("hook", "").equals("PRE")) {
      instance = new SeleniumInstance(trackedContext, this.getAutomationFrameworkName(), this.getAutomationFrameworkVersion(), automationFrameworkState, target);
      setTrackedInstance(trackedContext, instance);
    }
    logger.info("trackSeleniumTest: saved instance contextId={} target={} instances={}", trackedContext.getId(), target, this.getInstances().keySet());
  }

  @Override
  public void markSessionName(Object driver, String name) {
    // The driver is cast to WebDriver, so any other type fails with ClassCastException.
    SeleniumMethodUtils.markSessionName(name, (WebDriver) driver);
  }

  @Override
  public void markSessionStatus(Object driver, String status, String reason) {
    SeleniumMethodUtils.markSessionStatus(status, reason, (WebDriver) driver);
  }
  @Override
  public String getOptimalHubUrl() {
    return this.browserstackHubUrl;
  }

  @Override
  public void setOptimalHubUrl(String url) {
    this.browserstackHubUrl = url;
  }

  @Override
  public Integer getDriverInitCount() {
    return this.driverInitCount.get();
  }

  @Override
  public void setDriverInitCount(Integer count) {
    this.driverInitCount.set(count);
  }

  @Override
  public void setDriverCaps(Integer driverInitCount, Object driverCaps) {
    // The key comes from the running platform index and the calling thread, so caps set on one
    // thread are not visible from another.
    String uniqueId = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
    driverCapsMap.put(uniqueId, driverCaps);
  }

  @Override
  public Object getDriverCaps() {
    String uniqueId = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
    return driverCapsMap.get(uniqueId);
  }

  @Override
  public boolean isMobileAndroidChromeSession() {
    try {
      Object driverCaps = getDriverCaps();
      // Null caps, or caps that are not Selenium Capabilities, count as not mobile.
      if (!(driverCaps instanceof Capabilities)) {
        return false;
      }
      return AccessibilitySeleniumUtilityMethods.isMobileAccessibilityPlatform((Capabilities) driverCaps);
    } catch (Throwable e) {
      logger.debug("isMobileAndroidChromeSession failed: {}", UtilityMethods.getStackTraceAsString(e));
      return false;
    }
  }

  @Override
  public void addSecondaryDriverCaps(Object driverCaps) {
    String uniqueId = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();

    // Creates the thread's list on its first secondary driver; later calls append, so index 0
    // stays the first secondary's caps.
    if (!secondaryDriverCapsMap.containsKey(uniqueId)) {
      secondaryDriverCapsMap.put(uniqueId, new ArrayList<>());
    }
    ArrayList<Object> capsList = secondaryDriverCapsMap.get(uniqueId);
    capsList.add(driverCaps);
  }
  @Override
  public ArrayList<Object> getSecondaryDriversCaps() {
    String uniqueId = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
    // The empty default is not stored, so adding to it has no effect on the map.
    return secondaryDriverCapsMap.getOrDefault(uniqueId, new ArrayList<>());
  }
  @Override
  public void setPrimarySessions(String session) { primarySession.set(session);}
  @Override
  public String getPrimarySessions() {return primarySession.get();}
  @Override
  public void addSecondarySessions(String session) {
    // The list is changed in place; setting it back stores the same object.
    ArrayList<String> secondarySessions = secondarySessionList.get();
    secondarySessions.add(session);
    secondarySessionList.set(secondarySessions);
  }
  @Override
  public ArrayList<String> getSecondarySessions() {return secondarySessionList.get();}
  public static boolean isExecuteRequest(String commandName) {
    // The match is exact and case-sensitive; a null name throws NullPointerException.
    return commandName.equals("execute");
  }
  public static boolean isBrowserstackScriptCommand(Object command) {
    // Casting null succeeds, so the null check below still guards the first use of cmd.
    Command cmd = (Command) command;
    if (command == null) {
      logger.debug("Browserstack Command is null");
      return false;
    }
    String commandName = cmd.getName();

    // The command name must equal "execute" and, lowercased, equal the W3C execute-script
    // constant.
    if (isExecuteRequest(commandName)
        && (AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT.equals(commandName.toLowerCase()))) {
      if (cmd.getParameters().containsKey("script")) {
        // The script parameter is cast to Map, so a string script throws ClassCastException here,
        // unlike in trackEvent, which accepts both.
        Map scriptArgs = (Map) cmd.getParameters().get("script");
        return scriptArgs.containsKey("browserstack_executor");
      }
    }
    return false;
  }

  public static boolean isAccessibilityScriptCommand(Object command) {
    Command cmd = (Command) command;
    if (command == null) {
      logger.debug("Browserstack Command is null");
      return false;
    }
    String commandName = cmd.getName();

    if (isExecuteRequest(commandName)
        && (AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT.equals(commandName.toLowerCase()))) {
      if (cmd.getParameters().containsKey("script")) {
        Map scriptArgs = (Map) cmd.getParameters().get("script");
        return scriptArgs.containsKey("browserstack_accessibility_automation_script");
      }
    }
    return false;
  }

  @Override
  public boolean isBrowserstackHubUrl(Object driver) {
    // Only RemoteWebDriver instances are accepted; the hub check uses the server URL the driver
    // was created with.
    RemoteWebDriver remoteWebDriver = (RemoteWebDriver) driver;
    String remoteServerURL = ObservabilitySeleniumUtilityMethods.getRemoteServerURL(remoteWebDriver);
    return FrameworkUtils.isBrowserstackHubUrl(remoteServerURL);
  }

  /**
   * Any instance name containing "secondary" uses the first secondary caps, whatever number
   * follows; an app counts as present when caps have a non-null "appium:app" or "app".
   */
  public Boolean isAppPresentInCaps(String instance) {
    Capabilities driverCaps = (Capabilities) getDriverCaps();
    if (instance.contains("secondary")) {
      driverCaps = (Capabilities) getSecondaryDriversCaps().get(0);
    }
    if ((driverCaps.asMap().get("appium:app") != null) || (driverCaps.asMap().get("app") != null)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
}
