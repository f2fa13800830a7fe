package com.cylevan.core.syncml;

import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.datatypes.ByteArrayHolder;
import com.cylevan.core.mobile.datatypes.CharArrayHolder;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.syncml.datatypes.SCLItem;
import com.cylevan.core.syncml.handler.FileHandler;

import app.sync.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Recursive data structure parser for converting WBXML to SCL Item tree and
 * back, and to XML.
 */
class SCLParser {
	private final static String	DTDDevInf10 = "-//SYNCML//DTD DevInf 1.0//EN";
	private final static String	DTDDevInf11 = "-//SYNCML//DTD DevInf 1.1//EN";
	private final static String	DTDDevInf12 = "-//SYNCML//DTD DevInf 1.2//EN";
	private final static String	DTDSyncML10 = "-//SYNCML//DTD SyncML 1.0//EN";
	private final static String	DTDSyncML11 = "-//SYNCML//DTD SyncML 1.1//EN";
	private final static String	DTDSyncML12 = "-//SYNCML//DTD SyncML 1.2//EN";
	
	private final static int	DevInf10ID = 0x0FD2;
	private final static int	DevInf11ID = 0x0FD4;
	private final static int	DevInf12ID = 0x1203;
	private final static int	SyncML10ID = 0x0FD1;
	private final static int	SyncML11ID = 0x0FD3;
	private final static int	SyncML12ID = 0x1201;
	
	private final static int fVUnknown							= 0;
	private final static int fEndOfBuffer						= 1;
	private final static int fWrongVersion						= 2;
	private final static int fInvalidDoc						= 3;
	private final static int	fV10							= 1;
	protected static final int	fV11							= 2;
	protected static final int	fV12							= 3;
	private Vector m_ItemTree = new Vector();
	private byte[] m_Buffer = null;
	private int m_Len = 0;
	private int m_CurrPtr;
	private byte[] m_StrTable = null;
	private int m_TableLen;
	private int m_DefCodePage;
	private int m_CurrCodePage;
	private int m_PublicID;
	private int m_PublicIDStr;
	private int m_CharSet;
	private int m_OutLen = 0;
	/**
	 * Chooses the output format in getDoc. It stays true for trees built with initSyncML or
	 * initDevInfo unless an earlier parse set it to false.
	 */
	private boolean m_IsWBXML = true;
	private int m_LastCodePage;
	private int m_SyncMLVer = 0;
	private FileHandler m_fh;


	/**
	 * Get the size of the document, as parsed or as estimated while building
	 * the item tree.
	 * @return Total data size.
	 */
	public int getOutLen() {
		return m_OutLen;
	}

	/**
	 * Get the length of the parsed WBXML.
	 * @return Length of captured WBXML.
	 */
	public int getLen(){
		return m_Len;
	}

	/**
	 * Construct a new SCL parser
	 *
	 */
	protected SCLParser(FileHandler fh) {
		super();
		m_fh = fh;
	}
	/**
	 * Flatten a data buffer to SCLItem tree.
	 * @param flat_buff byte[] Input data in WBXML format.
	 * @param len int Number of bytes of input data to use.
	 * @return boolean true if success, false otherwise.
	 */
	protected boolean parse(byte[] flat_buff, int len) {

		if(m_Buffer != null)
			m_Buffer = null;
        
		m_Len = len;
		m_OutLen = m_Len;
		m_Buffer = new byte[m_Len];
		// len must not exceed flat_buff.length, or System.arraycopy throws. The parsed length also
		// seeds m_OutLen.
		System.arraycopy(flat_buff, 0, m_Buffer, 0, m_Len);

		// clean up in case of reuse of previous instance
		m_ItemTree.removeAllElements();
		if(m_StrTable != null)
			m_StrTable = null;

		m_StrTable = null;

		m_TableLen = 0;

		m_CurrPtr = 0;

		m_CurrCodePage = 0;
		m_DefCodePage = 0;
		// Any bytes before the first 0x02 are skipped. With no 0x02 at all the pointer stays at 0
		// and the document is treated as XML.
		for(int i=0;i<m_Len;i++) {
            if (readByte(i) == 0x02) {
                m_CurrPtr = i;
                break;
            }
		}
		
		// if WBXML
		if(readByte(m_CurrPtr) == 0x02) {
			//fail get header
			m_IsWBXML = true;
			if(!readHeader())
				return false;
			if(!readItems(m_ItemTree, null, 0))
				return false;
		} else {
			m_IsWBXML = false;
			//fail get header
			if(!readXMLHeader())
				return false;
			if(!readXMLItems(m_ItemTree, null, 0))
				return false;
		}

		if(m_ItemTree.size() == 0)
			return false;

		return true;
	}


	/**
	 * Increment position of current byte in input buffer.
	 * @param count int Number of bytes to skip.
	 * @return boolean True if the new position is inside the buffer, false otherwise.
	 */
	private boolean moveBytes(final int count) {
		// The pointer may land exactly at the buffer length, so a token ending on the last byte
		// still succeeds. Negative results are rejected as well.
		if(m_CurrPtr + count > m_Buffer.length || m_CurrPtr + count < 0)
			return false;
		m_CurrPtr += count;
		return true;
	}

	private int readByte() {
		return readByte(m_CurrPtr);
	}

	/**
	 * Get the byte at the given position of the current buffer.
	 * @return int Unsigned byte value, or -1 if the position is outside the buffer.
	 */
	private int readByte(int i) {
		return readByte(i, m_Buffer);
	}

