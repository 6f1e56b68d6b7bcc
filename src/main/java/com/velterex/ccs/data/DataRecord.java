package com.velterex.ccs.data;

//Common interface for data records, providing the data shown in a grid.
public interface DataRecord 
{
	//Get number of columns available.
	int getColumnsCount();

	//Returns column width specified by record.
	int getColumnDisplayWidth(int column);
	
	//Acquires data for the column.
	Object getColumnData(int column);
	
	//Returns the title of the column.
	String getColumnTitle(int column);
	
	//Returns a description of the parent of this record.
	String getParentDescription();
}
