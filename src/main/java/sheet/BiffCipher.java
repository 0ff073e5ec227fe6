package sheet;

import app.binary.ChartData;
import app.binary.CharBuffer;
import app.binary.CodecBase;
import app.binary.CopyInfo;
import app.binary.CopySource;
import app.binary.CopyableContainer;
import app.binary.EncryptionException;
import app.binary.LocaleUtil;
import app.binary.LockGroup;
import app.binary.ProcessingException;
import crypto.BlockCipherStream;
import crypto.CipherStream;
import crypto.HashProvider;

import java.security.SecureRandom;

/**
 *  Cipher used for encrypting and decrypting Excel BIFF streams.
 *
 */

public class BiffCipher extends ChartData implements CipherStream, Cloneable
{

  static byte[] scratchBuffer = new byte[0x10];
  
  static byte[] spareBuffer = new byte[0x10];

  /** Key derived from the password hash and salt */
  byte[]  baseKey = new byte [0x10];
  
  /** First five bytes of baseKey followed by a four-byte block counter */
  protected byte[] keyStreamState = new byte [HashProvider.getArrayLen(5+4) ];
  
  /** MD5 of keyStreamState, used to key the current block */
  protected byte[]  blockKey = new byte [0x10];
  
  /** Index of the next block to key */
  int   blockCounter;
  
  /** Offset within block that we're keying from */
  int   blockOffset;
  
  boolean cycled         = false;
    
  boolean decrypting     = false;
  
  boolean encrypted      = false;
  
  /** The password used for this stream. */
  public String         m_strPassword;

  /** The type of encryption in use for this stream.
   *    0                  None
   *    1                  XOR
   *    2                  MD5 
   */
  public short          m_eCipher;

  /** Pass record being or already written */
  byte[]      filePassRecord;
  
  /** Object that performs the hashing for us */
  HashProvider hashProvider  = new HashProvider();
  
  /** Object that performs the encrypting for us */
  CipherStream cipherStream;

  /**
   *  Default constructor for BiffCipher.
   */
  private BiffCipher()
  {
  }

  /**
   *  Copies the state of another cipher into this one.
   */
  public void  copy(CopySource src, CopyInfo ci)
  {
    BiffCipher  that = (BiffCipher) src;
    System.arraycopy(that.baseKey,      0, baseKey,      0, baseKey.length);
    System.arraycopy(that.keyStreamState,0, keyStreamState,0, keyStreamState.length);
    System.arraycopy(that.blockKey,     0, blockKey,     0, blockKey.length);
    blockCounter  = that.blockCounter;
    blockOffset   = that.blockOffset;
    cycled        = that.cycled;
    decrypting    = that.decrypting;
    encrypted     = that.encrypted;
    m_strPassword = that.m_strPassword;
    m_eCipher     = that.m_eCipher;
    if (that.filePassRecord != null)
    {
      filePassRecord = new byte[ that.filePassRecord.length ];
      System.arraycopy(that.filePassRecord,0, filePassRecord,0, filePassRecord.length);
    }
    cipherStream = (CipherStream)that.cipherStream.clone();
  }
   /**
   *  Constructor when we need to decrypt an input workbook.
   * @param  lockGroup              LockGroup to provide context for password encode/decode.
   * @param  absPosition            Offset of filePassRecord from bof.
   * @param  filePass               The body of the filepass record.
   * @param  passStart              Offset of the filepass data within filePass.
   * @param  biffVersion            Length of the filepass data; 6 means a two-byte prefix before it.
   * @param  documentCallback       Provide a prompt for the password.
   * @param  documentFormat         Format of the document being read.
  */