	private int readByte(int i, byte[] pBuffer) {
		// Returns -1 for a missing buffer or an index outside it. Callers compare this against
		// token values, and none of them is negative.
		if(pBuffer == null || i < 0 || i >= pBuffer.length)
			return -1;
		return pBuffer[i] & 0xFF;
	}
	/**
	 * Get the length of string stored in multibyte string table.
	 * @param pbff byte[] buffer.
	 * @param start_index int
	 * @return int Length of *NULL-terminated* string, in bytes.
	 */
	private int strlen(byte[] pbff, int start_index) {
		int n = pbff.length - start_index, con_len = 0;
		for (int idx = 0; idx < n; ++idx) {
			if (readByte(start_index + idx, pbff) == 0) {
				con_len = idx;
				break;
			}
		}

		return con_len;
	}
	/**
	 * Get string stored in multibyte string table.
	 * @param sPtr byte[] String data.
	 * @param len int Offset of the first byte; all bytes up to the end are copied.
	 * @return String A copy of string data.
	 */
	private char[] getStr(final byte[] sPtr, final int len) {
		char[] retStr = null;
		String strHolder = null;
		int numBytes = 0;
        
		numBytes = sPtr.length - len;

		try {
			strHolder = new String(sPtr, len, numBytes,"ISO-8859-1");
			retStr = strHolder.toCharArray();
		} catch(UnsupportedEncodingException uenc) {
            uenc.printStackTrace();
		}
		return retStr;
	}

	private char [] getStr(final char[] sPtr, final int len) {
		int n = sPtr.length - len;

		StringBuffer newStr = new StringBuffer();
		char tw;
		for (int i=0; i<n; i++) {
			tw = sPtr[i];
			if (tw==0) break;
			newStr.append(tw);
		}
		return newStr.toString().toCharArray();
	}

	private char[] getStr(final byte[] sPtr, final int len, final int copyLen) {
		char[] retStr = null;
		String strHolder = null;
        
		try {
			strHolder = new String(sPtr, len, copyLen,"ISO-8859-1");
			retStr = strHolder.toCharArray();
		} catch(UnsupportedEncodingException uenc) {
            uenc.printStackTrace();
		}
		return retStr;
	}

	/**
	 * Parse a multi-byte integer from current buffer.
	 * @param pValue IntHolder Holds the parsed value.
	 * @return boolean True if success, false if failed.
	 */
	private boolean parseInt(IntHolder pValue) {

		int tmp = 0;

		pValue.value = 0;
		do {
			tmp = readByte();
			if(pValue.value > (Integer.MAX_VALUE >> 7))
				return false;
			// Multi-byte integer, 7 bits per byte, high bit set on all but the last byte. For
			// example 0x81 0x48 gives (1 << 7) | 0x48 = 200. The check above rejects values that
			// would overflow on the next shift. Running past the buffer end returns false.
			pValue.value = (pValue.value << 7) | ( tmp & 0x7f );
			if( ( tmp & 0x80 ) == 0 ) {
				return moveBytes(1);
			}
		} while (moveBytes(1));
        
		return false;
	}

	/**
	 * Parse the header of current WBXML.
	 * @return boolean True if success, false if failed.
	 */
	private boolean readHeader() {
		//check if it is correct version number
		if(!checkVersion())
			return false;
		//fail if can't read public ID
		if(!readPublicID())
			return false;
		//fail if can't read character set
		if(!readCharSet())
			return false;
		//fail if can't read string table
		if(!readStrTable())
			return false;

		return true;
	}

	/**
	 * Check the version of current buffer.
	 * @return boolean True if success, false if failed.
	 */
	private boolean checkVersion() {
		// The version byte holds the major version minus one in the high nibble and the minor
		// version in the low nibble. 0x02 gives 1.2. Only 1.0 to 1.2 are accepted, and 0x03 fails.
		int version = readByte();
		int majVersion = (version >> 4) + 1;
		int minVersion = version & 0x0f;

		if(majVersion != fV10 || minVersion > 0x02) {
			return false;
		}

		return moveBytes(1);
	}

	/**
	 * Parse the Public ID in current buffer.
	 * @return boolean True if success, false if failed.
	 */
	private boolean readPublicID() {
		IntHolder value = new IntHolder();

		value.value = 0;
		m_PublicID = 0;
		m_PublicIDStr = 0;

		// A nonzero first byte is a well-known public ID as a multi-byte integer. Zero means a
		// string-table index follows. DevInf identifiers use default code page 2, SyncML
		// identifiers page 0. The default branch leaves m_SyncMLVer unchanged.
		if(readByte() != 0) {
			if(!parseInt(value))
				return false;
			m_PublicID = value.value;
			switch (m_PublicID) {
				case SyncML10ID:
					m_SyncMLVer = fV10;
					m_DefCodePage = 0;
					break;
				case DevInf10ID:
					m_SyncMLVer = fV10;
					m_DefCodePage = 2;
					break;
				case SyncML11ID:
					m_SyncMLVer = fV11;
					m_DefCodePage = 0;
					break;
				case DevInf11ID:
					m_SyncMLVer = fV11;
					m_DefCodePage = 2;
					break;
				case SyncML12ID:
					m_SyncMLVer = fV12;
					m_DefCodePage = 0;
					break;
				case DevInf12ID:
				case 0x1023:
					m_SyncMLVer = fV12;
					m_DefCodePage = 2;
					break;
				default:
					m_DefCodePage = 0;
					break;
			}
		} else {
			if(!moveBytes(1))
				return false;
			if(!parseInt(value))
				return false;
			m_PublicIDStr = value.value;
		}

		return true;
	}

