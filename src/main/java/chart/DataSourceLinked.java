package chart;

import app.binary.Property;

/** Whether the values are linked to the data source.
*/
public interface DataSourceLinked extends Property
	{
	/**
	 * Interface fields are static and final, so every implementer shares this one instance.
	 */
	public static final EProperty eLinked = new EProperty();
	
	public boolean isLinkedToDataSource();
	public void setLinkedToDataSource( boolean b );
	}
