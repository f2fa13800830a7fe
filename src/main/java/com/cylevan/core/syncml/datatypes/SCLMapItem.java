package com.cylevan.core.syncml.datatypes;

/**
 * Holds an ID in a source DB and its matching ID in a target DB. Every field is null until set,
 * and none is validated.
 */
public class SCLMapItem
{
	private String m_TargetDB;
	private String m_SourceDB;
	private String m_TargetID;
	private String m_SourceID;
	/**
	 * @return the m_TargetDB
	 */
	public String getM_TargetDB() {
		return m_TargetDB;
	}
	/**
	 * @param m_targetDB the m_TargetDB to set
	 */
	public void setM_TargetDB(String m_targetDB) {
		m_TargetDB = m_targetDB;
	}
	/**
	 * @return the m_SourceDB
	 */
	public String getM_SourceDB() {
		return m_SourceDB;
	}
	/**
	 * @param m_SourceDB the m_SourceDB to set
	 */
	public void setM_SourceDB(String m_SourceDB) {
		this.m_SourceDB = m_SourceDB;
	}
	/**
	 * @return the m_TargetID
	 */
	public String getM_TargetID() {
		return m_TargetID;
	}
	/**
	 * @param m_TargetID the m_TargetID to set
	 */
	public void setM_TargetID(String m_TargetID) {
		this.m_TargetID = m_TargetID;
	}
	/**
	 * @return the m_SourceID
	 */
	public String getM_SourceID() {
		return m_SourceID;
	}
	/**
	 * @param m_SourceID the m_SourceID to set
	 */
	public void setM_SourceID(String m_SourceID) {
		this.m_SourceID = m_SourceID;
	}
}
