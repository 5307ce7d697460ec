// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a Parcelable
// holding a notification title and body and a data map, built directly with the public constructor.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a title, body and copied data map, and writes them to a Parcel as title, body, entry
 * count, then key-value pairs, the order CREATOR reads them back.
 */
public class RemoteMessage implements Parcelable {
    private final String title;
    private final String body;
    private final Map<String, String> data;

    /**
     * Built from a title, body and map here, unlike the library, whose public constructor takes a
     * Bundle.
     */
    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.title = title;
        this.body = body;
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    /** Returns null when the message has neither a title nor a body. */
    public Notification getNotification() {
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(body);
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<RemoteMessage> CREATOR = new Parcelable.Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            String title = in.readString();
            String body = in.readString();
            int size = in.readInt();
            Map<String, String> data = new HashMap<>();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                String value = in.readString();
                data.put(key, value);
            }
            return new RemoteMessage(title, body, data);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