	/**
	 * Parse the Character Set in current buffer.
	 * @return boolean True if success, false if failed.
	 */
	private boolean readCharSet() {
		IntHolder value = new IntHolder();

		if(!parseInt(value))
			return false;
		m_CharSet = value.value;
		return true;
	}
	/**
	 * Parse the multi-byte String Table in current buffer.
	 * @return True if success, false if failed.
	 */
	private boolean readStrTable() {

		m_StrTable = null;
		IntHolder value = new IntHolder();
		if(!parseInt(value))
			return false;
		m_TableLen = value.value;
		if(m_TableLen > 0) {
			if(m_TableLen > m_Buffer.length - m_CurrPtr)
				return false;
			// One extra zero byte is appended so every string read from the table ends on a
			// terminator inside the array. The length is checked against the remaining input
			// before allocating.
			m_StrTable = new byte[m_TableLen + 1];
			m_StrTable[m_TableLen] = 0;
			for(int w=0;w<m_TableLen;w++) {
                
				int nextByte = readByte(m_CurrPtr + w);
				m_StrTable[w] = (byte)nextByte; 
			}
			moveBytes(m_TableLen);
		}
		// A public ID given as a string index can only be resolved once the string table is known,
		// so the DTD is looked up here rather than in readPublicID.
		if(m_PublicID == 0) {
			BooleanHolder isStr = new BooleanHolder();
			if(!getDTD(new StringHolder(), isStr))
				return false;
		}
		// The current page starts at the default page, which is only known after the public ID has
		// been resolved.
		m_CurrCodePage = m_DefCodePage;

		return true;
	}

	private void getDefCodePageAndVersion(String strDTD) {
		final String strDevInf10 = DTDDevInf10.toUpperCase();
		final String strSyncML10 = DTDSyncML10.toUpperCase();
		final String strDevInf11 = DTDDevInf11.toUpperCase();
		final String strSyncML11 = DTDSyncML11.toUpperCase();
		final String strDevInf12 = DTDDevInf12.toUpperCase();
		final String strSyncML12 = DTDSyncML12.toUpperCase();

		// Matching ignores case. An unknown DTD selects page 0 and leaves the version unchanged.
		strDTD = strDTD.toUpperCase();

		if (strDTD.equals(strDevInf10) || strDTD.equals(strDevInf11) || strDTD.equals(strDevInf12)) {
			if (strDTD.equals(strDevInf12))
				m_SyncMLVer = fV12;
			else if (strDTD.equals(strDevInf11))
				m_SyncMLVer = fV11;
			else if (strDTD.equals(strDevInf10))
				m_SyncMLVer = fV10;
			m_DefCodePage = 2;
		} else {
			if(strDTD.equals(strSyncML12))
				m_SyncMLVer = fV12;
			else if(strDTD.equals(strSyncML11))
				m_SyncMLVer = fV11;
			else if(strDTD.equals(strSyncML10))
				m_SyncMLVer = fV10;
			m_DefCodePage = 0;
		}

	}
	/**
	 * Parse the list of items in current buffer.
	 * @param tree Vector to hold returned items.
	 * @param pPItem SCLItem Parent object -- structure is modified by this call.
	 * @param level int Recursion level. 0 means root level, 1 means root's children, etc.
	 * @return boolean True if success, false if failed.
	 */
	private boolean readItems(Vector tree, SCLItem pPItem, final int level) {

		IntHolder tok = new IntHolder();
		CharArrayHolder data = new CharArrayHolder();
		IntHolder data_length = new IntHolder();
		int hasContent = 0;
		boolean retVal = true;
		data_length.value = 0;

		while(nextTok(tok))
		{
			if( !IS_END( tok.value ))
			{
				if( IS_STRING( tok.value ) || IS_OPAQUE( tok.value ))
				{
					//are we on the root level inside an element?
					if(level == 0)
						return false;

					if( IS_STRING( tok.value ) )
						retVal = readString(data, data_length);
					else
						retVal = readOpaque(data, data_length);
					if(!retVal)	return false;
					// Data ends the element: an element holds either one string or opaque value,
					// or child elements, never both. Returning here leaves the END for the parent
					// loop.
					pPItem.setM_Data(data.value);
					pPItem.setM_IsString(IS_STRING( tok.value ));
					return true;
				}
				else if( IS_SWITCH( tok.value ))
				{
					retVal = switchPage();
					if(!retVal) return false;
				}
				else
				{
					//found token, create SCLitem
					int currToken = IDENTITY( tok.value );
					SCLItem pnewitem = new SCLItem(currToken, level, m_CurrCodePage);
					//add child into tree to render
					tree.addElement(pnewitem);

					if(HAS_ATTRIBUTES( tok.value )!=0)
						retVal = skipAttribute();
					else
						retVal = moveBytes(1);
					if(!retVal) return false;
					if(HAS_CONTENT( tok.value ) != 0)
					{
						//item has content - parse it
						retVal = readItems(pnewitem.getM_Children(), pnewitem, level+1);
						hasContent = 1;
					}
					else
					{
						// empty element tag ends the document on root level
						if(level == 0)
							break;
					}
					if(!retVal) return false;
				}
				continue;
			}
			// An END with no pending child END closes the enclosing element, so it is left for the
			// caller. At root level a stray END is a failure.
			if( hasContent == 0 )
				return level > 0;
			hasContent = 0;
			// The root's closing END is not consumed, so parsing stops there even if more bytes
			// follow.
			if( level == 0)
				return true;
			if(!moveBytes(1))
				return false;
		}

		return hasContent == 0;
	}

	/**
	 * Get the type of next object in current buffer.
	 * @param pData IntHolder Holds the type of next object, negligible if return is failed.
	 * @return boolean True if success, false if failed.
	 */
	private boolean nextTok( IntHolder pData )
	{

		boolean result = true;
		while(result)
			{
			// Processing instructions, extensions and entities may appear between tokens and are
			// skipped, so the caller only sees tags, strings, opaque data, switches and END.
			if( IS_PI(readByte()) )
			{
				result = skipPI();
				continue;
			}
			if (IS_EXTENSION(readByte()))
			{
				result = skipExtension();
				continue;
			}
			if( IS_ENTITY(readByte()) )
			{
				result = skipEntity();
				continue;
			}
			break;
		}

		if(result)
			pData.value = readByte();
		return result;
	}