  public BiffCipher(LockGroup lockGroup, final int absPosition, final byte[] filePass,
      final int passStart, int biffVersion, DocumentCallback documentCallback, final DocumentFormat documentFormat)
                    throws EncryptionException, ProcessingException, ExportException
  {
    final boolean nonWestern =
      (lockGroup.getFormatLocale() & 0x3ff800) == 430080   ||
      (LocaleUtil.getDefault()         & 0x3ff800) == 430080;
    final int fileVersion = (biffVersion == 6) ? biffVersion - 2 : biffVersion;
    final DocumentCallback.Password password;
    final int realPassStart = (biffVersion == 6) ? passStart + 2 : passStart;

    filePassRecord = null;

    switch(fileVersion)
    {
      case 4:
        m_eCipher = 1;
        //XOR password protection
        password = new DocumentCallback.Password() {
           void verify(String password) throws ProtectionErrors
          {
            short key   = (short)( (filePass[realPassStart+0] & 0xFF)  |
                                   (filePass[realPassStart+1] & 0xFF) << 8);
            short verifier = (short)( (filePass[realPassStart+2] & 0xFF)  |
                                      (filePass[realPassStart+3] & 0xFF) << 8);
            CodecBase convertor  = LocaleUtil.getTextConverter(lockGroup);            
            CharBuffer charBuffer   = new CharBuffer(password);
            byte[] asciiPassword     = new byte [password.length()*2];
            int len       = convertor.fromUnicode(asciiPassword, charBuffer,0, charBuffer.m_nLength);        
           
            if (verifier != PasswordEncryption.encryptPassword( asciiPassword, len, true) ||
                key != PasswordEncryption.getKey(asciiPassword, len))
              throw new ProtectionErrors();

            byte[] keyStream  = PasswordEncryption.getKeyStream(key, asciiPassword, len);

            cipherStream = new RotatingCipher(keyStream, keyStream.length);
            rekeyBlock();
          }
        };
        break;

      case 54:
        if (nonWestern)
          throw new EncryptionException(EncryptionException.eEncryptionUnavailable);
        m_eCipher = 2;
        password    = new DocumentCallback.Password() {
          void verify(String password) throws ProtectionErrors
          {
            byte[]                      verifierHash  = new byte [16];
            byte[]                      verifier      = new byte [HashProvider.getArrayLen(16)];
            byte[]                      salt          = new byte[16];
            
            System.arraycopy(filePass, realPassStart + 6, salt,         0, 16);
            System.arraycopy(filePass, realPassStart + 22, verifier,    0, 16);
            System.arraycopy(filePass, realPassStart + 38, verifierHash,0, 16);
            
            byte[]  unicodePass = new byte [HashProvider.getArrayLen(password.length() * 2)];
            {
              for (int loop_1 = 0;loop_1 < password.length(); loop_1++)
              {
                char    c   = password.charAt(loop_1);
                unicodePass[loop_1*2]    = (byte)c;
                unicodePass[loop_1*2+1]  = (byte)(c>>8);
              }
            }
            byte[]  intermediateHash = hashProvider.getMD5(null, unicodePass, password.length() * 2 );

            {
              final int   blockBufferLen  = 336;
              byte[]      blockBuffer     = new byte [HashProvider.getArrayLen(blockBufferLen)];
              for (int loop_1 = 0;loop_1 < blockBufferLen; loop_1+=16)
              {
                System.arraycopy(intermediateHash, 0, blockBuffer, loop_1, 5);
                loop_1+=5;
                System.arraycopy(salt, 0, blockBuffer, loop_1, 16);                
              }
 
              //Generate baseKey from the block buffer
              hashProvider.getMD5(baseKey, blockBuffer, blockBufferLen);
            }

            System.arraycopy(baseKey, 0, keyStreamState, 0 , 5);
            for(int loop_1 = 5;loop_1<9;loop_1++)
            {
              keyStreamState[loop_1] = 0;            
            }

            cipherStream  = new BlockCipherStream();
            blockCounter  = 0;
            rekeyBlock();
            
            decrypt(verifier, 0, 16);
            decrypt(verifierHash, 0, 16);
            byte[]  decryptedVerifier = hashProvider.getMD5(null, verifier, 16);
            
            for(int loop_1 = 0;loop_1<16;loop_1++)
            {
              if(verifierHash[loop_1] != decryptedVerifier[loop_1])
                throw new ProtectionErrors();
            }
            
            if(documentFormat.isActuate9OrLater() || documentFormat.isExcelSpreadsheet())
              cycle(absPosition + fileVersion - 32);
            else
              cycle(absPosition - 32);
          }
        };
        break;

      default:
        throw new ProcessingException(ProcessingException.eEncryption);
    }
    
    try
    {
      password.submitPassword("VelvetSweatshop");
    }
    catch(ProtectionErrors password_incorrect)
    {
      documentCallback.promptForPassword("", password);
      if(password.getPassword() == null)
      {
        throw new ProtectionErrors(EncryptionException.eInvalidPassword);
      }
    }
    m_strPassword = password.getPassword();
  }
  /**
   *  Constructor when we need to export an encrypted workbook.
   * @param  lockGroup              LockGroup to provide context for password encode/decode.
   * @param  biffVersion            Version of BIFF records to write
   * @param  eCryptType             Type of encryption required
   * @param  fileOffset             Offset of filepassrecord header in bytes
   * @param  strPassword            Password to use to lock with
  */
  public BiffCipher(LockGroup lockGroup, int biffVersion,
                    short eCryptType, int fileOffset, String strPassword )
  {
    boolean   eeViaCryptoAPI  = (biffVersion >= 8 /* XL97 and later */) &&
                                ((lockGroup.getFormatLocale() & 0x3ff800) == 430080  ||
                                 (LocaleUtil.getDefault()         & 0x3ff800) == 430080);

    if (!eeViaCryptoAPI && biffVersion >= 8)    // Set default encryption type based on locale and BIFF version
    {
      m_eCipher = eCryptType;
      if (m_eCipher == 0)     // Not set then select type
        m_eCipher = (biffVersion >= 8) ? (short)2 : (short)1;
    }
    else
    {
      m_eCipher = 1;
    }

    switch(m_eCipher)
    {
      case 1:
        CodecBase           convertor  = LocaleUtil.getTextConverter(lockGroup);
        CharBuffer          charBuffer   = new CharBuffer(strPassword);
        byte[]              asciiPassword     = new byte [strPassword.length()*2];
        int                 len       = convertor.fromUnicode(asciiPassword, charBuffer,0, charBuffer.m_nLength);
    

        //Create password header
        short passVerifier    = PasswordEncryption.encryptPassword( asciiPassword, len, true);
        short key              = PasswordEncryption.getKey(asciiPassword, len);
    
        int   x                   = 0;
        if(biffVersion >= 8)
        {
          //Two leading zero bytes
          filePassRecord = new byte[ 6 ];
          filePassRecord[ x++] = 0x00;
          filePassRecord[ x++] = 0x00;
        }
        else
        {
          filePassRecord = new byte[ 4 ];
        }
        filePassRecord[x++] = (byte)(key);
        filePassRecord[x++] = (byte)(key >>> 8);
        filePassRecord[x++] = (byte)(passVerifier);
        filePassRecord[x++] = (byte)(passVerifier >>> 8);

        byte[] keyStream     = PasswordEncryption.getKeyStream(key, asciiPassword, len);
        cipherStream         = new RotatingCipher(keyStream, keyStream.length);
        rekeyBlock();
      break;
      
      case 2: // MD5
      {
        cipherStream             = new BlockCipherStream();
    
        //Compute file pass record header
        filePassRecord = new byte[ 54 ];
        filePassRecord[0] = 0x01;
        filePassRecord[2] = 0x01;
        filePassRecord[4] = 0x01;
        filePassRecord[1] = filePassRecord[3] = filePassRecord[5] =0x00;

        byte[]      passwordUnicode   = new byte [HashProvider.getArrayLen(strPassword.length() * 2)];
        
        for (int loop1 = 0;loop1 < strPassword.length(); loop1++)
        {
          char    c   = strPassword.charAt(loop1);
          passwordUnicode[loop1*2]    = (byte)c;
          passwordUnicode[loop1*2+1]  = (byte)(c>>8);
        }
        
        byte[]    password    = new byte [HashProvider.getArrayLen(16)];
        
        // Hash the password
        byte[]    passwordHash  = hashProvider.getMD5(null, passwordUnicode, strPassword.length() * 2);
        System.arraycopy(passwordHash, 0, password, 0, 16);
        // p1
        byte[]    firstRehash   = hashProvider.getMD5(null, password, 16);
        System.arraycopy(firstRehash, 0, password, 0, 16);
        // p2
        byte[]    secondRehash  = hashProvider.getMD5(null, password, 16);
        System.arraycopy(secondRehash, 0, password, 0, 16);
        
        //Generate a random salt
        byte[]    salt          = new byte[16];
        new SecureRandom().nextBytes(salt);
          
        //Compute baseKey from the password hash and salt
        {
          final int   blockBufferLen  = 336;
          byte[]       blockBuffer     = new byte [HashProvider.getArrayLen(blockBufferLen)];
          for (int loop_1 = 0;loop_1 < blockBufferLen; loop_1+=16)
          {
            System.arraycopy(passwordHash, 0, blockBuffer, loop_1, 5);
            loop_1+=5;
            System.arraycopy(salt, 0, blockBuffer, loop_1, 16);
          }
          hashProvider.getMD5(baseKey, blockBuffer, blockBufferLen);
        }

      
        System.arraycopy(baseKey, 0, keyStreamState, 0 , 5);
        for(int loop_1 = 5;loop_1<9;loop_1++)
        {
          keyStreamState[loop_1] = 0;
        }

        blockCounter              = 0;
        rekeyBlock();

        //Save salt and the two rehashes of the password hash
        System.arraycopy(salt, 0, filePassRecord, 6, 16);
        System.arraycopy(firstRehash, 0, filePassRecord, 22, 16);
        System.arraycopy(secondRehash, 0, filePassRecord, 38, 16);

        
        
        //Encrypt next two chunks of filePassRecord
        encrypt(filePassRecord,22,54);
        cycle(fileOffset + filePassRecord.length-4-28);
      }
    }
    m_strPassword = strPassword;
  }

