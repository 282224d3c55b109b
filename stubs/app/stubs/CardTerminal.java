/*
 * Stand-in for the card payment terminal on USB: a CDC-ACM serial device (a control interface and
 * a data interface with a bulk IN and a bulk OUT endpoint) that speaks the ECR protocol written
 * down in PaymentTerminalService's companion:
 *     STX | field 0 | FS | field 1 | ... | ETX | LRC (XOR of the bytes after STX up to ETX)
 * and the single unframed byte ENQ, which asks for the last answer.
 * It is plugged in through Robolectric's ShadowUsbManager; its bytes travel through
 * CardTerminalConnection, the shadow of UsbDeviceConnection (OUT feeds the terminal, IN reads its
 * answers). It hears nothing until the host sets 115200 baud 8N1 and raises DTR.
 *
 * It keeps its own state: its terminal id once registered (A0), the purchases it approved (A1)
 * and what was refunded of each (A2), the request on its screen waiting for a card, and its last
 * answer with whether the host has read it. ENQ is answered with E1 while a request is on the
 * screen, with the last answer while the host has not read it, else with E0. An answer counts as
 * sent once the host has read its last byte; one that is ready while no connection is open, or
 * that is lost on the cable, waits for ENQ.
 * What a test sets: which amounts the card issuer declines, whether the customer presents the card
 * at once or only when presentCard() is called, whether the next answer is lost on the cable, and
 * whether the user allows the app to use the device (UsbPermissionDialog).
 */