	/**
	 * Skip current processing instruction.
	 * @return boolean True if success, false if failed.
	 */
	private boolean skipPI() {
		return skipAttribute();
	}
	/**
	 * Skip current extension token.
	 * @return boolean True if success, false if failed.
	 */
	private boolean skipExtension()
	{
		if( IS_EXT( readByte() ) ) {
			if(!moveBytes(1))
				return false;
		} else if( IS_EXT_I( readByte() ) ) {
			if(!moveBytes(1))
				return false;
			if(!moveBytes(strlen(m_Buffer,m_CurrPtr)+1))
				return false;
		}
		else
		{
			IntHolder dummy = new IntHolder();
			dummy.value = 0;
			if(!moveBytes(1))
				return false;
			if(!parseInt( dummy ))
				return false;
			if(!moveBytes(dummy.value))
				return false;
		}
		return true;
	}

	/**
	 * Skip current WBXML entity.
	 * @return boolean True if success, false if failed.
	 */
	private boolean skipEntity()
	{
		IntHolder dummy = new IntHolder();
		dummy.value = 0;
		// The entity code is read and dropped, so entities contribute no data to the tree.
		if(!moveBytes(1))
			return false;
		if(!parseInt( dummy ))
			return false;
		return true;
	}

	/**
	 * Skip the attributes of the current element up to and including their END token.
	 * @return boolean True if success, false if failed.
	 */
	private boolean skipAttribute()
	{
		CharArrayHolder data = new CharArrayHolder();
		IntHolder data_length = new IntHolder();
		data_length.value = 0;
        
		// Attributes run up to an END token, which is consumed by the final move.
		while( !IS_END(readByte()) )
		{
			boolean result = true;
			if( IS_STRING(readByte()) )
				result = readString(null, data_length);
			else if( IS_EXTENSION (readByte() ))
				result = skipExtension();
			else if( IS_ENTITY(readByte()) )
				result = skipEntity();
			else if( IS_OPAQUE(readByte()) )
				result = readOpaque(null, data_length);
			else if( IS_LITERAL(readByte()) )
			{
				if(!moveBytes(1))
					return false;
				// A literal carries a string-table index, which is read and dropped.
				if(!parseInt( data_length ))
					return false;
			}
			else if( IS_SWITCH(readByte()))
				result = switchPage();
			else{
				result = moveBytes(1);
			}
			if(!result)
				return result;
		}
		return moveBytes(1);
	}

	/**
	 * Read a string token from current buffer
	 * @param str CharArrayHolder Returned string data
	 * @param length IntHolder Returned string length
	 * @return boolean True if success, false if failed.
	 */
	private boolean readString(CharArrayHolder str, IntHolder length)
	{
		if( IS_STR_I(readByte()) )
		{
			if(!moveBytes(1))
				return false;
			
			// strlen gives 0 when no zero byte follows, so the byte at the end offset is checked
			// to make sure a terminator exists.
			int strLen = strlen(m_Buffer, m_CurrPtr);
			if(readByte(m_CurrPtr + strLen) != 0)
				return false;
			char[] value = getStr(m_Buffer, m_CurrPtr, strLen);
			if(value == null)
				return false;
			if(str != null)
				str.value = value;
			length.value = value.length;
                
			if(!moveBytes(strLen + 1))
				return false;
		}
		else
		{
			IntHolder dummy = new IntHolder();
			dummy.value = 0;
			if(!moveBytes(1))
				return false;
			if(!parseInt( dummy ))
				return false;
			// A table reference must point inside the table as read from the input.
			if(dummy.value >= m_TableLen)
				return false;
			char[] value = getStr(m_StrTable, dummy.value, strlen(m_StrTable, dummy.value));
			if(value == null)
				return false;
			if(str != null)
				str.value = value;
			length.value = value.length;
		}
		return true;
	}

	/**
	 * Extract an opaque data token from current buffer
	 * @param data CharArrayHolder Returned data
	 * @param data_length IntHolder Returned data length, in bytes
	 * @return boolean True if success, false otherwise.
	 */
	private boolean readOpaque(CharArrayHolder data, IntHolder data_length)
	{
		if(!moveBytes(1))
			return false;
		if(!parseInt( data_length ))
			return false;
		// The declared length must fit in the remaining input before any copy is made.
		if(data_length.value < 0 || data_length.value > m_Len - m_CurrPtr)
			return false;
		
		if(data != null)
			data.value = getStr(m_Buffer, m_CurrPtr, data_length.value);
		return moveBytes(data_length.value);
	}

	/**
	 * Switch the current code page
	 * @return boolean True if success, false if failed.
	 */
	private boolean switchPage()
	{
		if(!moveBytes(1))
			return false;

		m_CurrCodePage = (byte)readByte();
		// Page 0 in a switch is taken as the document's default page, so DevInf documents stay on
		// page 2.
		if(m_CurrCodePage == 0)
			m_CurrCodePage = m_DefCodePage;
		if(!moveBytes(1))
			return false;
		return true;

	}

