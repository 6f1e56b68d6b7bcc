/*
 * Gives DataRecord default grid behaviour: grid columns and cell data forward to getColumnsCount
 * and getColumnData, every column is visible, no record counts as old, and the parent description
 * is empty.
 */
package com.velterex.ccs.data;

//Base class making the DataRecord interface easier to implement.
//Concrete data records derive from CDataRecord and add the members they need.
public abstract class CDataRecord implements DataRecord
{
	public int getGridColumnsCount()
	{
		return getColumnsCount();
	}
	public Object getColumnDataGrid(int column)
	{
		return getColumnData(column);
	}
	public boolean isVisibleOnGrid(int column)
	{
		return true;
	}
	public boolean isOldRecord()
	{
		return false;
	}
	public String getParentDescription()
	{
		return "";
	}
}
