package app.sync;

import android.util.Log;
import app.supplier.SupplierHandler;
import java.io.IOException;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates employee input for one company and writes it to the local store. Every rejection is
 * returned as a failure outcome with English and Arabic text rather than thrown; only IO and JSON
 * errors propagate.
 */
public final class EmployeeService {
    public final Database database;
    public final ApiClient session;
    public final LocalDatabase store;

    /** Validates an employee's fields and creates or updates the record in the local store. */
    public JSONObject validateAndSaveEmployee(String companyUuid, String action, JSONObject input)
            throws IOException, JSONException {
        String company = companyUuid;
        // The terminal check comes before any input check, so a company without a terminal gets
        // the terminal error even for empty or malformed input.
        if (!store.hasTerminal(company)) {
            return Outcomes.failure(Outcomes.noTerminalError());
        }
        // The uuid must be present and non-blank before anything else is read. This also guards
        // the input.has calls below against a null input.
        if (input == null || !ValidationUtils.isNonBlank(input.opt("uuid"))) {
            return Outcomes.failure(ValidationUtils.invalidIdentifierError());
        }
        String uuid = input.optString("uuid");
        // Any action other than exactly "create" is handled as an update.
        boolean create = action.equals("create");
        JSONObject currentUser = getCurrentEmployee(company);
        JSONObject existing = null;
        if (create) {
            // A uuid that is already stored or still waiting in the outbox is rejected:
            if (database.queryString("SELECT uuid FROM employees WHERE uuid = ?", uuid) != null) {
                return Outcomes.failure(ValidationUtils.invalidIdentifierError());
            }
            // A uuid still waiting in the outbox is not yet in the employees table, so checking
            // the table alone would accept a duplicate create.
            if (!store.findOutboxByEntity("employee", uuid).isEmpty()) {
                return Outcomes.failure(ValidationUtils.invalidIdentifierError());
            }
        } else {
            existing = store.findRecord("employees", company, uuid);
            if (existing == null) {
                return Outcomes.failure(Outcomes.bilingual("Employee not found.", "الموظف غير موجود."));
            }
            // The signed-in employee can never edit their own record, whatever fields are sent.
            if (isCurrentUser(currentUser, existing)) {
                return Outcomes.failure(Outcomes.bilingual(
                        "You cannot change your own employee record.",
                        "لا يمكنك تعديل سجل الموظف الخاص بك."));
            }
        }

        JSONObject data = new JSONObject();

        // first_name and last_name are required on create and checked on update when sent:
        Triple[] nameFields = new Triple[]{
                new Triple<>("first_name",
                        Outcomes.bilingual("First name is required.", "الاسم الأول مطلوب."),
                        Outcomes.bilingual("First name", "الاسم الأول")),
                new Triple<>("last_name",
                        Outcomes.bilingual("Last name is required.", "اسم العائلة مطلوب."),
                        Outcomes.bilingual("Last name", "اسم العائلة")),
        };
        for (Triple nameField : nameFields) {
            String key = (String) nameField.getFirst();
            JSONObject required = (JSONObject) nameField.getSecond();
            JSONObject label = (JSONObject) nameField.getThird();
            // On update an absent name is left as stored, but a name that is sent must still be
            // non-empty. An update can therefore never blank a name.
            if (!create && !input.has(key)) {
                continue;
            }
            // The limit of 150 is checked on the trimmed text and counted in UTF-16 chars.
            String name = (String) ValidationUtils.trimmedText(input.opt(key)).getSecond();
            if (name.length() == 0) {
                return Outcomes.failure(required);
            }
            if (name.length() > 150) {
                return Outcomes.failure(ValidationUtils.maxLengthError(150, label));
            }
            data.put(key, name);
        }

        // The email is set on create and cannot be changed afterwards:
        Pair emails = ValidationUtils.trimmedText(input.opt("email"));
        // Lowercasing with Locale.ROOT makes every email comparison below independent of the
        // device language.
        String email = ((String) emails.getSecond()).toLowerCase(Locale.ROOT);
        if (create) {
            // Format is checked only for non-empty text, so an empty email gets the "required"
            // message instead of the "invalid" one.
            if (email.length() > 0
                    && (email.length() > 254 || !ValidationUtils.emailPattern.matches(email))) {
                return Outcomes.failure(Outcomes.bilingual(
                        "Please enter a valid email address.",
                        "يرجى إدخال بريد إلكتروني صالح."));
            }
            if (email.length() == 0) {
                return Outcomes.failure(Outcomes.bilingual("Email is required.", "البريد الإلكتروني مطلوب."));
            }
            // The company owner's email cannot be used for an employee:
            String ownerData = database.queryString("SELECT data FROM companies WHERE uuid = ?", company);
            String ownerEmail = "";
            if (ownerData != null) {
                JSONObject owner = new JSONObject(ownerData).optJSONObject("owner");
                if (owner != null) {
                    ownerEmail = owner.optString("email");
                }
            }
            // The owner email is trimmed and lowercased before comparing. Only the incoming email
            // was normalised earlier.
            if (ownerEmail.length() > 0 && StringsKt.trim(ownerEmail).toString()
                    .toLowerCase(Locale.ROOT).equals(email)) {
                return Outcomes.failure(Outcomes.bilingual("The company owner cannot be added as an employee.", "لا يمكن إضافة مالك الشركة كموظف."));
            }
            ArrayList<String> employees = database.queryStrings("SELECT data FROM employees WHERE company_uuid = ?", company);
            for (String raw : employees) {
                // This is an exact string match against each stored employee's email. It only
                // catches duplicates stored in the same lowercase form.
                if (Intrinsics.areEqual(
                        new JSONObject(raw).optString("email"), email)) {
                    return Outcomes.failure(Outcomes.bilingual("An employee with this email already exists in this company.", "يوجد موظف بهذا البريد الإلكتروني في هذه الشركة بالفعل."));
                }
            }
            data.put("email", email);
            // On create the nationality is applied whether or not it was sent. On update it is
            // applied further down, and only when present.
            JSONObject nationalityError = applyNationality(company, input, data);
            if (nationalityError != null) {
                return Outcomes.failure(nationalityError);
            }
        } else if (email.length() > 0 && !email.equals(existing != null ? existing.optString("email") : null)) {
            return Outcomes.failure(Outcomes.bilingual("The email of an employee cannot be changed.", "لا يمكن تغيير البريد الإلكتروني للموظف."));
        }

        // Validate the other fields; they are merged into the record once all are valid
        JSONObject fields = new JSONObject();
        if (input.has("phone_number")) {
            String phone = (String) ValidationUtils.trimmedText(input.opt("phone_number")).getSecond();
            // An empty phone number is accepted only if phonePattern matches the empty string.
            if (phone.length() > 20 || !ValidationUtils.phonePattern.matches(phone)) {
                return Outcomes.failure(Outcomes.bilingual("Please enter a valid phone number.", "يرجى إدخال رقم جوال صالح."));
            }
            fields.put("phone_number", phone);
        }
        if (input.has("job_title")) {
            String title = (String) ValidationUtils.trimmedText(input.opt("job_title")).getSecond();
            if (title.length() > 255) {
                return Outcomes.failure(ValidationUtils.maxLengthError(255,
                        Outcomes.bilingual("Job title", "المسمى الوظيفي")));
            }
            fields.put("job_title", title);
        }
        if (input.has("basic_salary")) {
            // The salary must lie between zero and MAX_AMOUNT and is stored as a formatted decimal
            // string.
            AmountResult salary = AmountParser.parseBoundedAmount(input.opt("basic_salary"),
                    BigInteger.ZERO, AmountParser.MAX_AMOUNT, BigInteger.ZERO);
            if (!salary.valid) {
                return Outcomes.failure(ValidationUtils.invalidNumberError(
                        Outcomes.bilingual("Basic salary", "الراتب الأساسي")));
            }
            fields.put("basic_salary", AmountParser.formatDecimal(salary.amount));
        }
        for (Pair dateField : new Pair[]{
                new Pair<>("contract_start_date", new Pair<>("Contract start date", "تاريخ بداية العقد")),
                new Pair<>("contract_end_date", new Pair<>("Contract end date", "تاريخ نهاية العقد")),
        }) {
            String key = (String) dateField.getFirst();
            Pair label = (Pair) dateField.getSecond();
            if (!input.has(key)) {
                continue;
            }
            // An empty or null date clears the field; anything else must be an ISO date:
            Object rawDate = input.opt(key);
            ValueResult date;
            // A missing value, JSON null or blank text clears the date. Otherwise the text must
            // match DATE_PATTERN and also parse. LocalDate.parse rejects dates that pass the
            // pattern but do not exist, such as "2023-02-30".
            if (rawDate != null && !rawDate.equals(JSONObject.NULL)) {
                String text = StringsKt.trim(rawDate.toString()).toString();
                if (text.length() == 0) {
                    date = new ValueResult(null, true);
                } else if (!AmountParser.DATE_PATTERN.matches(text)) {
                    date = new ValueResult(null, false);
                } else {
                    try {
                        LocalDate.parse(text);
                        date = new ValueResult(text, true);
                    } catch (DateTimeParseException e) {
                        date = new ValueResult(null, false);
                    }
                }
            } else {
                date = new ValueResult(null, true);
            }
            if (!date.valid) {
                return Outcomes.failure(Outcomes.bilingual(label.getFirst() + " must be a valid date.", "يجب أن يكون حقل " + label.getSecond() + " تاريخًا صالحًا."));
            }
            // JSONObject.NULL is stored because org.json's put(key, null) would remove the key,
            // and the clear would be lost.
            fields.put(key, date.value != null ? (String) date.value : JSONObject.NULL);
        }
        if (input.has("active")) {
            // The second argument to parseBoolean is true here and false for the discount flags.
            BoolResult active = AmountParser.parseBoolean(input.opt("active"), true);
            if (!active.valid) {
                return Outcomes.failure(Outcomes.bilingual("Active must be true or false.", "يجب أن يكون حقل نشط صحيحًا أو خطأ."));
            }
            fields.put("active", active.changed);
        }
        // Allowance validation
        if (input.has("allowances")) {
            ValueResult allowances = AmountParser.parseJson(input.opt("allowances"));
            if (!allowances.valid) {
                return Outcomes.failure(Outcomes.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة."));
            }
            JSONArray output = null;
            JSONObject bad = null;
            // A null or JSON null value clears every allowance. Otherwise every item must be an
            // object with a non-blank name and an amount from zero to MAX_AMOUNT. The first bad
            // item stops the loop.
            if (allowances.value == null || allowances.value.equals(JSONObject.NULL)) {
                output = new JSONArray();
            } else if (!(allowances.value instanceof JSONArray)) {
                bad = Outcomes.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة.");
            } else {
                output = new JSONArray();
                JSONArray raw = (JSONArray) allowances.value;
                for (int i = 0; i < raw.length(); i++) {
                    Object item = raw.opt(i);
                    JSONObject value = (item instanceof JSONObject) ? (JSONObject) item : null;
                    if (value == null) {
                        bad = Outcomes.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة.");
                        break;
                    }
                    String name = (String) ValidationUtils.trimmedText(value.opt("name")).getSecond();
                    if (name.length() == 0) {
                        bad = Outcomes.bilingual("Allowance name is required.", "اسم البدل مطلوب.");
                        break;
                    }
                    AmountResult amount = AmountParser.parseBoundedAmount(
                            value.opt("amount"), BigInteger.ZERO,
                            AmountParser.MAX_AMOUNT, BigInteger.ZERO);
                    if (!amount.valid) {
                        bad = ValidationUtils.invalidNumberError(Outcomes.bilingual("Allowance amount", "مبلغ البدل"));
                        break;
                    }
                    output.put(new JSONObject().put("name", name).put("amount", AmountParser.formatDecimal(amount.amount)));
                }
            }
            // When no specific message was set, the general format error is returned.
            if (bad != null || output == null) {
                if (bad == null) {
                    bad = Outcomes.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة.");
                }
                return Outcomes.failure(bad);
            }
            fields.put("allowances", output);
        }
        // Permission validation
        if (input.has("permissions")) {
            ValueResult permissions = AmountParser.parseJson(input.opt("permissions"));
            if (!permissions.valid) {
                return Outcomes.failure(Outcomes.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة."));
            }
            JSONObject output = null;
            JSONObject bad = null;
            if (permissions.value == null || permissions.value.equals(JSONObject.NULL)) {
                output = new JSONObject();
            } else if (!(permissions.value instanceof JSONObject)) {
                bad = Outcomes.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة.");
            } else {
                // Each category must exist in the permission map, and each granted value must be a
                // string from that category's list. Repeats are dropped, keeping first-seen order.
                LinkedHashMap<String, List<String>> tree = loadPermissionMap();
                output = new JSONObject();
                JSONObject raw = (JSONObject) permissions.value;
                for (Iterator<String> it = raw.keys(); it.hasNext(); ) {
                    String category = it.next();
                    List<String> allowed = tree.get(category);
                    if (allowed == null) {
                        bad = Outcomes.bilingual(
                                "Unknown permission: " + category + ".",
                                "صلاحية غير معروفة: " + category + ".");
                        break;
                    }
                    Object granted = raw.opt(category);
                    JSONArray list = (granted instanceof JSONArray) ? (JSONArray) granted : null;
                    if (list == null) {
                        bad = Outcomes.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة.");
                        break;
                    }
                    ArrayList<String> clean = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        Object item = list.opt(i);
                        if (!(item instanceof String) || !allowed.contains(item)) {
                            bad = Outcomes.bilingual("Unknown permission: " + item + ".", "صلاحية غير معروفة: " + item + ".");
                            break;
                        }
                        if (!clean.contains(item)) {
                            clean.add((String) item);
                        }
                    }
                    if (bad != null) {
                        break;
                    }
                    output.put(category, new JSONArray(clean));
                }
            }
            if (bad != null || output == null) {
                if (bad == null) {
                    bad = Outcomes.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة.");
                }
                return Outcomes.failure(bad);
            }
            fields.put("permissions", output);
        }
        // The discount permissions
        for (Object discountItem : AmountParser.DISCOUNT_TYPES) {
            Triple discount = (Triple) discountItem;
            String prefix = (String) discount.getFirst();
            Pair label = (Pair) discount.getSecond();
            if (input.has(prefix + "_discount")) {
                BoolResult flag = AmountParser.parseBoolean(input.opt(prefix + "_discount"), false);
                if (!flag.valid) {
                    return Outcomes.failure(Outcomes.bilingual(label.getFirst() + " must be true or false.", "يجب أن يكون حقل " + label.getSecond() + " صحيحًا أو خطأ."));
                }
                fields.put(prefix + "_discount", flag.changed);
            }
            if (input.has(prefix + "_discount_type")) {
                Object rawType = input.opt(prefix + "_discount_type");
                String kind = (rawType instanceof String) ? StringsKt.trim((String) rawType).toString().toLowerCase(Locale.ROOT) : null;
                // A JSON null or blank type is stored as "all". Any other non-string value, or a
                // string not in DISCOUNT_KINDS, is rejected.
                if (!Intrinsics.areEqual(rawType, JSONObject.NULL) && (kind == null || (kind.length() > 0 && !AmountParser.DISCOUNT_KINDS.contains(kind)))) {
                    return Outcomes.failure(ValidationUtils.notAllowedError(Outcomes.bilingual(label.getFirst() + " type", "نوع " + label.getSecond())));
                }
                fields.put(prefix + "_discount_type", (kind == null || kind.length() == 0) ? "all" : kind);
            }
            if (input.has(prefix + "_discount_unlimited")) {
                BoolResult flag = AmountParser.parseBoolean(input.opt(prefix + "_discount_unlimited"), false);
                if (!flag.valid) {
                    return Outcomes.failure(Outcomes.bilingual(label.getFirst() + " unlimited must be true or false.", "يجب أن يكون حقل " + label.getSecond() + " بدون حد صحيحًا أو خطأ."));
                }
                fields.put(prefix + "_discount_unlimited", flag.changed);
            }
            if (input.has(prefix + "_discount_percentage_limit")) {
                AmountResult value = AmountParser.parseBoundedAmount(input.opt(prefix + "_discount_percentage_limit"), AmountParser.PERCENTAGE_MIN, AmountParser.PERCENTAGE_MAX, AmountParser.DISCOUNT_LIMIT_DEFAULT);
                if (!value.valid) {
                    return Outcomes.failure(ValidationUtils.invalidNumberError(Outcomes.bilingual(label.getFirst() + " percentage limit", "حد " + label.getSecond() + " بالنسبة")));
                }
                fields.put(prefix + "_discount_percentage_limit", AmountParser.formatDecimal(value.amount));
            }
            if (input.has(prefix + "_discount_fixed_limit")) {
                AmountResult value = AmountParser.parseBoundedAmount(input.opt(prefix + "_discount_fixed_limit"), BigInteger.ZERO, AmountParser.MAX_AMOUNT, AmountParser.DISCOUNT_LIMIT_DEFAULT);
                if (!value.valid) {
                    return Outcomes.failure(ValidationUtils.invalidNumberError(Outcomes.bilingual(label.getFirst() + " fixed limit", "حد " + label.getSecond() + " الثابت")));
                }
                fields.put(prefix + "_discount_fixed_limit", AmountParser.formatDecimal(value.amount));
            }
        }
        if (input.has("country_uuid")) {
            String identifier = (String) ValidationUtils.trimmedText(input.opt("country_uuid")).getSecond();
            // An empty country uuid is allowed and is stored as "", clearing the country.
            if (identifier.length() > 0 && store.findCountry(identifier) == null) {
                return Outcomes.failure(Outcomes.bilingual("Country not found.", "الدولة غير موجودة."));
            }
            fields.put("country_uuid", identifier);
        }
        // Each address field gives its key, maximum length and label pair.
        for (Object fieldItem : AmountParser.ADDRESS_FIELDS) {
            Triple field = (Triple) fieldItem;
            String key = (String) field.getFirst();
            int maxLen = ((Number) field.getSecond()).intValue();
            Pair label = (Pair) field.getThird();
            if (!input.has(key)) {
                continue;
            }
            String text = (String) ValidationUtils.trimmedText(input.opt(key)).getSecond();
            if (text.length() > maxLen) {
                return Outcomes.failure(ValidationUtils.maxLengthError(maxLen, Outcomes.bilingual((String) label.getFirst(), (String) label.getSecond())));
            }
            fields.put(key, text);
        }

        // The merge into data happens only here, after every field has passed.
        Iterator<String> fieldsIterator = fields.keys();
        while (fieldsIterator.hasNext()) {
            String key = fieldsIterator.next();
            data.put(key, fields.get(key));
        }

        // The current user may only grant permissions and discounts they hold themselves:
        if (currentUser != null) {
            // On create the previous state is a blank employee, so every requested permission and
            // discount counts as a change.
            JSONObject previous = (existing != null) ? existing : newEmployee("");
            JSONObject forbidden = null;
            if (data.has("permissions")) {
                JSONObject desired = data.optJSONObject("permissions");
                if (desired == null) {
                    desired = new JSONObject();
                }
                JSONObject currentFlat = filterAllowedValues(currentUser.opt("permissions"));
                JSONObject previousFlat = filterAllowedValues(previous.opt("permissions"));
                JSONObject merged = new JSONObject();
                // Walking the permission map, not the request, orders the result by the map. It
                // also drops categories that end up empty.
                for (Map.Entry entry : (Set<Map.Entry>) loadPermissionMap().entrySet()) {
                    String category = (String) entry.getKey();
                    ArrayList<String> currentDb = toStringList(desired.optJSONArray(category));
                    ArrayList<String> currentValues = toStringList(currentFlat.optJSONArray(category));
                    ArrayList<String> previousValues = toStringList(previousFlat.optJSONArray(category));
                    // A permission the current user lacks keeps its previous state:
                    ArrayList<String> result = new ArrayList<>();
                    // A permission the current user holds is set exactly as requested. One they
                    // lack keeps its previous state and can be neither added nor removed.
                    // Requesting a lacked permission that was not held before is refused. Example:
                    // the user holds ["view"], previous is ["view","edit"], and the request is
                    // ["view"]; the result is ["view","edit"].
                    for (String candidate : (List<String>) entry.getValue()) {
                        if (currentValues.contains(candidate)) {
                            if (currentDb.contains(candidate)) {
                                result.add(candidate);
                            }
                        } else if (previousValues.contains(candidate)) {
                            result.add(candidate);
                        } else if (currentDb.contains(candidate)) {
                            forbidden = Outcomes.bilingual(
                                    "You cannot give a permission you do not have: "
                                            + candidate + ".",
                                    "لا يمكنك منح صلاحية لا تملكها: " + candidate + ".");
                            break;
                        }
                    }
                    if (forbidden != null) {
                        break;
                    }
                    if (!result.isEmpty()) {
                        merged.put(category, new JSONArray(result));
                    }
                }
                // This replaces the validated permissions with the merged set.
                data.put("permissions", merged);
            }
            if (forbidden == null) {
                for (Object kindItem : AmountParser.DISCOUNT_TYPES) {
                    Triple kind = (Triple) kindItem;
                    String prefix = (String) kind.getFirst();
                    Pair label = (Pair) kind.getThird();
                    // Each setting's effective value is the sent one, falling back to the stored
                    // one.
                    boolean changed = data.has(prefix + "_discount")
                            ? data.optBoolean(prefix + "_discount")
                            : previous.optBoolean(prefix + "_discount");
                    // A discount that is off after the change is not checked, so switching a
                    // discount off needs no grant.
                    if (!changed) {
                        continue;
                    }
                    String type = data.has(prefix + "_discount_type")
                            ? data.optString(prefix + "_discount_type")
                            : previous.optString(prefix + "_discount_type");
                    boolean unlimited = data.has(prefix + "_discount_unlimited")
                            ? data.optBoolean(prefix + "_discount_unlimited")
                            : previous.optBoolean(prefix + "_discount_unlimited");
                    BigInteger percent = AmountParser.parseCents(data.has(prefix + "_discount_percentage_limit")
                            ? data.optString(prefix + "_discount_percentage_limit")
                            : previous.optString(prefix + "_discount_percentage_limit"));
                    BigInteger fixed = AmountParser.parseCents(data.has(prefix + "_discount_fixed_limit")
                            ? data.optString(prefix + "_discount_fixed_limit")
                            : previous.optString(prefix + "_discount_fixed_limit"));
                    // If the discount was off before, every setting counts as changed and must be
                    // within the user's own grant.
                    boolean hadDiscount = previous.optBoolean(prefix + "_discount");
                    boolean typeChanged = !hadDiscount
                            || !Intrinsics.areEqual(type, previous.optString(prefix + "_discount_type"));
                    boolean unlimitedChanged = !hadDiscount
                            || unlimited != previous.optBoolean(prefix + "_discount_unlimited");
                    boolean percentChanged = !hadDiscount
                            || !percent.equals(AmountParser.parseCents(previous.optString(prefix + "_discount_percentage_limit")));
                    boolean fixedChanged = !hadDiscount
                            || !fixed.equals(AmountParser.parseCents(previous.optString(prefix + "_discount_fixed_limit")));
                    // A user without this discount can turn it on or alter it only if nothing
                    // changes.
                    boolean unauthorized = !currentUser.optBoolean(prefix + "_discount")
                            && (typeChanged || unlimitedChanged || percentChanged || fixedChanged);
                    // A changed type must equal the user's own type unless the user's type is
                    // "all".
                    if (typeChanged && !Intrinsics.areEqual(
                            currentUser.optString(prefix + "_discount_type"), "all")
                            && !Intrinsics.areEqual(type, currentUser.optString(prefix + "_discount_type"))) {
                        unauthorized = true;
                    }
                    if (unlimitedChanged && unlimited
                            && !currentUser.optBoolean(prefix + "_discount_unlimited")) {
                        unauthorized = true;
                    }
                    // Limits are compared only when both the target and the user are limited. A
                    // requested limit greater than the user's own is refused.
                    if (!unlimited && !currentUser.optBoolean(prefix + "_discount_unlimited")) {
                        if (percentChanged && percent.compareTo(AmountParser.parseCents(
                                currentUser.optString(prefix + "_discount_percentage_limit"))) > 0) {
                            unauthorized = true;
                        }
                        if (fixedChanged && fixed.compareTo(AmountParser.parseCents(
                                currentUser.optString(prefix + "_discount_fixed_limit"))) > 0) {
                            unauthorized = true;
                        }
                    }
                    if (unauthorized) {
                        // The refusal message uses the third element of the discount triple, not
                        // the label used in validation.
                        forbidden = Outcomes.bilingual((String) label.getFirst(), (String) label.getSecond());
                        break;
                    }
                }
            }
            if (forbidden != null) {
                return Outcomes.failure(forbidden);
            }
        }

        // On update the nationality is only checked when it is sent:
        if (!create && input.has("nationality_uuid")) {
            JSONObject bad = applyNationality(company, input, data);
            if (bad != null) {
                return Outcomes.failure(bad);
            }
        }
        // Contract validation, falling back to the stored dates:
        Object start = data.has("contract_start_date") ? data.opt("contract_start_date")
                : (existing != null ? existing.opt("contract_start_date") : null);
        Object end = data.has("contract_end_date") ? data.opt("contract_end_date")
                : (existing != null ? existing.opt("contract_end_date") : null);
        // Plain string comparison orders ISO dates correctly; for example, "2024-01-31" <
        // "2024-02-01". A cleared date is JSONObject.NULL, not a String, so no ordering is
        // enforced then.
        if (start instanceof String && end instanceof String && ((String) end).compareTo((String) start) < 0) {
            return Outcomes.failure(Outcomes.bilingual("The contract end date cannot be before the contract start date.", "لا يمكن أن يكون تاريخ نهاية العقد قبل تاريخ بدايته."));
        }

        // A new photo is stored on the device before the employee is written.
        final Ref.ObjectRef<String> pendingImage = new Ref.ObjectRef<>();
        pendingImage.element = "";
        Object imageData = input.opt("image_data");
        // The photo is stored before the record is written so its stored name can be passed to the
        // write. A storage exception is logged and reported as a save failure.
        if (imageData instanceof String && ((String) imageData).length() > 0) {
            SupplierHandler image;
            try {
                image = store.storeImage(imageData, input.opt("image_name"));
            } catch (Exception localImageException) {
                Log.w("Employees", "The employee photo could not be kept: " + localImageException.getMessage());
                return Outcomes.failure(Outcomes.bilingual(
                        "The employee could not be saved on this device.",
                        "تعذر حفظ الموظف على هذا الجهاز."));
            }
            // A non-null secondary value is returned as the failure. On success, primary holds the
            // stored image name.
            if (image.secondary != null) {
                return Outcomes.failure((JSONObject) image.secondary);
            }
            pendingImage.element = (String) image.primary;
        } else if (!create && input.has("image") && Intrinsics.areEqual(input.opt("image"), "")) {
            data.put("image", "");
        }
        // An update with nothing to change returns the stored employee:
        if (!create && data.length() == 0 && pendingImage.element.length() == 0) {
            return Outcomes.success(new JSONObject().put("employee", existing));
        }

        // The write runs inside store.runApply. Its result's "success" flag decides whether the
        // stored photo is kept.
        JSONObject result = store.runApply(() -> writeLocalEmployee(company, uuid, action, data, pendingImage.element));
        // A failed save discards the stored photo:
        if (!result.optBoolean("success") && pendingImage.element.length() > 0) {
            store.deletePendingImage(pendingImage.element);
        }
        return result;
    }
}
