/*
 * Validates supplier create and update requests, checks supplier deletes against stored purchases,
 * and hands accepted changes to the outbox store as queued tasks. saveSupplier and mergeSupplier
 * then apply such a change to the locally stored supplier record. The same class also fetches
 * media files into a cache directory, builds the WebView asset routes and prints content to a PDF
 * file. Each method casts the two constructor slots to what it needs: the supplier methods read
 * primary as a LocalDatabaseHelper and secondary as an OutboxStore, downloadMedia reads primary as
 * a File, and buildRoutes reads secondary as an AssetResolver, so a method called on an instance
 * built for another role fails with a cast exception.
 */
package app.supplier

import app.printer.PdfRenderTask
import app.sync.ApiClient
import app.sync.ApiResponses
import app.sync.AssetResolver
import app.sync.DatabaseWriteTask
import app.sync.DateFormats
import app.sync.JsonPair
import app.sync.LocalDatabaseHelper
import app.sync.OutboxStore
import app.sync.SyncTask
import app.sync.ValidationUtils
import androidx.webkit.WebViewAssetLoader
import com.vallador.android.MainActivity
import android.print.PrintAttributes
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Both slots hold different objects depending on the role an instance is created for.
class SupplierHandler(@JvmField var primary: Any?, @JvmField var secondary: Any?) {

    /**
     * Leaves both slots null; printToPdf reads neither slot, while any method that casts a slot
     * fails on an instance made this way.
     */
    constructor() : this(null, null)

    /** The slots under the names the supplier code reads them by. */
    val database: Any? get() = primary
    val outboxStore: Any? get() = secondary

