/*
 * Decrypts RSA-encrypted JWE compact strings with private keys read from a PEM file. decrypt()
 * checks the raw string, parses it, enforces a narrow header policy and takes the kid, then asks
 * getPrivateKeys() for a map from computed key ID to key. That method finds the file (system
 * property, then environment variable, then YAML), re-reads it on each call and reparses only when
 * its SHA-256 changes. Keys are indexed by a short hash of their public key, so the header kid
 * must equal that hash, and the plaintext must be valid UTF-8.
 */
package io.jenkins.plugins.casc.impl;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;

import hudson.Extension;

import io.jenkins.plugins.casc.ConfigurationContext;
import io.jenkins.plugins.casc.encryption.DecryptionEngine;
import io.jenkins.plugins.casc.model.Scalar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Extension
public class JweEncryptionEngine extends DecryptionEngine {

    public static final String KEY_ENV = "CASC_DECRYPTION_KEY_FILE";
    public static final String KEY_PROP = "casc.decryption.key.file";
    /**
     * Any header name outside this set fails validation, even if the JOSE library understands it.
     */
    private static final Set<String> ALLOWED_HEADER_PARAMS =
            Set.of("alg", "enc", "kid", "typ", "cty");
    /**
     * 64 KiB cap on the key file, enforced by reading one byte past it.
     */
    private static final long MAX_KEY_FILE_SIZE_BYTES = 65536;
    /**
     * Compared against the string's char count, not its encoded byte length: 10 * 1024 * 1024 =
     * 10,485,760.
     */
    private static final int MAX_JWE_SIZE_BYTES = 10 * 1024 * 1024;
    /**
     * Length of an 8-byte truncated SHA-256 in unpadded base64url: 64 bits at 6 per char rounds up
     * to 11, so a longer kid can never match.
     */
    private static final int MAX_KID_LENGTH = 11;
    /**
     * Keys parsed from the last file read and the SHA-256 of that file's raw bytes; both are
     * written together, only under the instance lock.
     */
    private Map<String, PrivateKey> cachedPrivateKeys;
    private byte[] cachedContentHash;

    @Override
    public String getId() {
        return "jwe";
    }

    @Override
    public String decrypt(String encryptedData, ConfigurationContext context)
            throws GeneralSecurityException, IOException {

        if (encryptedData == null || encryptedData.isBlank()) {
            throw new IllegalArgumentException("JWE payload must not be empty.");
        }

        // Compact serialization has no whitespace, so any at all, including line breaks from a
        // wrapped YAML scalar, is refused before parsing.
        if (encryptedData.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException(
                    "JWE payload must not contain whitespace. Ensure it uses a single-line JWE Compact Serialization.");
        }

        if (encryptedData.length() > MAX_JWE_SIZE_BYTES) {
            throw new IllegalArgumentException("JWE payload exceeds the maximum allowed size.");
        }

        try {
            // A malformed string raises ParseException, which the outer catch turns into
            // IllegalArgumentException.
            JWEObject jweObject = JWEObject.parse(encryptedData);

            String headerKid = validateHeaderAndGetKid(jweObject.getHeader());
            // Keys are loaded only after the header passes, so a bad header fails without touching
            // the key file.
            Map<String, PrivateKey> keys = getPrivateKeys(context);
            PrivateKey privateKey = keys.get(headerKid);

            if (privateKey == null) {
                throw new GeneralSecurityException(
                        "No private key found matching the JWE key ID '"
                                + headerKid
                                + "'. Available key IDs are: "
                                + keys.keySet()
                                + ". Verify that the configured decryption key file contains the corresponding private key.");
            }

            // A wrong key or altered ciphertext surfaces as JOSEException, mapped below to a
            // GeneralSecurityException.
            jweObject.decrypt(new RSADecrypter(privateKey));

            // A strict decoder turns invalid bytes into an error instead of silently substituting
            // replacement characters.
            CharsetDecoder decoder =
                    StandardCharsets.UTF_8
                            .newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT);
            try {
                return decoder.decode(ByteBuffer.wrap(jweObject.getPayload().toBytes()))
                        .toString();
            } catch (CharacterCodingException e) {
                throw new GeneralSecurityException(
                        "Decrypted JWE payload is not valid UTF-8.", e);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(
                    "Failed to parse JWE payload. Ensure it uses JWE compact serialization.", e);
        } catch (JOSEException e) {
            throw new GeneralSecurityException(
                    "JWE decryption failed. Verify that the ciphertext was encrypted using the matching RSA private key, RSA-OAEP-256, and A256GCM. Also check that the ciphertext has not been modified.",
                    e);
        }
    }

