/*
 * Completion callbacks for one request, identified by key and service name; a failure reports a
 * ResultType instead of a result bean.
 */
package com.quarador.mobile.loaddata.newloaddata;

import com.quarador.LEAP.Base.Objects.EntityBean;

public interface OnRequestCompleteListener {
    void onSuccess(String key, String serviceName, EntityBean result);

    void onError(String key, String serviceName, ResultType resultType);

    void onFinished(String key, String serviceName);
}