  public int getSizeOfFILEPASS()
  {
    return filePassRecord.length;
  }

  public int getFILEPASS(byte[] fp, int offset)
  {
    System.arraycopy(filePassRecord, 0, fp, offset, filePassRecord.length);
    return filePassRecord.length;
  }
  public void init(byte[] keyBuffer, int len)
  {
  }
  
  /**
   *  Rekeys the cipher for the next block.
   */
  protected void rekeyBlock()
  {
    blockOffset = 0;
    
    switch (m_eCipher)
    {
      case 2:
        keyStreamState[5]  =(byte) blockCounter;
        keyStreamState[6]  =(byte) (blockCounter >>> 8);
        keyStreamState[7]  =(byte) (blockCounter >>> 16);
        keyStreamState[8]  =(byte) (blockCounter >>> 24);
    
        hashProvider.getMD5(blockKey, keyStreamState, 9);
    
        cipherStream      .init(blockKey, 0x10/*blockKey.length*/);
    
        blockCounter++;
        break;

      default:
        break;
    }
  }
  
  /**
   *  Fast forward stream by num bytes.
   */
  public void  cycle(int num)
  {
    //Cycle the stream over complete block sections    
    while(blockOffset+num >= 0x400)
    {
      cipherStream.cycle(0x400 - blockOffset);
      num-=0x400 - blockOffset;
      rekeyBlock();
    }

    //Cycle over remainder
    cipherStream.cycle(num);
    blockOffset+=num;    
  }
  
