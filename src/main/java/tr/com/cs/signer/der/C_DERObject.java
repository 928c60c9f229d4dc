package tr.com.cs.signer.der;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * One DER encoded ASN.1 element, with its children and its value.
 */
public class C_DERObject {

	/**
	 * Kept parsed. Every encoding is made afresh as DER.
	 */
	protected final ASN1Primitive asn1;

	public C_DERObject(byte[] der) throws IOException {
		// Throws IOException when the bytes do not parse as ASN.1.
		this(ASN1Primitive.fromByteArray(der));
	}

	public C_DERObject(ASN1Encodable asn1) {
		this.asn1 = asn1.toASN1Primitive();
	}

	/**
	 * The elements of a SEQUENCE or SET, the inner element of a tagged one; none for a primitive.
	 */
	public List<C_DERObject> getChildren() {
		List<C_DERObject> children = new ArrayList<C_DERObject>();
		if (asn1 instanceof ASN1Sequence) {
			for (ASN1Encodable e : (ASN1Sequence) asn1)
				children.add(new C_DERObject(e));
		} else if (asn1 instanceof ASN1Set) {
			for (ASN1Encodable e : (ASN1Set) asn1)
				children.add(new C_DERObject(e));
		} else if (asn1 instanceof ASN1TaggedObject) {
			// A tagged element has exactly one child, the object under the tag.
			children.add(new C_DERObject(((ASN1TaggedObject) asn1).getBaseObject()));
		}
		return children;
	}

	/**
	 * OBJECT IDENTIFIER: the dotted string; string types: the text; INTEGER: a BigInteger; times:
	 * a Date; OCTET STRING: the bytes; null for anything else.
	 */
	public Object getValue() {
		try {
			if (asn1 instanceof ASN1ObjectIdentifier)
				return ((ASN1ObjectIdentifier) asn1).getId();
			if (asn1 instanceof ASN1String)
				return ((ASN1String) asn1).getString();
			if (asn1 instanceof ASN1Integer)
				return ((ASN1Integer) asn1).getValue();
			if (asn1 instanceof ASN1GeneralizedTime)
				return ((ASN1GeneralizedTime) asn1).getDate();
			if (asn1 instanceof ASN1UTCTime)
				return ((ASN1UTCTime) asn1).getAdjustedDate();
			if (asn1 instanceof ASN1OctetString)
				return ((ASN1OctetString) asn1).getOctets();
		} catch (ParseException x) {
			// A time that does not parse becomes unchecked, so getValue declares no exception.
			throw new IllegalStateException("Malformed time " + asn1, x);
		}
		// BOOLEAN, NULL, BIT STRING, SEQUENCE, SET and tagged elements give null.
		return null;
	}

	public byte[] encodeDER() throws IOException {
		// Always DER, even when the input was BER.
		return asn1.getEncoded(ASN1Encoding.DER);
	}
}
