/*
 * Describes one live stream, with its video qualities and per-action permissions. The nested
 * Authority, Authorities and Quality types are Parcelable, so they can pass between Android
 * components on their own, while the outer response does not implement Parcelable.
 * getStreamingStatus turns the raw integer status into a StreamingStatus.
 */
package com.naver.plug.cafe.api.streaming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

import java.util.Collections;
import java.util.List;

@Keep
public class StreamingResponse extends Response {

    public static final int STREAMING_ENDED_ERROR_CODE = 11017;

    public boolean own;
    public String streamerId;
    public String streamerProfileImageUrl;
    public String nickName;
    public String liveId;
    public String title;
    public String createDateTime;
    public int viewCount;
    public int likeCount;
    public String thumbnailImage;
    /**
     * Starts as the shared immutable empty list, so a fresh object never returns null here. Adding
     * to this default throws UnsupportedOperationException.
     */
    public List<Quality> qualities = Collections.emptyList();
    /**
     * Raw status code; read it through getStreamingStatus to get the StreamingStatus value.
     */
    public int streamingStatus;
    public String linkUrl;
    public Authorities authority;

    /**
     * One permission: an able flag plus an errorMessage string. In a Parcel, able is one byte,
     * written as 1 or 0 and read back as true for any non-zero value, and errorMessage follows it.
     */
    @Keep
    public static class Authority implements Parcelable {

        public boolean able;
        public String errorMessage;

        protected Authority(Parcel in) {
            able = in.readByte() != 0;
            errorMessage = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (able ? 1 : 0));
            dest.writeString(errorMessage);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Authority> CREATOR = new Creator<Authority>() {
            @Override
            public Authority createFromParcel(Parcel in) {
                return new Authority(in);
            }

            @Override
            public Authority[] newArray(int size) {
                return new Authority[size];
            }
        };
    }

    @Keep
    public static class Authorities implements Parcelable {

        public Authority chat;
        public Authority like;
        public Authority report;
        public Authority deletion;

        /**
         * Reads the four permissions in the order writeToParcel writes them (chat, like, report,
         * deletion) and uses Authority's class loader to resolve each entry. writeParcelable
         * records a null entry as null and readParcelable returns null for it, so missing
         * permissions survive the round trip.
         */
        protected Authorities(Parcel in) {
            chat = in.readParcelable(Authority.class.getClassLoader());
            like = in.readParcelable(Authority.class.getClassLoader());
            report = in.readParcelable(Authority.class.getClassLoader());
            deletion = in.readParcelable(Authority.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(chat, flags);
            dest.writeParcelable(like, flags);
            dest.writeParcelable(report, flags);
            dest.writeParcelable(deletion, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Authorities> CREATOR = new Creator<Authorities>() {
            @Override
            public Authorities createFromParcel(Parcel in) {
                return new Authorities(in);
            }

            @Override
            public Authorities[] newArray(int size) {
                return new Authorities[size];
            }
        };
    }

    /**
     * One playable quality with an id, title, url and a default flag. It is parcelled with
     * defaultVideo as one byte first, then the three strings in field order.
     */
    @Keep
    public static class Quality implements Parcelable {
        public boolean defaultVideo;
        public String qualityId;
        public String title;
        public String url;

        protected Quality(Parcel in) {
            defaultVideo = in.readByte() != 0;
            qualityId = in.readString();
            title = in.readString();
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (defaultVideo ? 1 : 0));
            dest.writeString(qualityId);
            dest.writeString(title);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Quality> CREATOR = new Creator<Quality>() {
            @Override
            public Quality createFromParcel(Parcel in) {
                return new Quality(in);
            }

            @Override
            public Quality[] newArray(int size) {
                return new Quality[size];
            }
        };
    }

    /**
     * Maps the raw streamingStatus integer through StreamingStatus.from on every call.
     */
    public StreamingStatus getStreamingStatus() {
        return StreamingStatus.from(streamingStatus);
    }
}
