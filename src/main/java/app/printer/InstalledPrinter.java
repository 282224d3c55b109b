/*
 * Immutable value holding a printer's name, display name, description and receipt flag; equality,
 * hashing and text form all derive from these four fields, so two instances match only when every
 * field matches.
 */
package app.printer;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledPrinter {
    public final String description;
    public final String displayName;
    public final String name;
    public final boolean receipt;

    /**
     * The three strings are rejected when null, which lets equals and hashCode use them without
     * null checks.
     */
    public InstalledPrinter(String name, String displayName, String description, boolean receipt) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(description, "description");
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.receipt = receipt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof InstalledPrinter) {
                InstalledPrinter other = (InstalledPrinter) obj;
                if (Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.displayName, other.displayName) && Intrinsics.areEqual(this.description, other.description) && this.receipt == other.receipt) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains the fields with multiplier 31, giving ((name·31 + displayName)·31 +
        // description)·31 + the receipt hash; it uses the same fields as equals, so equal objects
        // hash alike.
        return Boolean.hashCode(this.receipt) + ((this.description.hashCode() + ((this.displayName.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "InstalledPrinter(name=" + this.name + ", displayName=" + this.displayName + ", description=" + this.description + ", receipt=" + this.receipt + ")";
    }
}
