/*
 * Holds named AsnObjectIdentifier constants for directory attribute types, certificate and CRL
 * extensions, and a few further name attributes. Each constant pairs a dotted OID string with a
 * display name and, for all but two, the class or TypeIdentifier used for its value. The static
 * block runs after every field initializer, so all constants exist when the class is handed to the
 * Oid registry and when the extra names are added.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnNullObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;

public class X509 {

	/**
	 * Constants under 2.5.4 are attribute types; most take DirectoryString as their value class.
	 */
	public static final AsnObjectIdentifier theCommonName = new AsnObjectIdentifier(
			"2.5.4.3", "CommonName", DirectoryString.class);
	public static final AsnObjectIdentifier theSurname = new AsnObjectIdentifier(
			"2.5.4.4", "Surname", DirectoryString.class);
	/**
	 * SerialNumber, CountryName, TelephoneNumber and DnQualifier are the four 2.5.4 entries typed
	 * as AsnPrintableString instead of DirectoryString.
	 */
	public static final AsnObjectIdentifier theSerialNumber = new AsnObjectIdentifier(
			"2.5.4.5", "SerialNumber", AsnPrintableString.class);
	public static final AsnObjectIdentifier theCountryName = new AsnObjectIdentifier(
			"2.5.4.6", "CountryName", AsnPrintableString.class);
	public static final AsnObjectIdentifier theLocalityName = new AsnObjectIdentifier(
			"2.5.4.7", "LocalityName", DirectoryString.class);
	public static final AsnObjectIdentifier theStateOrProvinceName = new AsnObjectIdentifier(
			"2.5.4.8", "StateOrProvinceName", DirectoryString.class);
	public static final AsnObjectIdentifier theStreetAddress = new AsnObjectIdentifier(
			"2.5.4.9", "StreetAddress", DirectoryString.class);
	public static final AsnObjectIdentifier theOrganizationName = new AsnObjectIdentifier(
			"2.5.4.10", "OrganizationName", DirectoryString.class);
	/**
	 * The display name "OrganizationalUnit" leaves out the "Name" ending of the field name; the
	 * alias in the static block follows this shorter form.
	 */
	public static final AsnObjectIdentifier theOrganizationalUnitName = new AsnObjectIdentifier(
			"2.5.4.11", "OrganizationalUnit", DirectoryString.class);
	public static final AsnObjectIdentifier theTitle = new AsnObjectIdentifier(
			"2.5.4.12", "Title", DirectoryString.class);
	public static final AsnObjectIdentifier theDescription = new AsnObjectIdentifier(
			"2.5.4.13", "Description", DirectoryString.class);
	public static final AsnObjectIdentifier theBusinessCategory = new AsnObjectIdentifier(
			"2.5.4.15", "BusinessCategory", DirectoryString.class);
	/**
	 * The only constant whose value type is wrapped in a TypeIdentifier rather than passed as a
	 * bare class.
	 */
	public static final AsnObjectIdentifier thePostalAddress = new AsnObjectIdentifier(
			"2.5.4.16", "PostalAddress", new TypeIdentifier(
					PostalAddress.class));
	public static final AsnObjectIdentifier thePostalCode = new AsnObjectIdentifier(
			"2.5.4.17", "PostalCode", DirectoryString.class);
	public static final AsnObjectIdentifier thePostOfficeBox = new AsnObjectIdentifier(
			"2.5.4.18", "PostOfficeBox", DirectoryString.class);
	public static final AsnObjectIdentifier theTelephoneNumber = new AsnObjectIdentifier(
			"2.5.4.20", "TelephoneNumber", AsnPrintableString.class);
	public static final AsnObjectIdentifier theName = new AsnObjectIdentifier(
			"2.5.4.41", "Name", DirectoryString.class);
	public static final AsnObjectIdentifier theGivenName = new AsnObjectIdentifier(
			"2.5.4.42", "GivenName", DirectoryString.class);
	public static final AsnObjectIdentifier theInitials = new AsnObjectIdentifier(
			"2.5.4.43", "Initials", DirectoryString.class);
	public static final AsnObjectIdentifier theGenerationQualifier = new AsnObjectIdentifier(
			"2.5.4.44", "GenerationQualifier", DirectoryString.class);

	/**
	 * Constructed without a value type, one of the two constants in this class in that form.
	 */
	public static final AsnObjectIdentifier theUniqueIdentifier = new AsnObjectIdentifier(
			"2.5.4.45", "UniqueIdentifier");
	public static final AsnObjectIdentifier theDnQualifier = new AsnObjectIdentifier(
			"2.5.4.46", "DnQualifier", AsnPrintableString.class);
	public static final AsnObjectIdentifier theHouseIdentifier = new AsnObjectIdentifier(
			"2.5.4.51", "HouseIdentifier", DirectoryString.class);
	public static final AsnObjectIdentifier theDmdName = new AsnObjectIdentifier(
			"2.5.4.54", "DmdName", DirectoryString.class);
	public static final AsnObjectIdentifier thePseudonym = new AsnObjectIdentifier(
			"2.5.4.65", "Pseudonym", DirectoryString.class);

	public static final AsnObjectIdentifier theOrganizationIdentifier = new AsnObjectIdentifier(
			"2.5.4.97", "OrganizationIdentifier", DirectoryString.class);

	/**
	 * Constants under 2.5.29 are extensions; their value classes are the structures held in the
	 * extension's value.
	 */
	public static final AsnObjectIdentifier theSubjectDirectoryAttributes = new AsnObjectIdentifier(
			"2.5.29.9", "SubjectDirectoryAttributes",
			SubjectDirectoryAttributes.class);

	public static final AsnObjectIdentifier theSubjectKeyIdentifier = new AsnObjectIdentifier(
			"2.5.29.14", "SubjectKeyIdentifier", SubjectKeyIdentifier.class);

	public static final AsnObjectIdentifier theKeyUsage = new AsnObjectIdentifier(
			"2.5.29.15", "KeyUsage", KeyUsage.class);
	public static final AsnObjectIdentifier thePrivateKeyUsagePeriod = new AsnObjectIdentifier(
			"2.5.29.16", "PrivateKeyUsagePeriod", PrivateKeyUsagePeriod.class);
	/**
	 * SubjectAltName, IssuerAltName and CertificateIssuer all share GeneralNames as their value
	 * class.
	 */
	public static final AsnObjectIdentifier theSubjectAltName = new AsnObjectIdentifier(
			"2.5.29.17", "SubjectAltName", GeneralNames.class);
	public static final AsnObjectIdentifier theIssuerAltName = new AsnObjectIdentifier(
			"2.5.29.18", "IssuerAltName", GeneralNames.class);
	public static final AsnObjectIdentifier theBasicConstraints = new AsnObjectIdentifier(
			"2.5.29.19", "BasicConstraints", BasicConstraints.class);
	/**
	 * CrlNumber and DeltaCrlIndicator both carry a plain AsnInteger value.
	 */
	public static final AsnObjectIdentifier theCrlNumber = new AsnObjectIdentifier(
			"2.5.29.20", "CrlNumber", AsnInteger.class);
	public static final AsnObjectIdentifier theCrlReason = new AsnObjectIdentifier(
			"2.5.29.21", "CrlReason", CrlReason.class);
	/**
	 * The display name is "HoldInstructionCode", though the field is named theInstructionCode;
	 * lookups by name must use the string.
	 */
	public static final AsnObjectIdentifier theInstructionCode = new AsnObjectIdentifier(
			"2.5.29.23", "HoldInstructionCode", HoldInstruction.class);
	public static final AsnObjectIdentifier theInvalidityDate = new AsnObjectIdentifier(
			"2.5.29.24", "InvalidityDate", AsnTime.class);
	public static final AsnObjectIdentifier theDeltaCrlIndicator = new AsnObjectIdentifier(
			"2.5.29.27", "DeltaCrlIndicator", AsnInteger.class);
	public static final AsnObjectIdentifier theIssuingDistributionPoint = new AsnObjectIdentifier(
			"2.5.29.28", "IssuingDistributionPoint",
			IssuingDistributionPoint.class);
	public static final AsnObjectIdentifier theCertificateIssuer = new AsnObjectIdentifier(
			"2.5.29.29", "CertificateIssuer", GeneralNames.class);
	public static final AsnObjectIdentifier theNameConstraints = new AsnObjectIdentifier(
			"2.5.29.30", "NameConstraints", NameConstraints.class);
	public static final AsnObjectIdentifier theCrlDistributionPoints = new AsnObjectIdentifier(
			"2.5.29.31", "CrlDistributionPoints", CrlDistributionPoints.class);
	public static final AsnObjectIdentifier theCertificatePolicies = new AsnObjectIdentifier(
			"2.5.29.32", "CertificatePolicies", CertificatePolicies.class);
	public static final AsnObjectIdentifier thePolicyMappings = new AsnObjectIdentifier(
			"2.5.29.33", "PolicyMappings", PolicyMappings.class);
	public static final AsnObjectIdentifier theAuthorityKeyIdentifier = new AsnObjectIdentifier(
			"2.5.29.35", "AuthorityKeyIdentifier", AuthorityKeyIdentifier.class);
	public static final AsnObjectIdentifier thePolicyConstraints = new AsnObjectIdentifier(
			"2.5.29.36", "PolicyConstraints", PolicyConstraints.class);
	public static final AsnObjectIdentifier theExtendedKeyUsage = new AsnObjectIdentifier(
			"2.5.29.37", "ExtendedKeyUsage", ExtKeyUsage.class);
	public static final AsnObjectIdentifier theDeltaCrlDistributionPoints = new AsnObjectIdentifier(
			"2.5.29.46", "DeltaCrlDistributionPoints",
			DeltaCrlDistributionPoints.class);
	public static final AsnObjectIdentifier theInhibitAnyPolicy = new AsnObjectIdentifier(
			"2.5.29.54", "InhibitAnyPolicy", InhibitAnyPolicy.class);
	/**
	 * Its value is an AsnNullObject, so the extension's presence alone carries the meaning.
	 */
	public static final AsnObjectIdentifier theNoRevAvail = new AsnObjectIdentifier(
			"2.5.29.56", "NoRevAvail", AsnNullObject.class);

	/**
	 * An arc below theExtendedKeyUsage, given no value type because it stands as a key-usage value
	 * rather than as an extension.
	 */
	public static final AsnObjectIdentifier theAnyExtendedKeyUsage = new AsnObjectIdentifier(
			"2.5.29.37.0", "AnyExtendedKeyUsage");

	/**
	 * EV Certificate OIDs
	 */
	public static final AsnObjectIdentifier theJurisdictionLocalityName = new AsnObjectIdentifier(
			"1.3.6.1.4.1.311.60.2.1.1", "JurisdictionLocalityName", DirectoryString.class);
	/**
	 * The three jurisdiction constants share one arc and differ only in the last number; the
	 * country entry uses AsnPrintableString, like theCountryName.
	 */
	public static final AsnObjectIdentifier theJurisdictionStateOrProvinceName = new AsnObjectIdentifier(
			"1.3.6.1.4.1.311.60.2.1.2", "JurisdictionStateOrProvinceName", DirectoryString.class);
	public static final AsnObjectIdentifier theJurisdictionCountryName = new AsnObjectIdentifier(
			"1.3.6.1.4.1.311.60.2.1.3", "JurisdictionCountryName", AsnPrintableString.class);

	static {
		// Runs once, when the class is initialized, after every constant above has been built.
		Oid.addAllOidsInClass(X509.class);
		// Adds a second display name with the "Organisation" spelling for three constants; the
		// names given to their constructors stay as they are.
		Oid.addOidName(theOrganizationIdentifier, "OrganisationIdentifier");
		Oid.addOidName(theOrganizationName, "OrganisationName");
		Oid.addOidName(theOrganizationalUnitName, "OrganisationalUnit");
	}
	
}
