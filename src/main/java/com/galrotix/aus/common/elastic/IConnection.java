/*
 * Contract for obtaining a connection of type T and handing it back.
 */
package com.galrotix.aus.common.elastic;

public interface IConnection<T> {

    public T getConnection();
    
    public boolean release(T t);
    
}
