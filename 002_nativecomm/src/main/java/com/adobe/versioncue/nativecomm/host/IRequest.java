package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.ServiceAbortException;
import com.adobe.versioncue.nativecomm.msg.NCMap;

/** A request as the host sees it: call and params in, results (or a failure) out. */
public interface IRequest {

    NCMap params();

    String call();

    NCMap results();

    IClient client();

    boolean succeeded();

    void fail(String reasonCode, String errMessage);

    void setProgress(String taskname, double progress) throws ServiceAbortException;
}
