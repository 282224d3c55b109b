/*
 * Runs one outbox-related unit of work, with the field meanings depending on kind. Kind 0 applies
 * a modifier change offline. It records the change, applies it to local storage, reads the stored
 * modifier back and wraps it in a success envelope. Any other kind sends a terminal request with
 * the stored method, terminal uuid, path and payload, using the interactive timeout.
 */
package app.sync;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;


public final class ModifierTask implements Function0 {
  public final int kind;
  public final OutboxStore repository;
  public final String companyUuidOrMethod;
  public final String modifierOrTerminalUuid;
  public final String actionOrPath;
  public final JSONObject payload;

  public ModifierTask(OutboxStore repository, String companyUuidOrMethod, String modifierOrTerminalUuid, String actionOrPath, JSONObject payload, int kind) {
    this.kind = kind;
    this.repository = repository;
    this.companyUuidOrMethod = companyUuidOrMethod;
    this.modifierOrTerminalUuid = modifierOrTerminalUuid;
    this.actionOrPath = actionOrPath;
    this.payload = payload;
  }

  @Override
  public final Object invoke() {
    try {
      switch (this.kind) {
        case 0: {
          String modifierUuid = modifierOrTerminalUuid;
          Intrinsics.checkNotNull(modifierUuid);
          JSONObject modifier = payload;
          Intrinsics.checkNotNull(modifier);
          OutboxStore store = repository;
          String company = companyUuidOrMethod;
          String action = actionOrPath;
          // The change is recorded before it is applied. This order keeps it in the outbox for
          // later upload even though the local copy changes now.
          store.recordChange(company, "modifier", modifierUuid, "", action, modifier, "");
          store.applyModifier(company, action, modifierUuid, modifier);
          JSONObject body = new JSONObject();
          Object record = store.findRecord("modifiers", company, modifierUuid);
          // A modifier that cannot be found after the action, for example after a delete, is
          // returned as JSON null rather than left out.
          if (record == null) record = JSONObject.NULL;
          JSONObject response = body.put("modifier", record);
          Intrinsics.checkNotNullExpressionValue(response, "put(...)");
          return ApiResponses.success(response);
        }
      }
      ApiClient apiClient = repository.api;
      String method = companyUuidOrMethod;
      // The path is built by QueryBuilder.concat from the terminal prefix, the terminal uuid and
      // the action path.
      String path = QueryBuilder.concat("/api/terminals/", modifierOrTerminalUuid, actionOrPath);
      return apiClient.request(method, path, payload, ApiClient.INTERACTIVE_TIMEOUT, null);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