  /**
   * Advances the key stream past the header of the next record.
   */
  public void nextRecord(int originalStreamPos, int actualRecordSize)
  {
    switch (m_eCipher)
    {
      case 2:
        //Cycle past the four-byte record header
        cycle(4); 
        break;
      case 1:
        //Seek past header and record body
        cipherStream.seek(originalStreamPos + actualRecordSize + 4);
        break;
    }
  }
  /**
   *  Encrypts src from range beginning to end.
   */
  public void  encrypt(byte[] src, int beginning, int end)
  {
    //The key bytes go over block boundaries so handle this
    while(blockOffset+(end -beginning) >= 0x400)
    {
      int   incement  = 0x400 - blockOffset;
      cipherStream.encrypt(src,beginning,beginning+incement);
      beginning     +=incement;
      rekeyBlock();
    }

    cipherStream.encrypt(src,beginning,end);
    blockOffset+=end - beginning;
  }
  /**
   *  Decrypts src from range beginning to end.
   */
  public void  decrypt(byte[] src, int beginning, int end)
  {
    //The key bytes go over block boundaries so handle this
    while(blockOffset+(end -beginning) >= 0x400)
    {
      int   incement  = 0x400 - blockOffset;
      cipherStream.decrypt(src,beginning,beginning+incement);
      beginning     +=incement;
      rekeyBlock();
    }

    cipherStream.decrypt(src,beginning,end);
    blockOffset+=end - beginning;
  }

  public void seek(int pos)
  {
  }  

  /** 
   *  Restarts keying from the first block.
   */
  public void reset()
  {
    blockCounter = 0;
    rekeyBlock();
  }

  /**
   *  Create an instance of an object of the same type.
   * @param ci         Information and conversion tables to help in the
   * creation and copying process.
   * @return           The new object.
   */
   
  public CopyableContainer newInstance(CopyInfo ci)
  {
    return new BiffCipher();
  }
}