    /**
     * Enforces the header policy in a fixed order and returns the validated kid; every rejection
     * is a GeneralSecurityException.
     */
    private String validateHeaderAndGetKid(JWEHeader header) throws GeneralSecurityException {
        if (header.getCompressionAlgorithm() != null) {
            throw new GeneralSecurityException("JWE compression is not supported.");
        }

        if (header.getCriticalParams() != null && !header.getCriticalParams().isEmpty()) {
            throw new GeneralSecurityException("Critical JWE headers are not supported.");
        }

        Set<String> includedParams = header.getIncludedParams();
        // getIncludedParams lists the names actually present, so these two checks make alg, enc
        // and kid mandatory and typ and cty the only optional names.
        if (!includedParams.containsAll(Set.of("alg", "enc", "kid"))) {
            throw new GeneralSecurityException("JWE header must contain alg, enc, and kid.");
        }

        if (!ALLOWED_HEADER_PARAMS.containsAll(includedParams)) {
            throw new GeneralSecurityException(
                    "JWE header contains unsupported parameters. Allowed parameters are alg, enc, kid, typ, and cty.");
        }

        if (!JWEAlgorithm.RSA_OAEP_256.equals(header.getAlgorithm())) {
            throw new GeneralSecurityException(
                    "Unsupported JWE key management algorithm. Expected RSA-OAEP-256.");
        }

        if (!EncryptionMethod.A256GCM.equals(header.getEncryptionMethod())) {
            throw new GeneralSecurityException(
                    "Unsupported JWE content encryption algorithm. Expected A256GCM.");
        }

        String headerKid = header.getKeyID();
        if (headerKid == null || headerKid.isBlank()) {
            throw new GeneralSecurityException("JWE protected header must contain a key ID (kid).");
        }

        if (headerKid.length() > MAX_KID_LENGTH) {
            throw new GeneralSecurityException("JWE key ID exceeds the maximum allowed length.");
        }

        // Only printable ASCII from '!' to '~' is allowed, excluding spaces and control
        // characters; a computed base64url ID always satisfies this.
        if (!headerKid.chars().allMatch(c -> c >= 0x21 && c <= 0x7E)) {
            throw new GeneralSecurityException("JWE key ID contains invalid characters.");
        }

        return headerKid;
    }

    /**
     * Synchronized intentionally to serialize access during reading and caching of keys.
     */
    private synchronized Map<String, PrivateKey> getPrivateKeys(ConfigurationContext context) {
        // The path is resolved and checked again on every call, so a change to the property,
        // variable, YAML or file takes effect on the next decryption.
        File keyFile = resolveKeyFile(context);

        byte[] keyBytes;
        try (InputStream input = Files.newInputStream(keyFile.toPath())) {
            // Reading at most MAX + 1 bytes bounds memory yet still detects oversize: a
            // 65,537-byte result means the file exceeds 65,536.
            keyBytes = input.readNBytes((int) (MAX_KEY_FILE_SIZE_BYTES + 1));
            if (keyBytes.length > MAX_KEY_FILE_SIZE_BYTES) {
                throw new IllegalStateException(
                        "Decryption key file exceeds maximum allowed size (64KB). Check configuration.");
            }

            byte[] newHash = MessageDigest.getInstance("SHA-256").digest(keyBytes);

            if (cachedPrivateKeys != null && Arrays.equals(newHash, cachedContentHash)) {
                return cachedPrivateKeys;
            }

            // A UTF-8 byte-order mark decodes to U+FEFF, which trim() does not remove, so it is
            // stripped before the parser demands a leading BEGIN marker.
            String keyPem = new String(keyBytes, StandardCharsets.UTF_8).trim();
            if (keyPem.startsWith("\uFEFF")) {
                keyPem = keyPem.substring(1);
            }

            // The cache changes only after parsing succeeds; a broken file keeps the old keys, but
            // every call fails because the hash no longer matches.
            cachedPrivateKeys = parsePrivateKeys(keyPem);
            cachedContentHash = newHash;
            return cachedPrivateKeys;
        } catch (IOException e) {
            throw new IllegalStateException(
                    "I/O error occurred while reading the decryption key file.", e);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(
                    "Failed to parse the PKCS#8 RSA private keys. Ensure they are valid, unencrypted PKCS#8 PEM blocks. "
                            + e.getMessage(),
                    e);
        }
    }

    private File resolveKeyFile(ConfigurationContext context) {
        return validateKeyFile(resolveKeyPath(context));
    }

    private ResolvedKeyPath resolveKeyPath(ConfigurationContext context) {
        // Precedence is system property, then environment variable, then the YAML setting, skipped
        // when context is null; a blank value counts as unset at each step.
        String keyPath = System.getProperty(KEY_PROP);
        String source = "system property '" + KEY_PROP + "'";

        if (keyPath == null || keyPath.isBlank()) {
            keyPath = System.getenv(KEY_ENV);
            source = "environment variable '" + KEY_ENV + "'";
        }

        if ((keyPath == null || keyPath.isBlank()) && context != null) {
            ConfigurationContext.JweConfiguration jwe = context.getDecryption().getJwe();
            keyPath = jwe == null ? null : jwe.getKeyFile();
            source = "YAML 'configuration-as-code.decryption.jwe.keyFile'";
        }

        if (keyPath == null || keyPath.isBlank()) {
            throw new IllegalStateException(
                    "Decryption key file is not configured. Set either the system property '"
                            + KEY_PROP
                            + "', the environment variable '"
                            + KEY_ENV
                            + "', or configure 'configuration-as-code.decryption.jwe.keyFile' in JCasC.");
        }

        // Warns only when a YAML jwe block exists but the path came from the property or variable;
        // the source label decides this, not the path.
        if (context != null
                && context.getDecryption().getJwe() != null
                && !source.startsWith("YAML ")) {
            context.warning(
                    new Scalar(keyPath),
                    source
                            + " overrides YAML 'configuration-as-code.decryption.jwe.keyFile'.");
        }

        return new ResolvedKeyPath(keyPath, source);
    }

