/*
 * Drives the back-office bridge calls through PageHarness against the harness server, checking
 * both the answers and what reaches the server's store. Each test builds a fresh page, usually
 * makes a new company with shop, and then calls bridge methods by name, unwrapping the JSON
 * answers with ok or assertError. Uploads run in the background, so tests wait with settled or
 * allUploaded before reading the server. Some tests switch the connection mode to offline to keep
 * changes queued on the device, then back to hybrid. Device state is read straight from the app's
 * database as JSON in each table's data column.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back-office jobs (suppliers, customers, employees, expenses, purchases, stock) through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest {
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    /** Every queued change went up: nothing is left in the outbox. */
    private static void allUploaded(PageHarness page, String company) throws Exception {
        // Goes through settled, so rows that ended with upload errors are still returned and make
        // the count check fail with their JSON as the message.
        JSONArray left = settled(page, company);
        assertEquals(left.toString(), 0, left.length());
    }

    /** Signs a new user up and syncs down a new subscribed company in a time zone, as the company form makes one. */
    private static String shop(PageHarness page) throws Exception {
        // The nanoTime suffix keeps every sign-up email distinct, since each test signs a new user
        // up against the same class-wide server.
        page.call("signUp", "Test", "Owner", "owner" + System.nanoTime() + "@example.com", "secret-pass");
        String company = ok(page.call("createCompany", new JSONObject().put("name", "Shop").put("time_zone", "Asia/Riyadh")))
                .getJSONObject("company").getString("uuid");
        // The subscription is registered on the server before syncAll runs, so the sync pulls the
        // company down in that state.
        PageHarness.subscribe(company);
        ok(page.call("syncAll"));
        return company;
    }

    /**
     * Fixed bytes sent base64-encoded as an employee image and compared byte for byte with what
     * the server store keeps.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 0};

    /**
     * Ids made on the device; every create call here except createCompany and createCustomer
     * carries one in its payload.
     */
    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** The answer's data, failing with the answer when it is not a success. */
    private static JSONObject ok(Object answer) throws Exception {
        JSONObject result = (JSONObject) answer;
        // The whole answer is the assertion message, so a failed call shows its errors in the test
        // report.
        assertTrue(result.toString(), result.optBoolean("success"));
        return result.getJSONObject("data");
    }

    private static void assertError(String english, Object answer) throws Exception {
        JSONObject result = (JSONObject) answer;
        assertFalse(result.toString(), result.getBoolean("success"));
        // Compares only the English text of the first error; further errors and other languages
        // are not checked.
        assertEquals(english, result.getJSONArray("errors").getJSONObject(0).getString("en"));
    }

    /** Waits until the background upload has settled: no queued row left without upload errors. */
    private static JSONArray settled(PageHarness page, String company) throws Exception {
        // Polls for at most 20 seconds; past the deadline it returns whatever is still pending and
        // leaves the caller to fail on it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            JSONArray pending = (JSONArray) page.call("pendingChanges", company);
            boolean waiting = false;
            for (int i = 0; i < pending.length(); i++) {
                // A row with an empty upload_errors array is still waiting; a row with errors
                // counts as finished, so a failed upload also ends the wait.
                waiting |= pending.getJSONObject(i).getJSONArray("upload_errors").length() == 0;
            }
            // Returns as soon as nothing is waiting, including when the outbox is empty; otherwise
            // it sleeps 50 ms between polls.
            if (!waiting || System.currentTimeMillis() > deadline) return pending;
            Thread.sleep(50);
        }
    }

    private static List<JSONObject> onServer(String company, String collection) {
        // Reads the server store directly, so these lookups see only what uploads have already
        // delivered.
        return PageHarness.server().store().records(company, collection);
    }

    private static JSONObject onServer(String company, String collection, String uuid) {
        for (JSONObject record : onServer(company, collection)) {
            // Linear search by uuid; gives null when the record never reached the server or was
            // deleted there.
            if (uuid.equals(record.optString("uuid"))) return record;
        }
        return null;
    }

    /** A limited item with this stock and cost, uploaded. */
    private static String stockedItem(PageHarness page, String company, int quantity) throws Exception {
        String item = uuid();
        // Price 20 and cost 10 are what purchase lines without a cost fall back to; for example, 5
        // units give the 50.00 draft total in the payment-deletion test.
        ok(page.call("saveItem", company, "create", new JSONObject().put("uuid", item).put("name", "Flour")
                .put("price", "20").put("cost", "10").put("unlimited", false).put("quantity", quantity)));
        return item;
    }

    private static String supplier(PageHarness page, String company) throws Exception {
        String supplier = uuid();
        // An active supplier, which savePurchase needs because it refuses inactive ones.
        ok(page.call("saveSupplier", company, "create", new JSONObject().put("uuid", supplier).put("name", "Mill Co")));
        return supplier;
    }

    private static JSONObject localItem(PageHarness page, String item) throws Exception {
        // Reads the raw JSON in the items table's data column, which is the device's copy and not
        // the server's.
        return new JSONObject(page.app.getDatabase().queryString("SELECT data FROM items WHERE uuid = ?", item));
    }

    private static int localQuantity(PageHarness page, String item) throws Exception {
        return localItem(page, item).getInt("quantity");
    }

    @Test
    public void aSupplierIsSavedEditedAndDeleted() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        String mill = uuid();
        JSONObject created = ok(page.call("saveSupplier", c, "create", new JSONObject().put("uuid", mill)
                .put("name", " Mill Co ").put("email", "Sales@Mill.example")));
        // The padded name ' Mill Co ' comes back trimmed.
        assertEquals("Mill Co", created.getJSONObject("supplier").getString("name"));
        // The update sends only the phone number, and the upload check below shows that the email
        // set at create survives it.
        ok(page.call("saveSupplier", c, "update", new JSONObject().put("uuid", mill).put("phone_number", "0501234567")));
        allUploaded(page, c);
        JSONObject uploaded = onServer(c, "suppliers", mill);
        assertEquals("sales@mill.example", uploaded.getString("email"));
        assertEquals("0501234567", uploaded.getString("phone_number"));

        ok(page.call("deleteSupplier", c, mill));
        settled(page, c);
        assertNull(onServer(c, "suppliers", mill));
        // The first delete already removed the supplier from the device, so a second one reports
        // it not found.
        assertError("Supplier not found.", page.call("deleteSupplier", c, mill));
    }

    @Test
    public void aCustomerIsSavedEditedAndDeletedAndOneIsCreatedOnTheServerAtOnce() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        // Finds the Saudi country uuid in the device's countries table by matching its code inside
        // the stored JSON text.
        String sara = uuid(), saudi = page.app.getDatabase().queryString("SELECT uuid FROM countries WHERE data LIKE ?", "%\"code\":\"SA\"%");
        ok(page.call("saveCustomer", c, "create", new JSONObject().put("uuid", sara).put("first_name", "Sara").put("last_name", "Ali")));
        ok(page.call("saveCustomer", c, "update", new JSONObject().put("uuid", sara).put("email", "SARA@example.com").put("country_uuid", saudi)));
        settled(page, c);
        assertEquals("sara@example.com", onServer(c, "customers", sara).getString("email"));
        // The next sync keeps the customer's country as the app reads it.
        ok(page.call("syncCompany", c));
        assertEquals(saudi, new JSONObject(page.app.getDatabase().queryString("SELECT data FROM customers WHERE uuid = ?", sara))
                .getJSONObject("country").getString("uuid"));

        // createCustomer sends no uuid and no wait follows: the server record is read right after
        // the call, using the uuid from the answer.
        JSONObject omar = ok(page.call("createCustomer", c, new JSONObject().put("first_name", "Omar").put("last_name", "Said")))
                .getJSONObject("customer");
        assertEquals("Omar", onServer(c, "customers", omar.getString("uuid")).getString("first_name"));

        ok(page.call("deleteCustomer", c, sara));
        settled(page, c);
        assertNull(onServer(c, "customers", sara));
        // The customer is gone on the device after the delete, so deleting it again reports it not
        // found.
        assertError("Customer not found.", page.call("deleteCustomer", c, sara));
    }

    @Test
    public void anEmployeeIsSavedEditedAndDeleted() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        String huda = uuid();
        ok(page.call("saveEmployee", c, "create", new JSONObject().put("uuid", huda).put("first_name", "Huda")
                .put("last_name", "Nasser").put("email", "Huda@Example.com").put("job_title", "Cashier")
                .put("image_data", android.util.Base64.encodeToString(PNG, android.util.Base64.NO_WRAP)).put("image_name", "huda.png")));
        // Takes the first offered section and its first code, so the test does not depend on
        // particular section names.
        JSONObject sections = (JSONObject) page.call("permissionSections");
        String section = sections.keys().next(), code = sections.getJSONArray(section).getString(0);
        // Sends the same code twice, and the upload below holds it once; the salary '4500' is
        // stored as '4500.00'.
        ok(page.call("saveEmployee", c, "update", new JSONObject().put("uuid", huda).put("basic_salary", "4500")
                .put("permissions", new JSONObject().put(section, new JSONArray().put(code).put(code)))));
        allUploaded(page, c);
        JSONObject uploaded = onServer(c, "employees", huda);
        assertEquals("huda@example.com", uploaded.getString("email"));
        assertEquals("4500.00", uploaded.getString("basic_salary"));
        assertEquals(new JSONArray().put(code).toString(), uploaded.getJSONObject("permissions").getJSONArray(section).toString());
        // The image field is a /media/ path; stripping that prefix gives the key under which the
        // server store keeps the uploaded bytes.
        assertTrue(java.util.Arrays.equals(PNG, PageHarness.server().store().media(uploaded.getString("image").substring("/media/".length()))));

        assertError("Unknown permission: " + section + "-delete.", page.call("saveEmployee", c, "update", new JSONObject().put("uuid", huda)
                .put("permissions", new JSONObject().put(section, new JSONArray().put(section + "-delete")))));
        // An email change on update is refused, even though create accepted the address.
        assertError("The email of an employee cannot be changed.",
                page.call("saveEmployee", c, "update", new JSONObject().put("uuid", huda).put("email", "other@example.com")));
        ok(page.call("deleteEmployee", c, huda));
        settled(page, c);
        assertNull(onServer(c, "employees", huda));
    }

    @Test
    public void anEmployeeCannotChangeTheirOwnRecordNorGiveMoreThanTheyHave() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        // A fresh email per run, so the later sign-up with it resolves to this employee record.
        String email = "clerk" + System.nanoTime() + "@example.com", clerk = uuid();
        ok(page.call("saveEmployee", c, "create", new JSONObject().put("uuid", clerk).put("first_name", "Clerk").put("last_name", "One")
                .put("email", email).put("item_discount", true).put("item_discount_percentage_limit", "10")
                .put("permissions", new JSONObject().put("point-of-sale", new JSONArray().put("companies-point-of-sale-read")))));
        // Waits for the employee to upload before signing out, so the clerk's sign-up and syncAll
        // below find the record on the server.
        allUploaded(page, c);
        page.call("signOut");
        // Signing up with the employee's email makes the page act as the clerk, whose own limits
        // then govern the saves below.
        page.call("signUp", "Clerk", "One", email, "secret-pass");
        ok(page.call("syncAll"));
        // currentEmployee resolves the signed-in user to the clerk record created above.
        assertEquals(clerk, ((JSONObject) page.call("currentEmployee", c)).getString("uuid"));

        assertError("You cannot change your own employee record.",
                page.call("saveEmployee", c, "update", new JSONObject().put("uuid", clerk).put("job_title", "Manager")));
        assertError("You cannot change your own employee record.", page.call("deleteEmployee", c, clerk));
        // Within the clerk's own 10% (and the fixed limit every employee starts with) a 5% grant goes through; 15% does not.
        JSONObject hire = new JSONObject().put("first_name", "New").put("last_name", "Hire").put("item_discount", true)
                .put("item_discount_type", "percentage").put("item_discount_percentage_limit", "5");
        // Each attempt copies the hire template through toString, so the uuid and email puts never
        // change the shared template.
        ok(page.call("saveEmployee", c, "create", new JSONObject(hire.toString()).put("uuid", uuid()).put("email", "hire@example.com")));
        assertError("You cannot give item discounts beyond your own.", page.call("saveEmployee", c, "create", new JSONObject(hire.toString())
                .put("uuid", uuid()).put("email", "hire2@example.com").put("item_discount_percentage_limit", "15")));
        allUploaded(page, c);
        // Two employees reach the server, the clerk and the 5% hire; the refused 15% hire never
        // arrives.
        assertEquals(2, onServer(c, "employees").size());
    }

    @Test
    public void anExpenseWithAReceiptAndItsCategory() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        String rent = uuid(), expense = uuid();
        ok(page.call("saveExpenseCategory", c, "create", new JSONObject().put("uuid", rent).put("name", "Rent")));
        // The receipt bytes begin with a PDF header, which matches the .pdf name given below.
        String pdf = android.util.Base64.encodeToString("%PDF-1.4 receipt".getBytes(), android.util.Base64.NO_WRAP);
        JSONObject saved = ok(page.call("saveExpense", c, "create", new JSONObject().put("uuid", expense).put("category_uuid", rent)
                .put("date", "2025-03-01").put("subtotal", "100").put("tax_percentage", "15")
                .put("receipt_data", pdf).put("receipt_name", "march.pdf"))).getJSONObject("expense");
        // The total is worked out from subtotal and tax: 100 at 15% gives tax 15.00 and total
        // 115.00.
        assertEquals("115.00", saved.getString("total"));
        // The answer nests the category as an object, while the server copy below holds only
        // category_uuid.
        assertEquals(rent, saved.getJSONObject("category").getString("uuid"));
        allUploaded(page, c);
        JSONObject uploaded = onServer(c, "expenses", expense);
        assertEquals("100.00", uploaded.getString("subtotal"));
        assertEquals("115.00", uploaded.getString("total"));
        // The device keeps the server's copy, whose total is the one it worked out.
        JSONObject kept = new JSONObject(page.app.getDatabase().queryString("SELECT data FROM expenses WHERE uuid = ?", expense));
        // The stored copy also holds the tax of 15.00, a figure the save never sent.
        assertEquals("15.00", kept.getString("tax"));
        assertEquals("115.00", kept.getString("total"));
        assertEquals(rent, uploaded.getString("category_uuid"));
        // The receipt path maps to stored media the same way as the employee image, and its bytes
        // come back unchanged.
        assertEquals("%PDF-1.4 receipt", new String(PageHarness.server().store().media(uploaded.getString("receipt").substring("/media/".length()))));

        ok(page.call("deleteExpenseCategory", c, rent));
        // Deleting the category clears the expense's category on the device at once, before any
        // sync.
        assertTrue(new JSONObject(page.app.getDatabase().queryString("SELECT data FROM expenses WHERE uuid = ?", expense)).isNull("category"));
        ok(page.call("deleteExpense", c, expense));
        // Both deletes are awaited before checking that the category and the expense are gone from
        // the server.
        settled(page, c);
        assertNull(onServer(c, "expense_categories", rent));
        assertNull(onServer(c, "expenses", expense));
    }

    @Test
    public void anExpenseOrPurchaseWithoutADateIsDatedTodayWhereTheCompanyHasNoTimeZone() throws Exception {
        PageHarness page = new PageHarness();
        // The company comes from subscribedCompany instead of shop, so no time_zone is passed
        // here.
        String c = page.subscribedCompany();
        // The expected date is today in Asia/Riyadh, the zone the assertions require the app to
        // use for this company.
        String today = LocalDate.now(ZoneId.of("Asia/Riyadh")).toString();
        JSONObject saved = ok(page.call("saveExpense", c, "create", new JSONObject().put("uuid", uuid())
                .put("date", "").put("subtotal", "40").put("tax_percentage", "0"))).getJSONObject("expense");
        assertEquals(today, saved.getString("date"));
        JSONObject purchase = ok(page.call("savePurchase", c, "create", new JSONObject().put("uuid", uuid())
                .put("supplier_uuid", supplier(page, c)).put("items", new JSONArray().put(new JSONObject().put("uuid", uuid())
                .put("item_uuid", stockedItem(page, c, 0)).put("quantity", 1))))).getJSONObject("purchase");
        assertEquals(today, purchase.getString("date"));
    }

    @Test
    public void aCategoryDeletedBeforeItsUploadLeavesItsExpensesWithoutIt() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        // Offline keeps the changes on the device, so the category is created and deleted before
        // it ever reaches the server.
        page.call("setConnectionMode", "offline");
        String fuel = uuid(), trip = uuid();
        ok(page.call("saveExpenseCategory", c, "create", new JSONObject().put("uuid", fuel).put("name", "Fuel")));
        ok(page.call("saveExpense", c, "create", new JSONObject().put("uuid", trip).put("category_uuid", fuel)
                .put("date", "2025-03-02").put("subtotal", "40").put("tax_percentage", "0")));
        ok(page.call("deleteExpenseCategory", c, fuel));

        page.call("setConnectionMode", "hybrid");
        // Back in hybrid, the expense is edited and the queued changes are then awaited.
        ok(page.call("saveExpense", c, "update", new JSONObject().put("uuid", trip).put("paid_to", "Station")));
        allUploaded(page, c);
        assertEquals(0, onServer(c, "expense_categories").size());
        JSONObject uploaded = onServer(c, "expenses", trip);
        // The uploaded expense has no category: category_uuid is the empty string.
        assertEquals("", uploaded.getString("category_uuid"));
        assertEquals("Station", uploaded.getString("paid_to"));
    }

    @Test
    public void aPurchaseIsConfirmedPaidAndPartlyReturned() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        page.call("setConnectionMode", "offline");
        // Flour starts at 5 and sugar at 0; nothing uploads while the mode stays offline.
        String flour = stockedItem(page, c, 5), sugar = stockedItem(page, c, 0), mill = supplier(page, c);
        String purchase = uuid(), line = uuid();
        // 10 x 8.00 and 1 x 20.00, 10% off, 15% tax: 100.00 - 10.00 + 13.50.
        JSONObject draft = ok(page.call("savePurchase", c, "create", new JSONObject().put("uuid", purchase).put("supplier_uuid", mill)
                .put("discount_type", "percentage").put("discount_value", "10").put("items", new JSONArray()
                        .put(new JSONObject().put("uuid", line).put("item_uuid", flour).put("quantity", 10).put("cost", "8").put("tax_percentage", "15"))
                        .put(new JSONObject().put("uuid", uuid()).put("item_uuid", sugar).put("quantity", 1).put("cost", "20").put("tax_percentage", "15")))))
                .getJSONObject("purchase");
        assertEquals("103.50", draft.getString("total"));

        ok(page.call("confirmPurchase", c, purchase));
        // Confirming adds the bought units to stock: flour 5 + 10 = 15.
        assertEquals(15, localQuantity(page, flour));
        // The item's cost becomes the line cost after the purchase discount: 8.00 less 10% is
        // 7.20.
        assertEquals("7.20", localItem(page, flour).getString("cost"));
        JSONObject paid = ok(page.call("addPurchasePayment", c, purchase, new JSONObject().put("uuid", uuid())
                .put("method", "cash").put("amount", "50"))).getJSONObject("purchase");
        // The balance is total minus payments: 103.50 - 50.00 = 53.50.
        assertEquals("53.50", paid.getString("balance"));
        // Hybrid again before the return, so the allUploaded below covers every step queued while
        // offline.
        page.call("setConnectionMode", "hybrid");
        // 4 of the 10: 32.00 - 3.20 + 4.32.
        JSONObject returned = ok(page.call("addPurchaseReturn", c, purchase, new JSONObject().put("uuid", uuid())
                .put("items", new JSONArray().put(new JSONObject().put("purchase_item_uuid", line).put("quantity", 4)))))
                .getJSONObject("purchase");
        assertEquals("33.12", returned.getString("returned"));
        // The return lowers what is owed and takes units back out of stock: 53.50 - 33.12 = 20.38,
        // and flour 15 - 4 = 11.
        assertEquals("20.38", returned.getString("balance"));
        assertEquals(11, localQuantity(page, flour));

        allUploaded(page, c);
        JSONObject uploaded = onServer(c, "purchases", purchase);
        assertEquals("confirmed", uploaded.getString("status"));
        assertEquals("50.00", uploaded.getJSONArray("payments").getJSONObject(0).getString("amount"));
        assertEquals(4, uploaded.getJSONArray("returns").getJSONObject(0).getJSONArray("items").getJSONObject(0).getInt("quantity"));
        // The server's quantities match the device: flour 11, and sugar 0 + 1 = 1.
        assertEquals(11, onServer(c, "items", flour).getInt("quantity"));
        assertEquals(1, onServer(c, "items", sugar).getInt("quantity"));
        assertEquals(11, localQuantity(page, flour));
        // The next sync keeps the cost the confirmation set.
        ok(page.call("syncCompany", c));
        assertEquals("7.20", localItem(page, flour).getString("cost"));
    }

    private static JSONObject localPurchase(PageHarness page, String purchase) throws Exception {
        return new JSONObject(page.app.getDatabase().queryString("SELECT data FROM purchases WHERE uuid = ?", purchase));
    }

    /** The figures the app reads from a purchase (and its lines and returns) agree between two copies. */
    private static void sameFigures(JSONObject expected, JSONObject actual) throws Exception {
        // Header figures are compared as strings, so the two-decimal formatting is part of the
        // check.
        for (String key : new String[]{"subtotal", "discount", "tax", "total", "returned", "returned_tax", "paid", "refunded", "balance"}) {
            assertEquals(key, expected.getString(key), actual.getString(key));
        }
        JSONArray want = expected.getJSONArray("items"), got = actual.getJSONArray("items");
        assertEquals(want.length(), got.length());
        for (int i = 0; i < want.length(); i++) {
            // Line values go through get(...).toString(), so a quantity held as a number in one
            // copy and as text in the other still matches when both print the same.
            for (String key : new String[]{"uuid", "name", "quantity", "returned_quantity", "cost", "tax_percentage", "subtotal", "discount", "tax", "total"}) {
                // Lines and returns are matched by position, so both copies must keep them in the
                // same order.
                assertEquals("items[" + i + "]." + key, want.getJSONObject(i).get(key).toString(), got.getJSONObject(i).get(key).toString());
            }
        }
        want = expected.getJSONArray("returns");
        got = actual.getJSONArray("returns");
        assertEquals(want.length(), got.length());
        for (int i = 0; i < want.length(); i++) {
            for (String key : new String[]{"uuid", "subtotal", "discount", "tax", "total"}) {
                assertEquals("returns[" + i + "]." + key, want.getJSONObject(i).getString(key), got.getJSONObject(i).getString(key));
            }
        }
    }

    @Test
    public void aPaymentAfterThePurchaseWasUploadedIsCheckedAgainstTheServersBalance() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        // Both items start at 0 stock, and this test never goes offline.
        String flour = stockedItem(page, c, 0), sugar = stockedItem(page, c, 0), mill = supplier(page, c);
        String purchase = uuid(), line = uuid();
        // 3 x 7.33 at 15% and 1 x 12.05 at 5%, 12.5% off: 34.04 - 4.26 (2.75 + 1.51) + 3.42 (2.89 + 0.53) = 33.20.
        JSONObject draft = ok(page.call("savePurchase", c, "create", new JSONObject().put("uuid", purchase).put("supplier_uuid", mill)
                .put("discount_type", "percentage").put("discount_value", "12.5").put("items", new JSONArray()
                        .put(new JSONObject().put("uuid", line).put("item_uuid", flour).put("quantity", 3).put("cost", "7.33").put("tax_percentage", "15"))
                        .put(new JSONObject().put("uuid", uuid()).put("item_uuid", sugar).put("quantity", 1).put("cost", "12.05").put("tax_percentage", "5")))))
                .getJSONObject("purchase");
        assertEquals("33.20", draft.getString("total"));
        // The confirmed answer is kept to compare against both the device's stored copy and the
        // server's copy.
        JSONObject confirmed = ok(page.call("confirmPurchase", c, purchase)).getJSONObject("purchase");
        allUploaded(page, c);

        // The device now keeps the server's copy of the purchase: its figures are the ones the device worked out.
        JSONObject stored = localPurchase(page, purchase);
        assertEquals("confirmed", stored.getString("status"));
        sameFigures(confirmed, stored);
        sameFigures(confirmed, onServer(c, "purchases", purchase));
        // With no payments yet, the balance equals the 33.20 total.
        assertEquals("33.20", stored.getString("balance"));

        JSONObject paid = ok(page.call("addPurchasePayment", c, purchase, new JSONObject().put("uuid", uuid())
                .put("method", "cash").put("amount", "20"))).getJSONObject("purchase");
        // Paying 20.00 leaves 33.20 - 20.00 = 13.20.
        assertEquals("13.20", paid.getString("balance"));
        allUploaded(page, c);
        // The purchase is read afresh from the purchases table after the upload, so it shows the
        // payment.
        assertEquals("20.00", localPurchase(page, purchase).getString("paid"));
        assertEquals("13.20", localPurchase(page, purchase).getString("balance"));

        // 1 of the 3 back from the server's copy: 7.33 - 0.92 + 0.96 = 7.37, leaving 5.83.
        JSONObject returned = ok(page.call("addPurchaseReturn", c, purchase, new JSONObject().put("uuid", uuid())
                .put("items", new JSONArray().put(new JSONObject().put("purchase_item_uuid", line).put("quantity", 1)))))
                .getJSONObject("purchase");
        assertEquals("7.37", returned.getString("returned"));
        assertEquals("5.83", returned.getString("balance"));
        allUploaded(page, c);
        // Once uploaded, the return's figures agree on the device and on the server.
        sameFigures(returned, localPurchase(page, purchase));
        sameFigures(returned, onServer(c, "purchases", purchase));

        // One cent over the 5.83 balance is refused, and the message quotes the balance.
        assertError("The amount is more than the balance of 5.83.", page.call("addPurchasePayment", c, purchase,
                new JSONObject().put("uuid", uuid()).put("method", "cash").put("amount", "5.84")));
        // Paying exactly the balance brings it to 0.00, making paid 20.00 + 5.83 = 25.83.
        assertEquals("0.00", ok(page.call("addPurchasePayment", c, purchase, new JSONObject().put("uuid", uuid())
                .put("method", "card").put("amount", "5.83"))).getJSONObject("purchase").getString("balance"));
        allUploaded(page, c);
        JSONObject settledUp = localPurchase(page, purchase);
        assertEquals("25.83", settledUp.getString("paid"));
        assertEquals("0.00", settledUp.getString("balance"));
        assertEquals("0.00", onServer(c, "purchases", purchase).getString("balance"));
        // With nothing owed, even 0.01 is refused, with a different message from an over-balance
        // amount.
        assertError("Nothing is owed on this purchase.", page.call("addPurchasePayment", c, purchase,
                new JSONObject().put("uuid", uuid()).put("method", "cash").put("amount", "0.01")));
    }

    @Test
    public void aPaymentIsDeletedAndADraftPurchaseIsDeleted() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        // Offline until the answers are read, so they come from this device's own bookkeeping.
        page.call("setConnectionMode", "offline");
        // Items made by stockedItem cost 10, so lines without a cost are priced at 10.00 each.
        String flour = stockedItem(page, c, 0), mill = supplier(page, c);
        String confirmed = uuid(), draft = uuid(), payment = uuid();
        for (String p : new String[]{confirmed, draft}) {
            ok(page.call("savePurchase", c, "create", new JSONObject().put("uuid", p).put("supplier_uuid", mill)
                    .put("items", new JSONArray().put(new JSONObject().put("uuid", uuid()).put("item_uuid", flour).put("quantity", 2)))));
        }
        // The update replaces the draft's lines rather than adding to them: 5 x 10.00 gives 50.00.
        JSONObject edited = ok(page.call("savePurchase", c, "update", new JSONObject().put("uuid", draft).put("items", new JSONArray()
                .put(new JSONObject().put("uuid", uuid()).put("item_uuid", flour).put("quantity", 5))))).getJSONObject("purchase");
        assertEquals("50.00", edited.getString("total"));
        // Only the first purchase is confirmed and paid 20; the second stays a draft so it can be
        // deleted.
        ok(page.call("confirmPurchase", c, confirmed));
        ok(page.call("addPurchasePayment", c, confirmed, new JSONObject().put("uuid", payment).put("method", "cash").put("amount", "20")));
        page.call("setConnectionMode", "hybrid");
        // Deleting a confirmed purchase is refused even after returning to hybrid.
        assertError("A confirmed purchase cannot be deleted.", page.call("deletePurchase", c, confirmed));
        allUploaded(page, c);
        // The payment made offline reached the server with the purchase.
        assertEquals(1, onServer(c, "purchases", confirmed).getJSONArray("payments").length());

        // Deleting the payment shows at once in the returned purchase and, after upload, in the
        // server's copy.
        JSONObject after = ok(page.call("deletePurchasePayment", c, confirmed, payment)).getJSONObject("purchase");
        assertEquals(0, after.getJSONArray("payments").length());
        ok(page.call("deletePurchase", c, draft));
        allUploaded(page, c);
        assertEquals(0, onServer(c, "purchases", confirmed).getJSONArray("payments").length());
        assertNull(onServer(c, "purchases", draft));
    }

    @Test
    public void stockIsAdjustedAndCounted() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        String flour = stockedItem(page, c, 10), sugar = stockedItem(page, c, 3);
        // A negative quantity_change takes stock away: 10 - 2 = 8.
        ok(page.call("adjustStock", c, new JSONObject().put("uuid", uuid()).put("item_uuid", flour)
                .put("quantity_change", -2).put("note", "Torn bag")));
        assertEquals(8, localQuantity(page, flour));
        // The count sets stock to the counted number, so flour goes from 8 to 7; sugar is counted
        // at its current 3.
        ok(page.call("submitStockCount", c, new JSONObject().put("uuid", uuid()).put("items", new JSONArray()
                .put(new JSONObject().put("item_uuid", flour).put("counted_quantity", 7))
                .put(new JSONObject().put("item_uuid", sugar).put("counted_quantity", 3)))));
        assertEquals(7, localQuantity(page, flour));

        allUploaded(page, c);
        assertEquals(7, onServer(c, "items", flour).getInt("quantity"));
        assertEquals(3, onServer(c, "items", sugar).getInt("quantity"));
        // The count is uploaded as a single stock_counts record covering both lines.
        assertEquals(1, onServer(c, "stock_counts").size());
        assertEquals(7, localQuantity(page, flour));
        // The next sync keeps each counted line's item name and difference.
        ok(page.call("syncCompany", c));
        // Reads this company's stored count; its first line is the flour line, with a difference
        // of 7 - 8 = -1.
        JSONObject line = new JSONObject(page.app.getDatabase().queryString("SELECT data FROM stock_counts WHERE company_uuid = ?", c))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("Flour", line.getString("name"));
        assertEquals(-1, line.getInt("difference"));
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void aReturnOrPaymentBeyondWhatThePurchaseHoldsIsRefused() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        // Offline, so the refusals come from the device's own bookkeeping.
        page.call("setConnectionMode", "offline");
        String flour = stockedItem(page, c, 0), mill = supplier(page, c), purchase = uuid(), line = uuid();
        ok(page.call("savePurchase", c, "create", new JSONObject().put("uuid", purchase).put("supplier_uuid", mill)
                .put("items", new JSONArray().put(new JSONObject().put("uuid", line).put("item_uuid", flour).put("quantity", 3).put("cost", "10")))));
        // A template that returns all 3 units, copied for each call so every try gets its own
        // uuid.
        JSONObject back3 = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("purchase_item_uuid", line).put("quantity", 3)));
        // Returns and payments are both refused while the purchase is still a draft.
        assertError("Only a confirmed purchase can be returned.", page.call("addPurchaseReturn", c, purchase, new JSONObject(back3.toString()).put("uuid", uuid())));
        assertError("Confirm the purchase before paying it.",
                page.call("addPurchasePayment", c, purchase, new JSONObject().put("uuid", uuid()).put("method", "cash").put("amount", "1")));
        ok(page.call("confirmPurchase", c, purchase));
        // A purchase is confirmed only once, and a confirmed one also refuses edits.
        assertError("This purchase is already confirmed.", page.call("confirmPurchase", c, purchase));
        assertError("A confirmed purchase cannot be changed.", page.call("savePurchase", c, "update", new JSONObject().put("uuid", purchase).put("note", "x")));

        // 3 x 10.00 with no tax gives 30.00, so 30.01 is one cent too much.
        assertError("The amount is more than the balance of 30.00.",
                page.call("addPurchasePayment", c, purchase, new JSONObject().put("uuid", uuid()).put("method", "cash").put("amount", "30.01")));
        ok(page.call("addPurchasePayment", c, purchase, new JSONObject().put("uuid", uuid()).put("method", "cash").put("amount", "30")));
        // Returning 2 of the 3 leaves 1 returnable and stock at 0 + 3 - 2 = 1.
        ok(page.call("addPurchaseReturn", c, purchase, new JSONObject().put("uuid", uuid())
                .put("items", new JSONArray().put(new JSONObject().put("purchase_item_uuid", line).put("quantity", 2)))));
        assertError("You can return at most 1 of Flour.", page.call("addPurchaseReturn", c, purchase, new JSONObject(back3.toString()).put("uuid", uuid())));
        assertEquals(1, localQuantity(page, flour));
        // 30.00 bought and paid, 20.00 returned: the supplier owes 20.00 back.
        assertError("The amount is more than the 20.00 the supplier owes you.", page.call("addPurchasePayment", c, purchase,
                new JSONObject().put("uuid", uuid()).put("kind", "refund").put("method", "cash").put("amount", "20.01")));
        // An unknown payment uuid is refused.
        assertError("Payment not found.", page.call("deletePurchasePayment", c, purchase, uuid()));
    }

    @Test
    public void aReceiptWhoseBytesDoNotMatchItsTypeIsRefused() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        page.call("setConnectionMode", "offline");
        // The same PDF-headed bytes are sent under different names, and the name decides which
        // check applies.
        String pdf = android.util.Base64.encodeToString("%PDF-1.4 not a picture".getBytes(), android.util.Base64.NO_WRAP);
        JSONObject expense = new JSONObject().put("date", "2025-03-01").put("subtotal", "10").put("tax_percentage", "0")
                .put("receipt_data", pdf);
        // Named .png but not image content, so it is refused.
        assertError("This file is not a real image or PDF.",
                page.call("saveExpense", c, "create", new JSONObject(expense.toString()).put("uuid", uuid()).put("receipt_name", "bill.png")));
        // An .exe name gets a type error instead.
        assertError("The receipt must be an image or a PDF.",
                page.call("saveExpense", c, "create", new JSONObject(expense.toString()).put("uuid", uuid()).put("receipt_name", "bill.exe")));
        ok(page.call("saveExpense", c, "create", new JSONObject(expense.toString()).put("uuid", uuid()).put("receipt_name", "bill.pdf")));
        // Only the accepted .pdf expense is queued; the refused saves added nothing to the outbox.
        assertEquals(1, ((JSONArray) page.call("pendingChanges", c)).length());
    }

    @Test
    public void stockRulesRefuseWhatWouldMoveNothingOrCannotBeCounted() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        page.call("setConnectionMode", "offline");
        // Flour starts at 4; water has unlimited stock, so it has no count to move.
        String flour = stockedItem(page, c, 4), water = uuid();
        ok(page.call("saveItem", c, "create", new JSONObject().put("uuid", water).put("name", "Water").put("price", "1").put("unlimited", true)));
        JSONObject adjustment = new JSONObject().put("item_uuid", flour).put("quantity_change", 3).put("note", "Found");
        // A note of only whitespace counts as missing.
        assertError("Write the reason for the adjustment.", page.call("adjustStock", c, new JSONObject(adjustment.toString()).put("uuid", uuid()).put("note", " ")));
        // A zero change is refused; only the failure is checked, not its message.
        assertFalse(((JSONObject) page.call("adjustStock", c, new JSONObject(adjustment.toString()).put("uuid", uuid()).put("quantity_change", 0))).getBoolean("success"));
        assertError("This item has unlimited stock, so its stock cannot be adjusted.",
                page.call("adjustStock", c, new JSONObject(adjustment.toString()).put("uuid", uuid()).put("item_uuid", water)));
        // Listing the same item twice in one count is refused, and the message names the item.
        assertError("Flour is listed twice.", page.call("submitStockCount", c, new JSONObject().put("uuid", uuid()).put("items", new JSONArray()
                .put(new JSONObject().put("item_uuid", flour).put("counted_quantity", 1))
                .put(new JSONObject().put("item_uuid", flour).put("counted_quantity", 2)))));
        // A negative counted quantity is refused.
        assertFalse(((JSONObject) page.call("submitStockCount", c, new JSONObject().put("uuid", uuid()).put("items", new JSONArray()
                .put(new JSONObject().put("item_uuid", flour).put("counted_quantity", -1))))).getBoolean("success"));
        // None of the refused calls changed flour's stock of 4.
        assertEquals(4, localQuantity(page, flour));
    }

    @Test
    public void deletesOfUnknownOrStillUsedRecordsAreRefused() throws Exception {
        PageHarness page = new PageHarness();
        String c = shop(page);
        page.call("setConnectionMode", "offline");
        String flour = stockedItem(page, c, 0), mill = supplier(page, c);
        ok(page.call("savePurchase", c, "create", new JSONObject().put("uuid", uuid()).put("supplier_uuid", mill)
                .put("items", new JSONArray().put(new JSONObject().put("uuid", uuid()).put("item_uuid", flour).put("quantity", 1)))));
        // A supplier with a purchase cannot be deleted, only made inactive.
        assertError("This supplier has purchases and cannot be deleted. Make it inactive instead.", page.call("deleteSupplier", c, mill));
        ok(page.call("saveSupplier", c, "update", new JSONObject().put("uuid", mill).put("active", false)));
        // Once inactive, the supplier cannot take new purchases.
        assertError("This supplier is inactive.", page.call("savePurchase", c, "create", new JSONObject().put("uuid", uuid()).put("supplier_uuid", mill)
                .put("items", new JSONArray().put(new JSONObject().put("uuid", uuid()).put("item_uuid", flour).put("quantity", 1)))));
        // Each delete of a random uuid reports its own not-found message.
        assertError("Expense not found.", page.call("deleteExpense", c, uuid()));
        assertError("Category not found.", page.call("deleteExpenseCategory", c, uuid()));
        assertError("Employee not found.", page.call("deleteEmployee", c, uuid()));
        assertError("Customer not found.", page.call("deleteCustomer", c, uuid()));
        assertError("Purchase not found.", page.call("deletePurchase", c, uuid()));
        // The count stays at what the accepted writes queued, so none of the refused calls added
        // to the outbox.
        assertEquals(3, ((JSONArray) page.call("pendingChanges", c)).length());
    }
}
