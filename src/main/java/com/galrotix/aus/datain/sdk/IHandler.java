/*
 * Callbacks through which AsyncDataServiceClient reports each request's failure, result or
 * cancellation.
 */
package com.galrotix.aus.datain.sdk;

import com.galrotix.aus.common.model.ResultBean;

public interface IHandler {

    Object failed(Exception e);

    Object completed(String s);

    Object completed(ResultBean<?> resultBean);

    Object cancelled();
}