    private File validateKeyFile(ResolvedKeyPath resolved) {
        File keyFile = new File(resolved.path());
        String source = resolved.source();

        if (!keyFile.exists()) {
            throw new IllegalStateException(
                    "Decryption key file from "
                            + source
                            + " does not exist at path: "
                            + keyFile.getAbsolutePath());
        }

        if (!keyFile.isFile()) {
            throw new IllegalStateException(
                    "Decryption key file from "
                            + source
                            + " is not a regular file: "
                            + keyFile.getAbsolutePath());
        }

        if (!keyFile.canRead()) {
            throw new IllegalStateException(
                    "Decryption key file from "
                            + source
                            + " is not readable: "
                            + keyFile.getAbsolutePath());
        }

        return keyFile;
    }

    /**
     * Parses a concatenation of PEM blocks, consuming one block per loop and trimming between
     * them, into a map from computed key ID to key.
     */
    private Map<String, PrivateKey> parsePrivateKeys(String keyPem)
            throws GeneralSecurityException {
        Map<String, PrivateKey> keys = new HashMap<>();

        String remaining = keyPem.trim();
        while (!remaining.isEmpty()) {
            // Text outside blocks, such as comment lines or a trailing fragment, is an error
            // rather than skipped.
            if (!remaining.startsWith("-----BEGIN ")) {
                throw new IllegalArgumentException(
                        "Unexpected or malformed content found outside of PEM blocks.");
            }

            // Eleven is the length of "-----BEGIN ", so this finds the dashes closing the BEGIN
            // line; blockType is the text between.
            int beginEndIdx = remaining.indexOf("-----", 11);
            if (beginEndIdx == -1) {
                throw new IllegalArgumentException(
                        "Malformed PEM block: missing end of BEGIN marker.");
            }

            String blockType = remaining.substring(11, beginEndIdx);
            if (blockType.equals("RSA PRIVATE KEY")) {
                throw new IllegalArgumentException(
                        "Traditional PKCS#1 RSA keys are not supported. Please convert to PKCS#8 format.");
            } else if (!blockType.equals("PRIVATE KEY")) {
                throw new IllegalArgumentException("Unexpected PEM block type: " + blockType);
            }

            String endMarker = "-----END PRIVATE KEY-----";
            // Searches from the end of the BEGIN line; the END type needs no separate check
            // because only PRIVATE KEY blocks get here.
            int endIdx = remaining.indexOf(endMarker, beginEndIdx);
            if (endIdx == -1) {
                throw new IllegalArgumentException("Incomplete PEM block missing end marker.");
            }

            // beginEndIdx + 5 skips the five closing dashes of the BEGIN line; all whitespace,
            // line breaks included, is removed before decoding.
            String base64KeyData =
                    remaining.substring(beginEndIdx + 5, endIdx).replaceAll("\\s+", "");
            byte[] decoded = Base64.getDecoder().decode(base64KeyData);

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey parsedKey = kf.generatePrivate(spec);

            // The CRT form is required because computeKeyId needs the public exponent, which a
            // plain RSAPrivateKey does not expose.
            if (!(parsedKey instanceof RSAPrivateCrtKey rsaKey)) {
                throw new IllegalArgumentException(
                        "The provided PKCS#8 key is not an RSA CRT key.");
            }

            if (rsaKey.getModulus().bitLength() < 2048) {
                throw new IllegalArgumentException(
                        "RSA key size must be at least 2048 bits. Weak keys are rejected.");
            }

            String kid = computeKeyId(rsaKey);
            if (keys.putIfAbsent(kid, rsaKey) != null) {
                throw new IllegalArgumentException("Duplicate RSA key ID found: " + kid);
            }

            remaining =
                    remaining.substring(endIdx + endMarker.length()).trim();
        }

        // Reached with an empty map only when the text was empty or whitespace from the start,
        // since each iteration adds a key or throws.
        if (keys.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid key format. Expected unencrypted PKCS#8 PEM format.");
        }

        return keys;
    }

    /**
     * The ID comes from the public half only: SHA-256 over the X.509 encoding of the rebuilt
     * public key, cut to 8 bytes, base64url without padding, 11 characters; the encrypting side
     * must use this value as kid.
     */
    private String computeKeyId(RSAPrivateCrtKey key) throws GeneralSecurityException {
        RSAPublicKeySpec publicKeySpec =
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(publicKey.getEncoded());

        // Truncate to the first 8 bytes of the SHA-256 for Key ID (kid)
        byte[] truncated = Arrays.copyOf(hash, 8);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(truncated);
    }

    /**
     * Pairs the chosen path with a label of where it came from, used in the override warning and
     * error messages.
     */
    private record ResolvedKeyPath(String path, String source) {}
}