	/**
	 * Get the DTD string from the public ID or the current string table
	 * @param dtd StringHolder Returned DTD string
	 * @param fromStrTable Set to true if the DTD was taken from the string table
	 * @return false if the public ID string index is outside the string table
	 */
	private boolean getDTD(StringHolder dtd, BooleanHolder fromStrTable)
	{
		if(m_PublicID > 0)
		{
			dtd.value = Integer.toString(m_PublicID);
			fromStrTable.value = false;
		}
		else
		{
			// An index equal to the table length is allowed and yields an empty string. The copy
			// stops at the first zero byte.
			if(m_PublicIDStr > m_TableLen)
				return false;
			else
			{
				// copy the null terminated string from the string table
				char c;
				int n = m_TableLen - m_PublicIDStr;
                
				byte[] newDTD = new byte[m_TableLen];
				int i;
				for (i=0; i<n; i++) {
					c = (char) m_StrTable[m_PublicIDStr + i];
					if (c == 0) break;
					newDTD[i] = (byte)c;
				}
				dtd.value = new String(newDTD, 0, i);
				fromStrTable.value = true;
			}
		}
		getDefCodePageAndVersion(dtd.value);
		return true;
	}

	protected Vector getSubTreeEx(Vector tree, int tok_in, int codePage) {
		//get first SCLItem that fits character string
		SCLItem item = findItemEx(tree, tok_in, codePage);
		if(item == null)
			return null;
		return item.getM_Children();
	}

	protected boolean getItemValueEx(Vector tree, int tok_in, int codePage, StringHolder pOutString) {
		SCLItem item = findItemEx(tree, tok_in, codePage);
		if(item == null || item.getM_Data() == null) {
			pOutString.value = "";
			return false;
		}

		pOutString.value = String.valueOf(item.getM_Data());
		return true;
	}

	protected boolean getItemValueEx(Vector tree, int tok_in, int codePage, IntHolder pOutInt) {
		StringHolder tmpSH = new StringHolder();
		if(getItemValueEx(tree, tok_in, codePage, tmpSH)) {
			// Non-numeric item data makes Integer.parseInt throw NumberFormatException.
			pOutInt.value = Integer.parseInt(tmpSH.value);
			return true;
		}

		return false;
	}

	protected SCLItem findItem(Vector tree, int tok_in, int codePage) {

		Enumeration treeEnum = tree.elements();
		SCLItem item = null;
		while(treeEnum.hasMoreElements()) {
			item = (SCLItem)treeEnum.nextElement();
			// Only the direct children of tree are searched. findItemEx searches the whole
			// subtree.
			if(item.getM_Tok() == tok_in && item.getM_CodePage() == codePage)
				break;
			item = null;
		}
        
		return item;
	}

	/**
	 * Recursive search for an item in the SCL Item tree
	 * @param tree Vector Tree structure where item is searched
	 * @param tok_in int Token value to search for
	 * @param codePage int CodePage of item to search for
	 * @return SCLItem if found, <I>null</I> otherwise
	 */
	protected SCLItem findItemEx(Vector tree, int tok_in, int codePage) {
		Vector pToSearch = tree;
		// A null tree searches from the root. The search is depth-first, and the first match in
		// document order wins.
		if(pToSearch == null)
			pToSearch = m_ItemTree;

		SCLItem item = null;
		Enumeration treeEnum = pToSearch.elements();
		while(treeEnum.hasMoreElements()) {
			item = (SCLItem)treeEnum.nextElement();
			if(item.getM_Tok() == tok_in && item.getM_CodePage() == codePage)
				break;
			item = findItemEx(item.getM_Children(), tok_in, codePage);
			if(item != null)
				break;
		}
		return item;
	}

	protected Vector initSyncML(int version, String sessionID, int msgID, String locURI, String locName, String respURI, String source, int maxMsg, int maxObjSize, String authType, String authCredentials, boolean isSecond) {

		String wbxmlDTD = null;
		m_SyncMLVer = version;

		if (m_SyncMLVer == fV12) {
			wbxmlDTD = DTDSyncML12;
		} else if(m_SyncMLVer == fV11) {
			wbxmlDTD = DTDSyncML11;
		} else if(m_SyncMLVer == fV10) {
			wbxmlDTD = DTDSyncML10;
		} else {
			wbxmlDTD = "";
		}

		// Estimated header size: version, public ID, string-table index and charset take 4 bytes,
		// then the DTD length as a multi-byte integer plus the DTD itself. For the 29-character
		// SyncML 1.2 DTD this is 4 + 1 + 29 = 34.
		m_OutLen = 4;
		m_OutLen += getMBIntByteCount(wbxmlDTD.length()) + wbxmlDTD.length();
		m_LastCodePage = 0;
		m_DefCodePage = 0;

		// clean up in case of reuse of previous instance
		m_ItemTree.removeAllElements();

		//Start creating the SCL Item tree: root element and header
		Vector pRoot = addChild(null, 45, 0, null);
		Vector pItem = addChild(pRoot, 44, 0, null);

		if (m_SyncMLVer == fV12) {
			addChild(pItem, 49, 0, "1.2", null);
			addChild(pItem, 50, 0, "SyncML/1.2", null);
		} else if(m_SyncMLVer == fV11) {
			addChild(pItem, 49, 0, "1.1", null);
			addChild(pItem, 50, 0, "SyncML/1.1", null);
		} else if(m_SyncMLVer == fV10) {
			addChild(pItem, 49, 0, "1.0", null);
			addChild(pItem, 50, 0, "SyncML/1.0", null);
		}

		addChild(pItem, 37, 0, sessionID, null);
		addChild(pItem, 27, 0, msgID, null);

		Vector pSource = addChild(pItem, 39, 0, null);
		addChild(pSource, 23, 0, locName, null);
		addChild(pSource, 22, 0, source, null);

		addChild(addChild(pItem, 46, 0, null), 23, 0, locURI, null);

		Vector pMeta = addChild(pItem, 26, 0, null);
		addChild(pMeta, 12, 1, maxMsg, null);
		// MaxObjSize is only sent for versions after 1.0 and when the caller does not pass -1.
		if(m_SyncMLVer > fV10 && maxObjSize != -1)
			addChild(pMeta, 21, 1, maxObjSize, null);

		// credentials are left out when isSecond is set
		if(!isSecond) {
			Vector pCred = addChild(pItem, 14, 0, null);
			Vector pCredMeta = addChild(pCred, 26, 0, null);
			addChild(pCredMeta, 19, 1, authType, null);
			addChild(pCredMeta, 7, 1, authCredentials, null);

			addChild(pCred, 15, 0, respURI, null);
		}
		// children of the body element, to be filled by the caller
		return addChild(pRoot, 43, 0, null);
	}
    
