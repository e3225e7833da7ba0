/*
 * Base for stored records: each subclass supplies its lookup key and its own class.
 */
package com.galnodor.config;

public abstract class DbEntity<T>{

	public abstract String getKey();

	public transient Class<T> entityClass;

	public DbEntity(Class<T> entityClass){
		this.entityClass = entityClass;
	}
}
