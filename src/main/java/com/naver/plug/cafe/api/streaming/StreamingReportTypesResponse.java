/*
 * Holds a masked user id and two separate lists, reportTypes and messageReportTypes, whose entries
 * each have a code, display text and reason flag.
 */
package com.naver.plug.cafe.api.streaming;

import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

import java.util.List;

@Keep
public class StreamingReportTypesResponse extends Response {

    public String maskedUserId;
    public List<ReportType> reportTypes;
    public List<ReportType> messageReportTypes;

    @Keep
    public static class ReportType {
        public String code;
        public String text;
        public boolean reason;
    }
}
