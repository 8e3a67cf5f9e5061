package com.ixnemex.security.x509;

import com.ixnemex.util.conv.Base64InputStream;
import com.ixnemex.util.conv.HexInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class X509Factory extends CertificateFactorySpi {
	protected Base64InputStream myPemIn ;
	protected InputStream myIn ;

	public X509Factory() {

	}
	/**
	 * Determine the encoding of the input stream (DER, Base64, hex or PEM).
	 * @param in - the InputStream
	 * @throws IOException
	 */
	protected void decodedInputStream(InputStream in) throws IOException {
		// Both fields are per-call state overwritten here, so one factory instance handles one
		// stream at a time.
		myIn = null ;
		myPemIn = null ;
		// Detection reads ahead and then calls reset, which needs mark support; the buffered
		// wrapper provides it.
		if( ! in.markSupported() ) {
			in = new BufferedInputStream(in) ;	
		}
		int i ;
		int lim = 100 ;
		int ch1, ch2 ;
		
		// Skip any whitespace, up to the read limit.
		in.mark(lim);
		ch1 = 1 ;
		ch2 = 1 ;
		// Check for first two characters whitespace, just in case.
		for(i = 0 ; i < lim && ch1 > 0 && ch1 <= 0x20 ; ++i) {
			ch1 = ch2 ;
			ch2 = in.read() ;
		}
		// Reset returns to the start, so the chosen decoder also receives any leading whitespace.
		in.reset() ;

		// 0x30 is the DER SEQUENCE tag. Base64 of that byte begins with 'M' (top six bits 001100 =
		// 12), and hex text begins with "30".
		if( ch1 == 0x30 ) { 
			// If first character is 0x30, assume a DER binary file.
			myIn = in;
		}	
		else if( ch1 == 'M' ) { 
			// If first character is 'M', assume Base64 encoding.
			// E.g. MII or MIG, etc.
			myIn = new Base64InputStream(in) ;
		}
		else if( ch1 == '3' && ch2 == '0' ) { 
			// If first two characters are '30', assume hex encoding.
			myIn = new HexInputStream(in) ;
		}
		else if( ch1 == '{' && ch2 == 'A') {
			in.mark(lim);
			// If input is prefixed with {ASN} or {ASN1}
			for( i = 0 ; i < 6 ; i++ ) {
				ch1 = in.read() ;
				if( ch1 != "{ASN1}".charAt(i) ) {
					break ;
				}
			}
			// i == 6 means all of "{ASN1}" matched. i == 4 with ch1 '}' means "{ASN}", where '}'
			// arrived in place of '1'. Either way the prefix is consumed and hex decoding starts
			// after it.
			if( i == 6 )
				myIn = new HexInputStream(in) ;
			else if( i == 4 && ch1 == '}' ) 
				myIn = new HexInputStream(in) ;
			else {
				// Any other prefix rewinds to the mark and passes the stream through undecoded.
				in.reset();
				myIn = in ;
			}
			
			
		}	
		else {
			// Assume PEM format.
			myIn = in ;
			while( ch1 != -1 ) {
				// mark(2) before each byte lets reset rewind to the first '-' of "--", so the
				// Base64 reader sees the whole PEM header line. Text before it is consumed and
				// dropped. If EOF comes first, myIn stays the raw stream and myPemIn stays null.
				in.mark(2);
				ch1 = in.read();
				if( ch1 == '-' ) {
					ch2 = in.read() ;
					if( ch2 == '-' ) {
						in.reset() ;
						myPemIn = new Base64InputStream(in) ;
						myIn = myPemIn ;
						break ;
					}
				}
			}
		}
	}
	
	/**
	 * Engine Generate Certificate (CertificateFactorySpi)
	 * @see java.security.cert.CertificateFactorySpi#engineGenerateCertificate(java.io.InputStream)
	 */
	@Override
	public Certificate engineGenerateCertificate(InputStream inStream)
			throws CertificateException 
	{
		try {
			decodedInputStream(inStream) ;
			
			// The type of encoding is not here; could be another certificate.
			String id = null ;
			// nextEntry positions the reader at a PEM entry's body before parsing; closeEntry runs
			// only when an entry was opened.
			if( null != myPemIn )
				// Certificate is in PEM format, read and decode entry.
				id = myPemIn.nextEntry(null) ;
			X509Certificate cert = new X509CertificateImpl(myIn) ;
			if( null != id )
				myPemIn.closeEntry() ;
			return cert ;
		} catch (IOException e) {
			throw new CertificateException(e) ;
		}
	}

	/* (non-Javadoc)
	 * @see java.security.cert.CertificateFactorySpi#engineGenerateCertificates(java.io.InputStream)
	 */
	@Override
	public Collection<? extends Certificate> engineGenerateCertificates(
			InputStream inStream) throws CertificateException 
	{
		// The loop runs while bytes remain. The first parse failure is kept and thrown only if
		// nothing was read, so a partly bad stream returns whatever parsed.
		CertificateException ce = null ;
		ArraySet<X509Certificate> set = new ArraySet<X509Certificate>() ;
		try {
			decodedInputStream(inStream) ;
			while( myIn.available() > 0 ) {
				String id = null ;
				if( null != myPemIn )
					// Certificate is in PEM format, read and decode entry.
					id = myPemIn.nextEntry(null) ;
				try {
					X509Certificate cert = new X509CertificateImpl(myIn) ;
					set.add(cert) ;
				}
				catch( CertificateException e) {
					if( null == ce )
						ce = e ;
				}
				if( null != id )
					myPemIn.closeEntry() ;
			}
		} catch (IOException e) {
			throw new CertificateException(e.getMessage()) ;
		}
		if( null != ce && 0 == set.size() )
			throw ce ;
		return set ;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.CertificateFactorySpi#engineGenerateCRL(java.io.InputStream)
	 */
	@Override
	public CRL engineGenerateCRL(InputStream inStream)
			throws CRLException 
	{
		try {
			decodedInputStream(inStream) ;
			
			String id = null ;
			if( null != myPemIn )
				// CRL is in PEM format, read and decode entry.
				id = myPemIn.nextEntry(null) ;
			X509CRL crl = new X509CrlImpl(myIn) ;
			if( null != id )
				myPemIn.closeEntry() ;
			return crl ;
		} catch (IOException e) {
			throw new CRLException(e.getMessage()) ;
		}
	}
	/* (non-Javadoc)
	 * @see java.security.cert.CertificateFactorySpi#engineGenerateCRLs(java.io.InputStream)
	 */
	@Override
	public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream)
			throws CRLException 
	{
		// This follows the same collection rule as engineGenerateCertificates: the first failure
		// is thrown only when no CRL was read.
		CRLException ce = null ;
		ArraySet<X509CRL> set = new ArraySet<X509CRL>() ;
		try {
			decodedInputStream(inStream) ;
			while( myIn.available() > 0 ) {
				String id = null ;
				if( null != myPemIn )
					// CRL is in PEM format, read and decode entry.
					id = myPemIn.nextEntry(null) ;
				try {
					X509CRL crl = new X509CrlImpl(myIn) ;
					set.add(crl) ;
				}
				catch( CRLException e) {
					if( null == ce )
						ce = e ;
				}
				if( null != id )
					myPemIn.closeEntry() ;
			}
		} catch (IOException e) {
			throw new CRLException(e.getMessage()) ;
		}
		if( null != ce && 0 == set.size() )
			throw ce ;
		return set ;
	}

}
