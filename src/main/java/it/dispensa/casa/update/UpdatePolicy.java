/*
 * Offers a release only if it is newer than the installed one; a manual check then always offers
 * it, while an automatic one also needs the switch on and a code above the skipped one.
 */
package it.dispensa.casa.update;

final class UpdatePolicy {
    private UpdatePolicy() { }

    static boolean shouldOffer(
            int installedVersionCode,
            int offeredVersionCode,
            int skippedVersionCode,
            boolean automaticEnabled,
            boolean manual
    ) {
        return offeredVersionCode > installedVersionCode
                && (manual || (automaticEnabled && offeredVersionCode > skippedVersionCode));
    }
}
