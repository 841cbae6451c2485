/*
 * Turns each analytics event into a JSON string holding the event name and its bundle parameters,
 * and hands that string to the registered breadcrumb handler. A handler must be registered first;
 * events that arrive before that are dropped. JSON failures are logged as warnings and never
 * thrown to the caller.
 */
package app.crash.analytics;

import android.os.Bundle;

import crashlytics.CrashlyticsLogger;

import breadcrumbs.AnalyticsListener;
import breadcrumbs.BreadcrumbHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashlyticsAnalyticsListener implements EventReceiver, AnalyticsListener {
  private BreadcrumbHandler breadcrumbHandler;

  /** Converts Firebase Analytics event to serialized string format */
  private static String serializeEvent(String eventName, Bundle params) throws JSONException {
    JSONObject eventJson = new JSONObject();
    JSONObject paramsJson = new JSONObject();
    for (String name : params.keySet()) {
      paramsJson.put(name, params.get(name));
    }
    eventJson.put("name", eventName);
    eventJson.put("parameters", paramsJson);
    return eventJson.toString();
  }

  /**
   * Stores the breadcrumb handler for later event callbacks.
   */
  @Override
  public void registerBreadcrumbHandler(final BreadcrumbHandler breadcrumbHandler) {
    this.breadcrumbHandler = breadcrumbHandler;
    CrashlyticsLogger.getLogger().debug("Registered Firebase Analytics event receiver for breadcrumbs");
  }

  /**
   * Serializes Firebase Analytics event and passes it to the breadcrumb handler as a breadcrumb.
   */
  @Override
  public void onEvent(String name, Bundle params) {
    // Reads the field once, so the null check and the call below use the same handler reference.
    BreadcrumbHandler handler = breadcrumbHandler;
    if (handler != null) {
      try {
        final String serializedEvent = serializeEvent(name, params);
        // The breadcrumb is a fixed prefix followed by the JSON, e.g.
        // $A$:{"name":"login","parameters":{"method":"email"}}.
        handler.handleBreadcrumb("$A$:" + serializedEvent);
      } catch (JSONException e) {
        CrashlyticsLogger.getLogger().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
      }
    }
  }

}
