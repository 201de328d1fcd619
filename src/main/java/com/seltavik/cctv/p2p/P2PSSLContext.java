/*
 * Builds a TLS context whose key pair is derived from a shared seed string, so two peers given the
 * same seed end up with the same RSA key and can authenticate each other without any certificate
 * authority. getContext feeds the seed into a hash-chain random source, generates the key pair and
 * a self-signed certificate from it, and installs a trust manager that accepts a peer only if its
 * leaf certificate carries that same public key. The result is cached in static fields for the
 * last seed used, and the socket helpers all go through getContext, so calls with one seed share
 * one context.
 */
package com.seltavik.cctv.p2p;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * P2P 端到端 TLS — 基于种子的确定性密钥生成。
 * 两端使用相同的种子来生成一致的 SSLContext。
 */
public class P2PSSLContext {

    private static final String TAG = "P2PSSLContext";
    /**
     * Single-slot cache guarded by the class lock of the synchronized getContext; a call with a
     * different seed replaces both fields, so a cached context is reused only for the seed that
     * built it.
     */
    private static SSLContext cachedContext;
    private static String cachedSeed;

    /**
     * 获取 SSLContext，相同种子复用缓存。
     *
     * @param seed 种子字符串
     */
    public static synchronized SSLContext getContext(String seed) throws Exception {
        // A null seed never matches here, so each call with null rebuilds the context, even though
        // DeterministicRandom maps null to the same fixed string every time.
        if (cachedContext != null && seed != null && seed.equals(cachedSeed)) {
            return cachedContext;
        }

        // 固定种子 → 确定性随机数生成器
        DeterministicRandom secureRandom = new DeterministicRandom(seed);

        // 固定种子生成 RSA 2048 密钥对（Conscrypt 的 RSA 不用传入的随机源，取 BouncyCastle 才确定）
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", (java.security.Provider) Class
                .forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getConstructor().newInstance());
        // Key generation draws its randomness from the seeded stream, so the same seed and
        // provider produce the same 2048-bit key pair on both ends; this is what lets checkPeerKey
        // compare the peer against the local key.
        kpg.initialize(2048, secureRandom);
        KeyPair keyPair = kpg.generateKeyPair();

