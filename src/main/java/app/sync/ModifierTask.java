package app.sync;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;


/**
 * Kind 0 records and applies a modifier change locally; any other kind sends the payload to the
 * terminals API.
 */
public final class ModifierTask implements Function0 {
  public final int kind;
  public final OutboxStore repository;
  public final String companyUuid;
  public final String modifierUuid;
  public final String terminalUuid;
  public final JSONObject payload;

  public ModifierTask(OutboxStore repository, String companyUuid, String modifierUuid, String terminalUuid, JSONObject payload, int kind) {
    this.kind = kind;
    this.repository = repository;
    this.companyUuid = companyUuid;
    this.modifierUuid = modifierUuid;
    this.terminalUuid = terminalUuid;
    this.payload = payload;
  }

  @Override
  public final Object invoke() {
    try {
      switch (this.kind) {
        case 0: {
          String string = modifierUuid;
          // Kind 0 requires a modifier uuid and a payload, and a null fails here before anything
          // is written.
          Intrinsics.checkNotNull(string);
          JSONObject jSONObject = payload;
          Intrinsics.checkNotNull(jSONObject);
          OutboxStore repository2 = repository;
          String companyUuid2 = companyUuid;
          String terminalUuid2 = terminalUuid;
          // The change is recorded for upload before the local copy is updated.
          repository2.recordChange(companyUuid2, "modifier", string, "", terminalUuid2, jSONObject, "");
          repository2.applyModifier(companyUuid2, terminalUuid2, string, jSONObject);
          JSONObject put = new JSONObject();
          Object findRecord = repository2.findRecord("modifiers", companyUuid2, string);
          // A missing record becomes JSON null, so the response always has a modifier key.
          if (findRecord == null) findRecord = JSONObject.NULL;
          JSONObject put2 = put.put("modifier", findRecord);
          Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
          return ApiResponses.success(put2);
        }
      }
      ApiClient apiClient = repository.api;
      String companyUuid3 = companyUuid;
      String path = QueryBuilder.concat("/api/terminals/", modifierUuid, terminalUuid);
      return apiClient.request(companyUuid3, path, payload, ApiClient.INTERACTIVE_TIMEOUT, null);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