    /**
     * Bad input yields a failure response from ApiResponses rather than an exception, and the
     * checks run in order so the first failure ends the call. For "create" the uuid must be unused
     * both in the suppliers table and among pending supplier outbox entries, so a create that is
     * queued but not yet synced cannot be repeated. Any other action value is treated as an update
     * and needs an existing record from findRecord.
     */
    fun upsertSupplier(companyUuid: String, action: String, data: JSONObject?): JSONObject {
        val outboxStore = this.outboxStore as OutboxStore
        // The terminal check comes before input validation, so a company without a terminal gets
        // that error even for a malformed request.
        if (!outboxStore.hasTerminal(companyUuid)) return ApiResponses.failure(ApiResponses.noTerminalError())
        // A null body or a uuid not matching the pattern yields the invalid identifier error, so
        // getString on the next line only runs after the uuid passed the pattern check.
        if (data == null || !ValidationUtils.matchesUuidPattern(data.opt("uuid"))) return ApiResponses.failure(ValidationUtils.invalidIdentifierError())
        val supplierUuid = data.getString("uuid")
        val isCreate = action == "create"
        if (isCreate) {
            // This query has no company filter, so a uuid held by any company's supplier blocks
            // the create.
            val existingSupplier = (database as LocalDatabaseHelper).queryString("SELECT uuid FROM suppliers WHERE uuid = ?", supplierUuid)
            if (existingSupplier != null) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError())
            }
            // Returns the same error as a taken uuid, so the caller cannot tell a stored clash
            // from a pending one.
            if (outboxStore.findOutboxByEntity("supplier", supplierUuid).isNotEmpty()) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError())
            }
        }
        // Unlike the create check, the update lookup is scoped to companyUuid.
        if (!isCreate && outboxStore.findRecord("suppliers", companyUuid, supplierUuid) == null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Supplier not found.", "المورد غير موجود."))
        }
        val body = JSONObject()
        // The labeled run block lets each field check leave early with return@validate. It yields
        // a JsonPair whose request holds the built body on success, or a null request with the
        // error in response. On create every field is processed even when absent; on update only
        // keys present in data are, so the body carries just the changed fields.
        val validation = run validate@{
            if (isCreate || data.has("name")) {
                // The cast needs trimmedText to return a String value, also for an absent key on
                // create; unlike the fields below, name does not consult the valid flag, only
                // emptiness and length.
                val name = ValidationUtils.trimmedText(data.opt("name")).value as String
                when { name.isEmpty() -> return@validate JsonPair(null, ApiResponses.bilingualMessage("Supplier name is required.", "اسم المورد مطلوب."))
                    name.length > MAX_SHORT_TEXT_LENGTH -> return@validate JsonPair(null, ValidationUtils.maxLengthError(MAX_SHORT_TEXT_LENGTH, ApiResponses.bilingualMessage("Supplier name", "اسم المورد")))
                }
                body.put("name", name)
            }
            if (isCreate || data.has("email")) {
                // Lowercased before the length and pattern checks and stored lowercased; an empty
                // email skips both checks and is stored as an empty string.
                val email = (ValidationUtils.trimmedText(data.opt("email")).value as String).lowercase()
                when { email.isNotEmpty() && (email.length > MAX_EMAIL_LENGTH || !ValidationUtils.emailPattern.matches(email)) -> return@validate JsonPair(null, ApiResponses.bilingualMessage("Please enter a valid email address.", "يرجى إدخال بريد إلكتروني صالح."))
                }
                body.put("email", email)
            }
            if (isCreate || data.has("phone_number")) {
                val phoneNumber = ValidationUtils.trimmedText(data.opt("phone_number")).value as String
                // There is no exemption for an empty value here, so whether a blank phone number
                // passes depends on phonePattern matching the empty string.
                when { phoneNumber.length > MAX_PHONE_LENGTH || !ValidationUtils.phonePattern.matches(phoneNumber) -> return@validate JsonPair(null, ApiResponses.bilingualMessage("Please enter a valid phone number.", "يرجى إدخال رقم جوال صالح."))
                }
                body.put("phone_number", phoneNumber)
            }
            if (isCreate || data.has("commercial_registration_number")) {
                val commercialRegistrationNumber = ValidationUtils.trimmedText(data.opt("commercial_registration_number"))
                val commercialRegistrationNumberValue = commercialRegistrationNumber.value as String
                // The value is cast before the valid flag is tested, so trimmedText must supply a
                // String value even when it marks the input invalid.
                if (!commercialRegistrationNumber.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Commercial registration number must be text.",
                        "يجب أن تكون القيمة نصًا: commercial_registration_number.",
                    )
                )
                // Length is String.length in UTF-16 units; for example a 21-character registration
                // number exceeds the limit of 20 and is rejected, while 20 characters pass.
                when { commercialRegistrationNumberValue.length > MAX_REGISTRATION_LENGTH -> return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_REGISTRATION_LENGTH,
                        ApiResponses.bilingualMessage("Commercial registration number", "السجل التجاري"),
                    ),
                )
                }
                body.put("commercial_registration_number", commercialRegistrationNumberValue)
            }
            if (isCreate || data.has("tax_registration_number")) {
                val taxRegistrationNumber = ValidationUtils.trimmedText(data.opt("tax_registration_number"))
                val taxRegistrationNumberValue = taxRegistrationNumber.value as String
                if (!taxRegistrationNumber.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Tax registration number must be text.",
                        "يجب أن تكون القيمة نصًا: tax_registration_number.",
                    )
                )
                when { taxRegistrationNumberValue.length > MAX_REGISTRATION_LENGTH -> return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_REGISTRATION_LENGTH,
                        ApiResponses.bilingualMessage("Tax registration number", "الرقم الضريبي"),
                    ),
                )
                }
                body.put("tax_registration_number", taxRegistrationNumberValue)
            }
            if (isCreate || data.has("country_uuid")) {
                val countryUuid = ValidationUtils.trimmedText(data.opt("country_uuid")).value as String
                // An empty country uuid is allowed and clears the country; a non-empty one must
                // resolve through findCountry. The body keeps the uuid, and mergeSupplier later
                // stores the country object in its place.
                if (countryUuid.isNotEmpty() && outboxStore.findCountry(countryUuid) == null) return@validate JsonPair(null, ApiResponses.bilingualMessage("Country not found.", "الدولة غير موجودة."))
                body.put("country_uuid", countryUuid)
            }
            if (isCreate || data.has("region")) {
                val region = ValidationUtils.trimmedText(data.opt("region"))
                val regionValue = region.value as String
                if (!region.valid) return@validate JsonPair(null, ApiResponses.bilingualMessage("Region must be text.", "يجب أن تكون القيمة نصًا: region."))
                // Region, city and district share the limit of 100.
                if (regionValue.length > MAX_CITY_DISTRICT_LENGTH) return@validate JsonPair(null, ValidationUtils.maxLengthError(MAX_CITY_DISTRICT_LENGTH, ApiResponses.bilingualMessage("Region", "المنطقة")))
                body.put("region", regionValue)
            }
            if (isCreate || data.has("city")) {
                val city = ValidationUtils.trimmedText(data.opt("city"))
                val cityValue = city.value as String
                if (!city.valid) return@validate JsonPair(null, ApiResponses.bilingualMessage("City must be text.", "يجب أن تكون القيمة نصًا: city."))
                if (cityValue.length > MAX_CITY_DISTRICT_LENGTH) return@validate JsonPair(null, ValidationUtils.maxLengthError(MAX_CITY_DISTRICT_LENGTH, ApiResponses.bilingualMessage("City", "المدينة")))
                body.put("city", cityValue)
            }
            if (isCreate || data.has("district")) {
                val district = ValidationUtils.trimmedText(data.opt("district"))
                val districtValue = district.value as String
                if (!district.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "District must be text.",
                        "يجب أن تكون القيمة نصًا: district.",
                    )
                )
                if (districtValue.length > MAX_CITY_DISTRICT_LENGTH) return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_CITY_DISTRICT_LENGTH, ApiResponses.bilingualMessage("District", "الحي"),
                    ),
                )
                body.put("district", districtValue)
            }
            if (isCreate || data.has("postal_code")) {
                val postalCode = ValidationUtils.trimmedText(data.opt("postal_code"))
                val postalCodeValue = postalCode.value as String
                if (!postalCode.valid) return@validate JsonPair(null, ApiResponses.bilingualMessage("Postal code must be text.", "يجب أن تكون القيمة نصًا: postal_code."))
                // For example an 11-character postal code is rejected and a 10-character one is
                // accepted.
                if (postalCodeValue.length > MAX_POSTAL_CODE_LENGTH) return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(MAX_POSTAL_CODE_LENGTH, ApiResponses.bilingualMessage("Postal code", "الرمز البريدي")),
                )
                body.put("postal_code", postalCodeValue)
            }
            if (isCreate || data.has("street_name")) {
                val streetName = ValidationUtils.trimmedText(data.opt("street_name"))
                val streetNameValue = streetName.value as String
                if (!streetName.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Street name must be text.",
                        "يجب أن تكون القيمة نصًا: street_name.",
                    )
                )
                // Street name and additional street name share the limit of 255.
                if (streetNameValue.length > MAX_STREET_LENGTH) return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_STREET_LENGTH, ApiResponses.bilingualMessage("Street name", "اسم الشارع"),
                    ),
                )
                body.put("street_name", streetNameValue)
            }
            if (isCreate || data.has("additional_street_name")) {
                val additionalStreetName = ValidationUtils.trimmedText(data.opt("additional_street_name"))
                val additionalStreetNameValue = additionalStreetName.value as String
                if (!additionalStreetName.valid) {
                    return@validate JsonPair(
                        null, ApiResponses.bilingualMessage(
                            "Additional street name must be text.", "يجب أن تكون القيمة نصًا: additional_street_name."
                        )
                    )
                }
                if (additionalStreetNameValue.length > MAX_STREET_LENGTH) {
                    return@validate JsonPair(
                        null, ValidationUtils.maxLengthError(
                            MAX_STREET_LENGTH, ApiResponses.bilingualMessage("Additional street name", "اسم الشارع الإضافي")
                        )
                    )
                }
                body.put("additional_street_name", additionalStreetNameValue)
            }
            if (isCreate || data.has("building_number")) {
                val buildingNumber = ValidationUtils.trimmedText(data.opt("building_number"))
                val buildingNumberValue = buildingNumber.value as String
                if (!buildingNumber.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Building number must be text.",
                        "يجب أن تكون القيمة نصًا: building_number.",
                    )
                )
                // Building number and secondary number share the limit of 10.
                if (buildingNumberValue.length > MAX_BUILDING_NUMBER_LENGTH) return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_BUILDING_NUMBER_LENGTH, ApiResponses.bilingualMessage("Building number", "رقم المبنى"),
                    ),
                )
                body.put("building_number", buildingNumberValue)
            }
            if (isCreate || data.has("secondary_number")) {
                val secondaryNumber = ValidationUtils.trimmedText(data.opt("secondary_number"))
                val secondaryNumberValue = secondaryNumber.value as String
                if (!secondaryNumber.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Secondary number must be text.", "يجب أن تكون القيمة نصًا: secondary_number.",
                    )
                )
                if (secondaryNumberValue.length > MAX_BUILDING_NUMBER_LENGTH) return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_BUILDING_NUMBER_LENGTH, ApiResponses.bilingualMessage("Secondary number", "الرقم الإضافي"),
                    ),
                )
                body.put("secondary_number", secondaryNumberValue)
            }
            if (isCreate || data.has("short_address")) {
                val shortAddress = ValidationUtils.trimmedText(data.opt("short_address"))
                val shortAddressValue = shortAddress.value as String
                if (!shortAddress.valid) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Short address must be text.",
                        "يجب أن تكون القيمة نصًا: short_address.",
                    )
                )
                // The short address limit is 20.
                if (shortAddressValue.length > MAX_SHORT_ADDRESS_LENGTH) return@validate JsonPair(
                    null, ValidationUtils.maxLengthError(
                        MAX_SHORT_ADDRESS_LENGTH, ApiResponses.bilingualMessage("Short address", "العنوان المختصر"),
                    ),
                )
                body.put("short_address", shortAddressValue)
            }
            if (isCreate || data.has("note")) {
                val note = ValidationUtils.trimmedText(data.opt("note"))
                val noteValue = note.value as String
                if (!note.valid) return@validate JsonPair(null, ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."))
                // The note limit is 1000.
                if (noteValue.length > MAX_NOTE_LENGTH) return@validate JsonPair(null, ValidationUtils.maxLengthError(MAX_NOTE_LENGTH, ApiResponses.bilingualMessage("Note", "الملاحظة")))
                body.put("note", noteValue)
            }
            if (isCreate || data.has("active")) {
                val active = data.opt("active")
                // The type check applies only when the key is present; on create without an active
                // key, opt returns null and passes.
                if (data.has("active") && active !is Boolean) return@validate JsonPair(
                    null, ApiResponses.bilingualMessage(
                        "Active must be true or false.",
                        "يجب أن يكون حقل نشط صحيحًا أو خطأ.",
                    )
                )
                // active != false maps a missing value to true and a Boolean to itself: absent
                // gives true, false gives false, true gives true.
                body.put("active", active != false)
            }
            JsonPair(body, null)
        }
        // A null request means a field failed; its message is returned, with the invalid
        // identifier error used if response is null as well.
        val requestData = validation.request ?: return ApiResponses.failure(validation.response ?: ValidationUtils.invalidIdentifierError())
        // An update naming no known field builds an empty body; for example data holding only
        // "uuid" gives length 0, and the current stored record is returned as a success with
        // nothing queued.
        if (!isCreate && requestData.length() == 0) return ApiResponses.success(JSONObject().put("supplier", outboxStore.findRecord("suppliers", companyUuid, supplierUuid)))
        // Once validation has passed, the response comes from runRequest, which receives the
        // company, supplier uuid, action and validated body.
        return outboxStore.runRequest(DatabaseWriteTask(this, companyUuid, supplierUuid, action, requestData, 2))
    }

    /**
     * Rejects unknown suppliers and suppliers referenced by any purchase of the company, then
     * queues the delete through runRequest.
     */
    fun deleteSupplier(companyUuid: String, supplierUuid: String): JSONObject {
        val outboxStore = this.outboxStore as OutboxStore
        if (outboxStore.findRecord("suppliers", companyUuid, supplierUuid) == null) return ApiResponses.failure(ApiResponses.bilingualMessage("Supplier not found.", "المورد غير موجود."))
        // Purchases are stored as JSON text, so each purchase row of the company is parsed and its
        // supplier.uuid compared until the first match. A purchase without a supplier object gives
        // null and never matches. A row whose data is not a JSON object makes the JSONObject
        // constructor throw.
        val hasPurchases = (database as LocalDatabaseHelper).queryStrings("SELECT data FROM purchases WHERE company_uuid = ?", companyUuid).any { JSONObject(it).optJSONObject("supplier")?.optString("uuid") == supplierUuid }
        if (hasPurchases) return ApiResponses.failure(
            ApiResponses.bilingualMessage(
                "This supplier has purchases and cannot be deleted. Make it inactive instead.",
                "لهذا المورد مشتريات ولا يمكن حذفه. اجعله غير نشط بدلًا من ذلك.",
            )
        )
        return outboxStore.runRequest(SyncTask(this, companyUuid, supplierUuid, 6))
    }

    /**
     * Applies an already accepted change to the local record and returns nothing; "delete" removes
     * the row with SQL directly, scoped to the company.
     */
    fun saveSupplier(companyUuid: String, action: String, supplierUuid: String, data: JSONObject) {
        val outboxStore = this.outboxStore as OutboxStore
        if (action == "delete") {
            (database as LocalDatabaseHelper).execute("DELETE FROM suppliers WHERE uuid = ? AND company_uuid = ?", supplierUuid, companyUuid); return
        }
        val existing = outboxStore.findRecord("suppliers", companyUuid, supplierUuid)
        // An update for a record not stored locally is dropped without any signal.
        if (existing == null && action == "update") return
        // Any action other than "delete" or "update" with no stored record creates one: defaults
        // give every field a value, then the incoming data overwrite them. A "create" for a record
        // that already exists is merged into it instead.
        if (existing == null) {
            val now = DateFormats.now()
            val supplier = JSONObject()
                .put("uuid", supplierUuid)
                .put("name", "")
                .put("email", "")
                .put("phone_number", "")
                .put("commercial_registration_number", "")
                .put("tax_registration_number", "")
                .put("country", JSONObject.NULL)
                .put("region", "")
                .put("city", "")
                .put("district", "")
                .put("postal_code", "")
                .put("street_name", "")
                .put("additional_street_name", "")
                .put("building_number", "")
                .put("secondary_number", "")
                .put("short_address", "")
                .put("note", "")
                .put("active", true)
                .put("created_at", now)
                .put("updated_at", now)
            // mergeSupplier sets updated_at again, so it can be later than created_at by the time
            // between the two now() calls.
            outboxStore.upsertRecord("suppliers", companyUuid, mergeSupplier(supplier, data)); return
        }

        outboxStore.upsertRecord("suppliers", companyUuid, mergeSupplier(existing, data))
    }

    /**
     * Copies existing through its string form so the caller's object is not changed, and refreshes
     * updated_at. Only keys present in data are written; others keep their stored values. Values
     * are read with getString and getBoolean, so data must have the shapes produced by
     * upsertSupplier's validation.
     */
    fun mergeSupplier(existing: JSONObject, data: JSONObject): JSONObject {
        val supplier = JSONObject(existing.toString()).put("updated_at", DateFormats.now())
        if (data.has("name")) supplier.put("name", data.getString("name"))
        if (data.has("email")) supplier.put("email", data.getString("email"))
        if (data.has("phone_number")) supplier.put("phone_number", data.getString("phone_number"))
        if (data.has("commercial_registration_number")) supplier.put("commercial_registration_number", data.getString("commercial_registration_number"))
        if (data.has("tax_registration_number")) supplier.put("tax_registration_number", data.getString("tax_registration_number"))
        if (data.has("country_uuid")) {
            val countryUuid = data.getString("country_uuid")
            // The stored record holds a country object, not its uuid: an empty uuid, or one
            // findCountry does not find, stores JSON null. This is the only place mergeSupplier
            // reads the outbox slot.
            supplier.put("country", if (countryUuid.isEmpty()) JSONObject.NULL else (outboxStore as OutboxStore).findCountry(countryUuid) ?: JSONObject.NULL)
        }
        if (data.has("region")) supplier.put("region", data.getString("region"))
        if (data.has("city")) supplier.put("city", data.getString("city"))
        if (data.has("district")) supplier.put("district", data.getString("district"))
        if (data.has("postal_code")) supplier.put("postal_code", data.getString("postal_code"))
        if (data.has("street_name")) supplier.put("street_name", data.getString("street_name"))
        if (data.has("additional_street_name")) supplier.put("additional_street_name", data.getString("additional_street_name"))
        if (data.has("building_number")) supplier.put("building_number", data.getString("building_number"))
        if (data.has("secondary_number")) supplier.put("secondary_number", data.getString("secondary_number"))
        if (data.has("short_address")) supplier.put("short_address", data.getString("short_address"))
        if (data.has("note")) supplier.put("note", data.getString("note"))
        if (data.has("active")) supplier.put("active", data.getBoolean("active"))
        return supplier
    }

    /**
     * Returns true when the file is already cached or was downloaded now, and false otherwise;
     * only paths under "/media/" are accepted. The cached name is the last path segment, so
     * "/media/items/tea.png" is stored as "tea.png" in the cache directory.
     */
    fun downloadMedia(image: String): Boolean {
        val cacheDirectory = primary as File
        if (!image.startsWith("/media/")) return false
        val targetFile = File(cacheDirectory, image.substringAfterLast('/'))
        if (targetFile.exists()) return true
        return try {
            // The base URL comes from the "vallador.media" system property, falling back to the
            // given default, and the image path is appended unchanged.
            val connection = URL(System.getProperty("vallador.media", "https://sample.example") + image).openConnection() as HttpURLConnection
            connection.connectTimeout = ApiClient.INTERACTIVE_TIMEOUT
            connection.readTimeout = ApiClient.INTERACTIVE_TIMEOUT
            // Any status other than 200 counts as failure, and nothing is written.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect(); return false
            }
            // Creates the cache directory when it is missing.
            cacheDirectory.mkdirs()
            // Writing to a ".part" file and renaming afterwards keeps an incomplete download from
            // appearing under the final name, which the exists check above would treat as cached.
            val temporaryFile = File(cacheDirectory, "${targetFile.name}.part")
            connection.inputStream.use { input -> temporaryFile.outputStream().use { input.copyTo(it) } }
            connection.disconnect()
            // If the rename fails, the partial file is removed and the call reports failure.
            if (!temporaryFile.renameTo(targetFile)) {
                temporaryFile.delete(); false
            } else true
        } catch (error: IOException) {
            Log.w("Media", "The image $image could not be downloaded: ${error.message}")
            false
        }
    }

    /**
     * Maps "/renderer/" to packaged assets through an AssetResolver wrapping the
     * AssetsPathHandler, and "/media/" to the AssetResolver held in secondary, so this needs an
     * instance whose secondary slot holds one. Handlers are added in list order.
     */
    fun buildRoutes(activity: MainActivity): WebViewAssetLoader {
        val handler = WebViewAssetLoader.AssetsPathHandler(activity)
        val routes = arrayListOf(
            androidx.core.util.Pair("/renderer/", AssetResolver(0, handler)),
            androidx.core.util.Pair("/media/", secondary as AssetResolver),
        )
        val builder = WebViewAssetLoader.Builder()
        for (route in routes) {
            builder.addPathHandler(route.first, route.second)
        }
        return builder.build()
    }

    // Renders the content into the file on the main dispatcher.
    suspend fun printToPdf(content: String, width: Int, height: Int, margins: PrintAttributes.Margins, file: File): Any? {
        // PrintAttributes.MediaSize takes width and height in mils, thousandths of an inch, so
        // 8500 by 11000 gives a letter-size page; the resolution is fixed at 72 dpi both ways.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize("sample", "Sample", width, height))
            .setResolution(PrintAttributes.Resolution("sample", "Sample", 72, 72))
            .setMinMargins(margins)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        // PdfRenderTask is passed as the coroutine block, so the caller suspends until it
        // finishes; its result is discarded and Unit is returned.
        withContext(Dispatchers.Main, PdfRenderTask(this, content, attributes, file, null))
        return Unit
    }

    /**
     * Maximum lengths in String.length units for upsertSupplier's validation; several fields share
     * a constant, so changing one limit changes every field that uses it.
     */
    private companion object {
        const val MAX_SHORT_TEXT_LENGTH = 255
        const val MAX_EMAIL_LENGTH = 254
        const val MAX_PHONE_LENGTH = 20
        const val MAX_REGISTRATION_LENGTH = 20
        const val MAX_CITY_DISTRICT_LENGTH = 100
        const val MAX_POSTAL_CODE_LENGTH = 10
        const val MAX_STREET_LENGTH = 255
        const val MAX_BUILDING_NUMBER_LENGTH = 10
        const val MAX_SHORT_ADDRESS_LENGTH = 20
        const val MAX_NOTE_LENGTH = 1000
    }
}
