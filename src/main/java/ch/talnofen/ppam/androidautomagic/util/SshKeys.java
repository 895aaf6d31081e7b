package ch.talnofen.ppam.androidautomagic.util;

import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the JSch instance of an SSH connection and adds a key pair read from files to it.
 */
public final class SshKeys {

    private SshKeys() {
    }

    public static JSch createJSch() {
        return new JSch();
    }

    /**
     * Reads the private key and, when it exists, the public key, and adds them as an identity named
     * after the private key's path. A null passphrase loads an unencrypted key.
     */
    public static void addIdentity(JSch jSch, VirtualFile privateKeyFile, VirtualFile publicKeyFile, byte[] passphrase) throws IOException, JSchException {
        byte[] privateKey = readAll(privateKeyFile);
        // A missing or absent public key file is passed as null.
        byte[] publicKey = publicKeyFile != null && publicKeyFile.exists() ? readAll(publicKeyFile) : null;
        jSch.addIdentity(privateKeyFile.getPath(), privateKey, publicKey, passphrase);
    }

    private static byte[] readAll(VirtualFile file) throws IOException {
        // The stream is closed in finally also when copying fails; the whole file is held in
        // memory.
        InputStream in = file.openInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copyStream(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
