/*
 * Pairs a response status code with its JSON body.
 */
package app.sync;

import org.json.JSONObject;

public final class ApiResult {
  public final int status;
  public final JSONObject body;

  public ApiResult(int status, JSONObject body) {
    this.status = status;
    this.body = body;
  }
}
