/*
 * Runs one of three background jobs, chosen by the kind field with a target of the matching type:
 * asking an IppClient for its printer, creating a temporary PDF in the driver activity's cache
 * directory, or finding printers on the local network. create rebuilds an instance with the same
 * kind and target for each run, and invoke runs it at once and returns what invokeSuspend returns.
 * The scan lists every other host address on each active IPv4 subnet from /22 to /30, probes every
 * host twice in parallel on a 128-thread pool, asks the first group of responders for their
 * details and returns InstalledPrinter entries, IPP entries first. If any probe throws, the whole
 * scan throws after the pool is shut down.
 */
package app.printer;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.webview.AppContext;
import app.webview.ProbeCallable;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Serves three tasks chosen by kind: 0 calls findPrinter, 1 creates a temporary PDF file,
 * and any other value scans the local network.
 */
public final class PrinterProbeTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Kind 0 goes with an IppClient target, 1 with a PrinterDriver and anything else with an
     * AppContext; the casts in create and invokeSuspend fail if they do not match.
     */
    public final int kind;
    public final Object target;

    public PrinterProbeTask(Object target, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.target = target;
    }

    /** The network scan (kind 2) for the printers' hold on the app. */
    public PrinterProbeTask(AppContext appContext) {
        this(appContext, null, 2);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // All three branches behave the same; the switch only mirrors the one in create.
        switch (this.kind) {
            case 0:
                return ((PrinterProbeTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((PrinterProbeTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PrinterProbeTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (this.kind) {
            case 0:
                // The new instance keeps this kind and target and differs only in its completion.
                return new PrinterProbeTask((IppClient) this.target, completion, 0);
            case 1:
                return new PrinterProbeTask((PrinterDriver) this.target, completion, 1);
            default:
                return new PrinterProbeTask((AppContext) this.target, completion, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            switch (this.kind) {
                case 0:
                    ResultKt.throwOnFailure(result);
                    // The task's value is whatever findPrinter returns.
                    return ((IppClient) this.target).findPrinter();
                case 1:
                    ResultKt.throwOnFailure(result);
                    // createTempFile puts a random part between the prefix and the .pdf suffix, so
                    // repeated calls give distinct files.
                    return File.createTempFile("lumen-print", ".pdf", ((PrinterDriver) this.target).activity.getCacheDir());
                default: {
                    ResultKt.throwOnFailure(result);
                    AppContext appContext = (AppContext) this.target;
                    ArrayList<String> subnetHosts = new ArrayList<>();
                    List hosts = subnetHosts;
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    // With no interface list the host list stays empty, no probes are sent and the
                    // scan returns an empty list.
                    if (networkInterfaces != null) {
                        for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                            // Interfaces that are down, and loopback interfaces, add no hosts.
                            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                                    InetAddress address = interfaceAddress.getAddress();
                                    // Only IPv4 addresses are used; IPv6 addresses on the same
                                    // interface are passed over.
                                    Inet4Address inet4Address = address instanceof Inet4Address ? (Inet4Address) address : null;
                                    if (inet4Address != null) {
                                        short networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
                                        // Only prefixes /22 to /30 are scanned: /22 gives 1022
                                        // host offsets and /30 gives 2, while /21 and wider, /31
                                        // and /32 are skipped.
                                        if (22 <= networkPrefixLength && networkPrefixLength < 31) {
                                            byte[] bytes = inet4Address.getAddress();
                                            int ip = ((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8) | (bytes[3] & 255);
                                            int network = ip & (-1) << (32 - networkPrefixLength);
                                            int offset = 1;
                                            // For /24 this is 254, so offsets 1 to 254 cover .1 to
                                            // .254 and leave out the network (.0) and broadcast
                                            // (.255) addresses.
                                            int lastOffset = (1 << (32 - networkPrefixLength)) - 2;
                                            // Every host address of the subnet except this device's own.
                                            if (lastOffset >= 1) {
                                                while (true) {
                                                    int candidate = network | offset;
                                                    // Skipping this device's own address leaves 253
                                                    // candidates on a /24.
                                                    if (candidate != ip) {
                                                        StringBuilder builder = new StringBuilder();
                                                        // Turns the int back into dotted form; masking with
                                                        // 255 after each shift drops the sign bits that >>
                                                        // brings in on negative values.
                                                        builder.append((candidate >> 24) & 255);
                                                        builder.append('.');
                                                        builder.append((candidate >> 16) & 255);
                                                        builder.append('.');
                                                        builder.append((candidate >> 8) & 255);
                                                        builder.append('.');
                                                        builder.append(candidate & 255);
                                                        subnetHosts.add(builder.toString());
                                                    }
                                                    if (offset == lastOffset) {
                                                        break;
                                                    }
                                                    offset++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Removes hosts listed twice, such as two interfaces on the same subnet,
                        // keeping first-seen order.
                        hosts = CollectionsKt.toList(new LinkedHashSet<>(hosts));
                    }
                    // Every probe is submitted before any result is awaited, so up to 128 run at
                    // once.
                    ExecutorService pool = Executors.newFixedThreadPool(128);
                    ArrayList printers;
                    try {
                        ArrayList ippProbes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(hosts, 10));
                        for (String host : (List<String>) hosts) {
                            // Hosts whose kind 0 probe returns true are later listed as IPP
                            // printers.
                            Future future = pool.submit(new PrinterProbe(appContext, host, 0));
                            ippProbes.add(new Pair(host, future));
                        }
                        ArrayList rawProbes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(hosts, 10));
                        for (String host : (List<String>) hosts) {
                            // Hosts whose kind 1 probe returns true are listed as port 9100
                            // printers unless they also answered the first probe.
                            Future future = pool.submit(new PrinterProbe(appContext, host, 1));
                            rawProbes.add(new Pair(host, future));
                        }
                        ArrayList ippHosts = new ArrayList<>();
                        for (Object item : ippProbes) {
                            Pair probe = (Pair) item;
                            String host = (String) probe.getFirst();
                            // get blocks in submission order; a probe that threw makes get throw
                            // an ExecutionException, which ends the whole scan.
                            if ((Boolean) ((Future) probe.getSecond()).get()) {
                                ippHosts.add(host);
                            }
                        }
                        ArrayList rawHosts = new ArrayList<>();
                        for (Object item : rawProbes) {
                            Pair probe = (Pair) item;
                            String host = (String) probe.getFirst();
                            if ((Boolean) ((Future) probe.getSecond()).get()) {
                                rawHosts.add(host);
                            }
                        }
                        ArrayList infoQueries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ippHosts, 10));
                        for (Object item : ippHosts) {
                            String host = (String) item;
                            // Detail queries go only to hosts that answered the first probe, again
                            // in parallel on the same pool.
                            Future future = pool.submit(new ProbeCallable(2, host));
                            infoQueries.add(new Pair(host, future));
                        }
                        printers = new ArrayList<>();
                        for (Object item : infoQueries) {
                            Pair probe = (Pair) item;
                            String host = (String) probe.getFirst();
                            IppResponse ippResponse = (IppResponse) ((Future) probe.getSecond()).get();
                            String name;
                            // The name is the first printer-make-and-model, else printer-info,
                            // else printer-name, else the host itself; a null response falls
                            // straight through to the host.
                            if (ippResponse == null || (name = (String) CollectionsKt.firstOrNull(ippResponse.getStrings("printer-make-and-model"))) == null) {
                                if (ippResponse != null) {
                                    name = (String) CollectionsKt.firstOrNull(ippResponse.getStrings("printer-info"));
                                } else {
                                    name = null;
                                }
                                if (name == null) {
                                    if (ippResponse != null) {
                                        name = (String) CollectionsKt.firstOrNull(ippResponse.getStrings("printer-name"));
                                    } else {
                                        name = null;
                                    }
                                }
                            }
                            // The false flag marks entries found by the first probe; port 9100
                            // entries below use true.
                            printers.add(new InstalledPrinter(host, name == null ? host : name, "Network printer " + host + " (IPP)", false));
                        }
                        for (Object item : rawHosts) {
                            String host = (String) item;
                            // A host that answered both probes is listed once, as an IPP printer.
                            if (!ippHosts.contains(host)) {
                                printers.add(new InstalledPrinter(host, host, "Network printer " + host + " (port 9100)", true));
                            }
                        }
                    } finally {
                        // shutdown accepts no new tasks but lets submitted ones finish; it runs
                        // whether the scan returns or throws.
                        pool.shutdown();
                    }
                    return printers;
                }
            }
        } catch (Throwable thrown) {
            // ExecutionException, InterruptedException and socket errors leave unwrapped as they
            // were thrown.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
