/*
 * Pulls each company's data from the server API into the local database, then downloads the media
 * files that data names. syncAll and syncCompany guard a run with the loading flag and loadLock.
 * Each builds a list of (company JSON, owned) pairs and passes it to syncCompanies. syncCompanies
 * fetches and stores everything per company and returns a Triple of per-company errors, image file
 * names and the progress tracker. applyResult then downloads those files after the permit is
 * released. hadNetworkError is shared by the fetch helpers and most requests in syncCompanies,
 * which set it when a response has status 0; every database write is handed to runInTransaction as
 * a task object.
 */
package app.sync;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.supplier.SupplierHandler;
import kotlin.Triple;

public final class CompanySyncer {
    /**
     * Receives a downloadMedia call for each queued file name in applyResult; the same object is
     * also handed to the OutboxStore built in the constructor.
     */
    public final SupplierHandler progressListener;
    /**
     * Set when a request comes back with status 0 and cleared at the start of each syncCompanies
     * run; volatile, so a value written by the syncing thread is visible to other threads that
     * read it.
     */
    public volatile boolean hadNetworkError = false;

    public final OutboxStore outbox;
    public final LocalDatabaseHelper database;
    public final ApiClient api;
    /**
     * True while syncAll or syncCompany runs; compareAndSet lets only one of them start, and a
     * second caller gets an "already being loaded" failure at once instead of waiting.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * A single permit, held only around the fetch-and-store phase; both callers release it in a
     * finally block, so early returns inside that phase also give it back.
     */
    public final Semaphore loadLock = new Semaphore(1);

    public CompanySyncer(LocalDatabaseHelper database, ApiClient api, SupplierHandler progressListener) {
        // The outbox is built from the same database, API client and listener this syncer keeps.
        OutboxStore outboxStore = new OutboxStore(database, api, progressListener);
        this.database = database;
        this.api = api;
        this.progressListener = progressListener;
        this.outbox = outboxStore;
    }

    /**
     * Expects the Triple built by syncCompanies: first the error array, second the list of file
     * names, third the tracker. The number of files is added to the tracker's totalCompanies
     * before the report, so each download that follows moves progress by one unit against a total
     * that already counts it. Downloads run one after another on the calling thread.
     */
    public final void applyResult(Triple result) throws JSONException {
        ProgressTracker tracker = (ProgressTracker) result.getThird();
        tracker.totalCompanies = tracker.totalCompanies + ((ArrayList) result.getSecond()).size();
        // An empty name is reported during downloads, since no single company applies to them.
        tracker.companyName = "";
        tracker.report();
        for (Object url : (ArrayList) result.getSecond()) {
            this.progressListener.downloadMedia((String) url);
            tracker.increment();
        }
    }

    /**
     * Returns one of three results. A ChangeSet with the items, the uuids array and the new mark,
     * when the server reports success and all three are present. An empty ChangeSet flagged
     * forbidden, on status 403. Null on any other failure, which makes syncCompanies fail the
     * company. listKey and uuidsKey name the arrays inside the data object, and collection keys
     * the stored mark together with companyUuid.
     */
    public final ChangeSet fetchChanges(String urlPath, String companyUuid, String collection, String listKey, String uuidsKey) throws UnsupportedEncodingException, JSONException {
        // With no stored mark the request carries no changed_after parameter at all.
        String lastMark = this.database.queryString("SELECT changed_at FROM sync_marks WHERE company_uuid = ? AND collection = ?", companyUuid, collection);
        // Ask for changes from five minutes before the last mark so that nothing in between is missed.
        String changedAfter = lastMark == null ? "" : OffsetDateTime.parse(lastMark).toInstant().minusMillis(300000L).toString();
        // The mark is parsed as an offset date-time, shifted back and written out as a UTC Instant
        // string, then URL-encoded so characters such as ':' and '+' survive in the query.
        if (changedAfter.length() != 0) {
            urlPath = urlPath + "?changed_after=" + URLEncoder.encode(changedAfter, "UTF-8");
        }
        ApiResult apiResult = this.api.request("GET", urlPath, null, ApiClient.INTERACTIVE_TIMEOUT, null);
        // A status of 0 flags the run as having a network error; parsing still goes on with
        // whatever body the result holds.
        if (apiResult.status == 0) {
            this.hadNetworkError = true;
        }
        JSONObject content = apiResult.body.optJSONObject("data");
        JSONArray items = null;
        if (content != null) {
            items = content.optJSONArray(listKey);
        }
        JSONArray uuids = null;
        if (content != null) {
            uuids = content.optJSONArray(uuidsKey);
        }
        String changeMark = "";
        if (content != null) {
            String changedAt = content.optString("changed_at");
            if (changedAt != null) {
                changeMark = changedAt;
            }
        }
        // All four conditions must hold; a success response whose changed_at is empty still falls
        // through to the checks below.
        if (apiResult.body.optBoolean("success") && items != null && uuids != null && changeMark.length() > 0) {
            return new ChangeSet(items, uuids, changeMark, false);
        }
        // 403 is tested only after the success check, so a forbidden response becomes an empty set
        // flagged forbidden instead of a failure.
        if (apiResult.status == 403) {
            return new ChangeSet(new JSONArray(), new JSONArray(), "", true);
        }
        return null;
    }

