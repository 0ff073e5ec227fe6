/*
 * Holds one embedded image, either as its own byte buffer or as a shared PictureBlob texture, and
 * writes it out as an Escher blip. The raw-bytes constructor normalizes its input: GIF, and DIB
 * when asked, are re-encoded to PNG, and an unconverted DIB loses its bitmap file header.
 * initialize then stores the buffer, checksum, format and the size read by that format's info
 * reader. Once a texture is attached, the GUIDs, bytes, hash and comparison come from the blob
 * rather than from the local fields. getEscherFormat, getEscherRec, getEscherInst and
 * writeImageData map the format to the record type, the instance and the payload layout.
 */
package app.drawing;

import bitmap.decode.BitmapDecoder;
import buffer.BufferUtil;
import buffer.GrowableBuffer;
import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.Guid;
import app.binary.LockGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class Picture extends ChartData implements ImageFormats.Blip, ImageFormats2 {
   ImageFormats.ImageFormat format;
   short flags;
   int refCount;
   int kind;
   private String sourceName;
   private Guid primaryGuid = new Guid();
   private Guid secondaryGuid = new Guid();
   /**
    * CRC32 of the image bytes, or of the blob's bytes when textured, refreshed by updateCrc. It
    * serves as the hash code when there is no texture, and as the quick reject in sameImage.
    */
   private long crc;
   private ByteBuffer imageBuf;
   private ImageAdapter imageAdapter;
   boolean uidPrimary;
   int emuWidth;
   int emuHeight;
   int width;
   int height;
   private PictureBlob blob;
   /**
    * The three metafile formats are separate instances of one class. isFormatMetafile therefore
    * tests the class, while other code compares formats by identity.
    */
   public static final ImageFormats.ImageFormat eFormatEMF = new Picture.EFormatAbstractMetafile();
   public static final ImageFormats.ImageFormat eFormatWMF = new Picture.EFormatAbstractMetafile();
   public static final ImageFormats.ImageFormat eFormatPICT = new Picture.EFormatAbstractMetafile();
   public static final ImageFormats.ImageFormat eFormatError = new ImageFormats.ImageFormat();
   public static final ImageFormats.ImageFormat eFormatUnknown = new ImageFormats.ImageFormat();

   Picture(byte[] data, boolean convertDib) {
      // A null array gives an error-format picture through clear. If a decoder returns null, the
      // format ends as eFormatUnknown while the buffer still wraps the original bytes.
      if(data == null) {
         this.clear();
      } else {
         ByteBuffer buffer = BufferUtil.wrap(data);
         ImageFormats.ImageFormat format = ImageFormats.ImageFormat.getFormat(buffer);
         if(format == eFormatGIF) {
            data = (new BitmapDecoder()).convert(data, 0, (short)-1);
            if(data == null) {
               format = null;
            } else {
               format = eFormatPNG;
               buffer = BufferUtil.wrap(data);
            }
         } else if(format == eFormatDIB) {
            if(convertDib) {
               data = (new BitmapDecoder()).convert(data, 0, (short)7);
               if(data == null) {
                  format = null;
               } else {
                  format = eFormatPNG;
                  buffer = BufferUtil.wrap(data);
               }
            } else if(data.length > 14 && data[0] == 66 && data[1] == 77) {
               // Drop the 14-byte "BM" file header so only the DIB remains.
               byte[] stripped = new byte[data.length - 14];
               System.arraycopy(data, 14, stripped, 0, stripped.length);
               buffer = BufferUtil.wrap(stripped);
            }
         }

         if(format == null) {
            format = eFormatUnknown;
         }

         // Each picture built from raw bytes gets its own random primary and secondary GUIDs, a
         // refCount of 0 and kind 255.
         this.initialize(buffer, format, (String)null, (short)0, 0, Guid.createRandom(), Guid.createRandom(), false, 255);
      }
   }

   Picture(byte[] data, ImageFormats.ImageFormat format, String sourceName, short flags, int refCount, Guid primaryGuid, Guid secondaryGuid, boolean uidPrimary, LockGroup lockGroup, int kind) {
      // The stock texture for kind is used only when its GUID equals primaryGuid; otherwise the
      // registry is searched by GUID. With null data no lookup happens, and the picture falls back
      // to local fields with a null buffer.
      if(data != null) {
         DataTransferable registry = DataTransferable.forContext(lockGroup);
         PictureBlob texture = registry.getStockTexture(kind);
         if(texture == null || !texture.getGUID().equals(primaryGuid)) {
            texture = registry.getTexture(primaryGuid);
         }

         if(texture != null) {
            this.attachTexture(texture, format, refCount);
         }
      }

      if(!this.hasTexture()) {
         this.initialize(data != null?BufferUtil.wrap(data):null, format, sourceName, flags, refCount, primaryGuid, secondaryGuid, uidPrimary, kind);
      }

   }

   public Picture(PictureBlob texture) {
      // Treats the blob as DIB format with a single reference.
      this.attachTexture(texture, eFormatDIB, 1);
   }

   private Picture() {
   }

   public int addRef() {
      return ++this.refCount;
   }

   /**
    * The GUIDs are cleared in place. An attached blob is cleared itself, and since copy shares the
    * blob reference, every Picture holding it sees that change. kind, width and height are not
    * reset.
    */
   public void clear() {
      this.format = eFormatError;
      this.flags = 0;
      this.refCount = 0;
      this.primaryGuid.clear();
      this.secondaryGuid.clear();
      this.sourceName = null;
      this.imageBuf = null;
      this.uidPrimary = false;
      this.emuWidth = this.emuHeight = 0;
      this.crc = 0L;
      if(this.hasTexture()) {
         this.blob.clear();
      }

   }

   public CopyableContainer newInstance(CopyInfo info) {
      return new Picture();
   }

   /**
    * Returns 0 when equal and 1 otherwise. Two textured pictures match by blob GUID alone. Any
    * other pair, including a textured one against an untextured one, must match on format, flags
    * and image bytes.
    */
   public int compare(CopySource source, CopyInfo info) {
      Picture other = (Picture)source;
      return this.hasTexture() && other.hasTexture()?(this.blob.guid.equals(other.blob.guid)?0:1):(this.format == other.format && this.flags == other.flags && this.sameImage(other)?0:1);
   }

   /**
    * The buffer is duplicated, so position and limit are independent while the bytes stay shared.
    * The blob reference is shared, and imageAdapter is not copied.
    */
   public void copy(CopySource source, CopyInfo info) {
      Picture other = (Picture)source;
      this.format = other.format;
      this.flags = other.flags;
      this.refCount = other.refCount;
      this.primaryGuid.copy(other.primaryGuid);
      this.secondaryGuid.copy(other.secondaryGuid);
      this.uidPrimary = other.uidPrimary;
      this.kind = other.kind;
      this.sourceName = other.sourceName;
      this.emuWidth = other.emuWidth;
      this.emuHeight = other.emuHeight;
      this.width = other.width;
      this.height = other.height;
      this.crc = other.crc;
      this.setImageBuf(other.imageBuf);
      this.blob = other.blob;
   }

   public int hashCode() {
      return this.hasTexture()?this.blob.hashCode():(int)this.crc;
   }

   /**
    * Built once from the buffer and format at the time of the first call, then cached. Later
    * changes to the buffer do not rebuild it.
    */
   public ImageAdapter getImageAdapter(ShapeAdapterFactory factory) {
      if(this.imageAdapter == null) {
         this.imageAdapter = factory.createImageAdapter(this.imageBuf, this.format);
      }

      return this.imageAdapter;
   }

   public ImageFormats.ImageFormat getFormat() {
      return this.format;
   }

   public byte[] getImageArray() {
      // Returns the blob's array, or else the buffer's whole backing array, whatever its position
      // or limit.
      return this.hasTexture()?this.blob.data:(this.imageBuf != null?this.imageBuf.array():null);
   }

   public ByteBuffer getImageBuf() {
      return this.imageBuf;
   }

   public Guid getPrimaryGUID() {
      return this.hasTexture()?this.blob.guid:this.primaryGuid;
   }

   public Guid getSecondaryGUID() {
      return this.hasTexture()?this.blob.guid:this.secondaryGuid;
   }

   public boolean isFormatError() {
      return this.format == eFormatError;
   }

   public boolean isFormatMetafile() {
      return isFormatMetafile(this.format);
   }

   public static boolean isFormatMetafile(ImageFormats.ImageFormat format) {
      return format instanceof Picture.EFormatAbstractMetafile;
   }

   public boolean isUsed() {
      return this.refCount > 0;
   }

   public void clearRefCount() {
      this.refCount = 0;
   }

   public String toString() {
      return super.toString();
   }

   String getSourceName() {
      return this.hasTexture()?null:this.sourceName;
   }

   PictureBlob getTexture() {
      return this.hasTexture()?this.blob:null;
   }

   void attachTexture(PictureBlob texture, ImageFormats.ImageFormat format, int refCount) {
      if(texture != null) {
         this.blob = texture;
         this.format = format;
         this.refCount = refCount;
         this.kind = texture.kind;
         this.updateCrc();
      }

   }

   void setTexture(PictureBlob texture) {
      this.blob = texture;
   }

   /**
    * Equal CRCs then lead to a full comparison of the remaining bytes through ByteBuffer.equals.
    * Two null buffers count as equal.
    */
   private boolean sameImage(Picture other) {
      if(this.crc == other.crc) {
         if(this.imageBuf != null && other.imageBuf != null) {
            return this.imageBuf.equals(other.imageBuf);
         } else {
            return this.imageBuf == other.imageBuf;
         }
      } else {
         return false;
      }
   }

   private void setImageBuf(ByteBuffer buffer) {
      if(buffer == null) {
         this.imageBuf = null;
      } else {
         this.imageBuf = buffer.duplicate();
      }

   }

   /**
    * Covers limit bytes starting at the array offset, not from the buffer's position.
    */
   private void updateCrc() {
      if(this.hasTexture()) {
         CRC32 checksum = new CRC32();
         checksum.update(this.blob.data, 0, this.blob.data.length);
         this.crc = checksum.getValue();
      } else if(this.imageBuf != null) {
         CRC32 checksum = new CRC32();
         checksum.update(this.imageBuf.array(), this.imageBuf.arrayOffset(), this.imageBuf.limit());
         this.crc = checksum.getValue();
      } else {
         this.crc = 0L;
      }

   }

   public boolean hasTexture() {
      return this.blob != null;
   }

   /**
    * The GUID objects passed in are stored by reference, not copied. Any exception from the info
    * reader zeroes the EMU size but leaves width and height as they were.
    */
   private void initialize(ByteBuffer buffer, ImageFormats.ImageFormat format, String sourceName, short flags, int refCount, Guid primaryGuid, Guid secondaryGuid, boolean uidPrimary, int kind) {
      this.imageBuf = buffer;
      this.updateCrc();
      this.format = format;

      try {
         ImageFormats.InfoReader infoReader = format.getInfoReader(buffer);
         this.emuWidth = infoReader.getEmuWidth();
         this.emuHeight = infoReader.getEmuHeight();
         this.width = infoReader.getWidth();
         this.height = infoReader.getHeight();
      } catch (Exception e) {
         this.emuWidth = this.emuHeight = 0;
      }

      this.sourceName = sourceName;
      this.flags = flags;
      this.refCount = refCount;
      this.primaryGuid = primaryGuid;
      this.secondaryGuid = secondaryGuid;
      this.uidPrimary = uidPrimary;
      this.kind = kind;
   }

   /**
    * Searches s_imageFormats from the end for this exact format object and returns its index. A
    * format missing from the table gives 1.
    */
   public int getEscherFormat() {
      int escherFormat = 1;

      for(int index = s_imageFormats.length; index-- > 0; ) {
         if(s_imageFormats[index] == this.format) {
            escherFormat = index;
            break;
         }
      }

      return escherFormat;
   }

   /**
    * Formats 1 to 7 map to the consecutive record types -4071 to -4065; any other value gives
    * -4072.
    */
   public short getEscherRec(int escherFormat) {
      switch(escherFormat) {
      case 1:
         return -4071;
      case 2:
         return -4070;
      case 3:
         return -4069;
      case 4:
         return -4068;
      case 5:
         return -4067;
      case 6:
         return -4066;
      case 7:
         return -4065;
      default:
         return -4072;
      }
   }

   /**
    * Example: format 2 gives 980, or 980 | 1 = 981 when uidPrimary is set; writeImageData writes
    * the extra primary GUID in that same case.
    */
   public short getEscherInst(int escherFormat) {
      short inst = 0;
      switch(escherFormat) {
      case 1:
         inst = 0;
         break;
      case 2:
         inst = 980;
         break;
      case 3:
         inst = 534;
         break;
      case 4:
         inst = 1346;
         break;
      case 5:
         inst = 1130;
         break;
      case 6:
         inst = 1760;
         break;
      case 7:
         inst = 1960;
      }

      if(this.uidPrimary) {
         inst = (short)(inst | 1);
      }

      return inst;
   }

   /**
    * Formats 2 to 7 write the secondary GUID, then the primary GUID when uidPrimary is set, then a
    * kind byte for non-metafiles, and then fall through to the image bytes. Format 1 and any other
    * value write only the bytes.
    */
   public void writeImageData(int escherFormat, ByteBuffer buffer) {
      switch(escherFormat) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
         buffer.put(this.getSecondaryGUID().m_bytes);
         if(this.uidPrimary) {
            buffer.put(this.getPrimaryGUID().m_bytes);
         }

         if(!this.isFormatMetafile()) {
            buffer.put((byte)this.kind);
         }
      case 1:
      default:
         buffer.put(this.getImageArray());
      }
   }

   public void writeImageData(int escherFormat, GrowableBuffer out) {
      // getImageArray must not be null here, or reading its length throws.
      out.checkLimit(33 + this.getImageArray().length);
      this.writeImageData(escherFormat, out.getByteBuffer());
   }

   public boolean isUIDPrimaryWithBlip() {
      return this.uidPrimary;
   }

   public static class MetafileInfoReader implements ImageFormats.InfoReader {
      ByteBuffer buffer;
      ImageFormats.ImageFormat format;
      int emuWidth;
      int emuHeight;

      public ImageFormats.ImageFormat getFormat() {
         return this.format;
      }

      // EMUs to pixels at 96 dpi (914400 EMUs per inch), rounded.
      public int getHeight() {
         // Example: emuHeight 914400 gives 96 pixels; 4762 gives 0.49995 + 0.5 and truncates to 0.
         return (int)((double)this.emuHeight * 96 / 914400 + 0.5D);
      }

      public int getWidth() {
         return (int)((double)this.emuWidth * 96 / 914400 + 0.5D);
      }

      public int getHorizRes() {
         // 9525 EMUs per pixel is the same 96 dpi rate: 914400 / 96 = 9525.
         return 9525;
      }

      public int getVertRes() {
         return 9525;
      }

      public int getEmuHeight() {
         return this.emuHeight;
      }

      public int getEmuWidth() {
         return this.emuWidth;
      }

      MetafileInfoReader(ByteBuffer source, ImageFormats.ImageFormat format) {
         // Reading from a duplicate leaves the caller's position and byte order unchanged. The
         // size is read little-endian from the buffer's current position, and a null source throws
         // here.
         this.buffer = source.duplicate();
         this.buffer.order(ByteOrder.LITTLE_ENDIAN);
         this.buffer.mark();
         this.format = format;
         // Width and height in EMUs follow the first 20 bytes.
         BufferUtil.skip(this.buffer, 20);
         this.emuWidth = this.buffer.getInt();
         this.emuHeight = this.buffer.getInt();
      }
   }

   public static class EFormatAbstractMetafile extends ImageFormats.ImageFormat {
      public ImageFormats.InfoReader getInfoReader(ByteBuffer buffer) {
         return new Picture.MetafileInfoReader(buffer, this);
      }
   }
}
