package tr.com.cs.xml.signer;

import java.io.ByteArrayOutputStream;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.w3c.dom.Node;

/**
 * The timestamp input of XAdES-X and XAdES-A: nodes and reference data, each canonicalised with
 * one algorithm, in the order added.
 */
class C_TimeStampDigestInput {

	private final String canonicalizationUri;
	/**
	 * Only appended to, so the digest input depends on the order of the add calls; adding the same
	 * items in another order gives other bytes and another timestamp.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	C_TimeStampDigestInput(String canonicalizationUri) {
		this.canonicalizationUri = canonicalizationUri;
	}

	void addNode(Node node) throws Exception {
		add(new XMLSignatureInput(node), node.getOwnerDocument());
	}

	/**
	 * The reference's data after its transforms.
	 */
	void addReference(Reference reference) throws Exception {
		// The owner document is only the Transform's context; the bytes added are the reference's
		// data after its own transforms.
		add(reference.getContentsAfterTransformation(), reference.getElement().getOwnerDocument());
	}

	private void add(XMLSignatureInput input, org.w3c.dom.Document doc) throws Exception {
		if (input.isOctetStream()) {
			bytes.write(input.getBytes());
		} else {
			bytes.write(new Transform(doc, canonicalizationUri).performTransform(input, true).getBytes());
		}
	}

	byte[] getBytes() {
		return bytes.toByteArray();
	}
}
