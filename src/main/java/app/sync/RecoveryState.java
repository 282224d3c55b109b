package app.sync;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class RecoveryState {
    // Path of the renamed damaged database that still holds data, set by CorruptionHandler.
    public static volatile String brokenPath = "";
    /**
     * The same choice in English and in Arabic.
     */
    public static final List startOptions = ArraysKt.asList(new String[]{"start fresh", "ابدأ من جديد"});
}