    /**
     * Returns the customers array on success, an empty array when the server answers 403 without
     * customers, and null otherwise; syncCompanies treats null as a failure of the whole company.
     */
    public final JSONArray fetchCustomers(String terminalUuid) throws JSONException {
        ApiResult apiResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminalUuid, "/customers/get-all/?all=1"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
        if (apiResult.status == 0) {
            this.hadNetworkError = true;
        }
        JSONArray customers = null;
        if (apiResult.body.optBoolean("success")) {
            JSONObject content = apiResult.body.optJSONObject("data");
            if (content != null) {
                customers = content.optJSONArray("customers");
            }
        }
        if (customers == null && apiResult.status == 403) {
            return new JSONArray();
        }
        return customers;
    }

    /**
     * Returns data[listKey] only when the body reports success and has a data object; every other
     * case, 403 included, gives null. There is no empty-array fallback here, so in syncCompanies a
     * forbidden items, categories, units or options list fails the company, while a null countries
     * list only skips storing countries.
     */
    public final JSONArray fetchArray(String urlPath, String listKey) throws JSONException {
        ApiResult apiResult = this.api.request("GET", urlPath, null, ApiClient.INTERACTIVE_TIMEOUT, null);
        if (apiResult.status == 0) {
            this.hadNetworkError = true;
        }
        if (apiResult.body.optBoolean("success")) {
            JSONObject content = apiResult.body.optJSONObject("data");
            if (content != null) {
                return content.optJSONArray(listKey);
            }
            return null;
        }
        return null;
    }

    /**
     * Runs a PostingTask for the named collection inside runInTransaction, always with the fixed
     * argument 5.
     */
    public final void queueStore(String name, String companyUuid, JSONArray jsonArray) {
        this.database.runInTransaction(new PostingTask(this, name, companyUuid, jsonArray, 5));
    }

