/*
 * Creates daemon threads named printer-deadlines, so threads from this factory never keep the JVM
 * running.
 */
package app.printer;

public final class DeadlineThreadFactory implements java.util.concurrent.ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "printer-deadlines");
        thread.setDaemon(true);
        return thread;
    }
}
