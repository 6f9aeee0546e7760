package io.jenkins.plugins.casc;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;

import hudson.ExtensionList;

import io.jenkins.plugins.casc.encryption.DecryptionEngine;
import io.jenkins.plugins.casc.impl.JweEncryptionEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Secrets in values, applied through the start with keys and tokens made here.
 */
public class DecryptionTest {

    private static final KeyPair KEY_A = keyPair(2048);
    private static final KeyPair KEY_B = keyPair(2048);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decrypts_secrets_in_values() throws Exception {
        File keys = keyFile(pem(KEY_A));
        Assert.assertEquals("first/second",
                apply(keys.getPath(), secret(KEY_A, "first") + "/" + secret(KEY_A, "second")));

        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        Logger logger = Logger.getLogger(ConfigurationContext.class.getName());
        logger.addHandler(handler);
        System.setProperty(JweEncryptionEngine.KEY_PROP, keyFile(pem(KEY_B)).getPath());
        try {
            Assert.assertEquals("b", apply(keys.getPath(), secret(KEY_B, "b")));
        } finally {
            System.clearProperty(JweEncryptionEngine.KEY_PROP);
            logger.removeHandler(handler);
        }
        Assert.assertThat(warnings, Matchers.hasItem(Matchers.containsString(
                "system property '" + JweEncryptionEngine.KEY_PROP + "' overrides YAML")));
    }

    @Test
    public void refuses_tokens_outside_the_header_policy() throws Exception {
        String keys = keyFile(pem(KEY_A)).getPath();
        Payload x = new Payload("x");
        assertFailure(keys, secret(KEY_A, "x").replace("}", " }"), "must not contain whitespace");
        assertFailure(keys, wrap(token(header(KEY_A).customParam("extra", "x").build(), x, KEY_A)),
                "unsupported parameters");
        assertFailure(keys, wrap(token(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_512, EncryptionMethod.A256GCM)
                .keyID(kid(KEY_A)).build(), x, KEY_A)), "Expected RSA-OAEP-256");
        assertFailure(keys, wrap(token(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM)
                .keyID(kid(KEY_A)).build(), x, KEY_A)), "Expected A256GCM");
        assertFailure(keys, secret(KEY_B, "x"), "No private key found matching the JWE key ID '" + kid(KEY_B) + "'");
        String[] parts = token(header(KEY_A).build(), x, KEY_A).split("\\.");
        parts[3] = (parts[3].charAt(0) == 'A' ? "B" : "A") + parts[3].substring(1);
        assertFailure(keys, wrap(String.join(".", parts)), "JWE decryption failed");
        assertFailure(keys, wrap(token(header(KEY_A).build(), new Payload(new byte[] {(byte) 0xff}), KEY_A)),
                "not valid UTF-8");
    }

    @Test
    public void reads_keys_by_the_key_file_rules() throws Exception {
        String value = secret(KEY_A, "a");
        assertFailure(null, value, "not configured");
        assertFailure(folder.getRoot() + "/missing.pem", value, "does not exist");
        assertFailure(keyFile("-----BEGIN RSA PRIVATE KEY-----\nAA==\n-----END RSA PRIVATE KEY-----\n").getPath(), value,
                "PKCS#1 RSA keys are not supported");
        assertFailure(keyFile(pem(keyPair(1024))).getPath(), value, "at least 2048 bits");
        assertFailure(keyFile("# comment\n" + pem(KEY_A)).getPath(), value, "outside of PEM blocks");

        File keys = keyFile(pem(KEY_A) + pem(KEY_B));
        Assert.assertEquals("a/b", apply(keys.getPath(), value + "/" + secret(KEY_B, "b")));
        Files.writeString(keys.toPath(), pem(KEY_B));
        assertFailure(keys.getPath(), value, "No private key found");
    }

    @Test
    public void looks_up_engines() throws Exception {
        assertFailure(null, "${decrypt:jwe}", "Invalid decrypt syntax");
        assertFailure(null, "${decrypt:none:x}", "No DecryptionEngine found matching ID: none");
        ExtensionList<DecryptionEngine> engines = ExtensionList.lookup(DecryptionEngine.class);
        for (String id : Arrays.asList("nothing", " ", "JWE")) {
            DecryptionEngine engine = new DecryptionEngine() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String decrypt(String encryptedData, ConfigurationContext context) {
                    return null;
                }
            };
            engines.add(engine);
            try {
                if (id.equals("nothing")) {
                    assertFailure(null, "${decrypt:NOTHING:x}", "'NOTHING' returned null");
                } else {
                    Assert.assertThat(Assert.assertThrows(IllegalStateException.class, DecryptionEngine::all).getMessage(),
                            Matchers.containsString(id.isBlank() ? "null or blank ID" : "Duplicate decryption engine ID"));
                }
            } finally {
                engines.remove(engine);
            }
        }
    }

    private String apply(String keyFile, String value) throws Exception {
        String yaml = (keyFile == null ? "" : "configuration-as-code:\n  decryption:\n    jwe:\n      keyFile: " + keyFile + "\n")
                + "jenkins:\n  rawBuildsDir: \"" + value + "\"\n";
        Jenkins jenkins = new Jenkins();
        ConfigurationLoader.configure(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
        return jenkins.getRawBuildsDir();
    }

    /**
     * Checks the messages of the failure and its causes, the engine's own among them.
     */
    private void assertFailure(String keyFile, String value, String message) {
        StringBuilder messages = new StringBuilder();
        for (Throwable t = Assert.assertThrows(Exception.class, () -> apply(keyFile, value)); t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        Assert.assertThat(messages.toString(), Matchers.containsString(message));
    }

    private File keyFile(String content) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static KeyPair keyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(KeyPair keys) {
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    private static String kid(KeyPair keys) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(keys.getPublic().getEncoded());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, 8));
    }

    private static JWEHeader.Builder header(KeyPair keys) throws Exception {
        return new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).keyID(kid(keys));
    }

    private static String token(JWEHeader header, Payload payload, KeyPair keys) throws Exception {
        JWEObject jwe = new JWEObject(header, payload);
        jwe.encrypt(new RSAEncrypter((RSAPublicKey) keys.getPublic()));
        return jwe.serialize();
    }

    private static String wrap(String token) {
        return "${decrypt:jwe:" + token + "}";
    }

    private static String secret(KeyPair keys, String plaintext) throws Exception {
        return wrap(token(header(keys).build(), new Payload(plaintext), keys));
    }
}