	protected Vector initDevInfo(int version) {

		String wbxmlDTD = null;

		m_SyncMLVer = version;

		if (m_SyncMLVer == fV12) {
			wbxmlDTD = DTDDevInf12;
		} else if(m_SyncMLVer == fV11) {
			wbxmlDTD = DTDDevInf11;
		} else if(m_SyncMLVer == fV10) {
			wbxmlDTD = DTDDevInf10;
		} else {
			wbxmlDTD = "";
		}


		m_OutLen = 4;
		m_OutLen += getMBIntByteCount(wbxmlDTD.length()) + wbxmlDTD.length();
		m_LastCodePage = 2;
		m_DefCodePage = 2;

		// clean up in case of reuse of previous instance
		m_ItemTree.removeAllElements();
		//Start creating the SCL Item tree
		Vector pItem = addChild(null, 10, m_DefCodePage, null);
		return pItem;
	}

	protected Vector addChild(Vector p, int tok_in, int codePage,
							  SCLItem item) {
		return addChild(p, tok_in, codePage, null, 0, item);
	}

	protected Vector addChild(Vector p, int tok_in, int codePage, int value,
							  SCLItem item) {
		return addChild(p, tok_in, codePage, Integer.toString(value), item);
	}

	/**
	 * Add a new item to SCL tree
	 * @param p Vector Children of the parent item, or null for the root level
	 * @param tok_in int New item token value
	 * @param codePage int New item codePage
	 * @param val String New item data
	 * @param item SCLItem Not used
	 * @return Vector Children of the newly created item
	 */
	protected Vector addChild(Vector p, int tok_in, int codePage, String val,
							  SCLItem item) {
		// val must not be null here, since toCharArray is called on it. addChildStr maps null to
		// an empty string instead.
		return addChild(p, tok_in, codePage, val.toCharArray(), val.length(), item);
	}

	/**
	 * Add a new item to SCL tree
	 * @param p Vector Children of the parent item, or null for the root level
	 * @param tok_in int New item token value
	 * @param codePage int New item codePage
	 * @param data char[] New item data, may be null
	 * @param val_len int New item data length
	 * @param aitem SCLItem Not used
	 * @return Vector Children of the newly created item
	 */
	protected Vector addChild(Vector p, int tok_in, int codePage, char[] data,
							  int val_len, SCLItem aitem) {
		// Each element is estimated at 2 bytes (token and END), plus 2 for a page switch when its
		// page differs from the previous element. Data adds the opaque token, its length bytes and
		// the data itself. The total is an estimate, not the exact output size.
		m_OutLen += 2;
		if(m_LastCodePage != codePage)
			m_OutLen+=2;
		m_LastCodePage = codePage;

		if(data != null) {
			m_OutLen += val_len + 1;
			m_OutLen += getMBIntByteCount(val_len);
		}
		SCLItem item = new SCLItem(tok_in, 0, codePage);
		Vector ret = item.getM_Children();
		if(data != null) {
			item.setData(data, val_len);
		}

		if(p == null)
			m_ItemTree.addElement(item);
		else
			p.addElement(item);

		return ret;
	}

	protected void addChildStr(Vector p, int tok_in, int codePage, String val) {
		if(val == null)
			val = "";
		int val_len = val.length();
		m_OutLen += 2;
		if(m_LastCodePage != codePage)
			m_OutLen+=2;
		m_LastCodePage = codePage;

		// An inline string costs a token, the characters and a zero terminator, hence length + 2.
		m_OutLen += val_len + 2;

		SCLItem item = new SCLItem(tok_in, 0, codePage);

		item.setData(val);

		if(p == null) {
			m_ItemTree.addElement(item);
		} else {
			p.addElement(item);
		}
		return;
	}
	/**
	 * Create a WBXML or XML document from current SCL Item tree.
	 * @param out ByteArrayOutputStream Output data
	 * @param outLen IntHolder length of output data, set for WBXML only
	 */

	public void getDoc(ByteArrayOutputStream out, IntHolder outLen){
		if (m_IsWBXML)
			getBinDoc(out, outLen, false);
		else
			// is XML
			getAsciiDoc(out);
		return;
	}

	/**
	 * Create a WBXML data buffer from current SCL Item tree.
	 * @param out ByteArrayOutputStream Output data for WBXML
	 * @param outLen IntHolder length of output data
	 * @param noData boolean write all data as inline strings instead of opaque data
	 */
	protected void getBinDoc(ByteArrayOutputStream out, IntHolder outLen, boolean noData){
		// m_CurrCodePage is shared with the parser and with writeSubTree, so it is reset before
		// writing to make the first page switch relative to the default page.
		m_CurrCodePage = m_DefCodePage;
		writeBinHeader(out);
		writeBinTree(out, m_ItemTree, noData);
        outLen.value = out.size();
		return;
	}

