package com.cylevan.core.syncml.datatypes;

import java.util.Vector;

/**
 * One node of a parsed tree. It holds a token, its code page, its character data and its child
 * nodes.
 */
public class SCLItem 
{
private boolean m_isCData;
int m_Tok;
int m_CodePage;
char[] m_Data;
Vector m_Children;
boolean m_IsString;

	/**
	 * bPos is not stored. Children start as an empty list, and data stays null until it is set.
	 */
	public SCLItem(int tag, int bPos, int codePage)
	{
		super();
	    m_Tok = tag;
	    m_CodePage = codePage;
	    m_Children = new Vector();
	}

	/**
	 * @return the children
	 */
	public Vector getM_Children() {
		return m_Children;
	}



	/**
	 * @param children the children to set
	 */
	public void setM_Children(Vector children) {
		m_Children = children;
	}



	/**
	 * @return the data
	 */
	public char[] getM_Data() {
		return m_Data;
	}



	/**
	 * @param data the data to set
	 */
	public void setM_Data(char[] data) {
		m_Data = data;
	}



	/**
	 * @return the codePage
	 */
	public int getM_CodePage() {
		return m_CodePage;
	}



	/**
	 * @param codePage the codePage to set
	 */
	public void setM_CodePage(int codePage) {
		m_CodePage = codePage;
	}

	/**
	 * @return the m_tok
	 */
	public int getM_Tok() {
		return m_Tok;
	}

	/**
	 * @param m_tok the m_tok to set
	 */
	public void setM_Tok(int m_tok) {
		this.m_Tok = m_tok;
	}



	/**
	 * Copies the first dataLen characters of data.
	 */
	public void setData(char[] data, int dataLen) {
		// Copies the characters, so later changes to the caller's buffer do not show here. Throws
		// if dataLen exceeds data.length. A dataLen of 0 gives an empty array.
		m_Data = new char[dataLen];
		System.arraycopy(data, 0, this.m_Data, 0, dataLen);
	}
	public void setData(String stringData) {
		m_Data = stringData.toCharArray();
	}
	/**
	 * @return the m_IsString
	 */
	public boolean isM_IsString() {
		return m_IsString;
	}

	/**
	 * @param string the m_IsString to set
	 */
	public void setM_IsString(boolean string) {
		m_IsString = string;
	}



	public void setCData(boolean isCData) {
		this.m_isCData = isCData;
	}



	public boolean isCData() 
	{
		return m_isCData;
	}



}
