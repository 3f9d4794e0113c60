/*
 * Callback contract used after a timed-out session logs in again: the implementation receives the
 * login result together with every argument of the pending request, including its upload and
 * completion listeners.
 */
package com.quarador.mobile.loaddata.newloaddata;

import com.quarador.LEAP.Base.Objects.EntityBean;

import java.io.File;
import java.util.Map;

/**
 * 会话超时重新登录后由LoadDataManager4按loginAgainClassFullPath创建, 须有公开的无参构造
 */
public interface LoadDataUtil {
    void loginFinish(EntityBean resultBean, int requestType, String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, String pictureKey, File localPath, String mediaType, Map headMap, OnuploadFileLishtener onuploadFileLishtener, OnRequestCompleteListener onRequestCompleteListener);
}