	private void writeBinHeader(ByteArrayOutputStream out){
		String wbxmlDTD = "";

		//WBXML version
		out.write(2);
		//public ID given as string table reference
		out.write(0);
		//offset of the public ID in the string table
		out.write(0);
		//Add default charset UTF-8
		out.write(0x6A);

		if(m_DefCodePage == 0) {
			if(m_SyncMLVer == fV12)
				wbxmlDTD = DTDSyncML12;
			else if(m_SyncMLVer == fV11)
				wbxmlDTD = DTDSyncML11;
			else if(m_SyncMLVer == fV10)
				wbxmlDTD = DTDSyncML10;
		} else {
			if(m_SyncMLVer == fV12)
				wbxmlDTD = DTDDevInf12;
			else if(m_SyncMLVer == fV11)
				wbxmlDTD = DTDDevInf11;
			else if(m_SyncMLVer == fV10)
				wbxmlDTD = DTDDevInf10;
		}
		//Add string length
		writeMBInt(wbxmlDTD.length(), out);
		//Add string itself
		byte[] pStrBytes = wbxmlDTD.getBytes();
		out.write(pStrBytes, 0, pStrBytes.length);
	}

	private int getMBIntByteCount(int value) {
		int i = 1;
		int integer = 0;
		// One to three bytes cover values below 2^21: 127 takes 1 byte, 128 to 16383 take 2.
		for( int count = 1; count < 4; count++ ) {
			i <<= 7;
			if( value < i ) {
				integer = count;
				break;
			}
		}
		return integer;
	}

	private void getMBIntArray( int value, ByteArrayHolder pByArrHold, IntHolder outLen) {

		int len = 0;
		len = getMBIntByteCount(value);
		byte dataAr[] = new byte[len];

		for( int j = 1; j <= len; ++j ) {
			if(len == j)
				dataAr[j-1] = (byte) (value & 0x7F);
			else
				dataAr[j-1] = (byte) (((value >> (len-j)*7) & 0x7f) | 0x80 );
		}

		pByArrHold.value = dataAr;
		outLen.value = len;

	}

	private void writeMBInt(int integer, OutputStream out) {
		int outLen = 0;
		ByteArrayHolder pByAr = new ByteArrayHolder();
		IntHolder out_len = new IntHolder();
		out_len.value = outLen;
		getMBIntArray(integer, pByAr, out_len);
		try{
			out.write(pByAr.value, 0, out_len.value);
		} catch(IOException e) {
			AppLogger.writeTrace( e.getClass().getName()+":"+e.getMessage()+"[SCLParser::writeMBInt]");
            
		}
	}
    
	/**
	 * Helper function for rendering WBXML data.
	 * @param out ByteArrayOutputStream Output data for WBXML
	 * @param tree Vector items' children for rendering
	 * @param noData boolean write all data as inline strings
	 */
	private void writeBinTree(ByteArrayOutputStream out, Vector tree, boolean noData) {

		byte[] pStrBytes = null;
		int token = 0;

		Enumeration treeEnum = tree.elements();
		while(treeEnum.hasMoreElements()) {
			SCLItem item = (SCLItem)treeEnum.nextElement();
			if(item.getM_CodePage() != m_CurrCodePage) {
				out.write(0x00);			/* SWITCH_PAGE */
				// SWITCH_PAGE is followed by the page number. The new page then stays in effect
				// for the following siblings and their children.
				out.write(item.getM_CodePage());
				m_CurrCodePage = item.getM_CodePage();
			}
			token = item.getM_Tok();
			// Children take precedence: when an item has both, its data is not written. Items with
			// neither are written as a bare token with no END.
			if(item.getM_Children().size() > 0 || item.getM_Data() != null) {
				out.write(token | 0x40);/* token with content */
				if (item.getM_Children().size() > 0)
					writeBinTree(out, item.getM_Children(), noData);
				else {

                    // Strings are written inline and zero-terminated. Zero chars in the data would
                    // end the string early when read back, while opaque output carries an explicit
                    // length.
                    if (item.isM_IsString() || noData) {
                        out.write(0x03); /* string*/
                        //first write the string
                        try{
                            pStrBytes = (new String(item.getM_Data())).getBytes("ISO-8859-1");
                        } catch(UnsupportedEncodingException uexc) {
                            pStrBytes = (new String(item.getM_Data())).getBytes();
                        }
                        out.write(pStrBytes, 0, pStrBytes.length);
                        //then insert a null
                        out.write(0);
                    } else {
                        out.write(0xC3);        /* OPAQUE*/
                        writeMBInt(item.getM_Data().length, out);
                        //then write the data
                        try{
                            pStrBytes = (new String(item.getM_Data())).getBytes("ISO-8859-1");
                        } catch(UnsupportedEncodingException uexc) {
                            pStrBytes = (new String(item.getM_Data())).getBytes();
                        }
                        out.write(pStrBytes, 0, pStrBytes.length);
                    }
				}

				out.write(1);/* END */

			} else {
				//just a token
				out.write(token);
			}
		}
		return;
	}

	private boolean readXMLHeader()
	{
		return false;
	}

	private boolean readXMLItems(Vector tree, SCLItem pPItem, final int level)
	{
		return false;
	}

	private void writeSubTree(ByteArrayOutputStream out, Vector tree)
	{
		// write children
		Enumeration treeEnum = tree.elements();
		SCLItem item;
		while(treeEnum.hasMoreElements()) {
			item = (SCLItem)treeEnum.nextElement();
			String tag = SyncMLTags.getTagName(item.getM_Tok(), item.getM_CodePage());
			if(item.getM_Children().size() != 0 || item.getM_Data() != null) {
				appendString(out, "<");
				appendString(out, tag);

				writeCodepageInfo(out, item);

				appendString(out, ">");
				if(item.getM_Data() == null) {
					// The page is restored after the children, so a sibling's namespace attribute
					// is decided against the parent's page.
					int tmpCP = m_CurrCodePage;
					m_CurrCodePage = item.getM_CodePage();
					writeSubTree(out, item.getM_Children());
					m_CurrCodePage = tmpCP;
				} else {
					// CDATA content is written unescaped, so it must not itself contain "]]>".
					if(item.isCData()) {
						appendString(out, "<![CDATA[");
						appendString(out, item.getM_Data());
						appendString(out, "]]>");
					} else
						appendString(out, getData(item.getM_Data()));
				}

				appendString(out, "</");
				appendString(out, tag);
				appendString(out, ">\n");
			} else {
				appendString(out, "<");
				appendString(out, tag);

				writeCodepageInfo(out, item);

				appendString(out, "/>\n");
			}
		}

	}

