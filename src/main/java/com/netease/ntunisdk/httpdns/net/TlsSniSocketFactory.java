/*
 * Wraps an already-connected plain socket in TLS for an HttpsURLConnection whose URL may hold a
 * bare IP, using the connection's "Host" request property as the name for SNI and certificate
 * hostname checks. createSocket(Socket, ...) layers an SSL socket from a lazily built,
 * process-wide default TLS factory. It turns on session tickets, and SNI on older releases,
 * enables every supported protocol and handshakes. It then verifies the session against the Host
 * name. A mismatch is written to the client log and thrown as SSLPeerUnverifiedException with a
 * fixed prefix, which isFactoryVerifyFailure recognises. On any failure the half-built socket is
 * closed before the error is rethrown.
 */
package com.netease.ntunisdk.httpdns.net;

import android.net.SSLCertificateSocketFactory;
import android.net.ssl.SSLSockets;
import android.os.Build;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class TlsSniSocketFactory extends SSLSocketFactory {
    public static final String VERIFY_FAIL_PREFIX = "Cannot verify hostname: ";

    /**
     * True only when the exception is the peer-unverified error whose message carries the prefix,
     * as thrown at the hostname check below. A null message or any other SSL error gives false.
     */
    public static boolean isFactoryVerifyFailure(Throwable e) {
        return e instanceof SSLPeerUnverifiedException && e.getMessage() != null && e.getMessage().startsWith(VERIFY_FAIL_PREFIX);
    }

    private static SSLSocketFactory tlsFactory = null;

    /**
     * Built once under the class lock and shared by every instance. init(null, null, null) takes
     * the platform's default key managers, trust managers and random source, so chain validation
     * stays the platform default and this class adds only the hostname check.
     */
    private static synchronized SSLSocketFactory getTlsFactory() throws GeneralSecurityException{
        if (tlsFactory == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            tlsFactory = context.getSocketFactory();
        }
        return tlsFactory;
    }

    private final String TAG = "TlsSniSocketFactory";
    private HttpsURLConnection mConn;
    /**
     * Each instance checks names with the platform default verifier, not with any verifier set on
     * the connection.
     */
    private HostnameVerifier mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * The connection is only read for its Host request property at handshake time, so that
     * property must be set before the connection opens.
     */
    public TlsSniSocketFactory(HttpsURLConnection conn) {
        mConn = conn;
    }

    /**
     * Unconnected sockets are not made here: the base class says so, and the HTTP stack then dials
     * a plain socket and layers TLS over it through createSocket(Socket, ...).
     */
    @Override
    public Socket createSocket() throws IOException {
        return super.createSocket();
    }

    @Override
    public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        String peerHost = this.mConn.getRequestProperty("Host");
        if(peerHost == null) {
            peerHost = host;
        }

        LogUtil.i("TlsSniSocketFactory [createSocket] peerHost=" + peerHost);
        SSLSocket ss = null;
        try {
            try {
                ss = (SSLSocket) getTlsFactory().createSocket(plainSocket, peerHost, port, autoClose);
                // Copies the plain socket's read timeout so the handshake and later reads wait no
                // longer than the underlying socket was set to.
                ss.setSoTimeout(plainSocket.getSoTimeout());
                // From Android Q the public SSLSockets API enables tickets. On older releases the
                // certificate socket factory sets tickets and the SNI hostname, and any failure
                // there is only logged, so the handshake goes ahead without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (android.net.ssl.SSLSockets.isSupportedSocket(ss)) {
                        SSLSockets.setUseSessionTickets(ss, true);
                    } else {
                        LogUtil.w("TlsSniSocketFactory session tickets unsupported: " + ss.getClass().getName());
                    }
                } else {
                    try {
                        SSLCertificateSocketFactory sslSocketFactory
                                = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
                        sslSocketFactory.setUseSessionTickets(ss, true);
                        sslSocketFactory.setHostname(ss, peerHost);
                    } catch (Exception e) {

                        LogUtil.w("TlsSniSocketFactory session tickets/SNI unavailable: " + e);
                    }
                }



                // Enables every protocol the socket supports, not just the ones enabled by
                // default.
                ss.setEnabledProtocols(ss.getSupportedProtocols());
                // The handshake runs here so the session's peer certificate can be checked before
                // the socket is handed back.
                ss.startHandshake();

                SSLSession sslSession = ss.getSession();
                // Checks against peerHost, so a certificate for "example.com" passes even though
                // the TCP peer was reached by IP.
                if (!mHostnameVerifier.verify(peerHost, sslSession)) {


                    // Builds a diagnostic record of the failed session. Errors while building or
                    // saving it are only logged, so the exception below is still thrown.
                    try {
                        JSONObject tmpJsonObject = new JSONObject();
                        tmpJsonObject.put("host", peerHost);
                        tmpJsonObject.put("CipherSuite", sslSession.getCipherSuite());
                        tmpJsonObject.put("CreationTime", sslSession.getCreationTime());
                        tmpJsonObject.put("sessionHost", sslSession.getPeerHost());
                        tmpJsonObject.put("isValid", sslSession.isValid());

                        LogUtil.saveClientLog("func",
                                "httpdns",
                                "step",
                                "httpdns_host_verify",
                                "httpdns_version",
                                "1.4.7",
                                "verify_host",
                                "false",
                                "raw_info",
                                tmpJsonObject.toString()
                        );
                    }catch (Exception e){
                        LogUtil.i("TlsSniSocketFactory [verifyHostVerify] Exception=" + e.toString());
                    }

                    // Built from the same text as VERIFY_FAIL_PREFIX, which is what lets
                    // isFactoryVerifyFailure match it.
                    throw new SSLPeerUnverifiedException("Cannot verify hostname: " + peerHost);
                }
                LogUtil.i("TlsSniSocketFactory [createSocket] Established " + sslSession.getProtocol()
                        + " connection with " + sslSession.getPeerHost()
                        + " using " + sslSession.getCipherSuite());
                return ss;

            } catch (GeneralSecurityException e) {
                  // Wraps a TLS context setup failure so it fits the IOException signature.
                  throw new IOException("Cannot initialize TLS context", e);
            }
        } catch (Throwable e) {
            // only close the socket when the connection could not be set up
            if (ss != null) {
                try {
                    ss.close();
                } catch (Exception closeException) {
                    LogUtil.i("TlsSniSocketFactory close failed: " + closeException);
                }
            }
            // Rethrows the original throwable unchanged. The body throws only IOException or
            // unchecked errors, so the declared signature still holds.
            throw e;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports no cipher suites; the suites negotiated come from the layered socket's own
        // defaults.
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The direct-connect overloads return null; sockets are produced only by the layering
        // overload above.
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return null;
    }
}
