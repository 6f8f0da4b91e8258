/*
 * Holds capture state for one driver: counts captures per test name and type, queues deferred
 * screenshot names, and keeps a lock flag so the queue is not drained twice at once.
 */
package com.browserstack.percy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class PercyCaptureSession {
  private Queue<String> captureQueue = new LinkedList<>();
  private Map<String, Map<String, Integer>> captureCounterMap = new HashMap<>();
  private boolean captureLock = false;

  // Gets the number of times percy capture has been
  // invoked for 'testName' and 'type'
  public int getPercyCaptureCount(String testName, String type){
    // An unknown test name reads as zero, and the lookup does not add an entry to the map.
    Map<String, Integer> eventCounter = captureCounterMap
      .getOrDefault(testName, new HashMap<>());

    return eventCounter.getOrDefault(type, 0);
  }

  public synchronized void incrementCapture(String testName, String type){
    if(!captureCounterMap.containsKey(testName)){
      captureCounterMap.put(testName, new HashMap<>());
    }

    Map<String, Integer> eventCounter = captureCounterMap.get(testName);
    int currentCount = eventCounter.getOrDefault(type, 0);
    eventCounter.put(type, currentCount + 1);
  }

  public void deferCapture(String bstackSessionName, String percyCaptureType){
    int percyIndex = getPercyCaptureCount(bstackSessionName, percyCaptureType);
    // The name uses the count before any increment, for example "login-click-0" for the first
    // deferred click; PercyUtils.deferPercyCapture increments right after this call.
    String percyName = bstackSessionName + "-" + percyCaptureType + "-" + percyIndex;
    this.captureQueue.add(percyName);
  }

  public boolean isCaptureEmpty(){
    return captureQueue.isEmpty();
  }

  public String consumeCapture(){
    // remove throws NoSuchElementException when the queue is empty, so callers check
    // isCaptureEmpty first.
    return captureQueue.remove();
  }

  public void lockCapture(){
    this.captureLock = true;
  }
  public void unlockCapture(){
    this.captureLock = false;
  }

  public boolean isCaptureLock(){
    return this.captureLock;
  }
}
