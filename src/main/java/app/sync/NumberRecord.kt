package app.sync

import org.json.JSONObject
import java.math.BigInteger

/**
 * Four big numbers kept together with a JSON object.
 */
class NumberRecord(
  val first: BigInteger?,
  val second: BigInteger?,
  val third: BigInteger?,
  val fourth: BigInteger?,
  val extras: JSONObject?
)
