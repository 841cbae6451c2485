/*
 * Callback that pairs an Executor with a handler taking a name and a JSON object and returning a
 * boolean.
 */
package consent;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public interface ResponseHandler {
    Executor getExecutor();

    boolean handleResponse(String name, JSONObject json);
}