	private void writeCodepageInfo(ByteArrayOutputStream out, SCLItem item) {
		if(item.getM_Tok() == 45 && m_DefCodePage == 0) {
			if(m_SyncMLVer == fV12)
				appendString(out," xmlns='SYNCML:SYNCML1.2'");
			else if(m_SyncMLVer == fV11)
				appendString(out,	" xmlns='SYNCML:SYNCML1.1'");
			else if(m_SyncMLVer == fV10)
				appendString(out," xmlns='SYNCML:SYNCML1.0'");
		} else {
			if(item.getM_Tok() == 10 && item.getM_CodePage() == 2) // DevInf root element
				appendString(out,	" xmlns='syncml:devinf'");
			else if(item.getM_CodePage() != m_CurrCodePage && item.getM_CodePage() == 1)
				appendString(out, " xmlns='syncml:metinf'");
		}
	}

	/**
	 * Escape XML special characters in item data.
	 *
	 * @param data char[]
	 *
	 * @return String
	 *
	 */
	public String getData(char[] data) {
		String dataStr = new String(data);
		// '&' is replaced first so the ampersands inserted by the later replacements are not
		// escaped again.
		dataStr = replace(dataStr, '&', "&amp;");
		dataStr = replace(dataStr, '>', "&gt;");
		dataStr = replace(dataStr, '<', "&lt;");
		dataStr = replace(dataStr, '\"', "&quot;");
		dataStr = replace(dataStr, '\'', "&apos;");

		return dataStr;
	}

	/**
	 * Replace every occurrence of a character with a string.
	 *
	 * @param dataStr String
	 * @param ch char
	 * @param replacement String
	 *
	 * @return String
	 *
	 */
	private String replace(String dataStr, char ch, String replacement) {
		StringBuffer strBuf = new StringBuffer(dataStr);

		int index = dataStr.indexOf(ch, 0);
		int dataSet = 0;
		while(index >= 0) {
			dataSet = replacement.length() + index;
			strBuf.deleteCharAt(index);
			strBuf.insert(index, replacement);
			// The search resumes after the inserted text, so a replacement that contains ch is not
			// replaced again. For example "a&b" becomes "a&amp;b", and the search restarts at 1 +
			// 5 = 6.
			index = strBuf.indexOf(String.valueOf(ch), dataSet);
		}

		return strBuf.toString();
	}

	private void appendString(ByteArrayOutputStream out, String str) {
		byte[] pStrBytes = str.getBytes();
		out.write(pStrBytes, 0, pStrBytes.length);
	}

	private void appendString(ByteArrayOutputStream out, char[] str) {
		appendString(out, new String(str));
	}

	private void getAsciiDoc(ByteArrayOutputStream out) {
		m_CurrCodePage = m_DefCodePage;
		// The XML declaration is left out for DevInf documents, whose default page is 2.
		if (m_DefCodePage!=0x02) {
			appendString(out,"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		writeSubTree(out, m_ItemTree);
	}

	protected boolean dump(String fName)
	{
		if(m_fh == null)
			return false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IntHolder outLen = new IntHolder();
		outLen.value = 0;
		m_CurrCodePage = m_DefCodePage;

		// A dump is always written as XML, whatever format was parsed.
		getAsciiDoc(out);
		return writeFile(fName, out);
	}

	private boolean writeFile(String fName, ByteArrayOutputStream out) {
		if(m_fh != null)
			return m_fh.writeFile(fName, out);
		return false;
	}


	public void setFileHandler(FileHandler fh) {
		m_fh = fh;
	}

	private static final int HAS_CONTENT(int t) {
		return (t & 0x40);
	}
	private static final int HAS_ATTRIBUTES(int t) {
		return (t & 0x80);
	}
	private static final int IDENTITY(int t) {
		return (t & 0x3f);
	}
	private static final boolean IS_SWITCH(int t) {
		return t == 0x00;
	}
	private static final boolean IS_END(int t) {
		return t == 0x01;
	}
	private static final boolean IS_ENTITY(int t) {
		return t == 0x02;
	}
	private static final boolean IS_STR_I(int t) {
		return t == 0x03;
	}
	private static final boolean IS_LITERAL(int t) {
		// IDENTITY ignores the two high bits, so 0x04, 0x44, 0x84 and 0xC4 all count as literals.
		return IDENTITY(t) == 0x04;
	}
	private static final boolean IS_EXT_I(int t) {
		return (t == 0x40) || (t == 0x41) || (t == 0x42);
	}
	private static final boolean IS_PI(int t) {
		return t == 0x43;
	}
	private static final boolean IS_EXT_T(int t) {
		return (t == 0x80) || (t == 0x81) || (t == 0x82);
	}
	private static final boolean IS_STR_T(int t) {
		return t == 0x83;
	}
	private static final boolean IS_EXT(int t) {
		return (t == 0xC0) || (t == 0xC1) || (t == 0xC2);
	}
	private static final boolean IS_OPAQUE(int t) {
		return t == 0xC3;
	}
	private static final boolean IS_STRING(int t) {
		return IS_STR_I(t) || IS_STR_T(t);
	}
	private static final boolean IS_EXTENSION(int t) {
		return IS_EXT_I(t) || IS_EXT_T(t) || IS_EXT(t);
	}
	private static final int IS_ATTRIBUTE_VALUE(int t) {
		return (t & 0x80);
	}
}
