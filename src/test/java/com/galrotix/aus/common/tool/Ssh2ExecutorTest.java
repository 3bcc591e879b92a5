package com.galrotix.aus.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Ssh2Executor against a real SSH server (Apache MINA) on 127.0.0.1 that runs the commands.
 * Ssh2Executor always connects to port 22, so the server listens there.
 */
public class Ssh2ExecutorTest {
    /**
     * These credentials are the only pair the password authenticator accepts.
     */
    private static final String HOST = "127.0.0.1", USER = "i10", PASSWORD = "i10_secret";
    private static SshServer sshd;

    @BeforeClass
    public static void startSshd() throws IOException {
        // keep MINA from registering BouncyCastle as a JCE provider for the whole test JVM
        System.setProperty("org.apache.sshd.security.registrars", "none");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        sshd.setPort(22);
        // The host key is generated at startup as RSA, to match the single rsa signature factory
        // offered below.
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        hostKey.setKeySize(1024);
        sshd.setKeyPairProvider(hostKey);
        // the older algorithms that ganymed-ssh2 speaks
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa));
        sshd.setMacFactories(Arrays.asList(BuiltinMacs.hmacsha1));
        sshd.setCipherFactories(Arrays.asList(BuiltinCiphers.aes128ctr));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        try {
            sshd.start();
        } catch (BindException e) {
            // assumeNoException marks the tests as skipped instead of failed when another process
            // holds the port.
            Assume.assumeNoException("port 22 of 127.0.0.1 is taken by another SSH server", e);
        }
    }

    @AfterClass
    public static void stopSshd() throws IOException {
        // sshd stays null if setUpDefaultServer threw, and this check keeps teardown from failing
        // on it.
        if (sshd != null)
            sshd.stop(true);
    }

    @Test
    public void executeReturnsOutput() throws IOException {
        // The executor is closed by try-with-resources, so Ssh2Executor is AutoCloseable.
        try (Ssh2Executor exe = new Ssh2Executor(HOST, USER, PASSWORD)) {
            // The trailing newline that echo prints is not part of the result.
            assertEquals("hello i10", exe.execute("echo hello i10"));
            // the connection serves several commands
            assertEquals("/", exe.execute("ls -d /"));
        }
        // executeSshCmd opens and closes its own connection for a single command.
        assertEquals("one-shot", Ssh2Executor.executeSshCmd(HOST, USER, PASSWORD, "echo one-shot"));
    }

    @Test
    public void stderrEmptyOutputAndWrongPassword() throws IOException {
        try (Ssh2Executor exe = new Ssh2Executor(HOST, USER, PASSWORD)) {
            // A command that writes only to stderr yields null, while a command that succeeds and
            // prints nothing yields the string "true".
            assertNull(exe.execute("ls /i10_missing"));
            assertEquals("true", exe.execute("true"));
        }
        assertNull(Ssh2Executor.executeSshCmd(HOST, USER, PASSWORD, "ls /i10_missing"));
        // A wrong password makes the one-shot call return null instead of throwing.
        assertNull(Ssh2Executor.executeSshCmd(HOST, USER, "wrong", "echo hello"));
        try (Ssh2Executor exe = new Ssh2Executor(HOST, USER, "wrong")) {
            // the constructor only logs the refusal; the session cannot be opened, the command fails
            assertNull(exe.execute("echo hello"));
        }
        try (Ssh2Executor exe = new Ssh2Executor("127.0.0.2", USER, PASSWORD)) {  // nothing listens there
            assertNull(exe.execute("echo hello"));
        }
        try (Ssh2Executor exe = new Ssh2Executor(HOST, USER, PASSWORD)) {
            // Closing every server-side session cuts the executor's connection, after which
            // execute returns null.
            sshd.getActiveSessions().forEach(s -> s.close(true));  // the server ends the connection
            assertNull(exe.execute("echo hello"));
        }
    }
}
