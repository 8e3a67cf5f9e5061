/*
 * RenewalCaStub: a stand-in for the certificate authority that
 * Pkcs10RenewalKeyKeeper / Pkcs10RenewalConnection renew certificates at,
 * which can't be had here. It is a small HTTP server on loopback (127.0.0.1)
 * with its own CA key and self-signed CA certificate, made at start. On a POST
 * of a DER PKCS#10 request (application/pkcs10) it checks the request's
 * signature, really issues a certificate for the request's subject and public
 * key signed by its CA key, and answers a degenerate PKCS#7 SignedData (DER)
 * holding that certificate and the CA certificate. A bad request gets 400.
 *
 * Run alone:  java -cp <bcprov jar>:<classes> com.ixnemex.stubs.RenewalCaStub [port] [days]
 * In tests:   new RenewalCaStub(0, 365), getUrl(), getCaCertificate(), close().
 */
package com.ixnemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class RenewalCaStub implements AutoCloseable {

    private static final AlgorithmIdentifier theSha256WithRsa =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);

    private final KeyPair myCaKeys;
    private final X500Name myCaName = new X500Name("CN=Renewal Stub CA,O=Stub");
    private final Certificate myCaCert;
    private final long myDays;
    private final HttpServer myServer;
    private final SecureRandom myRandom = new SecureRandom();
    private int myIssued;

    public RenewalCaStub(int port, long days) throws Exception {
        myDays = days;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        myCaKeys = kpg.generateKeyPair();
        myCaCert = issue(myCaName, SubjectPublicKeyInfo.getInstance(myCaKeys.getPublic().getEncoded()), true);
        myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        myServer.createContext("/", this::handle);
        myServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort() + "/renew";
    }

    public X509Certificate getCaCertificate() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(myCaCert.getEncoded()));
    }

    /** How many certificates were issued for requests so far. */
    public synchronized int getIssuedCount() {
        return myIssued;
    }

    @Override
    public void close() {
        myServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int code = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("only POST is served");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            CertificationRequest req = CertificationRequest.getInstance(body);
            SubjectPublicKeyInfo spki = req.getCertificationRequestInfo().getSubjectPublicKeyInfo();
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
            Signature verifier = Signature.getInstance(
                    req.getSignatureAlgorithm().getAlgorithm().getId());
            verifier.initVerify(key);
            verifier.update(req.getCertificationRequestInfo().getEncoded("DER"));
            if (!verifier.verify(req.getSignature().getOctets())) {
                throw new IllegalArgumentException("request signature does not verify");
            }
            Certificate cert = issue(req.getCertificationRequestInfo().getSubject(), spki, false);
            synchronized (this) {
                myIssued++;
            }
            answer = pkcs7(cert, myCaCert);
            exchange.getResponseHeaders().set("Content-Type", "application/pkcs7-mime");
        } catch (Exception e) {
            code = 400;
            answer = ("Bad request: " + e).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Certificate issue(X500Name subject, SubjectPublicKeyInfo spki, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(new BigInteger(64, myRandom).add(BigInteger.ONE)));
        gen.setSignature(theSha256WithRsa);
        gen.setIssuer(myCaName);
        gen.setStartDate(new Time(new Date(now - 60000L)));
        gen.setEndDate(new Time(new Date(now + myDays * 86400000L)));
        gen.setSubject(subject);
        gen.setSubjectPublicKeyInfo(spki);
        if (ca) {
            gen.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true,
                    new BasicConstraints(true).getEncoded("DER"))));
        }
        TBSCertificate tbs = gen.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(myCaKeys.getPrivate());
        signer.update(tbs.getEncoded("DER"));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(theSha256WithRsa);
        v.add(new DERBitString(signer.sign()));
        return Certificate.getInstance(new DERSequence(v));
    }

    private static byte[] pkcs7(Certificate... certs) throws IOException {
        ASN1EncodableVector cv = new ASN1EncodableVector();
        for (Certificate c : certs) {
            cv.add(c);
        }
        SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(),
                new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(cv), (ASN1Set) null, new DERSet());
        return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded("DER");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        long days = args.length > 1 ? Long.parseLong(args[1]) : 365;
        RenewalCaStub ca = new RenewalCaStub(port, days);
        System.out.println("Renewal stub CA listening at " + ca.getUrl());
    }
}
