/*
 * Holds one chat message and passes it between Android components as a Parcelable, writing and
 * reading its eight fields in one fixed order. The raw message type string stays private and
 * becomes a MessageType through getType, where unrecognized codes map to UNKNOWN.
 */
package com.naver.plug.cafe.api.streaming;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.naver.plug.core.api.Response;

@Keep
public class ChattingMessage extends Response implements Parcelable {

    @Keep
    public enum MessageType {
        UNKNOWN("unknown"),
        TEXT("text"),
        REACTION("reaction");

        public final String code;

        MessageType(String code) {
            this.code = code;
        }

        /**
         * Compares the code with each constant in declaration order and returns the first match; a
         * null or unlisted code, such as "video", falls through to UNKNOWN, because equals never
         * matches null.
         */
        public static MessageType from(String code) {
            for (MessageType type : MessageType.values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public String profileImageUrl;
    /**
     * Kept private so callers read the type only as a MessageType through getType.
     */
    private String streamingMessageType;
    public String nickName;
    public String streamingMessageId;
    public boolean own;
    public boolean deleted;
    public String userId;
    public String contents;

    public ChattingMessage() {

    }

    /**
     * Copies every field into a new object. The strings are shared rather than duplicated, which
     * is harmless because String is immutable. A field added to the class must also be added here,
     * or copies will lose it.
     */
    public ChattingMessage copy() {
        ChattingMessage copied = new ChattingMessage();
        copied.profileImageUrl = this.profileImageUrl;
        copied.streamingMessageType = this.streamingMessageType;
        copied.nickName = this.nickName;
        copied.streamingMessageId = this.streamingMessageId;
        copied.own = this.own;
        copied.deleted = this.deleted;
        copied.userId = this.userId;
        copied.contents = this.contents;
        return copied;
    }

    public MessageType getType() {
        return MessageType.from(this.streamingMessageType);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel data carries no field
     * names, so changing the order on one side only would shift every value after it.
     */
    protected ChattingMessage(Parcel in) {
        profileImageUrl = in.readString();
        streamingMessageType = in.readString();
        nickName = in.readString();
        streamingMessageId = in.readString();
        own = in.readByte() != 0;
        deleted = in.readByte() != 0;
        userId = in.readString();
        contents = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(profileImageUrl);
        dest.writeString(streamingMessageType);
        dest.writeString(nickName);
        dest.writeString(streamingMessageId);
        // own and deleted travel as a single byte each, 1 or 0, and are read back as true for any
        // non-zero value.
        dest.writeByte((byte) (own ? 1 : 0));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeString(userId);
        dest.writeString(contents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild a ChattingMessage, or an array of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<ChattingMessage> CREATOR = new Parcelable.Creator<ChattingMessage>() {
        @Override
        public ChattingMessage createFromParcel(Parcel in) {
            return new ChattingMessage(in);
        }

        @Override
        public ChattingMessage[] newArray(int size) {
            return new ChattingMessage[size];
        }
    };
}