package app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CardTerminal {
    static final byte STX = 0x02, ETX = 0x03, ENQ = 0x05, FS = 0x1C;
    /** pid.codes' vendor id and one of its product ids kept for tests. */
    public static final int VENDOR_ID = 0x1209, PRODUCT_ID = 0x0007;
    public static final String PORT = "usb:1209:7";
    static final int DATA_INTERFACE = 1, IN_ADDRESS = 0x81, OUT_ADDRESS = 0x02;

    /** The terminals plugged in, by device name, for the connection shadow to find. */
    static final Map<String, CardTerminal> PLUGGED = new ConcurrentHashMap<>();

    public final UsbDevice device;
    private final Context context;

    // What the test sets.
    private final Set<Long> declinedCents = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean cardOnRequest;
    private volatile boolean loseNextAnswer;
    volatile boolean userAllows = true;
    volatile boolean dataInterfaceTaken;

    // The terminal's own state.
    private String terminalId;
    private int nextRrn = 100_000;
    private final Map<String, Long> purchases = new HashMap<>();
    private final Map<String, Long> refunded = new HashMap<>();
    private List<String> onScreen;
    private byte[] lastAnswer;
    private boolean lastAnswerSent = true;
    /** Every request frame it heard, in order, and the ENQs as ["ENQ"]. */
    public final List<List<String>> heard = Collections.synchronizedList(new ArrayList<>());

    // The line.
    private int baud;
    private String lineCoding = "";
    private boolean dtr;
    private int openConnections;
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ArrayDeque<Outgoing> toHost = new ArrayDeque<>();

    private static final class Outgoing {
        final byte[] bytes;
        final boolean answer;
        int position;

        Outgoing(byte[] bytes, boolean answer) {
            this.bytes = bytes;
            this.answer = answer;
        }
    }

    private CardTerminal(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    /** Plugs a terminal in; allowed says whether the app already holds the user's USB grant for it. */
    public static CardTerminal plugIn(Context context, boolean allowed) {
        UsbEndpoint notify = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10);
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{notify});
        UsbEndpoint in = new UsbEndpoint(IN_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(OUT_ADDRESS, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(DATA_INTERFACE, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "ECR", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/007", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Test", "Card terminal", "1.00",
                new UsbConfiguration[]{configuration}, "T0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "T0001";
                    }
                });
        CardTerminal terminal = new CardTerminal(context, device);
        // One terminal at a time; one left from an earlier test is gone with its test's USB manager.
        PLUGGED.clear();
        PLUGGED.put(device.getDeviceName(), terminal);
        shadowOf(manager(context)).addOrUpdateUsbDevice(device, allowed);
        return terminal;
    }

    /** Pulls the cable out. */
    public void unplug() {
        PLUGGED.remove(device.getDeviceName());
        shadowOf(manager(context)).removeUsbDevice(device);
    }

    /** The card issuer declines purchases of this amount ("12.50"). */
    public void declineAmount(String amount) {
        declinedCents.add(new java.math.BigDecimal(amount).movePointRight(2).longValueExact());
    }

    /** The customer presents the card only when presentCard() is called; until then the request stays on the screen. */
    public void cardOnRequest() {
        cardOnRequest = true;
    }

    /** The next answer is lost on the cable: the terminal has made it but the host never reads it. */
    public void loseNextAnswer() {
        loseNextAnswer = true;
    }

    /** Whether the user allows the app to use the terminal when the app asks (UsbPermissionDialog). */
    public void userAllows(boolean allows) {
        userAllows = allows;
    }

    /** Another program holds the data interface, so a claim of it fails. */
    public void dataInterfaceTaken(boolean taken) {
        dataInterfaceTaken = taken;
    }

    /** Waits (real time) until a request is on the screen. */
    public void awaitOnScreen() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (this) {
                if (onScreen != null) return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No request reached the terminal's screen");
    }

    /** The customer presents the card for the request on the screen. */
    public synchronized void presentCard() {
        if (onScreen == null) throw new AssertionError("No request is on the terminal's screen");
        List<String> request = onScreen;
        onScreen = null;
        answer(complete(request));
    }

    public synchronized String terminalId() {
        return terminalId;
    }

    static UsbManager manager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // ---- The line, as CardTerminalConnection drives it ----

    synchronized void opened() {
        openConnections++;
    }

    /** Bytes not read by the host when it closes its connection are dropped; an answer among them stays unsent. */
    synchronized void closed() {
        openConnections--;
        if (openConnections == 0) {
            toHost.clear();
            fromHost.reset();
        }
    }

    synchronized void setLineCoding(byte[] data) {
        if (data == null || data.length < 7) return;
        baud = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        lineCoding = data[4] + "/" + data[5] + "/" + data[6];
    }

    synchronized void setControlLines(int value) {
        dtr = (value & 1) != 0;
    }

    /** Bytes from the host on the OUT endpoint. */
    synchronized void receive(byte[] buffer, int offset, int length) {
        // Wrong speed or framing garbles everything; without DTR the terminal does not listen.
        if (baud != 115_200 || !lineCoding.equals("0/0/8") || !dtr) return;
        fromHost.write(buffer, offset, length);
        byte[] bytes = fromHost.toByteArray();
        int start = 0;
        while (start < bytes.length) {
            if (bytes[start] == ENQ) {
                heard.add(List.of("ENQ"));
                enquiry();
                start++;
                continue;
            }
            if (bytes[start] != STX) {
                start++;
                continue;
            }
            int end = start + 1;
            while (end < bytes.length && bytes[end] != ETX) end++;
            if (end + 1 >= bytes.length) break;
            byte check = 0;
            for (int i = start + 1; i <= end; i++) check ^= bytes[i];
            List<String> fields = Arrays.asList(new String(bytes, start + 1, end - start - 1, StandardCharsets.UTF_8)
                    .split(String.valueOf((char) FS), -1));
            if (check == bytes[end + 1] && fields.get(0).matches("[A-Z]\\d")) {
                heard.add(fields);
                request(fields);
            }
            start = end + 2;
        }
        fromHost.reset();
        fromHost.write(bytes, start, bytes.length - start);
    }

    /** Bytes for the host on the IN endpoint; -1 when there are none. */
    synchronized int send(byte[] buffer, int offset, int length) {
        int count = 0;
        while (count < length && !toHost.isEmpty()) {
            Outgoing head = toHost.peek();
            int n = Math.min(length - count, head.bytes.length - head.position);
            System.arraycopy(head.bytes, head.position, buffer, offset + count, n);
            head.position += n;
            count += n;
            if (head.position == head.bytes.length) {
                toHost.poll();
                if (head.answer) lastAnswerSent = true;
            }
        }
        return count == 0 ? -1 : count;
    }

    // ---- The protocol ----

    private void enquiry() {
        if (onScreen != null) {
            write(frame(List.of("E1")), false);
        } else if (lastAnswer != null && !lastAnswerSent) {
            write(lastAnswer, true);
        } else {
            write(frame(List.of("E0")), false);
        }
    }

    private void request(List<String> fields) {
        // A request that comes while another is on the screen goes unheard.
        if (onScreen != null) return;
        String code = fields.get(0);
        if (code.equals("A0")) {
            if (fields.size() != 2) {
                answer(new String[]{"A0", "30", "Format error", ""});
                return;
            }
            if (terminalId == null) terminalId = "70000001";
            answer(new String[]{"A0", "00", "Registered", terminalId});
            return;
        }
        if (code.equals("A1") || code.equals("A2")) {
            if (cardOnRequest) {
                onScreen = fields;
                return;
            }
            answer(complete(fields));
            return;
        }
        answer(new String[]{code, "12", "Invalid transaction"});
    }

    /** The answer to a money request, once the card is presented. */
    private String[] complete(List<String> fields) {
        String code = fields.get(0);
        boolean purchase = code.equals("A1");
        String[] answer = new String[purchase ? 36 : 38];
        Arrays.fill(answer, "");
        answer[0] = code;
        int expected = purchase ? 3 : 4;
        String amount = fields.size() == expected ? fields.get(1) : "";
        String ecr = fields.size() == expected ? fields.get(expected - 1) : "";
        if (!amount.matches("\\d{12}") || !ecr.matches("\\d{12}") || !purchase && !fields.get(2).matches("\\d{6,20}")) {
            answer[1] = "30";
            answer[2] = "Format error";
            return answer;
        }
        long cents = Long.parseLong(amount);
        String rrn = String.format("%012d", nextRrn++);
        String[] result = approval(code, cents, purchase ? null : fields.get(2));
        answer[1] = result[0];
        answer[2] = result[1];
        boolean approved = result[0].equals("000");
        LocalDateTime now = LocalDateTime.now();
        if (purchase) {
            answer[4] = "************4242";
            answer[5] = amount;
            answer[6] = "Test acquirer";
            answer[7] = String.format("%06d", nextRrn % 1_000_000);
            answer[8] = now.format(DateTimeFormatter.ISO_LOCAL_DATE);
            answer[9] = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            answer[10] = rrn;
            answer[11] = approved ? String.format("%06d", nextRrn % 999_983) : "";
            answer[12] = terminalId == null ? "" : terminalId;
            answer[13] = "M0001";
            answer[15] = "A0000000031010";
            answer[24] = "contactless";
            answer[25] = "5411";
            answer[27] = "VISA";
            answer[29] = "1.0";
            answer[30] = "no CVM";
            answer[31] = "Test merchant";
            answer[32] = "Test street 1";
            answer[35] = ecr;
            if (approved) purchases.put(rrn, cents);
        } else {
            answer[5] = amount;
            answer[6] = fields.get(2);
            answer[7] = rrn;
            answer[8] = "Test acquirer";
            answer[14] = terminalId == null ? "" : terminalId;
            answer[15] = "M0001";
            answer[27] = "5411";
            answer[29] = "VISA";
            answer[31] = "1.0";
            answer[33] = "Test merchant";
            answer[34] = "Test street 1";
            answer[37] = ecr;
            if (approved) refunded.merge(fields.get(2), cents, Long::sum);
        }
        return answer;
    }

    /** [response code, text]: what the issuer says to this purchase or refund. */
    private String[] approval(String code, long cents, String originalRrn) {
        if (terminalId == null) return new String[]{"12", "Terminal not registered"};
        if (cents <= 0) return new String[]{"13", "Invalid amount"};
        if (code.equals("A1")) {
            return declinedCents.contains(cents) ? new String[]{"05", "Do not honour"} : new String[]{"000", "Approved"};
        }
        Long charged = purchases.get(originalRrn);
        if (charged == null) return new String[]{"25", "Original transaction not found"};
        if (refunded.getOrDefault(originalRrn, 0L) + cents > charged) return new String[]{"13", "Refund exceeds the purchase"};
        return new String[]{"000", "Approved"};
    }

    private void answer(String[] fields) {
        lastAnswer = frame(Arrays.asList(fields));
        lastAnswerSent = false;
        if (loseNextAnswer) {
            loseNextAnswer = false;
            return;
        }
        // With no connection open nobody reads the IN endpoint: the answer waits for ENQ.
        if (openConnections > 0) write(lastAnswer, true);
    }

    private void write(byte[] bytes, boolean answer) {
        toHost.add(new Outgoing(bytes, answer));
    }

    static byte[] frame(List<String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) out.write(FS);
            out.writeBytes(fields.get(i).getBytes(StandardCharsets.UTF_8));
        }
        out.write(ETX);
        byte[] bytes = out.toByteArray();
        byte check = 0;
        for (int i = 1; i < bytes.length; i++) check ^= bytes[i];
        out.write(check);
        return out.toByteArray();
    }
}
