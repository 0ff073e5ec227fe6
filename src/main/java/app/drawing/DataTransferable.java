/*
 * Keeps one set of stock picture blobs for each lock group: patterns and textures built from
 * parallel code and key tables, plus one reusable CopyInfo. forContext creates an instance lazily
 * through the ContextLocal the first time a lock group asks, and the constructor's init fills both
 * lists. Blobs can be found by guid, by position in either list, or by a stock index whose range
 * selects the list.
 */
package app.drawing;

import app.binary.ContextLocal;
import app.binary.CopyInfo;
import app.binary.Guid;
import app.binary.ItemArray;
import app.binary.LockGroup;

public class DataTransferable
{
	LockGroup lockGroup;

	/**
	 * initialValue runs the private constructor, so forContext is the only way other classes
	 * obtain an instance.
	 */
	private static ContextLocal instances = new ContextLocal()
	{
		@Override
		protected Object initialValue(LockGroup lockGroup)
		{
			return new DataTransferable(lockGroup);
		}
	};

	ItemArray patterns;

	ItemArray textures;

	CopyInfo copyInfo;

	private DataTransferable(LockGroup lockGroup)
	{
		this.lockGroup = lockGroup;
		init();
	}
	
	private static int[] patternCodes = 
	{
		
	};
	private static Guid[] patternKeys = 
	{
		
	};
	
	private static int[] textureCodes = 
	{
		
	};
	private static Guid[] textureKeys =
	{
	
	};
	
	/**
 	 * Fills the stock patterns (indices from 196) and the stock textures (indices from 0), as many as
 	 * the stock tables hold.
 	 */
	private void init()
	{
        patterns = new ItemArray(PictureBlob.class);
        patterns.growSize(patternCodes.length);
        // patternCodes and patternKeys are read at the same position, so they must have equal
        // length; the same holds for the texture tables below.
        for (int i = 0 ; i < patternCodes.length ; i++)
            patterns.setObject(i, new PictureBlob(lockGroup, patternCodes[i], patternKeys[i], 196+i));
            
            
        textures = new ItemArray(PictureBlob.class);
        textures.growSize(textureCodes.length);
        for (int i = 0 ; i < textureCodes.length ; i++)
            textures.setObject(i, new PictureBlob(lockGroup, textureCodes[i], textureKeys[i], 0+i));
	}
	
	static DataTransferable forContext(LockGroup lockGroup)
	{
		return (DataTransferable) instances.get(lockGroup);
	}

	public final CopyInfo getNullCopyInfo()
	{
		// After the first call, each call resets and returns the same object, so a CopyInfo kept
		// from an earlier call is cleared too.
		if (copyInfo == null)
			copyInfo = new CopyInfo();
		else
			copyInfo.reset();
		
		return copyInfo;
	}

	public void addTexture(PictureBlob texture)
	{
		textures.makeNew(texture);
	}

	public PictureBlob getTexture(Guid guid)
	{
		// Patterns are searched before textures, so a guid present in both yields the pattern.
		for (int i = 0 ; i < patterns.getSize() ; i++)
		{
            PictureBlob pb = (PictureBlob)patterns.getObject(i);
            if (pb.guid.equals(guid))
            	return pb;
        }
		
		for (int i = 0 ; i < textures.getSize() ; i++)
		{
            PictureBlob pb = (PictureBlob)textures.getObject(i);
            if (pb.guid.equals(guid))
				return pb;
        }
		
		return null;
	}

	public PictureBlob getTexture(int index)
	{
		return (PictureBlob) textures.getObject(index);
	}

	public PictureBlob getPattern(int index)
	{
		return (PictureBlob) patterns.getObject(index);
	}

	/**
 	 * Stock indices 0-23 are textures, 196-243 are patterns.
 	 */
	public PictureBlob getStockTexture(int index)
	{
		// Example: 5 returns texture 5, 200 returns pattern 4 (200 - 196), and 24 through 195 or
		// anything above 243 return null.
		if (isTextureIndex(index))
			return getTexture(index);
		if (isPatternIndex(index))
			return getPattern(index - 196);
			
		return null;
	}
	
	
	/**
	 * Returns a position within patterns, not a stock index; add 196 to get the index
	 * getStockTexture accepts. Returns -1 when no pattern has the guid.
	 */
	public int getPatternIndex(Guid guid)
	{
        for (int i = 0 ; i < patterns.getSize() ; i++)
		{
            PictureBlob pb = (PictureBlob) patterns.getObject(i);
            if (pb.guid.equals(guid))
            	return i;
		}
		
		return -1;
	}	
	
	private boolean isPatternIndex(int i)
	{
		// 196 + 47 = 243, so 48 stock indices map to patterns.
		return ((i >= 196) && (i <= 196 + 47));
	}
	
	private boolean isTextureIndex(int i)
	{
		return ((i >= 0) && (i <= 23));
	}
}