    /**
     * Syncs one company already stored locally, through the same syncCompanies path that syncAll
     * uses. The checks run in order: damaged database, verified email, then the loading flag, so a
     * call rejected by the first two never touches loading. The owned flag is read back from the
     * companies row, where 1 means owned. The result is either a success whose data lists
     * per-company failures, or a failure object.
     */
    public final JSONObject syncCompany(final String companyUuid, final CallbackFunction callback) throws JSONException {
        JSONObject damagedDatabaseError = this.database.getDamagedDatabaseError();
        if (damagedDatabaseError != null) {
            return ApiResponses.failure(damagedDatabaseError);
        }
        if (!this.api.isEmailVerified()) {
            JSONObject unverified = ApiResponses.failure(ApiResponses.bilingualMessage(
                    "Verify your email address before you start using your account.",
                    "أكّد بريدك الإلكتروني قبل أن تبدأ باستخدام حسابك.")).put("data", new JSONObject().put("email_verification_required", true));
            return unverified;
        } else if (!this.loading.compareAndSet(false, true)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("The data is already being loaded.", "جارٍ تحميل البيانات بالفعل."));
        } else {
            try {
                // Taken only after the flag is set, so only one sync at a time holds the permit.
                this.loadLock.acquireUninterruptibly();
                Triple result;
                try {
                    String existing = this.database.queryString("SELECT data FROM companies WHERE uuid = ?", companyUuid);
                    // A company with no stored row gives a generic failure; the finally blocks
                    // still release the permit and clear the loading flag.
                    if (existing == null) {
                        return ApiResponses.failure(DateFormats.unexpectedError());
                    }
                    boolean owner = this.database.queryLong("SELECT owned FROM companies WHERE uuid = ?", companyUuid) == 1L;
                    result = syncCompanies(CollectionsKt.listOf(new Pair<JSONObject, Boolean>(new JSONObject(existing), owner)), callback);
                } finally {
                    this.loadLock.release();
                }
                // Runs after the permit is released, so media downloads never hold loadLock.
                applyResult(result);
                JSONObject failures = new JSONObject().put("failures", (JSONArray) result.getFirst());
                return ApiResponses.success(failures);
            } catch (Exception error) {
                Log.w("Sync", "The company sync failed: " + error.getMessage());
                return ApiResponses.failure(DateFormats.unexpectedError());
            } finally {
                // Cleared on every path out of this block, including the early returns above, so
                // the next call can start.
                this.loading.set(false);
            }
        }
    }

    /**
     * Reloads the user, fetches the companies the user owns or works for, records that list
     * locally and syncs each company, owned ones first. Unlike syncCompany, the email check comes
     * after the loading flag is set and the permit taken, and it follows readUser. The return has
     * the same shape as syncCompany's.
     */
    public final JSONObject syncAll(final Function1 callback) {
        JSONObject damagedDatabaseError = this.database.getDamagedDatabaseError();
        if (damagedDatabaseError != null) {
            return ApiResponses.failure(damagedDatabaseError);
        }
        if (!this.loading.compareAndSet(false, true)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("The data is already being loaded.", "جارٍ تحميل البيانات بالفعل."));
        }
        try {
            this.loadLock.acquireUninterruptibly();
            Triple result;
            try {
                this.api.readUser();
                if (!this.api.isEmailVerified()) {
                    JSONObject unverified = ApiResponses.failure(ApiResponses.bilingualMessage(
                            "Verify your email address before you start using your account.",
                            "أكّد بريدك الإلكتروني قبل أن تبدأ باستخدام حسابك.")).put("data", new JSONObject().put("email_verification_required", true));
                    return unverified;
                }
                // This request does not set hadNetworkError; syncCompanies clears that flag at its
                // start anyway.
                ApiResult apiResult = this.api.request("GET", "/api/companies/", null, ApiClient.INTERACTIVE_TIMEOUT, null);
                JSONObject content = apiResult.body.optJSONObject("data");
                JSONObject companies = content == null ? null : content.optJSONObject("companies");
                // Missing owner or employee arrays count as empty, so a user with neither still
                // reaches syncCompanies with an empty list and gets a success with no failures.
                if (apiResult.body.optBoolean("success") && companies != null) {
                    List<Pair<JSONObject, Boolean>> companyList = new ArrayList<>();
                    JSONArray ownerCompanies = companies.optJSONArray("owner");
                    if (ownerCompanies == null) {
                        ownerCompanies = new JSONArray();
                    }
                    // Owned companies go first. syncCompanies reads the permission sections from
                    // the first entry, so an owned company supplies them whenever there is one.
                    int ownerCount = ownerCompanies.length();
                    for (int i = 0; i < ownerCount; i++) {
                        companyList.add(new Pair<JSONObject, Boolean>(ownerCompanies.getJSONObject(i), Boolean.TRUE));
                    }
                    JSONArray employeeCompanies = companies.optJSONArray("employee");
                    if (employeeCompanies == null) {
                        employeeCompanies = new JSONArray();
                    }
                    int employeeCount = employeeCompanies.length();
                    for (int i = 0; i < employeeCount; i++) {
                        companyList.add(new Pair<JSONObject, Boolean>(employeeCompanies.getJSONObject(i), Boolean.FALSE));
                    }
                    // The whole list goes to one OutboxSyncTask with argument 1. After that, each
                    // company row that still has listed = 0 gets its own OutboxSyncTask with
                    // argument 2, the same call syncCompanies makes for a company without
                    // point-of-sale access.
                    this.database.runInTransaction(new OutboxSyncTask(this, companyList, 1));
                    ArrayList<String> companyUuids = this.database.queryStrings("SELECT uuid FROM companies WHERE listed = 0");
                    for (String uuid : companyUuids) {
                        this.database.runInTransaction(new OutboxSyncTask(this, uuid, 2));
                    }
                    result = syncCompanies(companyList, callback);
                } else {
                    // On failure the server's own body is returned when its errors array is
                    // non-empty, so its messages reach the caller; otherwise a generic error is
                    // returned.
                    JSONArray errors = apiResult.body.optJSONArray("errors");
                    if (errors == null || errors.length() <= 0) {
                        return ApiResponses.failure(DateFormats.unexpectedError());
                    }
                    return apiResult.body;
                }
            } finally {
                this.loadLock.release();
            }
            // As in syncCompany, downloads start only after loadLock has been released.
            applyResult(result);
            JSONObject failures = new JSONObject().put("failures", (JSONArray) result.getFirst());
            return ApiResponses.success(failures);
        } catch (Exception error) {
            Log.w("Sync", "The sync failed: " + error.getMessage());
            return ApiResponses.failure(DateFormats.unexpectedError());
        } finally {
            this.loading.set(false);
        }
    }

    /** The background sync's name for {@link #syncAll}. */
    public final JSONObject run(Function1<Object, Unit> callback) {
        return syncAll(callback);
    }

    /**
     * Fetches and stores every company in list order and returns Triple(errors, file names,
     * tracker); both callers hold loadLock while it runs. The tracker starts at ten units per
     * company plus one, e.g. 31 for three companies. Every path through a company advances it by
     * exactly ten: a failure calls advance with whatever is left, such as advance(7) after three
     * increments. Each error entry holds company_name and errors.
     */
    public final Triple syncCompanies(List<Pair<JSONObject, Boolean>> companies, Function1 callback) throws IOException, InterruptedException, JSONException {
        ProgressTracker tracker = new ProgressTracker((companies.size() * 10) + 1, callback);
        tracker.report();
        JSONArray errors = new JSONArray();
        ArrayList<String> downloadQueue = new ArrayList<>();
        // Cleared so a network error from an earlier run does not skip companies in this one.
        this.hadNetworkError = false;
        // Countries are written only when the fetch succeeds; a failed fetch skips that write and
        // does not stop the run.
        JSONArray countries = fetchArray("/api/countries/", "countries");
        if (countries != null) {
            this.database.runInTransaction(new OutboxSyncTask(this, countries, 3));
        }
        // Permission sections are fetched once, from the first company's endpoint, and saved as a
        // setting string; later companies do not fetch them again.
        if (!companies.isEmpty()) {
            // getString throws when the first company has no uuid, which ends the whole run in the
            // caller's catch block.
            JSONArray sections = fetchArray("/api/companies/" + companies.get(0).getFirst().getString("uuid") + "/permissions/", "sections");
            if (sections != null) {
                this.database.putSetting("permission_sections", sections.toString());
            }
        }
        for (Pair<JSONObject, Boolean> companyEntry : companies) {
            JSONObject company = companyEntry.getFirst();
            boolean owned = companyEntry.getSecond();
            tracker.companyName = company.optString("name");
            // Email verification is checked before each company; a failing check records the
            // verification message for that company and uses up its ten units.
            if (!this.api.isEmailVerified()) {
                errors.put(new JSONObject().put("company_name", company.optString("name")).put("errors", new JSONArray().put(ApiResponses.bilingualMessage("Verify your email address before you start using your account.", "أكّد بريدك الإلكتروني قبل أن تبدأ باستخدام حسابك."))));
                tracker.advance(10);
            } else if (this.hadNetworkError) {
                errors.put(new JSONObject().put("company_name", company.optString("name")).put("errors", new JSONArray().put(ApiResponses.unreachableError())));
                tracker.advance(10);
            } else {
                // Failure outcomes carry this empty list, so failed companies add no files to the
                // download queue.
                List noImages = CollectionsKt.emptyList();
                // A company entry without a uuid throws here, which aborts the run for every
                // company, not just this one.
                String companyUuid = company.getString("uuid");
                ApiResult apiResult = this.api.request("GET", QueryBuilder.concat("/api/companies/", companyUuid, "/read/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                if (apiResult.status == 0) {
                    this.hadNetworkError = true;
                }
                JSONObject data = apiResult.body.optJSONObject("data");
                SupplierHandler outcome;
                // Every branch of this block sets outcome before leaving it, either
                // by break or by falling through. The first value holds the errors for this
                // company, or null on success. The second holds the image file names to download.
                companySync:
                {
                    // A company counts as read only when success is true and data.company is an
                    // object. Missing permissions default to an empty object, which sends the
                    // company down the branch for companies without point-of-sale access.
                    if (apiResult.body.optBoolean("success") && data != null && data.optJSONObject("company") != null) {
                        JSONObject permissions = data.optJSONObject("permissions");
                        if (permissions == null) {
                            permissions = new JSONObject();
                        }
                        boolean activeSubscription = data.optBoolean("active_subscription");
                        JSONObject zatcaDetails = data.optJSONObject("zatca");
                        String zatca = zatcaDetails != null ? zatcaDetails.toString() : null;
                        this.database.runInTransaction(new CompanySaveTask(this, data, permissions, activeSubscription, owned, zatca, companyUuid));
                        tracker.increment();
                        // emptyCache becomes true when any entry of the point-of-sale array equals
                        // companies-point-of-sale-read; the loop checks every entry even after a
                        // match.
                        JSONArray pointOfSale = permissions.optJSONArray("point-of-sale");
                        boolean emptyCache;
                        if (pointOfSale != null) {
                            int length = pointOfSale.length();
                            emptyCache = false;
                            for (int i = 0; i < length; i++) {
                                if (Intrinsics.areEqual(pointOfSale.optString(i), "companies-point-of-sale-read")) {
                                    emptyCache = true;
                                }
                            }
                        } else {
                            emptyCache = false;
                        }
                        // Terminal data is synced only with an active subscription and that
                        // permission; otherwise the else branch near the end of this block runs.
                        if (activeSubscription && emptyCache) {
                            // The local terminal for this company is looked up by company_uuid;
                            // its stored JSON supplies the terminal uuid.
                            String terminalBody = this.database.queryString("SELECT data FROM terminals WHERE company_uuid = ?", companyUuid);
                            ApiResult terminalResult;
                            if (terminalBody != null) {
                                String existingTerminalUuid = new JSONObject(terminalBody).getString("uuid");
                                terminalResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", existingTerminalUuid, "/read/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                // A terminal deleted on the server is dropped locally once none of its invoices wait for upload.
                                if (terminalResult.status == 404 && this.database.queryLong("SELECT COUNT(*) FROM invoices WHERE terminal_uuid = ? AND uploaded = 0", existingTerminalUuid) == 0L) {
                                    // Clearing both locals makes the code below create a new
                                    // terminal in this same pass. If invoices are still waiting,
                                    // the 404 result is kept instead. The terminal-data check then
                                    // fails, and the company is reported with that response's
                                    // errors or a generic one.
                                    this.database.execute("DELETE FROM terminals WHERE company_uuid = ?", companyUuid);
                                    terminalResult = null;
                                    terminalBody = null;
                                }
                            } else {
                                terminalResult = null;
                            }
                            if (terminalBody == null) {
                                // A new terminal is requested with platform mobile; if that fails,
                                // nine units remain, since only the company save has been counted.
                                ApiResult createResult = this.api.request("POST", QueryBuilder.concat("/api/companies/", companyUuid, "/terminals/create/"), new JSONObject().put("platform", "mobile"), ApiClient.INTERACTIVE_TIMEOUT, null);
                                if (createResult.status == 0) {
                                    this.hadNetworkError = true;
                                }
                                JSONObject createdTerminal = createResult.body.optJSONObject("data");
                                JSONObject terminal = createdTerminal == null ? null : createdTerminal.optJSONObject("terminal");
                                if (!createResult.body.optBoolean("success") || terminal == null) {
                                    tracker.advance(9);
                                    JSONArray createErrors = createResult.body.optJSONArray("errors");
                                    if (createErrors == null) {
                                        createErrors = new JSONArray().put(DateFormats.unexpectedError());
                                    }
                                    outcome = new SupplierHandler(createErrors, noImages);
                                    break companySync;
                                }
                                // The created terminal is stored first, then read back through the
                                // same read endpoint an existing terminal uses, so both paths
                                // reach the check below with a read result.
                                this.database.execute("INSERT INTO terminals (company_uuid, uuid, number, data) VALUES (?, ?, ?, ?)", companyUuid, terminal.getString("uuid"), terminal.getInt("number"), terminal.toString());
                                terminalBody = terminal.toString();
                                terminalResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminal.getString("uuid"), "/read/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                            }
                            String terminalUuid = new JSONObject(terminalBody).getString("uuid");
                            tracker.increment();
                            // A missing read result is counted as a network error just like a
                            // status of 0.
                            if (terminalResult == null || terminalResult.status == 0) {
                                this.hadNetworkError = true;
                            }
                            JSONObject terminalData = terminalResult != null ? terminalResult.body.optJSONObject("data") : null;
                            // success, data, data.discount and data.terminal must all be present.
                            // Otherwise eight units remain, and the company fails with the read
                            // response's errors or a generic one.
                            if (terminalResult != null && terminalResult.body.optBoolean("success") && terminalData != null && terminalData.optJSONObject("discount") != null && terminalData.optJSONObject("terminal") != null) {
                                this.database.execute("UPDATE terminals SET data = ? WHERE company_uuid = ?", terminalData.getJSONObject("terminal").toString(), companyUuid);
                                this.database.execute("UPDATE companies SET discount = ? WHERE uuid = ?", terminalData.getJSONObject("discount").toString(), companyUuid);
                                tracker.increment();
                                // completedRequests is sampled under the client's lock before any
                                // list is fetched; the write step compares against this value to
                                // see whether another request finished in between.
                                ApiClient apiClient = this.api;
                                ReentrantLock lock = apiClient.lock;
                                lock.lock();
                                long completedSnapshot;
                                try {
                                    completedSnapshot = apiClient.completedRequests;
                                } finally {
                                    lock.unlock();
                                }
                                JSONArray items = fetchArray("/api/terminals/" + terminalUuid + "/items/get-all/?all=1", "items");
                                JSONArray categories = fetchArray("/api/terminals/" + terminalUuid + "/categories/get-all/", "categories");
                                JSONArray units = fetchArray("/api/terminals/" + terminalUuid + "/units/get-all/", "units");
                                JSONArray options = fetchArray("/api/terminals/" + terminalUuid + "/options/get-all/", "options");
                                ApiResult modifiersResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminalUuid, "/modifiers/get-all/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                if (modifiersResult.status == 0) {
                                    this.hadNetworkError = true;
                                }
                                JSONObject modifiersData = modifiersResult.body.optJSONObject("data");
                                JSONArray modifiers = modifiersResult.body.optBoolean("success") && modifiersData != null ? modifiersData.optJSONArray("modifiers") : null;
                                // For modifiers, nationalities, suppliers, expense categories and
                                // employees, a 403 without data becomes an empty array, so lacking
                                // that permission does not fail the company.
                                if (modifiers == null && modifiersResult.status == 403) {
                                    modifiers = new JSONArray();
                                }
                                JSONArray customers = fetchCustomers(terminalUuid);
                                ApiResult nationalitiesResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminalUuid, "/nationalities/get-all/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                if (nationalitiesResult.status == 0) {
                                    this.hadNetworkError = true;
                                }
                                JSONObject nationalitiesData = nationalitiesResult.body.optJSONObject("data");
                                JSONArray nationalities = nationalitiesResult.body.optBoolean("success") && nationalitiesData != null ? nationalitiesData.optJSONArray("nationalities") : null;
                                if (nationalities == null && nationalitiesResult.status == 403) {
                                    nationalities = new JSONArray();
                                }
                                ApiResult suppliersResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminalUuid, "/suppliers/get-all/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                if (suppliersResult.status == 0) {
                                    this.hadNetworkError = true;
                                }
                                JSONObject suppliersData = suppliersResult.body.optJSONObject("data");
                                JSONArray suppliers = suppliersResult.body.optBoolean("success") && suppliersData != null ? suppliersData.optJSONArray("suppliers") : null;
                                if (suppliers == null && suppliersResult.status == 403) {
                                    suppliers = new JSONArray();
                                }
                                String purchasesPath = "/api/terminals/" + terminalUuid + "/purchases/get-all/";
                                // Purchases, stock counts and expenses are fetched incrementally
                                // through fetchChanges, each under its own collection name in
                                // sync_marks.
                                ChangeSet purchaseChanges = fetchChanges(purchasesPath, companyUuid, "purchases", "purchases", "purchase_uuids");
                                ChangeSet stockCountChanges = fetchChanges(QueryBuilder.concat("/api/terminals/", terminalUuid, "/stock/counts/get-all/"), companyUuid, "stock_counts", "stock_counts", "stock_count_uuids");
                                ApiResult expenseCategoriesResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminalUuid, "/expenses/categories/get-all/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                if (expenseCategoriesResult.status == 0) {
                                    this.hadNetworkError = true;
                                }
                                JSONObject expenseCategoriesData = expenseCategoriesResult.body.optJSONObject("data");
                                JSONArray expenseCategories = expenseCategoriesResult.body.optBoolean("success") && expenseCategoriesData != null ? expenseCategoriesData.optJSONArray("expense_categories") : null;
                                if (expenseCategories == null && expenseCategoriesResult.status == 403) {
                                    expenseCategories = new JSONArray();
                                }
                                ChangeSet expenseChanges = fetchChanges(QueryBuilder.concat("/api/terminals/", terminalUuid, "/expenses/get-all/"), companyUuid, "expenses", "expenses", "expense_uuids");
                                ApiResult employeesResult = this.api.request("GET", QueryBuilder.concat("/api/terminals/", terminalUuid, "/employees/get-all/"), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                if (employeesResult.status == 0) {
                                    this.hadNetworkError = true;
                                }
                                JSONObject employeesData = employeesResult.body.optJSONObject("data");
                                JSONArray employees = employeesResult.body.optBoolean("success") && employeesData != null ? employeesData.optJSONArray("employees") : null;
                                if (employees == null && employeesResult.status == 403) {
                                    employees = new JSONArray();
                                }
                                // Every list and change set must be non-null; one failed fetch
                                // fails the whole company with seven units left, before anything
                                // from these lists is written.
                                if (items != null && categories != null && units != null && options != null && modifiers != null && customers != null && nationalities != null && suppliers != null && purchaseChanges != null && stockCountChanges != null && expenseCategories != null && expenseChanges != null && employees != null) {
                                    // Items and customers are written only when no other API
                                    // request has completed since the snapshot. On a mismatch the
                                    // snapshot is retaken, both lists are fetched again and the
                                    // loop repeats. Passes with attemptCount 0 to 2 are checked;
                                    // from the fourth pass expectedApiCalls is null and the write
                                    // is attempted without the check, so there are at most three
                                    // refetches.
                                    int attemptCount = 0;
                                    Map netChanges = null;
                                    while (netChanges == null) {
                                        ApiClient writeApi = this.api;
                                        Long expectedApiCalls = attemptCount < 3 ? Long.valueOf(completedSnapshot) : null;
                                        ReentrantLock writeLock = writeApi.lock;
                                        writeLock.lock();
                                        // awaitNanos releases the client lock while waiting and
                                        // returns the time left, so the loop ends once nothing is
                                        // pending or about 60 seconds have passed; the lock is
                                        // held again when the comparison below runs.
                                        try {
                                            // Wait up to a minute for the requests in flight to finish.
                                            for (long toNanos = TimeUnit.MILLISECONDS.toNanos(60000L); writeApi.getPendingRequests() > 0 && toNanos > 0L; toNanos = writeApi.requestsDone.awaitNanos(toNanos)) {
                                            }
                                            // Another request completed since the fetch, so the fetched data may be stale.
                                            if (expectedApiCalls != null && writeApi.completedRequests != expectedApiCalls.longValue()) {
                                                netChanges = null;
                                            } else {
                                                // The items write yields the map that is later
                                                // passed to SyncTask with argument 7; customers are
                                                // written in the same locked section.
                                                netChanges = (Map) this.database.runInTransaction(new StockSyncTask(this, companyUuid, items, 0));
                                                this.database.runInTransaction(new StockSyncTask(this, companyUuid, customers, 2));
                                            }
                                        } finally {
                                            writeLock.unlock();
                                        }
                                        if (netChanges == null) {
                                            ApiClient snapshotApi = this.api;
                                            ReentrantLock snapshotLock = snapshotApi.lock;
                                            snapshotLock.lock();
                                            try {
                                                completedSnapshot = snapshotApi.completedRequests;
                                            } finally {
                                                snapshotLock.unlock();
                                            }
                                            // The counter rises only on a mismatch; a failed
                                            // refetch of either list ends the company with seven
                                            // units left, before any other list is stored.
                                            attemptCount++;
                                            items = fetchArray("/api/terminals/" + terminalUuid + "/items/get-all/?all=1", "items");
                                            customers = fetchCustomers(terminalUuid);
                                            if (items == null || customers == null) {
                                                tracker.advance(7);
                                                JSONArray refetchErrors = new JSONArray().put(DateFormats.unexpectedError());
                                                outcome = new SupplierHandler(refetchErrors, noImages);
                                                break companySync;
                                            }
                                        }
                                    }
                                    // The four increments after these four stores, and the single
                                    // increments that follow, bring this company's total to
                                    // exactly ten units.
                                    queueStore("categories", companyUuid, categories);
                                    queueStore("units", companyUuid, units);
                                    queueStore("options", companyUuid, options);
                                    queueStore("modifiers", companyUuid, modifiers);
                                    tracker.increment();
                                    tracker.increment();
                                    tracker.increment();
                                    tracker.increment();
                                    queueStore("nationalities", companyUuid, nationalities);
                                    tracker.increment();
                                    queueStore("suppliers", companyUuid, suppliers);
                                    // A forbidden change set is passed to DatabaseWriteTask
                                    // instead of LocalChangeTask. An empty change set is not treated the
                                    // same way.
                                    if (purchaseChanges.forbidden) {
                                        this.database.runInTransaction(new DatabaseWriteTask(this, "purchases", companyUuid, "purchase", "purchases", 3));
                                    } else {
                                        this.database.runInTransaction(new LocalChangeTask(purchaseChanges, this, "purchases", companyUuid, "purchase", "purchases"));
                                    }
                                    if (stockCountChanges.forbidden) {
                                        this.database.runInTransaction(new DatabaseWriteTask(this, "stock_counts", companyUuid, "stock_count", "stock_counts", 3));
                                    } else {
                                        this.database.runInTransaction(new LocalChangeTask(stockCountChanges, this, "stock_counts", companyUuid, "stock_count", "stock_counts"));
                                    }
                                    queueStore("expense_categories", companyUuid, expenseCategories);
                                    if (expenseChanges.forbidden) {
                                        this.database.runInTransaction(new DatabaseWriteTask(this, "expenses", companyUuid, "expense", "expenses", 3));
                                    } else {
                                        this.database.runInTransaction(new LocalChangeTask(expenseChanges, this, "expenses", companyUuid, "expense", "expenses"));
                                    }
                                    // Built from the local table after expense_categories was
                                    // queued above, mapping each stored uuid to its JSON; when a
                                    // uuid repeats, the last row read wins.
                                    Map idToExpenseCategory = new HashMap();
                                    ArrayList<String> payloads = this.database.queryStrings("SELECT data FROM expense_categories WHERE company_uuid = ?", companyUuid);
                                    for (String categoryData : payloads) {
                                        JSONObject categoryJson = new JSONObject(categoryData);
                                        idToExpenseCategory.put(categoryJson.optString("uuid"), categoryJson);
                                    }
                                    this.database.runInTransaction(new SyncTask(this, companyUuid, idToExpenseCategory, 8));
                                    queueStore("employees", companyUuid, employees);
                                    // The map from the items write is applied after employees are
                                    // queued, and synced_at is then set to the current time.
                                    this.database.runInTransaction(new SyncTask(this, companyUuid, netChanges, 7));
                                    this.database.execute("UPDATE companies SET synced_at = ? WHERE uuid = ?", DateFormats.now(), companyUuid);
                                    tracker.increment();
                                    // Collects already uploaded sale invoices for this company in
                                    // rowid order, parsing each row's data column to skip other
                                    // types; try-with-resources closes the cursor even if parsing
                                    // throws.
                                    ArrayList<String> pendingUuids = new ArrayList<>();
                                    try (Cursor cursor = this.database.getReadableDatabase().rawQuery("SELECT uuid, data FROM invoices WHERE company_uuid = ? AND uploaded = 1 ORDER BY rowid", new String[]{companyUuid})) {
                                        while (cursor.moveToNext()) {
                                            if (Intrinsics.areEqual(new JSONObject(cursor.getString(1)).optString("type"), "sale")) {
                                                String saleUuid = cursor.getString(0);
                                                pendingUuids.add(saleUuid);
                                            }
                                        }
                                    }
                                    // Ask for the returned quantities in groups of at most 100 invoices.
                                    int uuidCount = pendingUuids.size();
                                    // The capacity is the ceiling of uuidCount / 100. For 250
                                    // uuids that is 3, and starts 0, 100 and 200 give groups of
                                    // 100, 100 and 50 before start 300 ends the loop. With no
                                    // uploaded sales, no group is made and no request is sent.
                                    ArrayList<List<String>> groups = new ArrayList<>((uuidCount / 100) + (uuidCount % 100 == 0 ? 0 : 1));
                                    int groupStart = 0;
                                    while (true) {
                                        int start = groupStart;
                                        int groupSize = 0;
                                        if (start < 0 || start >= uuidCount) {
                                            break;
                                        }
                                        if (100 <= uuidCount - start) {
                                            groupSize = 100;
                                        } else {
                                            groupSize = uuidCount - start;
                                        }
                                        ArrayList<String> group = new ArrayList<>(groupSize);
                                        for (int j = 0; j < groupSize; j++) {
                                            group.add(pendingUuids.get(j + start));
                                        }
                                        groups.add(group);
                                        groupStart = start + 100;
                                    }
                                    // Groups are requested in order; the first failed response
                                    // stops the remaining groups, while earlier groups stay
                                    // written and the company still counts as a success.
                                    for (List<String> uuids : groups) {
                                        ApiResult returnedResult = this.api.request("GET", "/api/terminals/" + terminalUuid + "/invoices/returned-quantities/?invoice_uuids=" + TextUtils.join(",", uuids), null, ApiClient.INTERACTIVE_TIMEOUT, null);
                                        if (returnedResult.status == 0) {
                                            this.hadNetworkError = true;
                                        }
                                        JSONObject returnedData = returnedResult.body.optJSONObject("data");
                                        JSONArray returnedInvoices = returnedData != null ? returnedData.optJSONArray("invoices") : null;
                                        if (!returnedResult.body.optBoolean("success") || returnedInvoices == null) {
                                            break;
                                        }
                                        this.database.runInTransaction(new StockSyncTask(this, companyUuid, returnedInvoices, 1));
                                    }
                                    tracker.increment();
                                    // File names come from the company image and from each item,
                                    // customer and employee; empty names are kept here and dropped
                                    // when the download queue is filled.
                                    String[] companyImage = {data.getJSONObject("company").optString("image")};
                                    List<String> imageFileNames = new ArrayList<>(Arrays.asList(companyImage));
                                    int itemCount = items.length();
                                    for (int i = 0; i < itemCount; i++) {
                                        imageFileNames.add(items.getJSONObject(i).optString("image"));
                                    }
                                    int customerCount = customers.length();
                                    for (int i = 0; i < customerCount; i++) {
                                        imageFileNames.add(customers.getJSONObject(i).optString("image"));
                                    }
                                    int employeeCount = employees.length();
                                    for (int i = 0; i < employeeCount; i++) {
                                        imageFileNames.add(employees.getJSONObject(i).optString("image"));
                                    }
                                    outcome = new SupplierHandler(null, imageFileNames);
                                } else {
                                    tracker.advance(7);
                                    JSONArray fetchErrors = new JSONArray().put(DateFormats.unexpectedError());
                                    outcome = new SupplierHandler(fetchErrors, noImages);
                                }
                            } else {
                                tracker.advance(8);
                                JSONArray terminalErrors = terminalResult != null ? terminalResult.body.optJSONArray("errors") : null;
                                if (terminalErrors == null) {
                                    terminalErrors = new JSONArray().put(DateFormats.unexpectedError());
                                }
                                outcome = new SupplierHandler(terminalErrors, noImages);
                            }
                        } else {
                            // Without an active subscription or the point-of-sale permission, the
                            // company gets the same OutboxSyncTask with argument 2 as unlisted
                            // companies in syncAll, and counts as a success with no files.
                            this.database.runInTransaction(new OutboxSyncTask(this, companyUuid, 2));
                            tracker.advance(9);
                            outcome = new SupplierHandler(null, noImages);
                        }
                    } else {
                        // An unreadable company uses up all ten units and reports the server's
                        // errors, or a generic error when the body has none.
                        tracker.advance(10);
                        JSONArray companyErrors = apiResult.body.optJSONArray("errors");
                        if (companyErrors == null) {
                            companyErrors = new JSONArray().put(DateFormats.unexpectedError());
                        }
                        outcome = new SupplierHandler(companyErrors, noImages);
                    }
                }
                // A company with errors adds only its error entry. A successful one adds each
                // non-empty file name not already queued, so a name shared by several companies is
                // downloaded once.
                if (outcome.primary != null) {
                    errors.put(new JSONObject().put("company_name", company.optString("name")).put("errors", (JSONArray) outcome.primary));
                } else {
                    Iterator it = ((List) outcome.secondary).iterator();
                    while (it.hasNext()) {
                        String imageFileName = (String) it.next();
                        if (imageFileName.length() > 0 && !downloadQueue.contains(imageFileName)) {
                            downloadQueue.add(imageFileName);
                        }
                    }
                }
            }
        }
        // The tracker is returned so applyResult can keep counting against the same total during
        // downloads.
        return new Triple(errors, downloadQueue, tracker);
    }
}
