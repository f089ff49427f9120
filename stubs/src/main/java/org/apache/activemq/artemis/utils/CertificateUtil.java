/*
 * Stand-in for Artemis 2.2.0's class of the same name, for Java 15+ only: the original calls
 * SSLSession.getPeerCertificateChain(), which throws there, so every node login fails.
 * It must come before artemis-commons on the class path (the CorDapp lists this module first).
 * This one reads getPeerCertificates() and wraps each certificate in the old
 * javax.security.cert type that Artemis hands to the node's login module.
 */
package org.apache.activemq.artemis.utils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.ssl.SslHandler;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Principal;
import java.util.Date;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class CertificateUtil {

    public static X509Certificate[] getCertsFromChannel(Channel channel) {
        ChannelHandler handler = channel.pipeline().get("ssl");
        if (!(handler instanceof SslHandler)) {
            return null;
        }
        try {
            java.security.cert.Certificate[] peer = ((SslHandler) handler).engine().getSession().getPeerCertificates();
            X509Certificate[] certs = new X509Certificate[peer.length];
            for (int i = 0; i < peer.length; i++) {
                certs[i] = new Wrapped((java.security.cert.X509Certificate) peer[i]);
            }
            return certs;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /** The old certificate type over a java.security.cert.X509Certificate. */
    private static final class Wrapped extends X509Certificate {
        private final java.security.cert.X509Certificate cert;

        Wrapped(java.security.cert.X509Certificate cert) {
            this.cert = cert;
        }

        @Override
        public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
            checkValidity(new Date());
        }

        @Override
        public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
            try {
                cert.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException e) {
                throw new CertificateExpiredException(e.getMessage());
            } catch (java.security.cert.CertificateNotYetValidException e) {
                throw new CertificateNotYetValidException(e.getMessage());
            }
        }

        @Override public int getVersion() { return cert.getVersion() - 1; }
        @Override public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
        @Override public Principal getIssuerDN() { return cert.getIssuerX500Principal(); }
        @Override public Principal getSubjectDN() { return cert.getSubjectX500Principal(); }
        @Override public Date getNotBefore() { return cert.getNotBefore(); }
        @Override public Date getNotAfter() { return cert.getNotAfter(); }
        @Override public String getSigAlgName() { return cert.getSigAlgName(); }
        @Override public String getSigAlgOID() { return cert.getSigAlgOID(); }
        @Override public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
        @Override public PublicKey getPublicKey() { return cert.getPublicKey(); }
        @Override public String toString() { return cert.toString(); }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            try {
                return cert.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new CertificateEncodingException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key) throws CertificateException {
            verify(key, null);
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException {
            try {
                if (sigProvider == null) cert.verify(key); else cert.verify(key, sigProvider);
            } catch (Exception e) {
                // Every failure, including a wrong key, an unknown algorithm or a bad signature,
                // comes out as CertificateException. The javax.security.cert.Certificate signature
                // also allows NoSuchAlgorithmException, InvalidKeyException,
                // NoSuchProviderException and SignatureException, which this wrapper never throws.
                throw new CertificateException(e.getMessage());
            }
        }
    }
}