        // 生成自签名证书
        X509Certificate cert = generateCertificate(keyPair, secureRandom);

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // An empty in-memory store; load(null, null) is required before entries can be set.
        ks.load(null, null);
        // This entry password must match the one given to kmf.init below, or the key manager
        // cannot recover the private key.
        ks.setKeyEntry("p2p", keyPair.getPrivate(), "p2p".toCharArray(),
                new X509Certificate[]{cert});

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "p2p".toCharArray());

        // Captured by the trust manager; both directions check against this one key, so the same
        // context serves the client and the server side.
        final PublicKey p2pKey = keyPair.getPublic();
        TrustManager[] tm = new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                checkPeerKey(chain, p2pKey);
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                checkPeerKey(chain, p2pKey);
            }
            // No certificate authority is advertised; acceptance rests on checkPeerKey alone.
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};

        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        // Only the keys are deterministic; the handshake gets a fresh SecureRandom, so session
        // randomness differs per connection.
        ctx.init(kmf.getKeyManagers(), tm, new SecureRandom());
        // The cache fields are written only after every step above succeeded; an exception leaves
        // the previous cache untouched.
        cachedContext = ctx;
        cachedSeed = seed;
        return ctx;
    }

    /** 对端证书必须携带由相同种子生成的公钥 */
    private static void checkPeerKey(X509Certificate[] chain, PublicKey expected)
            throws CertificateException {
        // Only the first certificate in the chain is inspected, its encoded public key compared
        // byte for byte with the local one by a time-constant comparison; a null or empty chain is
        // rejected the same way as a mismatch.
        if (chain == null || chain.length == 0 || chain[0] == null
                || !MessageDigest.isEqual(chain[0].getPublicKey().getEncoded(), expected.getEncoded())) {
            throw new CertificateException("Peer certificate does not match P2P key");
        }
    }

    /**
     * 用 BouncyCastle 生成自签名 X.509 证书。
     * 使用反射调用，兼容 Android 内置的 com.android.org.bouncycastle 和标准 org.bouncycastle。
     */
    private static X509Certificate generateCertificate(KeyPair keyPair, SecureRandom random) throws Exception {
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now);
        // Validity runs one year from now: 365 × 24 × 60 × 60 = 31,536,000 seconds, times 1000L
        // gives 31,536,000,000 ms, and the long literal keeps the product from overflowing int.
        Date notAfter = new Date(now + 365 * 24 * 60 * 60 * 1000L);
        // The serial comes from the same seeded stream after key generation, so it depends on the
        // seed and on how many bytes key generation consumed.
        BigInteger sn = new BigInteger(64, random);

        // Each branch that succeeds sets both variables; only ClassNotFoundException moves on to
        // the next option, while any other reflective failure propagates to getContext's caller.
        Object x509Builder, signer;
        try {
            // Android 内置 BC (com.android.org.bouncycastle)
            Class<?> certBuilderCls = Class.forName("com.android.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder");
            Class<?> signerBuilderCls = Class.forName("com.android.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder");
            Object signerBuilder = signerBuilderCls.getConstructor(String.class)
                    .newInstance("SHA256withRSA");
            signer = signerBuilderCls.getMethod("build", PrivateKey.class)
                    .invoke(signerBuilder, keyPair.getPrivate());
            x509Builder = certBuilderCls.getConstructor(
                    javax.security.auth.x500.X500Principal.class, BigInteger.class,
                    Date.class, Date.class, javax.security.auth.x500.X500Principal.class, PublicKey.class)
                    .newInstance(new javax.security.auth.x500.X500Principal("CN=PhoneGuardP2P"),
                            sn, notBefore, notAfter,
                            new javax.security.auth.x500.X500Principal("CN=PhoneGuardP2P"),
                            keyPair.getPublic());
        } catch (ClassNotFoundException e) {
            // 标准 BC (org.bouncycastle)
            try {
                Class<?> certBuilderCls = Class.forName("org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder");
                Class<?> signerBuilderCls = Class.forName("org.bouncycastle.operator.jcajce.JcaContentSignerBuilder");
                Object signerBuilder = signerBuilderCls.getConstructor(String.class)
                        .newInstance("SHA256withRSA");
                signer = signerBuilderCls.getMethod("build", PrivateKey.class)
                        .invoke(signerBuilder, keyPair.getPrivate());
                x509Builder = certBuilderCls.getConstructor(
                        javax.security.auth.x500.X500Principal.class, BigInteger.class,
                        Date.class, Date.class, javax.security.auth.x500.X500Principal.class, PublicKey.class)
                        .newInstance(new javax.security.auth.x500.X500Principal("CN=PhoneGuardP2P"),
                                sn, notBefore, notAfter,
                                new javax.security.auth.x500.X500Principal("CN=PhoneGuardP2P"),
                                keyPair.getPublic());
            } catch (ClassNotFoundException e2) {
                // 最后手段：用 sun.security.x509 (oracle JDK 内置)
                Log.w(TAG, "BouncyCastle not available, using fallback");
                // The fallback returns a finished certificate, so the shared build step below is
                // skipped.
                return generateFallbackCert(keyPair, notBefore, notAfter, sn);
            }
        }

        // build certificate
        Object certHolder = x509Builder.getClass()
                .getMethod("build", Class.forName("org.bouncycastle.operator.ContentSigner"))
                .invoke(x509Builder, signer);

        // convert to X509Certificate via CertificateFactory
        byte[] encoded = (byte[]) certHolder.getClass().getMethod("getEncoded").invoke(certHolder);
        // The holder's DER encoding is parsed back through the standard factory so the caller gets
        // a plain X509Certificate whichever library built it.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** sun.security.x509 回退（BouncyCastle 不可用时） */
    private static X509Certificate generateFallbackCert(KeyPair keyPair, Date notBefore, Date notAfter,
                                                         BigInteger sn) throws Exception {
        try {
            Class<?> x500Name = Class.forName("sun.security.x509.X500Name");
            Object name = x500Name.getConstructor(String.class).newInstance("CN=PhoneGuardP2P");
            Class<?> certInfo = Class.forName("sun.security.x509.X509CertInfo");
            Object info = certInfo.newInstance();
            Class<?> validityCls = Class.forName("sun.security.x509.CertificateValidity");
            Object v = validityCls.getConstructor(Date.class, Date.class).newInstance(notBefore, notAfter);
            certInfo.getMethod("set", String.class, Object.class).invoke(info, "validity", v);
            Class<?> snCls = Class.forName("sun.security.x509.CertificateSerialNumber");
            // Only the low 32 bits of the 64-bit serial are used, since this constructor takes an
            // int.
            Object serialNo = snCls.getConstructor(int.class).newInstance(sn.intValue());
            certInfo.getMethod("set", String.class, Object.class).invoke(info, "serialNumber", serialNo);
            certInfo.getMethod("set", String.class, Object.class).invoke(info, "subject", name);
            certInfo.getMethod("set", String.class, Object.class).invoke(info, "issuer", name);
            Class<?> verCls = Class.forName("sun.security.x509.CertificateVersion");
            // Version value 2 is the X.509 encoding for a version 3 certificate.
            Object ver = verCls.getConstructor(int.class).newInstance(2);
            certInfo.getMethod("set", String.class, Object.class).invoke(info, "X509CertificateVersion", ver);
            Class<?> aidCls = Class.forName("sun.security.x509.AlgorithmId");
            Object aid = aidCls.getMethod("get", String.class).invoke(null, "SHA256withRSA");
            certInfo.getMethod("set", String.class, Object.class).invoke(info, "algorithmID", aid);
            Class<?> impCls = Class.forName("sun.security.x509.X509CertImpl");
            Object impl = impCls.getConstructor(certInfo, PrivateKey.class).newInstance(info, keyPair.getPrivate());
            return (X509Certificate) impl;
        } catch (Exception e) {
            // The failure is logged and rethrown unchanged, so getContext fails and the cache
            // keeps its previous value.
            Log.e(TAG, "Fallback cert generation failed: " + e.getMessage());
            throw e;
        }
    }

    public static SSLSocketFactory getSocketFactory(String seed) throws Exception {
        // Each factory call goes through the cache, so repeated calls with one non-null seed do no
        // key generation.
        return getContext(seed).getSocketFactory();
    }

    public static SSLServerSocketFactory getServerSocketFactory(String seed) throws Exception {
        return getContext(seed).getServerSocketFactory();
    }

    public static SSLSocket wrapClientSocket(Socket sock, String seed) throws Exception {
        SSLSocketFactory factory = getSocketFactory(seed);
        // Layers TLS over an already connected socket; the final true makes closing the TLS socket
        // also close the underlying one, and the peer's address and port serve only as session
        // information.
        SSLSocket ssl = (SSLSocket) factory.createSocket(sock,
                sock.getInetAddress().getHostAddress(), sock.getPort(), true);
        ssl.setUseClientMode(true);
        // Blocks until the handshake completes; a peer whose certificate fails checkPeerKey makes
        // this throw, and no socket is returned.
        ssl.startHandshake();
        return ssl;
    }

    public static SSLSocket wrapServerSocket(Socket sock, String seed) throws Exception {
        // A client-side factory is used here too; the role is decided by setUseClientMode below,
        // which has to be set before the handshake starts.
        SSLSocketFactory factory = getSocketFactory(seed);
        SSLSocket ssl = (SSLSocket) factory.createSocket(sock,
                sock.getInetAddress().getHostAddress(), sock.getPort(), true);
        ssl.setUseClientMode(false);
        ssl.setNeedClientAuth(true); // 对端证书须由相同种子生成
        // With client auth required, a peer that presents no certificate fails here, and one that
        // does is checked by checkClientTrusted.
        ssl.startHandshake();
        return ssl;
    }

    public static SSLServerSocket createServerSocket(int port, String seed) throws Exception {
        // Listens on the given port with the seed's context; a port of 0 lets the system pick one.
        return (SSLServerSocket) getServerSocketFactory(seed).createServerSocket(port);
    }

    /** 确定性随机数生成器 */
    private static class DeterministicRandom extends SecureRandom {
        /**
         * The state is a 32-byte SHA-256 value that advances by hashing itself, so the output
         * depends only on the seed and the sequence of request sizes.
         */
        private final MessageDigest md;
        private byte[] state;

        DeterministicRandom(String seed) throws NoSuchAlgorithmException {
            md = MessageDigest.getInstance("SHA-256");
            String s = seed != null ? seed : "default";
            // The initial state is the hash of the seed's bytes in the platform default charset,
            // so both ends must encode the seed the same way to get the same stream.
            state = md.digest(s.getBytes());
        }

        @Override
        public void nextBytes(byte[] bytes) {
            // Each round rehashes the state and copies up to 32 bytes: for a 40-byte request the
            // first round fills bytes 0–31, the second fills 32–39 and drops its other 24 bytes,
            // and the next call continues from that second state.
            for (int i = 0; i < bytes.length; ) {
                state = md.digest(state);
                int len = Math.min(state.length, bytes.length - i);
                System.arraycopy(state, 0, bytes, i, len);
                i += len;
            }
        }
    }
}
