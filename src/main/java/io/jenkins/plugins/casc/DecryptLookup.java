/*
 * Resolves a decrypt lookup key of the form engineId:payload. It finds the registered
 * DecryptionEngine whose ID matches the engine part, ignoring case, and returns that engine's
 * plaintext for the payload, passing the ConfigurationContext through to the engine.
 */
package io.jenkins.plugins.casc;

import edu.umd.cs.findbugs.annotations.NonNull;

import io.jenkins.plugins.casc.encryption.DecryptionEngine;

import org.apache.commons.text.lookup.StringLookup;

class DecryptLookup implements StringLookup {
    private final ConfigurationContext context;

    DecryptLookup(ConfigurationContext context) {
        this.context = context;
    }

    @Override
    public String lookup(@NonNull final String key) {
        // Splits at the first colon only, so the payload may itself contain colons: "jwe:a:b"
        // gives engine "jwe" and payload "a:b".
        String[] parts = key.split(":", 2);
        if (parts.length < 2 || parts[0].isBlank() || parts[1].isEmpty()) {
            throw new IllegalArgumentException("Invalid decrypt syntax. Expected format: ${decrypt:engineId:payload}");
        }

        String engineId = parts[0];
        String payload = parts[1];

        for (DecryptionEngine engine : DecryptionEngine.all()) {
            if (engine.getId().equalsIgnoreCase(engineId)) {
                String decrypted;
                try {
                    decrypted = engine.decrypt(payload, context);
                } catch (Exception e) {
                    throw new IllegalStateException(
                            "Failed to decrypt secret using engine '"
                                    + engineId
                                    + "' due to "
                                    + e.getClass().getSimpleName(),
                            e);
                }
                if (decrypted == null) {
                    throw new IllegalStateException(
                            "Decryption engine '" + engineId + "' returned null.");
                }
                return decrypted;
            }
        }

        throw new IllegalStateException("No DecryptionEngine found matching ID: " + engineId);
    }
}
