package com.adobe.versioncue.internal.nativecomm;

/** Protocol constants shared by the client and the host side. */
public interface IConstants {

    /** Reply codes, first element of a reply [code, map]. */
    int REPLY_SUCCESS = 0;
    int REPLY_FAILURE = 1;
    int REPLY_PROGRESS = 2;

    /** Keys of the failure and progress maps. */
    String KEY_ERR_REASON = "errReason";
    String KEY_ERR_WHY = "errWhy";
    String KEY_TASKNAME = "taskname";
    String KEY_PROGRESS = "progress";
}
