/*
 * Defines the extension point for pluggable decryption schemes: each engine supplies an ID and
 * turns a payload into plaintext. all() returns every registered engine after checking that their
 * IDs are usable and distinct.
 */
package io.jenkins.plugins.casc.encryption;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

import io.jenkins.plugins.casc.ConfigurationContext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extension point for a decryption scheme.
 */
public abstract class DecryptionEngine implements ExtensionPoint {

    public abstract String getId();

    public abstract String decrypt(String encryptedData, ConfigurationContext context)
            throws GeneralSecurityException, IOException;

    /**
     * Validates on every call. It throws if any engine has a null or blank ID, or if two engines
     * share an ID when compared in lowercase, so "JWE" and "jwe" collide. The list is returned as
     * looked up.
     */
    public static ExtensionList<DecryptionEngine> all() {
        ExtensionList<DecryptionEngine> engines = ExtensionList.lookup(DecryptionEngine.class);
        Map<String, DecryptionEngine> registeredIds = new HashMap<>();
        for (DecryptionEngine engine : engines) {
            String id = engine.getId();
            if (id == null || id.isBlank()) {
                throw new IllegalStateException(
                        "Decryption engine "
                                + engine.getClass().getName()
                                + " has a null or blank ID.");
            }
            // Locale.ROOT keeps lowercasing independent of the default locale, in line with the
            // equalsIgnoreCase matching done by DecryptLookup.
            String normalizedId = id.toLowerCase(Locale.ROOT);
            DecryptionEngine existing = registeredIds.putIfAbsent(normalizedId, engine);
            if (existing != null) {
                throw new IllegalStateException(
                        "Duplicate decryption engine ID '"
                                + id
                                + "' declared by "
                                + existing.getClass().getName()
                                + " and "
                                + engine.getClass().getName()
                                + ".");
            }
        }
        return engines;
    }
}
