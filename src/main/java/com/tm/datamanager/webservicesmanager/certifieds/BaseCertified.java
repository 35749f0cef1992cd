package com.tm.datamanager.webservicesmanager.certifieds;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager base; subclasses also supply allowAllSSL, which the manager calls before every
 * HTTPS request.
 */
public abstract class BaseCertified implements X509TrustManager {

    @Override
    public abstract void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException;

    @Override
    public abstract void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException;

    @Override
    public abstract X509Certificate[] getAcceptedIssuers();

    public abstract void allowAllSSL();
}
