/*
 * Holds a named byte blob with a GUID and a kind number, built either directly or from a resource
 * id whose string and blob come from DrawingResources. Its CRC-32 is computed once at construction
 * and serves as the hash code, while equality compares GUIDs only.
 */
package app.drawing;

import app.binary.CopyInfo;
import app.binary.ChartData;
import app.binary.CopyableContainer;
import app.binary.CopySource;
import app.binary.Guid;
import app.binary.LockGroup;
import drawing.resources.DrawingResources;

import java.util.zip.CRC32;

public class PictureBlob extends ChartData {
	private int crcValue;
	String blobName;
	byte[] data;
	Guid guid;
	int kind;

	public PictureBlob(LockGroup resources, int resid, Guid guidValue,
			int blobKind) {
		this(DrawingResources.lockAndGetResources(resources).getString(resid),
				DrawingResources.lockAndGetResources(resources).getBlob(resid),
				guidValue, blobKind);
	}

	public PictureBlob(String name, byte[] bytes,
			Guid guidValue, int blobKind) {
		// crcValue stays -1 until computeCrc runs; the private constructor used by newInstance
		// leaves it at -1 for copy to fill in.
		crcValue = -1;
		blobName = name;
		data = bytes;
		guid = guidValue;
		kind = blobKind;
		computeCrc();
	}

	private PictureBlob() {
		crcValue = -1;
	}

	public CopyableContainer newInstance(CopyInfo info) {
		return new PictureBlob();
	}

	public void copy(CopySource source, CopyInfo info) {
		super.copy(source, info);
		PictureBlob other = (PictureBlob) source;
		blobName = other.blobName;
		if (other.data == null) {
			data = null;
		} else {
			// The byte array is duplicated so that the copy and the source do not share data, and
			// the CRC is carried over rather than recomputed.
			data = new byte[other.data.length];
			System.arraycopy(other.data, 0, data, 0,
					other.data.length);
		}
		guid = ((Guid) other.guid.clone());
		kind = other.kind;
		crcValue = other.crcValue;
	}

	public Guid getGUID() {
		return guid;
	}

	public String getName() {
		return blobName;
	}

	public int hashCode() {
		return crcValue;
	}

	private void computeCrc() {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		// CRC32 returns an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
		// values above 2^31 - 1 become negative.
		crcValue = ((int) crc.getValue());
	}

	public boolean equals(CopySource source) {
		PictureBlob other = (PictureBlob) source;
		return guid.equals(other.getGUID());
	}
}
